/*
 * Receives promotion view results for native scheme views and ignores them all.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.ResultAPI

internal class NativeSchemeViewListener : Promotion.PromotionViewListener {
	override fun onPromotionView(result: ResultAPI, type: Promotion.PromotionViewResultType) {
	}
}
