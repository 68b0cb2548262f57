/*
 * Callback for PushNetwork.opens. It logs a warning with the full response only when the opens
 * call failed, and stays silent on success.
 */
package com.galvivo.push

import com.prilerex.hiveprotocol.pushv4.Opens
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl

internal object OpensResultLogger : ((Opens) -> Unit) {
    override fun invoke(opens: Opens) {
        if (!opens.getResponse().isSuccess) {
            Push.TAG.let { LoggerImpl.w(it, "[NotificationMessage::onCreate] <PushNetwork.opens> failed ${opens.getResponse()}") }
        }
    }
}
