/*
 * Finishes the extended friends query on a background thread. It fetches vids for the uid list,
 * assigns them to the profiles by position and caches the profiles. It then requests extra user
 * details page by page through HiveGraph, and ProfileUserMerger writes names and pictures into the
 * same profile objects. Each path calls the listener once: a network failure gives null, a
 * processing error gives the profiles with an INVALID_PARAM result, and otherwise the profiles
 * arrive with a default ResultAPI after every page request has been issued.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.logincenter.GetVid
import com.galvivo.ResultAPI
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.ProfileListener
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthNetwork

class FriendsExLoader(private val uidList: ArrayList<String>, private val profileList: ArrayList<ProfileHive>, private val listener: ProfileListener):Runnable {
    override fun run() {
        // execute() blocks until the reply arrives; this runs on the thread started by
        // FriendsExListener.
        val protocol = AuthNetwork.LoginCenter.getVid(uidList).execute()

        var rlt: ResultAPI
        if (protocol.response.isSuccess) {
            try {
                // Vids are copied only when the counts match; otherwise the profiles keep their
                // previous vid values but are still cached.
                if (uidList.size == protocol.response.vids.size) {
                    for (i in protocol.response.vids.indices) {
                        profileList[i].vid = protocol.response.vids[i]
                    }
                }

                HiveUserCache.addProfiles(profileList)
            } catch (e: Exception) {
                e.printStackTrace()
                rlt = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetFriends, "")
                listener.onProfile(rlt, profileList)
                return
            }
        } else {
            rlt = ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, "")
            listener.onProfile(rlt, null)
            return
        }

        var uidListPages = 0
        // For example, 120 profiles at a page size of 50 give 120 / 50 + 1 = 3 pages, and 100
        // profiles also give 100 / 50 + 1 = 3. Any size up to the page size, including zero, gives
        // 1.
        if (profileList.size > SocialHiveImpl.profileListPageSize) {
            uidListPages = profileList.size / SocialHiveImpl.profileListPageSize + 1
        } else {
            uidListPages = 1
        }
        LoggerImpl.i("[SocialHiveImpl] getFriendsEx, uidToVidMap.size : ${profileList.size}")
        LoggerImpl.i("[SocialHiveImpl] getFriendsEx, uidListPages : $uidListPages")

        for (pageCnt in 0 until uidListPages) {
            LoggerImpl.i("[SocialHiveImpl] getFriendsEx, pageCnt : $pageCnt")
            // Each ProfileUserMerger removes uids from this same uidList as it merges users, so
            // every page is cut from whatever the list holds at that moment.
            val uidListPage = SocialHiveImpl.getPagedUidList(uidList.toTypedArray(), pageCnt, SocialHiveImpl.profileListPageSize)
            LoggerImpl.vL("[SocialHiveImpl] getFriendsEx, targetUidList.size : ${uidListPage.size}")
            HiveGraph.profileGetUserEx(uidListPage, ProfileUserMerger(profileList, uidList))
        }

        listener?.onProfile( ResultAPI(), profileList)


	}
}
