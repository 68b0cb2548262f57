package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.galvivo.push.PushImpl
import java.util.ArrayList

object Push {

    /**
     * Every call below logs under this tag. It comes from the class name, so it reads "Push".
     */
    val TAG = Push::class.java.simpleName

    /**
     * 앱 실행 중 푸시 수신 설정을 조회한다.
     */
    fun getForegroundPush(listener: PushSettingListener) {

        // The formatted string is `this` inside apply, so the call log records the arguments. The
        // return log is empty because these methods return Unit. The return log is written once
        // PushImpl returns.
        String.format("listener = %s", listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PushImpl.getForegroundPush(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 리모트푸시 수신 여부를 확인한다.
     */
    fun getRemotePush(listener: Push.RemotePushListener) {

        String.format("listener = %s", listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PushImpl.getRemotePush(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 로컬 푸시 메세지를 전송/예약한다.
     * @param localPush 로컬 푸시 메세지 정보 객체
     * @param listener 콜백 객체
     */
    fun registerLocalPush(localPush: LocalPush, listener: LocalPushListener) {

        String.format("localPush = %s, listener = %s", localPush.toString(), listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PushImpl.registerLocalPush(localPush, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * Foreground (Front) 동작 중 PUSH 수신 설정을 한다.
     * @param pushSetting 설정할 내용의 객체
     * @param listener 콜백 객체
     */
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener) {

        String.format("pushSetting = %s, listener = %s", pushSetting.toString(), listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PushImpl.setForegroundPush(pushSetting, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 리모트푸시 수신 여부를 지정한다.
     * @param remotePush 수신 여부 설정 객체
     * @param listener 콜백 객체
     */
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener) {

        // A null remotePush is logged as "null" and is still passed to PushImpl unchanged.
        String.format("pushToken = %s, listener = %s", remotePush?.toString(), listener).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PushImpl.setRemotePush(remotePush, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 모든 로컬푸시 메세지를 취소한다.
     */
    fun unregisterAllLocalPushes() {

        "".apply {
            // Nothing is passed here, so the call log has an empty message.
            LoggerImpl.apiCalledLog(TAG, this)
            PushImpl.unregisterAllLocalPush()
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 지정한 로컬푸시 메세지를 취소한다.
     * @param noticeID 취소할 푸시의 noticeID
     */
    fun unregisterLocalPush(noticeID: Int) {

        // %s formats the Int noticeID as its decimal digits, for example "localPush = 7".
        String.format("localPush = %s", noticeID).apply {
            LoggerImpl.apiCalledLog(TAG, this)
            PushImpl.unregisterLocalPush(noticeID)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 로컬푸시 메세지 삭제를 한다.
     * @param noticeIDs noticeId의 배열
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {

        "".apply {
            // The noticeIDs list is not written to the call log. A null list is passed through to
            // PushImpl as is.
            LoggerImpl.apiCalledLog(TAG, this)
            PushImpl.unregisterLocalPushes(noticeIDs)
            LoggerImpl.apiReturnLog(TAG, "")
        }
    }
    ///////////////////////////////////////////////////////////////////////////
    //
    // Push Class
    // Parameter of getRemotePush, setRemotePush
    //
    ///////////////////////////////////////////////////////////////////////////

    class RemotePush(
            var isAgreeNotice: Boolean = true,
            var isAgreeNight: Boolean = false
    ): DataModel()

    ///////////////////////////////////////////////////////////////////////////
    //
    // Push Class
    // Parameter of getForegroundPush, setForegroundPush
    //
    ///////////////////////////////////////////////////////////////////////////

    class PushSetting(
            var isRemotePushEnabledWhileRunning: Boolean = false,
            var isLocalPushEnabledWhileRunning: Boolean = false
    ): DataModel()

    ///////////////////////////////////////////////////////////////////////////
    //
    // Push Class
    // Parameter of registerLocalPush
    //
    ///////////////////////////////////////////////////////////////////////////

    class LocalPush(
            var noticeID: Int = 0,               /* 로컬 Push 고유 ID */
            var title: String = "",              /* 제목 */
            var msg: String = "",                /* 내용 */
            var after: Long = 0,
            var bigmsg: String = "",             /* 상세내용 */
            var ticker: String = "",
            var type: String = "",
            var icon: String = "",               /* 아이콘 */
            var sound: String = "",              /* 소리 */
            var active: String = "",
            var broadcastAction: String = "",    /* 로컬푸시 받을때 전송할 액션 */
            var buckettype: Int = 0,             /* Bucket type */
            var bucketsize: Int = 0,             /* Bucket size */
            var bigpicture: String = "",         /* 크게 보기 이미지 */
            var icon_color: String = ""          /* 아이콘 색상 */
    ): DataModel()

    ///////////////////////////////////////////////////////////////////////////
    //
    // CALLBACK INTERFACE
    //
    ///////////////////////////////////////////////////////////////////////////
    interface RemotePushListener {
        /**
         * Both getRemotePush and setRemotePush take this listener, so either call reports its
         * outcome as a RemotePush.
         */
        fun onPushToken(result: ResultAPI, remotePush: RemotePush?)
    }
    interface PushSettingListener {
        /**
         * Both getForegroundPush and setForegroundPush take this listener.
         */
        fun onPushSetting(result: ResultAPI, pushSetting: PushSetting?)
    }
    interface LocalPushListener {
        /**
         * This is the callback for registerLocalPush. It hands back a LocalPush alongside the
         * ResultAPI.
         */
        fun onRegisterLocalPush(result: ResultAPI, localPush: LocalPush?)
    }
}
