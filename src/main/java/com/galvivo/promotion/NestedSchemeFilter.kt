/*
 * Exposes PromotionImpl.processPromotionScheme as a scheme predicate, returning its result
 * unchanged.
 */
package com.galvivo.promotion

import com.galvivo.ui.Scheme

object NestedSchemeFilter : (Scheme) -> Boolean {
    override fun invoke(scheme: Scheme): Boolean {
        return PromotionImpl.processPromotionScheme(scheme)
    }
}
