/*
 * Sends profile information to the upload path. The init block registers the thirteen keys that
 * ProfileApi.buildRequest validates, profile_img among them, and ProfileApi signs and encrypts the
 * body before it is sent. onResponse stores an UploadResponse, whose success comes only from
 * ProfileApiResponse's result_code handling.
 */
package com.prilerex.hiveprotocol.profileapi

import app.endpoint.EndpointResolver.ProfileApiHosts
import app.hive.RequestKey
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import common.extensions.addRequiredKey

class Upload: ProfileApi()
{
	/**
	 * Stays null until onResponse runs.
	 */
	var response: UploadResponse? = null

	init
	{
		jsonData.addRequiredKey(RequestKey.KEY_appid)
		jsonData.addRequiredKey(RequestKey.KEY_player_id)
		jsonData.addRequiredKey(RequestKey.KEY_did)
		jsonData.addRequiredKey(RequestKey.KEY_sdk_version)
		jsonData.addRequiredKey(RequestKey.KEY_os_version)
		jsonData.addRequiredKey(RequestKey.KEY_os_api_level)
		jsonData.addRequiredKey(RequestKey.KEY_os)
		jsonData.addRequiredKey(RequestKey.KEY_device_model)
		jsonData.addRequiredKey(RequestKey.KEY_country)
		jsonData.addRequiredKey(RequestKey.KEY_game_language)
		jsonData.addRequiredKey(RequestKey.KEY_idp_id)
		jsonData.addRequiredKey(RequestKey.KEY_profile_img)
		jsonData.addRequiredKey(RequestKey.KEY_profile_name)
	}

	/**
	 * The url has to be set before super.buildRequest, which finishes the request.
	 */
	override fun buildRequest(): Request
	{
		request.url = ProfileApiHosts.uploadPath

		return super.buildRequest()
	}

	override fun onResponse(coreResponse: Response)
	{
		response = UploadResponse(coreResponse)
	}

	class UploadResponse(coreResponse: Response): ProfileApi.ProfileApiResponse(coreResponse)
	{
	}
}
