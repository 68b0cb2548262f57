/*
 * Acts as the single entry object behind the SocialHive API. Each public method checks caller
 * state, then hands the request to one of three places: HiveGraph, a runnable started on a new
 * Thread, or HiveUiActivity with a lifecycle object. On the way it wraps the caller's listener in
 * a result adapter. Most entry points first test AuthImpl.isInitialize; when it is false they
 * report NEED_INITIALIZE to the listener before returning (-9 where the method returns Int), while
 * accepted requests return 0 and deliver their result later through the wrapper. The guestBind,
 * guestAcquireUid, authHub and logoutHub entry points share the isAuthHubInProgress flag and
 * return -8 while it is set.
 */
package com.galvivo.social

import android.content.Intent
import android.text.TextUtils
import androidx.collection.ArrayMap
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthNetwork
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import org.json.JSONArray
import org.json.JSONObject
import app.endpoint.EndpointResolver
import app.net.device.UidListRequest

internal object SocialHiveImpl {

	/**
	 * Fixed page size of 300; used as iPageSize in getPagedUidList, 650 uids would come out as
	 * pages of 300, 300 and 50.
	 */
	internal val profileListPageSize = 300
	/**
	 * While true, guestBind, guestAcquireUid, authHub and logoutHub return -8 without launching
	 * anything; within this object it is only ever set to true, never back to false.
	 */
	internal var isAuthHubInProgress: Boolean = false

	/**
	 * Returns at once; the send runs on a fresh thread, and its only caller is sendMessageEx after
	 * it has checked that uid or vid is present.
	 */
	private fun sendMessageWithParam(param: SocialHive.MessageContent, onSendMessageExListener: SocialHive.SendMessageListenerEx) {
		val t = Thread(SendMessageWithParamRunnable(param, onSendMessageExListener))
		t.start()
	}

	/**
	 * The result reaches the caller through RequestGuestKeyCallback; requestGuestCreate and
	 * requestGuestAuth reuse this method with their own listener wrapped inside.
	 */
	fun requestGuestKey(guestUid: String, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		HiveGraph.requestGuestKey(guestUid, RequestGuestKeyCallback(listener))

		return 0
	}

	/**
	 * Asks for a key with an empty guestUid, and GuestCreateListener receives the result; the
	 * return value is whatever requestGuestKey returns, 0 once initialized.
	 */
	fun requestGuestCreate(listener: SocialHive.AsyncRequestListener): Int  {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		return requestGuestKey("", GuestCreateListener(listener));
	}

	fun requestGuestAuth(guestAuthParam: SocialHive.GuestAuthParam, listener: SocialHive.AsyncRequestListener): Int {

		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		// A null or empty guestUid is rejected before any request, using the two-argument
		// ResultAPI form with a guest-auth error code.
		if (TextUtils.isEmpty(guestAuthParam.guestUid)) {
			listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
			return -9
		}

		// GuestAuthListener keeps the original param and becomes the listener that requestGuestKey
		// wraps, so the key result is delivered to it rather than directly to the caller.
		return requestGuestKey(guestAuthParam.guestUid, GuestAuthListener(guestAuthParam, listener))
	}

