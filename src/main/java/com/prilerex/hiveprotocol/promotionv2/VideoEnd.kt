/*
 * Reports a video end to the video-end path, adding no request keys of its own, and stores the
 * reply as a result-code response.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.endpoint.EndpointResolver
import app.net.user.UserRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class VideoEnd : UserRequest() {

	class VideoEndResponse(coreResponse: Response) : ResultCodeResponse(coreResponse)

	/**
	 * Unset until onResponse runs; reading it before then throws.
	 */
	lateinit var response: VideoEndResponse

	override fun buildRequest(): Request {
		request.url = EndpointResolver.PromotionHosts.videoEndPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response) {
		response = VideoEndResponse(coreResponse)
	}

}
