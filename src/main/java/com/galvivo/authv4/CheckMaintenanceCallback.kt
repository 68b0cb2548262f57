package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.GetMaintenance
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import java.util.ArrayList

// 점검 체크 결과 콜백, 필요하면 점검 안내창을 띄운다
internal class CheckMaintenanceCallback(
    private val isShow: Boolean,
    private val apiName: String,
    private val listener: AuthV4.AuthV4MaintenanceListener
) : Function3<ResultAPI, GetMaintenance, ArrayList<AuthV4.AuthV4MaintenanceInfo>, Unit> {
    /**
     * Funnel log is sent on every result, success or failure. When no dialog is posted, the
     * result runnable is posted on the same main looper handler instead.
     */
    override fun invoke(
        resultApi: ResultAPI, getMaintenance: GetMaintenance, maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
    ) {
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        // The dialog chain shows only on success, when isShow is set and the list has entries. An
        // empty list never shows anything.
        if (resultApi.isSuccess && isShow && maintenanceInfoList.isNotEmpty()) {
            AuthV4Impl.mainLooperHandler.post(
                AuthV4Impl.createMaintenanceRunnable(0, maintenanceInfoList, MaintenanceDismissListener(apiName, resultApi, listener, maintenanceInfoList))
            )
        } else {
            // The listener result is posted directly only when no dialog was shown.
            AuthV4Impl.mainLooperHandler.post(
                if (resultApi.isSuccess) MaintenanceDoneRunnable(apiName, resultApi, listener, maintenanceInfoList)
                else MaintenanceExitRunnable(apiName, resultApi, listener, maintenanceInfoList)
            )
        }
    }
}