	/**
	 * Maps a dialog type to a base path from EndpointResolver, and for USER and MESSAGE may append
	 * the uid found for vid.
	 */
	internal fun findShowHiveDialogUrl(type: SocialHive.HiveDialogType, vid: String): String {
		var rtn = ""
		when(type) {
			SocialHive.HiveDialogType.HOME -> rtn = EndpointResolver.HomeHosts.homePath
			SocialHive.HiveDialogType.INQUIRY -> rtn = EndpointResolver.RootHosts.rootPath
			SocialHive.HiveDialogType.CHATBOT -> rtn = EndpointResolver.RootHosts.rootPath
			SocialHive.HiveDialogType.GAME -> rtn = EndpointResolver.HomeHosts.gamePath
			SocialHive.HiveDialogType.USER -> {
				rtn = EndpointResolver.HomeHosts.profilePath
				// A blank vid skips the lookup and leaves the base path unchanged.
				if (!vid.isBlank()) {
					val data = HiveUserCache.getProfileByVID(vid)
					// Tries the local profile cache first and falls back to a uid lookup;
					// execute() is called inline, so this method waits for the network reply
					// before building the URL.
					val uid = if (data == null) {
						val future = AuthNetwork.LoginCenter.getUid(arrayListOf(vid))
						val response = future.execute() as UidListRequest
						val json = response.response
						// Exactly one uid is required; a failed reply, or zero or several uids for
						// the single vid sent, yields "" and no suffix.
						if (json.isSuccess && json.uidList.size == 1) json.uidList[0]
						else ""
					} else {
						data.uid ?: ""
					}

					// For vid "v1" resolving to uid "123" the result is profilePath + "/123"; a
					// blank uid leaves profilePath alone.
					if (!uid.isBlank()) {
						rtn += "/$uid"
					}
				}
			}
			SocialHive.HiveDialogType.MESSAGE -> {
				rtn = EndpointResolver.MessageHosts.messagePath
				if (!vid.isBlank()) {
					val data = HiveUserCache.getProfileByVID(vid)
					val uid = if (data == null) {
						val future = AuthNetwork.LoginCenter.getUid(arrayListOf(vid))
						val response = future.execute() as UidListRequest
						val json = response.response
						if (json.isSuccess && json.uidList.size == 1) json.uidList[0]
						else ""
					} else {
						data.uid ?: ""
					}

					if (!uid.isBlank()) {
						// MESSAGE inserts "/view/" before the uid, so the same uid "123" gives
						// messagePath + "/view/123".
						rtn = rtn + "/view/" + uid
					}

					LoggerImpl.i("SOCIAL_URL_TEST", rtn)
				}
			}
			else -> {}
		}

		// Types with no case above (the empty else branch) return "".
		LoggerImpl.i("SOCIAL_URL_TEST", rtn)
		return rtn
	}

	/**
	 * Returns nothing to the caller; the outcome arrives through MyProfileListener, whereas
	 * getMyProfileEx uses userMeEx and also returns a status code.
	 */
	fun getMyProfile(listener: SocialHive.ProfileListener) {
		if (!AuthImpl.isInitialize) {
			listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return
		}
		HiveGraph.userMe(MyProfileListener(listener))
	}

	fun getMyProfileEx(listener: SocialHive.ProfileListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}
		HiveGraph.userMeEx(MyProfileExUserMeResult(listener));

