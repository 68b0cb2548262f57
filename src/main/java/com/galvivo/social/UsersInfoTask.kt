/*
 * Loads profiles for a list of vids. Vids found in HiveUserCache give their uid directly, and the
 * rest are sent to LoginCenter.getUid and paired with the returned uids by index, skipping blank
 * or "0" entries. The uid set then goes through HiveGraph.usersInfo and, on a new thread, paged
 * HiveGraph.profileGetUser calls that fill picture, name and vid on matching profiles. vidList
 * starts as a copy of the input and loses each vid once it is resolved, so any vid left at the end
 * comes back as a placeholder profile with a null uid.
 */
package com.galvivo.social

import androidx.collection.ArrayMap
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthNetwork

class UsersInfoTask(val vidLists : Array<out String>, val listener : SocialHive.ProfileListener?) : Runnable {

    override fun run() {
        //Collecting unregistered vids from the cache.
        //uidToVidMap : Collecting uids history to request nick, profile image together
        val uidToVidMap : ArrayMap<String, String> = ArrayMap<String, String>()
        val vidList = ArrayList(vidLists.asList())
        for (vid in vidLists) {
            var profile = HiveUserCache.getProfileByVID(vid)
            if(profile != null) {
                // Cached vids leave vidList here, so only unknown vids reach getUid. Their uid
                // still joins the map, so their profile is fetched again.
                vidList.remove(vid)
                uidToVidMap.put(profile.uid, vid)
            }
        }
        //Call uid list of all user's info
        if(vidList.isNotEmpty()) {
            // The response is read right away, so the uid lookup completes within run before
            // usersInfo is called.
            val response = AuthNetwork.LoginCenter.getUid(vidList).execute()
            if( !response.response.isSuccess ){
                listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, response.response.message), null)
                return
            }
            // The two lists are paired by index below, so a length mismatch aborts with
            // INVALID_PARAM.
            if(vidList.size != response.response.uidList.size) {
                listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists has not vaild vid"), null)
                return
            }
            for (idx in (0..(response.response.uidList.size-1))) {
                // A skipped entry leaves its vid in vidList, so that vid ends up as a placeholder.
                if(response.response.uidList[idx].isBlank() || response.response.uidList[idx] == "0") continue
                uidToVidMap.put(response.response.uidList[idx], vidList[idx])
            }
        }

        HiveGraph.usersInfo(uidToVidMap.keys){ resultApi, users, profileList ->
            if( resultApi.isFailure ) {
                listener?.onProfile(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, users.response.errorMessage), null)
                return@usersInfo
            }
            if(profileList.size != uidToVidMap.size) {
                listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null)
                return@usersInfo
            }
            val resultProfileLists : ArrayList<SocialHive.ProfileHive> = ArrayList()

            // This is the ceiling of size / page size. With a page size of 10, 25 uids give 3
            // pages, 20 give 2 and 7 give 1, while an empty map gives 0 and skips the page
            // requests.
            var uidListPages = 0
            if(uidToVidMap.size > 0) {
                if( uidToVidMap.size > SocialHiveImpl.profileListPageSize ) {
                    uidListPages = if( uidToVidMap.size % SocialHiveImpl.profileListPageSize == 0 )
                                        uidToVidMap.size / SocialHiveImpl.profileListPageSize
                                        else uidToVidMap.size / SocialHiveImpl.profileListPageSize + 1
                } else uidListPages = 1
            }

            Thread {
                if(uidListPages > 0) {
                    //Progressive page requests
                    for (pageCnt in (0..(uidListPages - 1))) {
                        val pagedUIDList = SocialHiveImpl.getPagedUidList( uidToVidMap.keys.toTypedArray(), pageCnt, SocialHiveImpl.profileListPageSize);
                        HiveGraph.profileGetUser( pagedUIDList ) { resultApi, profileGetUser, profileGetUserList ->
                            if(profileGetUser.response.resultCode != 0) return@profileGetUser
                            for (user in profileGetUserList) {
                                //profiles : in the process of interworking with a number of vids
                                for(profile in profileList) {
                                    if(profile.uid.equals(user.userId, false)) {
                                        profile.picture = user.profileImg
                                        profile.userName = user.profileName
                                        // The vid is looked up by uid, so cached and newly
                                        // resolved vids are restored the same way.
                                        profile.vid = uidToVidMap[profile.uid]
                                        resultProfileLists.add(profile)
                                        vidList.remove(profile.vid)                                    }
                                }
                            }
                        }
                    } // for
                } // if
                //Noncertified vids remaining
                HiveUserCache.addProfiles(resultProfileLists)
                if( vidList.isNotEmpty() ) {
                    for( vid in vidList ) {
                        val profile = SocialHive.ProfileHive();
                        profile.vid = vid
                        profile.uid = null
                        resultProfileLists.add(profile)
                    }
                }
                // Success is reported even if some pages were skipped, and those entries arrive as
                // placeholders.
                listener?.onProfile(ResultAPI(), resultProfileLists)
            }.start()
        }

    }

}
