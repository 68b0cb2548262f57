/*
 * Turns a finished image upload into a listener call: UploadImageCallback derives a ResultAPI from
 * the response through HiveGraph, and RequestUploadImageCallback, used as its lambda, forwards
 * that result with the response's json.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UploadImage
import com.galvivo.ResultAPI
import com.galvivo.SocialHive

internal class UploadImageCallback(val callback: (result: ResultAPI, response: UploadImage) -> Unit) : (UploadImage) -> Unit {
    override fun invoke(it: UploadImage) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}

internal class RequestUploadImageCallback(private val listener: SocialHive.AsyncRequestListener) :
    Function2<ResultAPI, UploadImage, Unit> {

    override fun invoke(resultApi: ResultAPI, uploadImage: UploadImage) {
        @Suppress("NAME_SHADOWING")
        var resultApi: ResultAPI = resultApi

        val resRawString =
            when {
                resultApi.isSuccess -> uploadImage.response.json
                else -> {
                    // Every failure is collapsed into the upload-image network error code with an
                    // empty message, and the json is forwarded unchanged.
                    resultApi = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorUploadImage, "")
                    uploadImage.response.json
                }
            }
        listener.onComplete(resultApi, resRawString)
    }
}
