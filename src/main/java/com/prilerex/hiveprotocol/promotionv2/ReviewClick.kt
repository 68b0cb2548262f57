/*
 * Sends a review-click user request: init adds the button-type key to jsonData, buildRequest sets
 * the review-click path, and onResponse wraps the reply in a result-code response.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.user.UserRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import util.json.addKey

class ReviewClick : UserRequest() {

	class ReviewClickResponse(coreResponse: Response) : ResultCodeResponse(coreResponse)

	/**
	 * Set only in onResponse; reading it earlier throws UninitializedPropertyAccessException.
	 */
	lateinit var response: ReviewClickResponse

	init {
		jsonData.addKey(RequestKey.KEY_type_button)
	}

	override fun buildRequest(): Request {
		request.url = EndpointResolver.PromotionHosts.reviewClickPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response) {
		response = ReviewClickResponse(coreResponse)
	}
}
