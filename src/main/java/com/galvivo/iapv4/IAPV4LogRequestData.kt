/*
 * Holds one queued purchase log request; it is Serializable so the pending queue can be persisted.
 */
package com.galvivo.iapv4

import com.galvivo.analytics.AnalyticsImpl
import java.io.Serializable

internal data class IAPV4LogRequestData(val url: String, val originalJson: String, val analyticsRevenue: AnalyticsImpl.AnalyticsRevenue?) : Serializable
