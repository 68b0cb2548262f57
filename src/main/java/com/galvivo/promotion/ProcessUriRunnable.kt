/*
 * A stateless Runnable that calls PromotionImpl.handleEvents each time it runs.
 */
package com.galvivo.promotion

object ProcessUriRunnable : Runnable {
    override fun run() {
        PromotionImpl.handleEvents()
    }
}