		return 0
	}

	fun setMyProfile(displayName: String?, listener: SocialHive.ProfileListener) {

		if (!AuthImpl.isInitialize) {
			listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return
		}

		// Null, empty and whitespace-only names such as "  " are all rejected before HiveGraph is
		// called.
		if (displayName == null || displayName.isBlank()) {
			listener.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null)
			return
		}

		HiveGraph.userModify(displayName, SetMyProfileCallback(listener))
	}

	fun setMyProfileEx(displayName: String?, listener: SocialHive.ProfileListener): Int {

		if (!AuthImpl.isInitialize) {
			listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		// Both branches end at return 0 below, so the rejection is reported only through the
		// listener.
		if (displayName == null || displayName.isBlank()) {
			listener.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null)
		} else {
			HiveGraph.userModify(displayName, SetMyProfileExCallback(listener))
		}

		return 0
	}

	fun getFriends(friendType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener) {
		if (!AuthImpl.isInitialize) {
			listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return
		}

		// Passes false as the first argument, where getFriendsEx passes true, with a different
		// listener wrapper.
		HiveGraph.getFriends(false, friendType, getFriendsParam, FriendsListener(listener))
	}

	fun getFriendsEx(friendsType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener): Int {

		if (!AuthImpl.isInitialize) {
			listener.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		HiveGraph.getFriends(true, friendsType, getFriendsParam, FriendsExListener(listener))

		return 0
	}

	fun getInvitations(getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		// Unlike getFriends, the result is delivered to an AsyncRequestListener through
		// InvitationsListener.
		HiveGraph.getInvitations(getFriendsParam, InvitationsListener(listener))

		return 0
	}

	/**
	 * Convenience overload that sends no paging or filter parameters (null).
	 */
	fun getFriends(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) {
		getFriends(friendType, null, listener)
	}

	fun getFriendsEx(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener): Int {
		return getFriendsEx(friendType, null, listener)
	}


	/**
	 * Runs without the initialization check and shares HiveGraph.messageNotiCount with
	 * requestMessageNotiCoount, but adapts the result to a SocialBadgeListener.
	 */
	fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {
		HiveGraph.messageNotiCount(BadgeInfoListener(listener))
	}

	/**
	 * Runs without the initialization check and always returns 0.
	 */
	fun getDeviceRegistered(listener: SocialHive.AsyncRequestListener): Int {
		HiveGraph.requestDeviceRegistered(DeviceRegisteredListener(listener));
		return 0
	}

	/**
	 * jsonData may be null and is forwarded as given.
	 */
	fun requestSocialConnect(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		HiveGraph.requestSocialConnect(jsonData, RequestSocialConnectCallback(listener))

		return 0
	}

	fun requestFriendsFacebook(friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			// Uses the two-argument ResultAPI form without a message, as do the request methods
			// down to requestUploadSaveData below.
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.friendsFacebookRequest(friendsFacebookRequestParam, RequestFriendsFacebookResult(listener))

		return 0
	}

	fun requestFriends(friendsRequestParam: SocialHive.FriendsRequestParam, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.friendsRequest(friendsRequestParam, RequestFriendsResult(listener))

		return 0
	}

	fun requestFriendsReject(friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.rejectRequest(friendsRejectRequestParam, FriendsRejectCallback(listener))

		return 0
	}

	fun requestFriendsReceiveList(friendsReceiveListParam: SocialHive.FriendsReceiveListParam, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.friendsReceiveList(friendsReceiveListParam, RequestFriendsReceiveListCallback(listener))

		return 0
	}

	fun requestMessageNotiCoount(listener: SocialHive.AsyncRequestListener): Int {

		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.messageNotiCount(RequestMessageNotiCountCallback(listener))

		return 0
	}

	fun requestGuestStatusSaveData(guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam, listener: SocialHive.AsyncRequestListener): Int {

		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.guestStatusSaveData(guestStatusSaveDataParam, RequestGuestStatusSaveDataCallback(listener))

		return 0
	}

	fun requestUploadImage(uploadImageParam: SocialHive.UploadImageParam, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}
		HiveGraph.uploadImage(uploadImageParam, RequestUploadImageCallback(listener))

		return 0
	}

	fun requestWallWrite(wallWriteParam: SocialHive.WallWriteParam, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.wallWrite(wallWriteParam, RequestWallWriteCallback(listener))

		return 0
	}

	fun requestDeleteSaveData(listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.deleteSaveData(RequestDeleteSaveDataResult(listener))

		return 0
	}

	fun requestDownloadSaveData(listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.downloadSaveData(RequestDownloadSaveDataResult(listener))

		return 0
	}

	fun requestUploadSaveData(uploadSaveData: SocialHive.UploadSaveDataParam, listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.uploadSaveData(uploadSaveData, UploadSaveDataCallback(listener))

		return 0
	}

	fun requestUserMeNotification(listener: SocialHive.AsyncRequestListener): Int {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized), null)
			return -9
		}

		HiveGraph.userMeNotification(RequestUserMeNotificationCallback(listener))

		return 0
	}

	/**
	 * Runs without the initialization check; subPath is forwarded unchanged.
	 */
	fun requestUndefinedRequest(subPath: String, listener: SocialHive.AsyncRequestListener): Int {
		HiveGraph.requestUndefinedRequest(subPath, RequestUndefinedRequestCallback(listener))

		return 0
	}

	fun requestGuestLogin(guestLoginParam: SocialHive.GuestLoginParam, listener: SocialHive.AsyncRequestListener) {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return
		}

		HiveGraph.requestGuestLogin(guestLoginParam, RequestGuestLoginCallback(listener))
	}

	fun requestGuestGenerate(guestGenerateParam: SocialHive.GuestGenerateParam, listener: SocialHive.AsyncRequestListener) {
		if (!AuthImpl.isInitialize) {
			listener.onComplete(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return
		}

		HiveGraph.requestGuestGenerate(guestGenerateParam, RequestGuestGenerateCallback(listener))
	}

	/**
	 * The null-safe calls let listener be null, in which case failures are dropped silently and
	 * only the return code tells the caller.
	 */
	fun requestUsersInfoWithUidList(uidLists: Array<out String>?, listener: SocialHive.ProfileListener?): Int {
		LoggerImpl.i("requestUsersInfoWithUidList");
		if (!AuthImpl.isInitialize) {
			listener?.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		// A null or empty array is rejected here so the worker thread never starts with nothing to
		// look up.
		if (uidLists == null || uidLists.isEmpty()) {
			listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request uidLists is null or empty"), null)
			return -9
		}

		// Created empty and handed only to the task; this method keeps no other reference, so the
		// task alone fills and reads it.
		val map = ArrayMap<String, String>()

		val t = Thread(UidListUsersInfoTask(uidLists, map, listener))
		t.start()

		return 0
	}

	/**
	 * Same checks as the uid variant, but the task receives vids and no shared map.
	 */
	fun requestUsersInfo(vidLists: Array<out String>?, listener: SocialHive.ProfileListener?): Int {
		if (!AuthImpl.isInitialize) {
			listener?.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}
		if (vidLists == null || vidLists.isEmpty()) {
			listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null)
			return -9
		}

		val t = Thread(UsersInfoTask(vidLists, listener))
		t.start()

		return 0
	}

	fun guestBind(guestUid: String, candidateUid: String, listener: SocialHive.ShowPeppermintDialogListener): Int {
		if (isAuthHubInProgress) {
			LoggerImpl.i("guestBind is already process");
			return -8
		}
		// Set before the dialog launches, so a second call made while the dialog is up gets -8.
		isAuthHubInProgress = true

		val rtn = EndpointResolver.HomeHosts.guestBindPath
		// guestUid "g1" and candidateUid "c2" give guestBindPath + "/g1/c2"; both ids are inserted
		// as given.
		val guestBindUrl = "$rtn/$guestUid/$candidateUid"

		showGuestApiDialog(guestBindUrl, GuestBindDialogListener(listener))

		LoggerImpl.i("guestBind return HUB_E_SUCCESS");
		return 0
	}

	fun guestAcquireUid(listener: SocialHive.ShowPeppermintDialogListener): Int {
		if (isAuthHubInProgress) {
			LoggerImpl.i("guestAcquireUid is already process");
			return -8
		}
		isAuthHubInProgress = true

		// Unlike guestBind, the path comes from resolvePath on the HomeHosts instance, and no ids
		// are appended.
		val guestAcquireUidUrl = EndpointResolver.HomeHosts.INSTANCE.resolvePath("/guest/acquire_uid")

		showGuestApiDialog(guestAcquireUidUrl, GuestAcquireUidDialogListener(listener))

		LoggerImpl.i("logoutHub return HUB_E_SUCCESS");

		return 0
	}

	/**
	 * start = page * size and end = min((page + 1) * size, list size); with 650 entries and size
	 * 300, page 0 yields indexes 0–299, page 2 yields 600–649 and page 3 gives start 900, so the
	 * list is empty.
	 */
	internal fun getPagedUidList(fullList: Array<String>, iPageNum: Int, iPageSize: Int): ArrayList<String> {
		LoggerImpl.i("[SocialHiveImpl] getPageUidList, fullUidList.size : " + fullList.size);
		val pagedUidList = ArrayList<String>()
		var start = iPageNum * iPageSize
		// exclusive end index of the page
		var end = (iPageNum + 1) * iPageSize
		if (end > fullList.size) {
			end = fullList.size
		}
		// The guard keeps the do-while from reading fullList[start] when the page lies past the
		// end of the list.
		if (start < end) {
			do {
				pagedUidList.add(fullList[start])
				LoggerImpl.i("[SocialHiveImpl] getPageUidList, cnt : $start");
			} while (++start < end)
		}

		LoggerImpl.i("[SocialHiveImpl] getPageUidList, pagedUidList.size : " + pagedUidList.size);
		return pagedUidList
	}

	/**
	 * Same validation as requestUsersInfo, but with no return code, so failures reach only the
	 * listener.
	 */
	fun getProfiles(vidLists: Array<out String>?, listener: SocialHive.ProfileListener?) {
		if (!AuthImpl.isInitialize) {
			listener?.onProfile(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return
		}

		if (vidLists == null || vidLists.isEmpty()) {
			listener?.onProfile(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null)
			return
		}

		val t = Thread(ProfilesVidLookup(vidLists, listener))
		t.start()
	}

	/**
	 * Starts the task without the initialization check or any validation of the list.
	 */
	fun getUidFromVid(uidList: ArrayList<String>, listener: SocialHive.GetVidListener) {
		val t = Thread(UidFromVidTask(uidList, listener))
		t.start()
	}

	/**
	 * Writes profile data into jsonData and returns that same object, or null when jsonData is
	 * null. A single profile of a non-"friend" type becomes flat fields; otherwise the profiles
	 * become an array.
	 */
	fun getJSONFromProfileHive(type: String, jsonData: JSONObject?, profileList: ArrayList<SocialHive.ProfileHive>?): JSONObject? {
		LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive");

		if (profileList != null) {
			try {
				// An empty list also takes this branch; profileList[0] then throws, and the catch
				// below absorbs it, leaving jsonData as it was.
				if (1 >= profileList.size && "friend" != type) {
					LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size is 1");
					// With a null jsonData the safe calls skip each put, and their arguments are
					// never evaluated.
					jsonData?.put("uid", profileList[0].uid)
					jsonData?.put("id", profileList[0].identifier)
					jsonData?.put("name", profileList[0].userName)
					jsonData?.put("fbid", profileList[0].facebookId)
					jsonData?.put("googleplus_id", profileList[0].googleplusId)
					// org.json removes a key when put is given null, so "sinaweibo_id" never
					// appears in the output.
					jsonData?.put("sinaweibo_id", null)
					jsonData?.put("email", profileList[0].email)
					jsonData?.put("pictire", profileList[0].profileImageUrl)
					jsonData?.put("country", profileList[0].country)
					jsonData?.put("birthday", profileList[0].birthday)
					jsonData?.put("gender", profileList[0].gender)
					jsonData?.put("cached", profileList[0].cached)
					jsonData?.put("is_test_account", profileList[0].testAccount)
					jsonData?.put("comment", profileList[0].comment)
					LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonData set");
				} else {
					LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size : " + profileList.size);
					val jsonArr = JSONArray()
					for (i in profileList.indices) {
						val json = JSONObject()
						// Friend entries carry a reduced field set plus game_friend, and even a
						// single friend is written as an array.
						if("friend" == type) {
							json.put("uid", profileList[i].uid)
							json.put("id", profileList[i].identifier)
							json.put("name", profileList[i].userName)
							json.put("fbid", profileList[i].facebookId)
							json.put("pictire", profileList[i].profileImageUrl)
							json.put("country", profileList[i].country)
							json.put("game_friend", profileList[i].gameFriend)
							json.put("is_test_account", profileList[i].testAccount)
						} else {
							json.put("uid", profileList[i].uid)
							json.put("id", profileList[i].identifier)
							json.put("name", profileList[i].userName)
							json.put("fbid", profileList[i].facebookId)
							json.put("googleplus_id", profileList[i].googleplusId)
							json.put("sinaweibo_id", null)
							json.put("email", profileList[i].email)
							json.put("pictire", profileList[i].profileImageUrl)
							json.put("country", profileList[i].country)
							json.put("birthday", profileList[i].birthday)
							json.put("gender", profileList[i].gender)
							json.put("cached", profileList[i].cached)
							json.put("is_test_account", profileList[i].testAccount)
							json.put("comment", profileList[i].comment)
						}
						jsonArr.put(json)
					}
					LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonArr set");

					// put returns the same JSONObject, so returnValue is null only when jsonData
					// itself is null.
					val returnValue = if("friend" == type) {
						jsonData?.put("friend_list", jsonArr)
					} else {
						jsonData?.put("user_list", jsonArr)
					}

					if(null == returnValue) {
						LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonData is null");
					}
				}
			} catch (e: Exception) {
				// Any failure partway leaves jsonData with the fields written before it, and that
				// object is still returned.
				e.printStackTrace()
			}
		}

		return jsonData
	}

	/**
	 * Starts the hub UI through AuthHubLifecycle; the result reaches the listener through that
	 * lifecycle, not through the return value.
	 */
	fun authHub(listener: SocialHive.ShowPeppermintDialogListener): Int {
		if (isAuthHubInProgress) {
			LoggerImpl.i("authHub is already process");
			return -8
		}
		isAuthHubInProgress = true

		val oldPPMToken = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
		// TextUtils.isEmpty treats null as empty, so with no stored PEPPERMINT token the UI opens
		// with a cleared background.
		val clearBackground = TextUtils.isEmpty(oldPPMToken)

		val extras = Intent()
		extras.putExtra("hive_ui_clear_background", clearBackground)

		HiveUiActivity.launch(HiveActivity.getRecentActivity(), extras, AuthHubLifecycle(listener))

		LoggerImpl.i("authHub return HUB_E_SUCCESS");
		return 0
	}

	/**
	 * Same flow as authHub, but driven by LogoutHubLifecycle.
	 */
	fun logoutHub(listener: SocialHive.ShowPeppermintDialogListener): Int {
		if (isAuthHubInProgress) {
			LoggerImpl.i("logoutHub is already process");
			return -8
		}
		isAuthHubInProgress = true

		val oldPPMToken = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
		val clearBackground = TextUtils.isEmpty(oldPPMToken)

		val extras = Intent()
		extras.putExtra("hive_ui_clear_background", clearBackground)

		HiveUiActivity.launch(HiveActivity.getRecentActivity(), extras, LogoutHubLifecycle(listener))

		LoggerImpl.i("logoutHub return HUB_E_SUCCESS");
		return 0
	}

	fun showHiveDialog(subpath: String, listener: SocialHive.ShowHiveDialogDataListener): Int {
		if(!AuthImpl.isInitialize) {
			listener.onShowHiveDialogWithData(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		val rtn = EndpointResolver.HomeHosts.rootPath
		// The subpath is appended with no separator, so "/notice" gives rootPath + "/notice" and
		// any leading slash must come from the caller.
		val hiveDialogUrl = rtn + subpath

		LoggerImpl.i("SOCIAL_URL_TEST", hiveDialogUrl)

		showHiveSocialDialog(hiveDialogUrl, listener)
		return 0;
	}

	/**
	 * The data-listener variant; the checks and threading match the overload below, except for the
	 * runnable and the listener callback.
	 */
	fun showHiveDialog(hiveDialogType: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogDataListener) {

		if (!AuthImpl.isInitialize) {
			LoggerImpl.d("[SocialHiveImpl] Need Auth initialize first.");
			listener.onShowHiveDialogWithData(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null);
			return
		}

		val oldPPMToken = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
		// Only MYINQUIRY needs a stored non-blank PEPPERMINT token; other types pass through
		// without one.
		if (hiveDialogType == SocialHive.HiveDialogType.MYINQUIRY && (oldPPMToken == null || oldPPMToken.isBlank())) {
			LoggerImpl.d("[SocialHiveImpl] Need account log in first.");
			listener.onShowHiveDialogWithData(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.SocialHIVEInvalidSession), null);
			return
		}

		// The rest runs on a new thread, and this method returns before the dialog opens.
		val t = Thread(ShowHiveDialogDataRunnable(hiveDialogType, vid, additionalInfo, listener))
		t.start()
	}

	fun showHiveDialog(hiveDialogType: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogListener) {
		if (!AuthImpl.isInitialize) {
			LoggerImpl.d("[SocialHiveImpl] Need Auth initialize first.");
			listener.onShowHiveDialog(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""));
			return
		}

		val oldPPMToken = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
		if (hiveDialogType == SocialHive.HiveDialogType.MYINQUIRY && (oldPPMToken == null || oldPPMToken.isBlank())) {
			LoggerImpl.d("[SocialHiveImpl] Need account log in first.");
			listener.onShowHiveDialog(ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.SocialHIVEInvalidSession));
			return
		}

		val t = Thread(ShowHiveDialogRunnable(hiveDialogType, vid, additionalInfo, listener))
		t.start()
	}

	fun peppermintInitialize(appId: String, gameIndex: String?, serverType: Int) {
		ConfigurationImpl.setPeppermintInitAppId(appId)
	}

	fun peppermintUnInitialize() {}

	fun sendMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
		if (!AuthImpl.isInitialize) {
			listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""))
			return
		}

		val t = Thread(SendMessageRunnable(messageContent, listener))
		t.start()
	}

	/**
	 * Returns -9 when not initialized or when both uid and vid are blank, and 0 once the send
	 * thread is started.
	 */
	fun sendMessageEx(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx): Int {
		if (!AuthImpl.isInitialize) {
			listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
			return -9
		}

		// Either id suffices; only when both are blank is the request refused.
		if (!messageContent.uid.isBlank() || !messageContent.vid.isBlank()) {
			sendMessageWithParam(messageContent, listener)
			return 0
		}

		listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."), null)
		return -9
	}

	fun sendInvitationMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
		if (!AuthImpl.isInitialize) {
			listener.onSendMessage(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.SocialHIVENotInitialized, ""))
			return
		}

		// Invitations accept only a uid; a vid alone is refused even though sendMessageEx would
		// accept it.
		if (messageContent.uid.isBlank()) {
			listener.onSendMessage(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.SocialHIVEInvalidParamSendInvitationMessage, "You must input uid value."))
			return
		}

		// The message is written directly through HiveGraph with true as the second argument,
		// rather than on a separate thread as sendMessage does.
		HiveGraph.messageWrite(messageContent, true, SendInvitationMessageCallback(listener))
	}

	/**
	 * Always clears the background, and passes HOME with a null first argument to the lifecycle
	 * whatever subpath built the url.
	 */
	private fun showHiveSocialDialog(url: String, listener: SocialHive.ShowHiveDialogDataListener) {
		val extras = Intent()
		extras.putExtra("hive_ui_clear_background", true)

		HiveUiActivity.launch(HiveActivity.getRecentActivity(), extras, ShowHiveDialogDataLifecycle(null, SocialHive.HiveDialogType.HOME, url, listener))
	}

	/**
	 * Keeps the background, unlike showHiveSocialDialog.
	 */
	private fun showGuestApiDialog(url: String, listener: SocialHive.ShowHiveDialogDataListener) {
		val extras = Intent()
		extras.putExtra("hive_ui_clear_background", false)
		HiveUiActivity.launch(HiveActivity.getRecentActivity(), extras, GuestApiDialogLifecycle(url, listener))
	}

	/**
	 * Maps SUCCESS to 0, UNKNOWN to 1100 and CANCELED to 2001; any other code leaves error_code as
	 * json already had it, or absent.
	 */
	internal fun getSocialDialogResultJson(api: ResultAPI, json: JSONObject?): JSONObject{
		// A given json is modified in place and returned; only null input creates a new object, so
		// CANCELED with null input yields {"error_code":2001,"error_msg":...}.
		var returnValue = json ?: JSONObject()
		try {
			if(api.errorCode == ResultAPI.SUCCESS) {
				returnValue.put("error_code", 0)
			} else if(api.errorCode == ResultAPI.UNKNOWN) {
				returnValue.put("error_code", 1100)
			} else if(api.errorCode == ResultAPI.CANCELED) {
				returnValue.put("error_code", 2001)
			}
			// Written for every result, including codes that set no error_code.
			returnValue.put("error_msg", api.errorMessage)
		} catch (e: Exception) {
			e.printStackTrace();
		}

		return returnValue
	}
}
