/*
 * Posts to the UA-user path with no keys of its own beyond what UserRequest supplies, and keeps
 * the reply as a result-code response once onResponse runs.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.endpoint.EndpointResolver
import app.net.user.UserRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class UaUser : UserRequest() {

	class UaUserResponse(coreResponse: Response) : ResultCodeResponse(coreResponse)

	lateinit var response: UaUserResponse

	override fun buildRequest(): Request {
		request.url = EndpointResolver.PromotionHosts.uaUserPath

		return super.buildRequest()

	}

	override fun onResponse(coreResponse: Response) {
		response = UaUserResponse(coreResponse)
	}
}
