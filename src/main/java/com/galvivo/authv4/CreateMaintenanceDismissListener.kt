package com.galvivo.authv4

import android.app.Activity
import android.content.DialogInterface
import com.galvivo.Auth
import com.galvivo.AuthV4
import com.galvivo.auth.MaintenanceDialog
import java.util.ArrayList

/**
 * 점검 될때까지 전체 필요한 점검 항목에 대해 둘러보고, 모두 확인 후 완료
 */
internal class CreateMaintenanceDismissListener(
    private val activity: Activity,
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>,
    private val index: Int,
    private val listener: MaintenanceDialog.OnDismissListener
) : MaintenanceDialog.OnDismissListener {
    /**
     * Walks the list one dialog at a time. With size 3, index 0 shows 1, then 2, then calls the
     * outer onDismiss once.
     */
    override fun onDismiss(dialog: DialogInterface) {
        activity.finish()

        if (maintenanceInfoList.size > index + 1) {
            AuthV4Impl.mainLooperHandler.post(AuthV4Impl.createMaintenanceRunnable(index + 1, maintenanceInfoList, listener))
        } else {
            listener.onDismiss(dialog)
        }
    }

    /**
     * A button action ends the chain at once, skipping any remaining entries.
     */
    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: Auth.AuthMaintenanceActionType) {
        /*
         * 점검 액션 버튼을 눌렀을 때와 그렇지 않을 때 콜백 분리
         */
        activity.finish()
        listener.onDismissWithButtonAction(dialog, buttonAction)
    }
}
