/*
 * Requests promotion banners for a campaign type and a banner type, both registered as required
 * keys. BannerResponse builds on UserRequest.ResultCodeResponse and keeps the "banner" array from
 * a successful reply.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.endpoint.EndpointResolver.PromotionHosts
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import app.net.user.UserRequest
import common.extensions.addRequiredKey
import org.json.JSONArray

class Banner: UserRequest()
{
	lateinit var response: BannerResponse

	init
	{
		jsonData.addRequiredKey(RequestKey.KEY_type_camp)
		jsonData.addRequiredKey(RequestKey.KEY_type_banner)
	}

	override fun buildRequest(): Request
	{
		request.url = PromotionHosts.bannerPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		response = BannerResponse(coreResponse)
	}

	class BannerResponse(coreResponse: Response): UserRequest.ResultCodeResponse(coreResponse)
	{
		/**
		 * Declared before the init block, so its null initializer runs first and the parsed array
		 * is kept.
		 */
		var banners: JSONArray? = null
		init
		{
			if (isSuccess)
			{
				try
				{
					val count = json.optInt("count")
					// optJSONArray returns null when "banner" is missing or is not an array, so
					// banners stays null without failing the response.
					banners = json.optJSONArray("banner")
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
