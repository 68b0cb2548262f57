/*
 * Sends the promotion init request with deeplink as a required key. InitResponse pulls count,
 * webview and image_list from a successful reply.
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

class Init: UserRequest()
{
	lateinit var response: InitResponse

	init
	{
		jsonData.addRequiredKey(RequestKey.KEY_deeplink)
	}

	override fun buildRequest(): Request
	{
		request.url = PromotionHosts.initPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		response = InitResponse(coreResponse)
	}

	class InitResponse(coreResponse: Response): UserRequest.ResultCodeResponse(coreResponse)
	{
		/**
		 * Stays -1 when the reply failed or had no count.
		 */
		var count = -1
		var webviews: JSONArray? = null
		var imageList: JSONArray? = null
		init
		{
			if (isSuccess)
			{
				try
				{
					// getInt throws when count is absent; the catch then sets resultCode to -1,
					// and webviews and imageList stay null because they are read afterwards.
					count = json.getInt("count")
					webviews = json.optJSONArray("webview")
					imageList = json.optJSONArray("image_list")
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
