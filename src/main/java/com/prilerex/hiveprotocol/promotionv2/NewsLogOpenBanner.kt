/*
 * Posts to the banner-open log path; onResponse wraps the reply in a NewsLogOpenBannerResponse,
 * which adds nothing to ResultCodeResponse.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.endpoint.EndpointResolver.PromotionHosts
import app.net.user.UserRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class NewsLogOpenBanner: UserRequest()
{
	/**
	 * The url is set before UserRequest.buildRequest assembles the request.
	 */
	override fun buildRequest(): Request
	{
		request.url = PromotionHosts.bannerOpenLogPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		val response = NewsLogOpenBannerResponse(coreResponse)
	}

	class NewsLogOpenBannerResponse(coreResponse: Response): UserRequest.ResultCodeResponse(coreResponse)
	{
	}
}
