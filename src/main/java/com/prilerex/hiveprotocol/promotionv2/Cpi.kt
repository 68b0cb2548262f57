/*
 * Posts to the CPI promotion path after checking whatever required keys jsonData holds; the reply
 * counts as successful only when resultCode is exactly 0.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.endpoint.EndpointResolver.PromotionHosts
import app.net.user.UserRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.extensions.validateRequiredKeys

class Cpi: UserRequest()
{
	var response: CpiResponse? = null

	override fun buildRequest(): Request
	{
		jsonData.validateRequiredKeys()
		request.url = PromotionHosts.cpiPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		response = CpiResponse(coreResponse)
	}

	class CpiResponse(coreResponse: Response): UserRequest.ResultCodeResponse(coreResponse)
	{
		/**
		 * e.g. a resultCode of 1 reports failure here.
		 */
		override val isSuccess: Boolean get() = resultCode == 0
	}
}
