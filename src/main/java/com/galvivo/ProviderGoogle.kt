/*
 * Wraps the Google achievements, leaderboards and player-id calls of AuthV4ProviderGoogle behind
 * one object. Every method writes a call log with its arguments, delegates, then writes a return
 * log, and the isConnected getter also logs the value it returns. Most actions come in pairs: one
 * variant without a listener, and one that forwards a listener for the outcome.
 */
package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderGoogle

object ProviderGoogle {
    /**
     * Simple class name, "ProviderGoogle", used as the tag for every call and return log below.
     */
    val TAG = ProviderGoogle::class.java.simpleName

    interface GoogleAchievementsListener {
        fun onAchievementsResult(resultAPI: ResultAPI)
    }

    interface GoogleLeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }

    interface GooglePlayerIdListener {
        /**
         * Both the player id and the auth code are nullable, so a handler must cope with a result
         * that carries neither.
         */
        fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String?, authCode: String?)
    }

    /**
     * This variant passes no listener, so the caller gets no outcome back. The arguments still
     * appear in the call log, for example "incrementalAchievementId = a1, value = 5".
     */
    fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")
        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Same delegation as above, but the listener is passed through, so the outcome reaches
     * onAchievementsResult.
     */
    fun achievementsIncrement(incrementalAchievementId: String, value: Int,
                              listener: GoogleAchievementsListener) {
        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")
        AuthV4ProviderGoogle.achievementsIncrement(incrementalAchievementId, value, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The reveal and unlock pairs below follow the same pattern: the variant without a listener
     * gives no outcome, and the variant with one forwards it.
     */
    fun achievementsReveal(achievementId: String) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        AuthV4ProviderGoogle.achievementsReveal(achievementId)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun achievementsReveal(achievementId: String,
                           listener: GoogleAchievementsListener) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        AuthV4ProviderGoogle.achievementsReveal(achievementId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun achievementsUnlock(achievementId: String) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        AuthV4ProviderGoogle.achievementsUnlock(achievementId)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun achievementsUnlock(achievementId: String,
                           listener: GoogleAchievementsListener) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")
        AuthV4ProviderGoogle.achievementsUnlock(achievementId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Only the listener's toString is logged, never player data. The id and auth code come back
     * only through onPlayerIdResult.
     */
    fun getGooglePlayerId(listener: GooglePlayerIdListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        AuthV4ProviderGoogle.getGooglePlayerId(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * A computed property: each read calls AuthV4ProviderGoogle.isConnected() afresh and writes
     * two log lines, so repeated reads repeat both the call and the logging.
     */
    val isConnected: Boolean
        get() {
            LoggerImpl.apiCalledLog(TAG, "")
            val isConnect = AuthV4ProviderGoogle.isConnected()
            LoggerImpl.apiReturnLog(TAG, "isConnected : $isConnect")
            return isConnect
        }

    /**
     * The score is a Long and is logged exactly as given, for example "leaderboardId = lb, score =
     * 1200".
     */
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")
        AuthV4ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun leaderboardsSubmitScore(leaderboardId: String, score: Long,
                                listener: GoogleLeaderboardsListener) {
        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")
        AuthV4ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Both show methods log only the listener. Any outcome reaches the caller through that
     * listener, not through a return value.
     */
    fun showAchievements(listener: GoogleAchievementsListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        AuthV4ProviderGoogle.showAchievements(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun showLeaderboards(listener: GoogleLeaderboardsListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        AuthV4ProviderGoogle.showLeaderboards(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
}
