/*
 * Wraps a lambda so that a finished UserModify request reaches it with the ResultAPI that
 * HiveGraph derives from its response.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.UserModify
import com.galvivo.ResultAPI

internal class UserModifyCallback(val callback: (result: ResultAPI, response: UserModify) -> Unit) : (UserModify) -> Unit {
    override fun invoke(it: UserModify) {
        callback(HiveGraph.toResultAPI(it.response), it)
    }
}
