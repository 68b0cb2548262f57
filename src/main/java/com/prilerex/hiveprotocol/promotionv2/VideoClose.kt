/*
 * Reports a video close: the constructor adds runtime, message and close-type keys to jsonData,
 * buildRequest targets the video-close path, and onResponse keeps the reply.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.hive.RequestKey
import app.endpoint.EndpointResolver
import app.net.user.UserRequest
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import util.json.addKey

class VideoClose : UserRequest() {

	class VideoCloseResponse(coreResponse: Response) : ResultCodeResponse(coreResponse)

	lateinit var response: VideoCloseResponse

	/**
	 * Runs at construction, so these keys are in jsonData before any buildRequest call on the
	 * instance.
	 */
	init {
		jsonData.addKey(RequestKey.KEY_runtime)
		jsonData.addKey(RequestKey.KEY_message)
		jsonData.addKey(RequestKey.KEY_type_video_close)
	}

	override fun buildRequest(): Request {
		request.url = EndpointResolver.PromotionHosts.videoClosePath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response) {
		response = VideoCloseResponse(coreResponse)
	}

}
