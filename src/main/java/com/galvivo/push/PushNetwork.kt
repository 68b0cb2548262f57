/*
 * Builds request parameters for four push server calls (agreement info, push opens, sender ids and
 * token registration) and sends each through a Protocol, whose requestAsyncDefault hands the
 * parsed response object to the caller's callback. Each method creates a Protocol with a factory
 * lambda for its response type, fills JSON sub-objects in separate runCatching blocks so a failing
 * field only logs a warning, then sends. The identifier is built from the given account or the
 * shared AuthV4Impl.accountV4, with the device id read from Property storage. Only tokens can
 * decline to send.
 */
package com.galvivo.push

import android.os.Bundle
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.pushv4.AgreementInfo
import com.prilerex.hiveprotocol.pushv4.Opens
import com.prilerex.hiveprotocol.pushv4.SenderId
import com.prilerex.hiveprotocol.pushv4.Tokens
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import hive.json.putKey
import app.hive.RequestKey
import org.json.JSONArray
import org.json.JSONObject

internal object PushNetwork {

  /**
   * A vidType of "v1" sends the vid as vid, "v4" sends it as playerId, and any other type sends no
   * vid. The request goes out even if the identifier ends up empty.
   */
  fun agreementInfo(accountV4: AuthV4Impl.AccountV4?, callback: (AgreementInfo) -> Unit) {
    val protocol = Protocol {
      // newInstance needs a public no-argument constructor on the response class, and each
      // Protocol gets its own fresh response object.
      AgreementInfo::class.java.newInstance()
    }

    val identifier = JSONObject()
    // runCatching with the JSONObject as receiver means an exception stops the remaining keys but
    // keeps those already put.
    identifier.runCatching {
      val account = accountV4 ?: AuthV4Impl.accountV4
      if (account.vidType == "v1") {
        putKey(RequestKey.KEY_vid, account.vid)
      } else if (account.vidType == "v4") {
        putKey(RequestKey.KEY_playerId, account.vid)
      }

      // A blank uid is left out.
      account.uid?.takeIf { !it.isBlank() }?.also {
        putKey(RequestKey.KEY_uid, account.uid)
      }

      if (account.did?.isNotBlank() == true) {
        putKey(RequestKey.KEY_did, account.did)
      } else {
        // Fall back to the stored device id and keep it on the account
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        if (did?.isNotBlank() == true) {
          putKey(RequestKey.KEY_did, did)
          account.did = did
        }
      }
    }.onFailure {
      LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $it")
    }

    val app = JSONObject()
    app.runCatching {
      putKey(RequestKey.KEY_appid, ConfigurationImpl.appId)
      putKey(RequestKey.KEY_version, Android.getAppVersion())
      putKey(RequestKey.KEY_sdk_version, Configuration.hiveSDKVersion)
      putKey(RequestKey.KEY_game_language, ConfigurationImpl.hiveLanguage)
      putKey(RequestKey.KEY_server_id, ConfigurationImpl.serverId)
    }.onFailure {
      LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $it")
    }

    // If attaching fails, the warning is logged and the request is still sent with whatever params
    // were attached.
    kotlin.runCatching {
      protocol.putParam(RequestKey.KEY_identifier, identifier)
      protocol.putParam(RequestKey.KEY_app, app)
    }.onFailure {
      LoggerImpl.w(Push.TAG, "[PushNetwork] agreementInfo Exception: $it")
    }

    protocol.requestAsyncDefault { json ->
      callback(json)
    }
  }

  /**
   * The "open" extra is parsed as a JSON object and each top-level key is copied as a param by
   * name, so {"a":1,"b":"x"} becomes params a=1 and b="x". With no "open" extra no params are
   * added, and malformed JSON throws in the JSONObject constructor, which is logged. In both cases
   * the request is still sent.
   */
  fun opens(data: Bundle, callback: (Opens) -> Unit) {
    val protocol = Protocol {
      Opens::class.java.newInstance()
    }

    kotlin.runCatching {
      val deeplinkStr = data.getString("open")
      deeplinkStr?.also {
        JSONObject(it).also {
          it.keys().run {
            while (hasNext()) {
              val key = next()
              protocol.putParamByName(key, it.get(key))
            }
          }
        }
      }
    }.onFailure {
      LoggerImpl.w(Push.TAG, "[PushNetwork] opens Exception: $it")
    }

    protocol.requestAsyncDefault { json ->
      callback(json)
    }
  }

  /**
   * The callback receives the response object together with the senderIds list taken from its
   * response.
   */
  fun senderId(callback: (SenderId, ArrayList<String>) -> Unit) {
    val protocol = Protocol {
      SenderId::class.java.newInstance()
    }

    kotlin.runCatching {
      protocol.putParam(RequestKey.KEY_appid, ConfigurationImpl.appId)
    }.onFailure {
      LoggerImpl.w(Push.TAG, "[PushNetwork] sender Exception: $it")
    }

    protocol.requestAsyncDefault { json ->
      callback(json, json.getResponse().senderIds)
    }
  }

