/*
 * Captures one Scheme and, when run, passes its url to PromotionImpl.processURI.
 */
package com.galvivo.promotion

import com.galvivo.ui.Scheme

class SchemeRunnable(private val scheme: Scheme) : Runnable {
    override fun run() {
        PromotionImpl.processURI(scheme.url)
    }
}
