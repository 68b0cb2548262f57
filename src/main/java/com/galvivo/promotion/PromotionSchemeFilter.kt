/*
 * Passes each scheme to PromotionImpl.processPromotionScheme and returns its answer as the filter
 * result.
 */
package com.galvivo.promotion

import com.galvivo.ui.Scheme

internal object PromotionSchemeFilter: (Scheme) -> Boolean{
    override fun invoke(scheme: Scheme): Boolean {
        return PromotionImpl.processPromotionScheme(scheme)
    }
}
