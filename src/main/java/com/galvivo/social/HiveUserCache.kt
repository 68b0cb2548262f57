/*
 * A per-process map from vid to profile; adding a profile whose vid is already present replaces
 * the earlier one.
 */
package com.galvivo.social

import com.galvivo.SocialHive

/**
 * Profiles fetched in this run, by vid, so later lookups (uid of a vid, dialogs, messages) skip
 * the network. Profiles without a vid are not kept.
 */
internal object HiveUserCache {

    private val profiles = HashMap<String, SocialHive.ProfileHive>()

    /**
     * Every method locks the same object, so the loop in addProfiles does not interleave with
     * other adds or lookups.
     */
    @Synchronized
    fun addProfile(profile: SocialHive.ProfileHive) {
        val vid = profile.vid
        if (!vid.isNullOrEmpty()) {
            profiles[vid] = profile
        }
    }

    @Synchronized
    fun addProfiles(profileList: Collection<SocialHive.ProfileHive>) {
        for (profile in profileList) {
            addProfile(profile)
        }
    }

    @Synchronized
    fun getProfileByVID(vid: String): SocialHive.ProfileHive? = profiles[vid]
}
