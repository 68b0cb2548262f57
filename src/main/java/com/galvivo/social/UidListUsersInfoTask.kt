/*
 * Loads profiles for a list of uids, each stored in uidToVidMap with an empty vid.
 * HiveGraph.usersInfo must succeed and return one profile per map key. A new thread then requests
 * the keys page by page through HiveGraph.profileGetUserEx and fills matching profiles with
 * picture and name. Each matched profile is added to the result, and its uid is removed from
 * uidList, a copy of the input that tracks unmatched uids. The thread caches the matched profiles,
 * appends uid-only placeholders for the rest and reports success to the listener.
 */
package com.galvivo.social

import androidx.collection.ArrayMap
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl

class UidListUsersInfoTask(val uidLists : Array<out String>?, val uidToVidMap: ArrayMap<String, String>, val listener : SocialHive.ProfileListener?) : Runnable{

    override fun run() {
        //Collecting uids
        val uidList = ArrayList(uidLists!!.asList())
        uidLists?.let {
            for (uid in uidLists) uidToVidMap.put(uid, "")
        }
        HiveGraph.usersInfo(uidToVidMap.keys){ resultApi, users, profileList ->
            if(resultApi.isFailure) {
                listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, users.response.errorMessage), null)
                return@usersInfo
            }
            // A profile count other than the map size ends the call with INVALID_PARAM and no
            // profiles.
            if(profileList.size != uidToVidMap.size) {
                listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null)
                return@usersInfo
            }

            val resultProfileLists : ArrayList<SocialHive.ProfileHive> = ArrayList()

            // Once the size passes the page size, pages are size / page size + 1. With a page size
            // of 10, 25 uids give 3 pages and 7 uids give 1.
            val uidListPages : Int = if(uidToVidMap.size > SocialHiveImpl.profileListPageSize) uidToVidMap.size / SocialHiveImpl.profileListPageSize  + 1 else 1
            LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidToVidMap.size : ${uidToVidMap.size}")
            LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidListPages : $uidListPages")
            Thread {
                if(uidListPages > 0) {
                    //Progressive page requests
                    for (pageCnt in (0..(uidListPages - 1))) {
                        LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, pageCnt : $pageCnt")
                        val targetUidList = SocialHiveImpl.getPagedUidList(uidToVidMap.keys.toTypedArray(), pageCnt, SocialHiveImpl.profileListPageSize);
                        LoggerImpl.vL("[SocialHiveImpl] requestUsersInfoWithUidList, targetUidList.size : ${targetUidList.size}")
                        HiveGraph.profileGetUserEx(targetUidList) { resultCode, profileGetUser, profileGetUserList ->
                            if(resultCode != 0) return@profileGetUserEx
                            for (user in profileGetUserList) {
                                for(profile in profileList) {
                                    // The comparison of uid and userId is case-sensitive.
                                    if(profile.uid.equals(user.userId, false)) {
                                        profile.picture = user.profileImg
                                        profile.userName = user.profileName
                                        resultProfileLists.add(profile)
                                        uidList.remove(profile.uid)
                                    }
                                }
                            }
                        }
                    } // for
                } // if
                //Noncertified uids remaining

                HiveUserCache.addProfiles(resultProfileLists)
                // Unmatched uids get a profile with only uid set. These are added after caching,
                // so the cache receives only the filled profiles.
                if( uidList.isNotEmpty() ) {
                    for( uid in uidList ) {
                        val profile = SocialHive.ProfileHive();
                        profile.uid = uid
                        resultProfileLists.add(profile)
                    }
                }
                listener?.onProfile(ResultAPI(), resultProfileLists)
            }.start()
        }

    }
}
