/*
 * Logs a banner click to the click-log path and reads click_tail and click_id back from a
 * successful reply.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.endpoint.EndpointResolver.PromotionHosts
import app.net.user.UserRequest
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class NewsLogClickBanner: UserRequest()
{
	/**
	 * lateinit, so reading it before onResponse throws.
	 */
	lateinit var response: NewsLogClickBannerResponse

	override fun buildRequest(): Request
	{
		request.url = PromotionHosts.bannerClickLogPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		response = NewsLogClickBannerResponse(coreResponse)
	}

	class NewsLogClickBannerResponse(coreResponse: Response): UserRequest.ResultCodeResponse(coreResponse)
	{
		var clickTail: String = ""
		var clickId: Int = 0

		init
		{
			if (isSuccess)
			{
				try
				{
					// Both getters throw on a missing key. If click_id is missing, clickTail keeps
					// the value already read while resultCode drops to -1.
					clickTail = json.getString("click_tail")
					clickId = json.getInt("click_id")
				}
				catch (e: Exception)
				{
					Logger.logHiveProtocol(e.toString(), Logger.LogType.Warning)
					resultCode = -1
					resultMsg = "[Exception] $e"
				}
			}
		}
	}
}
