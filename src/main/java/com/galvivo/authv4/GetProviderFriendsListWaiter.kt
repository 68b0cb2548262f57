/*
 * Blocks until the friends-list latch opens, then sends each stored UID chunk to
 * AuthV4Network.getIdpUid one at a time. Each response's map is merged, and the merged map goes to
 * the listener at the end. Because it blocks on callbacks, it must run on a thread other than the
 * one that delivers them.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import kotlin.jvm.internal.Ref
import java.util.concurrent.CountDownLatch

class GetProviderFriendsListWaiter(val getProviderFriendsListLatch: CountDownLatch, val mUids: Ref.ObjectRef<ArrayList<String>>, val localPlayerInfo: AuthV4.PlayerInfo, val providerType: AuthV4.ProviderType, val listener: AuthV4.AuthV4ProviderFriendsListener, val fApiName: String) : Runnable {
    override fun run() {
        try {
            LoggerImpl.w(AuthV4.TAG, " Wait Get Profiles..")
            // An interrupt is only printed, so the code goes on and may read the ref before it is
            // filled.
            getProviderFriendsListLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        // With no chunks, it returns without calling the listener at all.
        if (mUids?.element?.isNotEmpty() != true) {
            LoggerImpl.w(AuthV4.TAG, " Get Profile mUids is empty")
            return
        }

        val resultUIDtoPID = HashMap<String, Long>()
        // One count per chunk, and each getIdpUid callback takes away one.
        val playerGetIdpUidLatch = CountDownLatch(mUids.element.size)
        // loopLatch is reset for each chunk. Each await holds the loop until that chunk's callback
        // runs.
        var loopLatch: CountDownLatch? = CountDownLatch(1)
        mUids.element?.forEachIndexed { i, item ->
            LoggerImpl.iL(AuthV4.TAG, " RUN Intenal playerGetIdpUid $i")
            LoggerImpl.iR(AuthV4.TAG, " RUN Intenal playerGetIdpUid")
            AuthV4Network.getIdpUid(localPlayerInfo, providerType, item) { resultApi, getIdpUid, mapIdpFromProviderUid ->
                LoggerImpl.i(AuthV4.TAG, " playerGetIdpUid Done will countdown latch")
                if (mapIdpFromProviderUid.isNotEmpty()) {
                    resultUIDtoPID.putAll(mapIdpFromProviderUid)
                }
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                playerGetIdpUidLatch.countDown()
                loopLatch?.countDown()
            }
            try {
                loopLatch?.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            if (i < mUids.element.size) {
                // A fresh one-shot latch for the next chunk; a used latch stays at zero and would
                // not block.
                loopLatch = CountDownLatch(1)
            }
        }
        try {
            LoggerImpl.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ")
            // Each chunk's callback has already been awaited in the loop, so this normally returns
            // at once unless an await was interrupted.
            playerGetIdpUidLatch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // A default-constructed result is sent whatever each chunk returned; per-chunk results are
        // only logged.
        val resultGetProfile = ResultAPI()
        listener.onGetProviderFriendsList(resultGetProfile, providerType, resultUIDtoPID)
    }
}
