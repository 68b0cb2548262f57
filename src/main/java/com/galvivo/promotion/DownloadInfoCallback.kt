/*
 * Saves the download info version only when the Cpi response exists and reports success.
 */
package com.galvivo.promotion

import com.prilerex.hiveprotocol.promotionv2.Cpi

object DownloadInfoCallback : (Cpi) -> Unit {
    override fun invoke(cpi: Cpi) {
        if (cpi.response?.isSuccess == true) {
            PromotionImpl.saveDownloadInfoVersion()
        }
    }
}
