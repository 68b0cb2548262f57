/*
 * A WebView subclass that records each JavaScript interface name it registers and checks every URL
 * it loads or posts against a JSON whitelist read from Configuration.whitelistDomain. When a URL
 * fails the check, blacklistDomain turns JavaScript off and detaches every recorded interface, and
 * the load still goes ahead. GET loads of http or https URLs get a hive_theme query parameter.
 * POST bodies that parse as a JSON object get a hive_theme key. The CI variants put CI parameters
 * into a JSON body and then route through postUrl, or through loadUrl when no body is available.
 */
package com.galvivo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebView
import lib.util.addCiParameters
import org.json.JSONArray
import org.json.JSONObject

open class HiveWebView : WebView {
    // region createView
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    // endregion

    // region addJavaScriptInterface
    private val jsInterfaceNames: MutableSet<String> = mutableSetOf()

    @SuppressLint("JavascriptInterface", "AddJavascriptInterface")
    override fun addJavascriptInterface(obj: Any, name: String) {
        // The name is recorded before registration so that blacklistDomain can remove it later;
        // registering the same name twice leaves one entry in the set.
        jsInterfaceNames.add(name)
        super.addJavascriptInterface(obj, name)
    }
    // endregion

    // region home domain
    companion object {
        fun isWhitelistDomain(inputUrl: String): Boolean {
            try {
                val uri = Uri.parse(inputUrl)
                val inputProtocol = uri.scheme
                val inputDomain = uri.host
                Logger.v(
                    "[HiveWebView - isWhitelistDomain] input protocol / domain : " +
                        "$inputProtocol / $inputDomain")

                // [Base Policy] ignore all except http and https
                if ((inputProtocol == "http") || (inputProtocol == "https")) {
                    // domain check
                    val homeDomains = com.prilerex.hivecore.Configuration.whitelistDomain
                    // With no configured list, every http or https URL is rejected and so leads to
                    // blacklisting.
                    if (homeDomains.isNullOrBlank()) {
                        Logger.w("[HiveWebView - isWhitelistDomain] whiteList is empty.")
                        return false
                    }

                    // If the configured string is not a JSON array, the constructor throws and the
                    // outer catch ends in false.
                    val whiteDomains = JSONArray(homeDomains)
                    val whiteDomainsLength = whiteDomains.length()
                    if (whiteDomainsLength > 0) {
                        for (i in 0 until whiteDomainsLength) {
                            try {
                                // Array elements that are not objects are skipped.
                                val whiteDomainJson = whiteDomains.optJSONObject(i) ?: continue
                                val whiteDomainProtocol = whiteDomainJson
                                    .optString("protocol")
                                val whiteDomainUrl = whiteDomainJson
                                    .optString("domain")

                                // optString gives an empty string for a missing key and "null" for
                                // an explicit JSON null, so both mean "any protocol".
                                val isNotCheckProtocolDomain =
                                    whiteDomainProtocol.isNullOrBlank() ||
                                        whiteDomainProtocol == "null"
                                val isMatchProtocolDomain =
                                    isNotCheckProtocolDomain ||
                                        (whiteDomainProtocol == inputProtocol)
                                val isNotCheckHostDomain =
                                    whiteDomainUrl.isNullOrBlank() ||
                                        whiteDomainUrl == "null"
                                // an entry without a domain never matches
                                val isMatchHostDomain =
                                    !isNotCheckHostDomain &&
                                        ((uri.host == whiteDomainUrl) ||
                                            (uri.host?.endsWith(".$whiteDomainUrl", true) == true))

                                if (isMatchProtocolDomain && isMatchHostDomain) {
                                    return true
                                }
                            } catch (e: Exception) {
                                Logger.w(
                                    "[HiveWebView - isWhitelistDomain] whiteDomainJson " +
                                        "Exception: $e")
                            }
                        }
                    }
                } else {
                    return true
                }
            } catch (e: Exception) {
                Logger.w("[HiveWebView - isWhitelistDomain] Exception: $e")
            }

            Logger.w("[HiveWebView - isWhitelistDomain] inputDomain was invalid: $inputUrl")
            return false
        }
    }

    /**
     * The recorded names stay in jsInterfaceNames after removal, and JavaScript stays disabled on
     * this view from then on.
     */
    open fun blacklistDomain() {
        Logger.w("[HiveWebView - blacklistDomain")
        settings.javaScriptEnabled = false
        var interfaceName: String
        val enumeration = jsInterfaceNames.iterator()
        while (enumeration.hasNext()) {
            interfaceName = enumeration.next()
            super.removeJavascriptInterface(interfaceName)
        }
    }
    // endregion

    /**
     * Loads the given URL into this WebView.
     *
     * http, https의 경우 쿼리에 hive_theme 값을 붙인다.
     *
     * @param url The URL of the resource to load.
     */
    override fun loadUrl(url: String) {
        Logger.v("[HiveWebView - GET] $url")
        // Blacklisting happens before the request is issued, so the page loads with JavaScript
        // already off.
        if (!isWhitelistDomain(url)) {
            blacklistDomain()
        }

        val uri = Uri.parse(url)
        val targetUri = if ((uri.scheme == "http") || (uri.scheme == "https")) {
            val builder = uri.buildUpon()
            builder.appendQueryParameter("hive_theme", Configuration.hiveTheme.lowerCaseValue)
            builder.build().toString()
        } else {
            url
        }

        super.loadUrl(targetUri)
    }

    /**
     * Sends a POST whose body is a JSON object holding only the CI parameters.
     */
    open fun loadUrlCI(url: String) {
        postUrlCI(
            url,
            null)
    }

    /**
     * Loads the URL with postData using the 'post' method into this WebView.
     *
     * postData가 JSON 문자열인 경우 hive_theme 값을 추가한다.
     *
     * @param url  The URL to be called using 'post' protocol
     * @param postData  The data will be passed to the URL using a post request
     */
    override fun postUrl(
        url: String,
        postData: ByteArray) {
        Logger.vL("[HiveWebView - POST] url=$url\ndata=${String(postData)}")
        if (!isWhitelistDomain(url)) {
            blacklistDomain()
        }

        var targetPostData = postData

        try {
            // A body that is not a JSON object, such as a=1&b=2, throws here and is sent
            // unchanged.
            val postJson = JSONObject(String(targetPostData))
            postJson.put("hive_theme", Configuration.hiveTheme.lowerCaseValue)
            targetPostData = postJson.toString().toByteArray()
        } catch (e: Exception) {
            Logger.v("[HiveWebView - POST] postData is not json-string")
        }

        super.postUrl(
            url,
            targetPostData)
    }

    open fun postUrlCI(
        url: String,
        postData: ByteArray?) {
        var targetPostData = postData
        try {
            // without post data an empty JSON object is sent
            val postJson = if (postData != null) JSONObject(String(postData)) else JSONObject()
            postJson.addCiParameters()
            targetPostData = postJson.toString().toByteArray()
        } catch (e: Exception) {
            // On failure, targetPostData keeps the caller's bytes, or null when none were given.
            Logger.w(e.toString())
        }

        // A null body can only remain after the JSON step failed, and in that case the request
        // falls back to a plain GET through loadUrl.
        if (targetPostData != null) {
            postUrl(url, targetPostData)
        } else {
            loadUrl(url)
        }
    }
}
