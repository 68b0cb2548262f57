/*
 * Fetches the more-games promotion: a target url plus the exit dialog's message and button labels,
 * which MoreGamesResponse reads from a successful reply.
 */
package com.prilerex.hiveprotocol.promotionv2

import app.endpoint.EndpointResolver.PromotionHosts
import app.net.user.UserRequest
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response

class MoreGames: UserRequest()
{
	lateinit var response: MoreGamesResponse

	override fun buildRequest(): Request
	{
		request.url = PromotionHosts.moreGamesPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		response = MoreGamesResponse(coreResponse)
	}

	class MoreGamesResponse(coreResponse: Response): UserRequest.ResultCodeResponse(coreResponse)
	{
		/**
		 * These constants equal the button keys of the label object.
		 */
		val moreKey: String = "more"
		val closeKey: String = "close"
		val cancelKey: String = "cancel"

		/**
		 * optString without a fallback gives "" when url is absent.
		 */
		var url: String = ""

		var exitMsg: String = ""
		var moreLabel: String = ""
		var closeLabel: String = ""
		var cancelLabel: String = ""

		init
		{
			if (isSuccess)
			{
				try
				{
					url = json.optString("url")

					// Without a "label" object every label stays empty. With one, each absent key
					// falls back to its default, e.g. a missing "close" gives closeLabel "close".
					json.optJSONObject("label")?.let {
						exitMsg = it.optString("msg", "Exit?")
						moreLabel = it.optString("more", "more")
						closeLabel = it.optString("close", "close")
						cancelLabel = it.optString("cancel", "cancel")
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
