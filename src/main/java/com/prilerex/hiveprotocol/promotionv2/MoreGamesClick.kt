/*
 * Posts the required type_button value to the more-games click path and keeps the reply as a plain
 * MoreGamesClickResponse.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.endpoint.EndpointResolver.PromotionHosts
import app.hive.RequestKey
import app.net.user.UserRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.extensions.addRequiredKey

class MoreGamesClick: UserRequest()
{
	/**
	 * Null until onResponse assigns it; the response adds nothing to ResultCodeResponse.
	 */
	var response: MoreGamesClickResponse? = null

	init
	{
		jsonData.addRequiredKey(RequestKey.KEY_type_button)
	}

	override fun buildRequest(): Request
	{
		request.url = PromotionHosts.moreGamesClickPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		response = MoreGamesClickResponse(coreResponse)
	}

	class MoreGamesClickResponse(coreResponse: Response): UserRequest.ResultCodeResponse(coreResponse)
	{
	}
}
