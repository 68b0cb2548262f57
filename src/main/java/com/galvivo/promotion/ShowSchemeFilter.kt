/*
 * Exposes PromotionImpl.processPromotionScheme as a scheme predicate, returning its result as is.
 */
package com.galvivo.promotion

import com.galvivo.ui.Scheme

object ShowSchemeFilter : (Scheme) -> Boolean {
    override fun invoke(scheme: Scheme): Boolean {
        return PromotionImpl.processPromotionScheme(scheme)
    }
}
