/*
 * Merges one page of user details into the existing profiles. For each returned user it finds the
 * profiles whose uid matches case-sensitively, copies the picture and name onto them, and removes
 * that uid from the shared uidList. A nonzero error code leaves everything untouched.
 */
package com.galvivo.social

import com.prilerex.hiveprotocol.socialapi.ProfileGetUser
import com.galvivo.SocialHive
import com.galvivo.SocialHive.ProfileHive


class ProfileUserMerger(private val profileList: ArrayList<ProfileHive>, private val uidList: ArrayList<String>): Function3<Int, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>, Unit> {
    override fun invoke(errorCode: Int, profile: ProfileGetUser, profileGetUserList: ArrayList<SocialHive.ProfileGetUser>) {
        if (errorCode != 0) {
            return
        }
        for (pu in profileGetUserList) {
            for (profileHive in profileList) {
                if (profileHive.uid.equals(pu.userId, ignoreCase = false)) {
                    profileHive.picture = pu.profileImg
                    profileHive.userName = pu.profileName
                    // remove drops only the first matching entry, so a uid that appears twice in
                    // uidList stays there once after both of its profiles have been merged.
                    uidList.remove(profileHive.uid)
                }
            }
        }
    }

}
