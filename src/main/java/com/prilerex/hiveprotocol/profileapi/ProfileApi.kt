/*
 * Base class for the profile endpoints. buildRequest validates and serializes jsonData, stamps a
 * timestamp in seconds, signs the plaintext, then AES-encrypts and Base64-encodes the body with a
 * key derived from that timestamp. ProfileApiResponse reverses these steps using the server's
 * TIMESTAMP header, checks SIGNATURE against the decrypted bytes, and reads result_code and
 * result_msg.
 */
package com.prilerex.hiveprotocol.profileapi

import android.util.Base64
import app.endpoint.JsonResponse
import app.hive.Base64Helper
import com.prilerex.hivecore.Crypto
import com.prilerex.hivecore.Logger
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.ProtocolRequest
import common.extensions.validateRequiredKeys

open class ProfileApi: ProtocolRequest()
{
	override fun buildRequest(): Request
	{
		jsonData.validateRequiredKeys()
		request.body = jsonData.toString().toByteArray()
		
		// Seconds since the epoch, e.g. 1234567 ms becomes "1234"; the same string feeds the key
		// derivation below.
		val timestamp = (System.currentTimeMillis() / 1000).toString()
		request.header["TIMESTAMP"] = timestamp
		
		// make signature
		val signature = Crypto.sha256(request.body)?.let { Base64Helper.toHexString(it) }
		if (signature != null)
		{
			request.header["SIGNATURE"] = signature
		}
		
		// is crypt
		request.header["ISCRYPT"] = "1"
		
		// encrypt
		val key = Crypto.hash(Crypto.HashType.SHA256, timestamp.toByteArray())?.let { Base64Helper.toHexString(it) }?.substring(0, 16)?.toByteArray()
		val encrypted = Crypto.encrypt(Crypto.AesKeySize.AES128, key, request.body)
		
		// The body is replaced only when encryption and Base64 encoding both yield bytes;
		// otherwise it keeps the serialized JSON.
		if (encrypted != null)
		{
			var encoded: ByteArray? = null
			try
			{
				encoded = Base64.encode(encrypted, Base64.CRLF)
			}
			catch (e: Exception)
			{
				e.printStackTrace()
			}
			
			if (encoded != null)
			{
				request.body = encoded
			}
		}
		
		return super.buildRequest()
	}

	open class ProfileApiResponse(coreResponse: Response): JsonResponse(coreResponse)
	{
		var resultCode = -1
		var resultMsg = ""
		/**
		 * resultCode starts at -1, so a failed transport or a thrown parse leaves isSuccess false;
		 * any code of 0 or more counts as success.
		 */
		override val isSuccess: Boolean get() = resultCode >= 0

		init
		{
			try
			{
				if (coreResponse.isSuccess)
				{
					// decrypt with the timestamp key and verify signature
					val timestamp = coreResponse.header["TIMESTAMP"]
					val signature = coreResponse.header["SIGNATURE"]
					
					val key = Crypto.sha256(timestamp?.toByteArray())?.let { Base64Helper.toHexString(it) }?.substring(0, 16)?.toByteArray()
					val encryptedResponse = coreResponse.content?.let { Base64Helper.decodeBase64(it, Base64.CRLF) }
					val decryptedResponse = encryptedResponse?.let {
						Crypto.decrypt(Crypto.AesKeySize.AES128, key, it)
					}
					
					if (decryptedResponse != null)
					{
						val hashedSignature = Crypto.hash(Crypto.HashType.SHA256, decryptedResponse)?.let { Base64Helper.toHexString(it) }
					
						// String equality is case-sensitive, so the server's hex digest must use
						// the same letter case as toHexString.
						if (signature == hashedSignature)
						{
							text = decryptedResponse.toString(Charsets.UTF_8)
						}
						else
						{
							coreResponse.result = Result(Result.ResultCode.DecryptionFailed, "decrypt failed.")
						}
					}
					
					// getInt throws when result_code is absent, which lands in the catch and
					// leaves resultCode at -1.
					resultCode = json.getInt("result_code")
					resultMsg = json.optString("result_msg")
				}
			}
			catch (e: Exception)
			{
				Logger.logHiveProtocol(e.toString(), Logger.LogType.Verbose)
				resultCode = -1
				resultMsg = "[Exception] $e"
			}
		}
	}
}
