/*
 * Asks the promotion server about a review prompt. ReviewResponse reads state, and only when state
 * is 1 does it also read the url and the dialog's title, message and ok, no and next labels.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.endpoint.EndpointResolver.PromotionHosts
import app.net.user.UserRequest
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class Review: UserRequest()
{
	lateinit var response: ReviewResponse

	override fun buildRequest(): Request
	{
		request.url = PromotionHosts.reviewPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		response = ReviewResponse(coreResponse)
	}

	class ReviewResponse(coreResponse: Response): UserRequest.ResultCodeResponse(coreResponse)
	{
		val okKey: String = "ok"
		val noKey: String = "no"
		val nextKey: String = "next"

		/**
		 * Stays -1 when the reply failed; becomes 0 when state is absent, since optInt falls back
		 * to 0.
		 */
		var state: Int = -1
		var url: String = ""

		var title: String = ""
		var msg: String = ""

		var okLabel: String = ""
		var noLabel: String = ""
		var nextLabel: String = ""

		init
		{
			if (isSuccess)
			{
				try
				{
					state = json.optInt("state")
					if (state == 1)
					{
						url = json.optString("url")

						// A missing "label" object leaves title and msg empty. Absent button keys
						// fall back to their defaults, e.g. a missing "next" gives nextLabel
						// "next".
						json.optJSONObject("label")?.let {
							title = it.optString("title")
							msg = it.optString("msg")

							okLabel = it.optString("ok", "ok")
							noLabel = it.optString("no", "no")
							nextLabel = it.optString("next", "next")
						}
					}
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
