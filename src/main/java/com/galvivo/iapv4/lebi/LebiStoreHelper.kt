/*
 * Routes four calls through request, which adds the account fields to a JSON body, POSTs it on a
 * new thread and gives the callback the parsed reply or null. The public methods check result,
 * take out one field, and wrap it in a Lebi model type or in a ResultAPI failure with a per-call
 * code. requestBlackListScheme never reports failure and returns an empty list instead.
 */
package com.galvivo.iapv4.lebi

import app.endpoint.EndpointResolver
import com.prilerex.hivecore.Configuration
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the Lebi module API (EndpointResolver.ModuleApiHosts.modulePath): plain JSON POST with
 * "api" naming the call and the account fields; "result" 0 is success. Each call runs on its own
 * thread and answers on it.
 */
class LebiStoreHelper {

    /**
     * The answer is null on any exception and on any status other than 200. The callback runs once
     * either way, on the worker thread.
     */
    private fun request(api: String, params: JSONObject?, callback: (JSONObject?) -> Unit) {
        Thread {
            val answer = try {
                val account = HiveLifecycle.getAccount()
                // apply changes the caller's params object, so purchase's params gain the account
                // fields, and a caller key with one of these names is overwritten.
                val body = (params ?: JSONObject()).apply {
                    put("api", api)
                    put("appid", Configuration.appId)
                    put("did", account.did)
                    put("vid", account.vid)
                    put("uid", account.uid)
                    put("vid_sessionkey", account.accessToken)
                }
                val connection = URL(EndpointResolver.ModuleApiHosts.modulePath).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        // A 200 reply that is not JSON throws here, so it also ends as null.
                        JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    } else null
                } finally {
                    // Runs even when reading or parsing fails, so the connection is always
                    // released.
                    connection.disconnect()
                }
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] LebiStoreHelper $api request failed: $e")
                null
            }
            callback(answer)
        }.start()
    }

    /**
     * optString returns "" when result_msg is absent, so the fallback text appears only when
     * answer is null; for example, a reply of {"result":3} gives an empty message.
     */
    private fun failure(answer: JSONObject?, networkCode: ResultAPI.Code) =
        ResultAPI(ResultAPI.RESPONSE_FAIL, networkCode, answer?.optString("result_msg") ?: "Lebi request failed")

    fun initialize(listener: (ResultAPI, LebiStoreItemList?) -> Unit) {
        request("item_list", null) { answer ->
            if (answer == null || answer.optInt("result", -1) != 0) {
                listener(failure(answer, ResultAPI.Code.IAPLebiInitializeNetworkError), null)
                return@request
            }
            try {
                // The array is serialized again and handed over as text; a missing item_list lands
                // in the catch.
                listener(ResultAPI(), LebiStoreItemList(answer.getJSONArray("item_list").toString()))
            } catch (e: JSONException) {
                listener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiInitializeJsonException, e.toString()), null)
            }
        }
    }

    fun requestBlackListScheme(listener: (ArrayList<String>) -> Unit) {
        request("blacklist", null) { answer ->
            val list = ArrayList<String>()
            val schemes: JSONArray? = answer?.optJSONArray("scheme_list")
            if (schemes != null) {
                for (i in 0 until schemes.length()) list.add(schemes.optString(i))
            }
            listener(list)
        }
    }

    fun balance(listener: (ResultAPI, LebiStoreBalance?) -> Unit) {
        request("balance", null) { answer ->
            if (answer == null || answer.optInt("result", -1) != 0) {
                listener(failure(answer, ResultAPI.Code.IAPLebiBalanceNetworkError), null)
                return@request
            }
            try {
                listener(ResultAPI(), LebiStoreBalance(answer.getJSONObject("balance").toString()))
            } catch (e: JSONException) {
                listener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiBalanceParamJsonException, e.toString()), null)
            }
        }
    }

    fun purchase(pid: String, marketPid: String, additionalInfo: String?, listener: (ResultAPI, String, String, String?, LebiStorePurchaseInfo?) -> Unit) {
        val params = JSONObject().apply {
            put("pid", pid)
            put("market_pid", marketPid)
            // org.json's put with a null value drops the key, so a null additionalInfo sends no
            // additionalinfo field.
            put("additionalinfo", additionalInfo)
        }
        request("purchase", params) { answer ->
            if (answer == null || answer.optInt("result", -1) != 0) {
                // pid, marketPid and additionalInfo are passed back on every path, so the listener
                // can match the reply to its request.
                listener(failure(answer, ResultAPI.Code.IAPLebiPurchaseNetworkError), pid, marketPid, additionalInfo, null)
                return@request
            }
            try {
                listener(ResultAPI(), pid, marketPid, additionalInfo, LebiStorePurchaseInfo(answer.getJSONObject("purchase_info").toString()))
            } catch (e: JSONException) {
                listener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPLebiPurchaseJsonException, e.toString()), pid, marketPid, additionalInfo, null)
            }
        }
    }

    /**
     * The same address that request posts to.
     */
    fun getChargeUrl(): String = EndpointResolver.ModuleApiHosts.modulePath
}
