/*
 * Fetches one player's profile. The init block registers appid, player_id and origin as required
 * keys, buildRequest sets the get-player path and lets ProfileApi validate, sign and encrypt the
 * body, and onResponse wraps the reply in a GetPlayerResponse.
 */
package com.prilerex.hiveprotocol.profileapi

import app.endpoint.EndpointResolver.ProfileApiHosts
import app.hive.RequestKey
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.extensions.addRequiredKey
import org.json.JSONArray

class GetPlayer: ProfileApi()
{
	/**
	 * lateinit, so reading it before onResponse has run throws
	 * UninitializedPropertyAccessException.
	 */
	lateinit var response: GetPlayerResponse

	init
	{
		jsonData.addRequiredKey(RequestKey.KEY_appid)
		jsonData.addRequiredKey(RequestKey.KEY_player_id)
		jsonData.addRequiredKey(RequestKey.KEY_origin)
	}

	override fun buildRequest(): Request
	{
		request.url = ProfileApiHosts.getPlayerPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		response = GetPlayerResponse(coreResponse)
	}

	class GetPlayerResponse(coreResponse: Response): ProfileApi.ProfileApiResponse(coreResponse)
	{
		/**
		 * Declared above the init block, so its null initializer runs first and does not overwrite
		 * the parsed array.
		 */
		var data: JSONArray? = null
		init
		{
			if (isSuccess)
			{
				try
				{
					// A missing or non-array "data" throws here, which sets resultCode to -1 so
					// isSuccess reports false.
					data = json.getJSONArray("data")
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