  /**
   * Returns false without sending when there is no registration id or no identifier. Otherwise it
   * returns true once the request is dispatched, before any response arrives.
   */
  fun tokens(
      accountV4: AuthV4Impl.AccountV4?,
      remotePush: Push.RemotePush?,
      remotePushType: PushImpl.RemotePushType,
      logMessage: String,
      callback: (Tokens) -> Unit
  ): Boolean {
    val protocol = Protocol {
      Tokens::class.java.newInstance()
    }

    kotlin.runCatching {
      val ctx = Configuration.context
      val account = accountV4 ?: AuthV4Impl.accountV4
      // Without a RemotePush the consents come from stored strings defaulting to "false", and
      // toBoolean is true only for "true" in any letter case.
      val rPush = remotePush ?: Push.RemotePush(
          Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean(),
          Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
      )

      var market: String? = null
      var regId: String? = null
      var senderIds: JSONArray? = null
      // FCM maps to market "google" with sender ids and ADM maps to "amazon" without them. Any
      // other type leaves regId null, so the check below returns false.
      when (remotePushType) {
        PushImpl.RemotePushType.FCM -> {
          market = "google"
          regId = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
          // If loadSenderIDs returns null, senderIds stays null.
          senderIds = PushConfig.loadSenderIDs(ctx)?.let { sIds ->
            JSONArray().apply {
              sIds.forEach {
                put(it)
              }
            }
          }
        }
        PushImpl.RemotePushType.ADM -> {
          market = "amazon"
          regId = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON)
        }
        else -> {
        }
      }

      if (regId.isNullOrBlank()) {
        LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) regId is empty.")
        // runCatching is inline, so this return leaves tokens itself and skips the request.
        return false
      }

      val device = JSONObject()
      device.runCatching {
        putKey(RequestKey.KEY_country, Android.getCountry())
        putKey(RequestKey.KEY_language, Android.getLanguage())
        putKey(RequestKey.KEY_model, Android.deviceModel)
      }.onFailure {
        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (device) Exception: $it")
      }

      val identifier = JSONObject()
      identifier.runCatching {
        if (account.vidType == "v1") {
          putKey(RequestKey.KEY_vid, account.vid)
        } else if (account.vidType == "v4") {
          putKey(RequestKey.KEY_playerId, account.vid)
        }

        account.uid?.takeIf { !it.isBlank() }?.also {
          putKey(RequestKey.KEY_uid, account.uid)
        }

        if (account.did?.isNotBlank() == true) {
          putKey(RequestKey.KEY_did, account.did)
        } else {
          // Fall back to the stored device id and keep it on the account
          val did = Property.INSTANCE.getValue(AuthKeys.DID)
          if (did?.isNotBlank() == true) {
            putKey(RequestKey.KEY_did, did)
            account.did = did
          }
        }
      }.onFailure {
        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $it")
      }

      // This tests the account fields only for null, after the device id may have been filled in
      // above. A blank vid or uid therefore still counts as present.
      if (account.vid == null && account.uid == null && account.did == null) {
        LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) identifier is empty.")
        return false
      }

      val agreement = JSONObject()
      agreement.runCatching {
        // Consents are sent as 1 or 0 rather than as booleans.
        putKey(RequestKey.KEY_notice, if (rPush.isAgreeNotice) 1 else 0)
        putKey(RequestKey.KEY_night, if (rPush.isAgreeNight) 1 else 0)
      }.onFailure {
        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (agreement) Exception: $it")
      }

      val app = JSONObject()
      app.runCatching {
        putKey(RequestKey.KEY_appid, ConfigurationImpl.appId)
        putKey(RequestKey.KEY_version, Android.getAppVersion())
        putKey(RequestKey.KEY_sdk_version, Configuration.hiveSDKVersion)
        putKey(RequestKey.KEY_game_language, ConfigurationImpl.hiveLanguage)
        putKey(RequestKey.KEY_server_id, ConfigurationImpl.serverId)
      }.onFailure {
        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $it")
      }

      val timezone = ConfigurationImpl.hiveTimeZone

      val log = JSONObject()
      log.runCatching {
        // Milliseconds are truncated to whole seconds, for example 12_345 ms becomes 12.
        val timestamp = System.currentTimeMillis() / 1000
        putKey(RequestKey.KEY_msg, logMessage)
        putKey(RequestKey.KEY_timestamp, timestamp)
      }.onFailure {
        LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (log) Exception: $it")
      }

      // These calls have no guard of their own. An exception here skips the remaining params, is
      // logged by the outer onFailure, and the request is still sent.
      protocol.putParam(RequestKey.KEY_os, "android")
      protocol.putParam(RequestKey.KEY_market, market)
      protocol.putParam(RequestKey.KEY_token, regId)
      protocol.putParam(RequestKey.KEY_senderIds, senderIds)
      protocol.putParam(RequestKey.KEY_device, device)
      protocol.putParam(RequestKey.KEY_identifier, identifier)
      protocol.putParam(RequestKey.KEY_agreement, agreement)
      protocol.putParam(RequestKey.KEY_app, app)
      protocol.putParam(RequestKey.KEY_timezone, timezone)
      protocol.putParam(RequestKey.KEY_log, log)
    }.onFailure {
      LoggerImpl.w(Push.TAG, "[PushNetwork] tokens Exception: $it")
    }

    protocol.requestAsyncDefault { json ->
      callback(json)
    }
    return true
  }
}
