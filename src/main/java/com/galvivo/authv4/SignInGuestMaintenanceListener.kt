/*
 * Acts as the maintenance callback during a guest sign-in. When maintenance handling reports back,
 * it logs the resultApi captured at construction. It then hands the maintenance result, the saved
 * playerInfo (which may be null) and the original sign-in listener to AuthV4Impl.onSignInFinish to
 * complete the sign-in.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

class SignInGuestMaintenanceListener(private val apiName: String,
                                     private val resultApi: ResultAPI,
                                     private val playerInfo: PlayerInfo?,
                                     private val listener: AuthV4SignInListener): AuthV4MaintenanceListener {
        override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>?) {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, resultApi.toString())
            AuthV4Impl.onSignInFinish(result, playerInfo, apiName, listener)
        }
    }
