/*
 * Carries the outcome of an SDK call as a numeric category, an exact case and an optional text. A
 * result built from a Code alone gets its category from categoryOf, which reads the code's name.
 * The other constructors take the category as given, so any category can be paired with any code.
 * Success and failure are judged from the category alone, never from the code. Code.key gives the
 * resource name used to look up localized text for a case.
 */
package com.galvivo

/**
 * Result of every public SDK call, handed to its listener.
 *
 * [errorCode] is one of the companion's category values, [code] names the exact case, [message]
 * tells it in words. A result is a success when its category is [SUCCESS].
 */
class ResultAPI(val errorCode: Int, var code: Code, var message: String?) {

    /**
     * The empty result is a success with Code.Success and an empty message, not a null one.
     */
    constructor() : this(SUCCESS, Code.Success, "")

    /**
     * Takes the category as given without checking it against the code; for example,
     * ResultAPI(SUCCESS, Code.Failed) still reports isSuccess.
     */
    constructor(errorCode: Int, code: Code) : this(errorCode, code, "")

    /**
     * Derives the category from the code's name through categoryOf, so
     * ResultAPI(Code.AuthV4LineNetworkError, msg) carries NETWORK.
     */
    constructor(code: Code, message: String?) : this(categoryOf(code), code, message)

    /**
     * Goes through the derived-category constructor with an empty message.
     * ResultAPI(Code.IAPNeedLogin) therefore ends with RESPONSE_FAIL, since no name pattern in
     * categoryOf matches it.
     */
    constructor(code: Code) : this(code, "")

    /**
     * Compares only errorCode with SUCCESS; code and message play no part.
     */
    val isSuccess: Boolean
        get() = errorCode == SUCCESS

    val isFailure: Boolean
        get() = !isSuccess

    /**
     * Reads the current message, so a later assignment to the var message shows here too.
     */
    val errorMessage: String?
        get() = message

    override fun toString(): String {
        // A null message is printed as the text null by the string template.
        return "ResultAPI(errorCode=$errorCode, code=$code, message=$message)"
    }

    /**
     * The exact result case. [key] is the name of its localized string resource.
     */
    enum class Code {
        /**
         * Success is the only code that categoryOf maps to SUCCESS, so every other code given to
         * the Code-only constructors yields a failure.
         */
        Success,
        AuthAgreementFail_DoExit,
        AuthCanceled,
        AuthHIVESocialLoginCancelled,
        AuthInProgressInitialize,
        AuthInProgressLoginLogout,
        AuthInProgressRequestPermissionViewData,
        AuthInvalidAccountSession,
        AuthInvalidConfigurationXml,
        AuthInvalidGuestSession,
        AuthInvalidParamLoginType,
        AuthInvalidParamSessionKey,
        AuthInvalidParamVID,
        AuthInvalidSelectedAccountURL,
        AuthInvalidSelectedVID,
        AuthInvalidServerResponse,
        AuthInvalidUser,
        AuthJsonException,
        AuthMaintenanceActionDefault_DoExit,
        AuthMaintenanceActionDone,
        AuthMaintenanceActionExit_DoExit,
        AuthMaintenanceActionOpenURL_DoExit,
        AuthMaintenanceTimeover_DoExit,
        AuthNetworkErrorCheckMaintenance,
        AuthNetworkErrorGuestLogin,
        AuthNetworkErrorLoginCenterLogin,
        AuthNetworkErrorProcessLoginType,
        AuthNetworkErrorRequestAdultConfirm,
        AuthNetworkErrorRequestUpdate,
        AuthNetworkErrorShowLoginSelection,
        AuthNotInitialized,
        AuthOnRunningV4,
        AuthResponseFailCheckMaintenance,
        AuthServerResponseNotSuccessful,
        AuthSkipPermissionView,
        AuthUserCanceled,
        AuthUserInBlacklist,
        AuthUserInBlacklistActionDefault_DoExit,
        AuthUserInBlacklistActionDone,
        AuthUserInBlacklistActionExit_DoExit,
        AuthUserInBlacklistActionOpenURL_DoExit,
        AuthUserInBlacklistTimeover_DoExit,
        AuthV4AlreadyAuthorized,
        AuthV4AlreadySetup,
        AuthV4CancelDialog,
        AuthV4ConflictPlayer,
        AuthV4ConflictPlayerHandlingFail,
        AuthV4FacebookCancel,
        AuthV4FacebookInvalidResponseData,
        AuthV4FacebookResponseError,
        AuthV4FacebookResponseFailGetFriends,
        AuthV4FacebookUserCanceled,
        AuthV4GoogleLoginCancel,
        AuthV4GoogleLogout,
        AuthV4GoogleNeedSignIn,
        AuthV4GoogleNotSupported,
        AuthV4GoogleResponseFailAchievementsIncrement,
        AuthV4GoogleResponseFailAchievementsReveal,
        AuthV4GoogleResponseFailAchievementsUnlock,
        AuthV4GoogleResponseFailLeaderboardsSubmitScore,
        AuthV4GoogleResponseFailLogin,
        AuthV4GoogleResponseFailLogout,
        AuthV4GoogleResponseFailShowAchievements,
        AuthV4GoogleResponseFailShowLeaderboards,
        AuthV4GoogleResponseFailUploadProfile,
        AuthV4HIVECancel,
        AuthV4HIVEDialogCancel,
        AuthV4HIVEInvalidParam,
        AuthV4HIVEResponseError,
        AuthV4HelperImplifiedLoginFail,
        AuthV4InProgress,
        AuthV4InProgressSignIn,
        AuthV4InvalidCertification,
        AuthV4InvalidConfigurationXml,
        AuthV4InvalidConflictInfo,
        AuthV4InvalidParamDid,
        AuthV4InvalidParamPlayerID,
        AuthV4InvalidPlayeridList,
        AuthV4InvalidProviderType,
        AuthV4InvalidResponseData,
        AuthV4InvalidSavedPlayerInfo,
        AuthV4InvalidSession,
        AuthV4InvalidSigninSelection,
        AuthV4JsonException,
        AuthV4LineCancel,
        AuthV4LineInvalidParam,
        AuthV4LineNetworkError,
        AuthV4LineResponseError,
        AuthV4MaintenanceActionDefault_DoExit,
        AuthV4MaintenanceActionDone,
        AuthV4MaintenanceActionExit_DoExit,
        AuthV4MaintenanceActionOpenURL_DoExit,
        AuthV4MaintenanceTimeover_DoExit,
        AuthV4NeedSignIn,
        AuthV4NetworkError,
        AuthV4NotInitialized,
        AuthV4NotSupportedProviderType,
        AuthV4OnRunningV1,
        AuthV4PlayerChange,
        AuthV4PlayerResolved,
        AuthV4ProfileResponseFail,
        AuthV4ProviderAlreadyConnected,
        AuthV4ProviderAlreadyDisconnected,
        AuthV4ProviderLoginCancel,
        AuthV4ProviderMissingKey,
        AuthV4ProviderNotSupportGetFriends,
        AuthV4ProviderNotSupportedMyInquiry,
        AuthV4QQCancel,
        AuthV4QQCancelLogin,
        AuthV4QQCancelUploadProfile,
        AuthV4QQInvalidResponseData,
        AuthV4QQNetworkErrorUploadProfile,
        AuthV4QQNotInitialized,
        AuthV4QQResponseFailUploadProfile,
        AuthV4ResponseFailCheckProvider,
        AuthV4ResponseFailGetFriendList,
        AuthV4ResponseFailProviderUserID,
        AuthV4ServerResponseError,
        AuthV4SessionExist,
        AuthV4SessionNotExist,
        AuthV4SigninFirst,
        AuthV4SkipPermissionView,
        AuthV4UserInBlacklist,
        AuthV4VKCancel,
        AuthV4VKCancelLogin,
        AuthV4VKInProgress,
        AuthV4VKInvalidSession,
        AuthV4VKNotInitialized,
        AuthV4VKResponseError,
        AuthV4VKResponseFailGetFriends,
        AuthV4VKResponseFailLogin,
        AuthV4VKResponseFailLogout,
        AuthV4VKResponseFailUploadProfile,
        AuthV4VKTokenResponseError,
        AuthV4WebviewDialogError,
        AuthV4WechatInProgress,
        AuthV4WechatLoginCancel,
        AuthV4WechatNotSupportedRequest,
        AuthV4WechatResponseError,
        AuthV4WechatResponseFailLogin,
        AuthV4WechatResponseFailUserInfo,
        AuthV4WeverseInProgressLoginLogout,
        AuthV4WeverseLoginCancel,
        AuthV4WeverseNetworkError,
        AuthV4WeverseNotSupported,
        AuthV4WeverseResponseFailLogin,
        CommonUnknown,
        Failed,
        IAPAppleReceiptNotConnected,
        IAPBlockedUser,
        IAPCancelPayment,
        IAPEmptyMarketURL,
        IAPEmptyProduct,
        IAPFailMarketInitialize,
        IAPFailPayment,
        IAPFailRestore,
        IAPInProgressMarketSelection,
        IAPInProgressPurchasing,
        IAPInProgressRestoring,
        IAPInvalidParamEmptyMarketPID,
        IAPInvalidParamLocationCode,
        IAPLebiBalanceNetworkError,
        IAPLebiBalanceParamJsonException,
        IAPLebiInitializeJsonException,
        IAPLebiInitializeNetworkError,
        IAPLebiInternalRequestException,
        IAPLebiPostException,
        IAPLebiPurchaseJsonException,
        IAPLebiPurchaseNetworkError,
        IAPLebiRestoreNetworkError,
        IAPLebiVerifyOrderJsonException,
        IAPLebiVerifyOrderNetworkError,
        IAPMarketNotSupportedAPI,
        IAPNeedLogin,
        IAPNeedRestore,
        IAPNeedShopInitialize,
        IAPNetworkError,
        IAPNotInitialize,
        IAPNotSelectedMarket,
        IAPNotSupportedMarket,
        IAPNothingToRestore,
        IAPPlayStorePending,
        IAPPlayStoreQueryInventoryFail,
        IAPPlayStoreSetupFail,
        IAPPromoCodeAlreadyUsed,
        IAPPromoCodeMatchMultiMarketPID,
        IAPPromoCodeNotMatchMarketPID,
        IAPPurchaseParamJsonException,
        IAPServerDefaultError,
        IAPShopInfoParamJsonException,
        IAPV4CancelMarketSelect,
        IAPV4CancelPayment,
        IAPV4EmptyMarketList,
        IAPV4EmptyMarketURL,
        IAPV4EmptyParamMarketPID,
        IAPV4EmptyProductList,
        IAPV4FailMarketConnect,
        IAPV4FailPayment,
        IAPV4FailToRestore,
        IAPV4FinishMarketPidEmpty,
        IAPV4InProgressMarketConnect,
        IAPV4InProgressMarketSelect,
        IAPV4InProgressPurchasing,
        IAPV4InProgressRestoring,
        IAPV4LebiBalanceNetworkError,
        IAPV4LebiBalanceParamJsonException,
        IAPV4LebiFinishFail,
        IAPV4LebiInitializeJsonException,
        IAPV4LebiInitializeNetworkError,
        IAPV4LebiInternalRequestException,
        IAPV4LebiPostException,
        IAPV4LebiPurchaseJsonException,
        IAPV4LebiPurchaseNetworkError,
        IAPV4LebiRestoreNetworkError,
        IAPV4LebiVerifyOrderJsonException,
        IAPV4LebiVerifyOrderNetworkError,
        IAPV4MarketNotSupportedAPI,
        IAPV4NeedMarketConnect,
        IAPV4NeedRestore,
        IAPV4NeedSignIn,
        IAPV4NetworkError,
        IAPV4NotInitialize,
        IAPV4NotSupportedMarket,
        IAPV4NothingToRestore,
        IAPV4OneStoreError,
        IAPV4OneStoreFinishFail,
        IAPV4OneStoreNeedSignIn,
        IAPV4PlayStoreFinishFail,
        IAPV4PlayStorePending,
        IAPV4PlayStoreQueryInventoryFail,
        IAPV4PlayStoreSetupFail,
        IAPV4ProductInfoJsonException,
        IAPV4ProductNotExist,
        IAPV4ProductNotExistInIAPServer,
        IAPV4PromoteMarketPidEmpty,
        IAPV4PurchaseParamJsonException,
        IAPV4ResponseError,
        IAPV4ServerResponseError,
        InvalidParameters,
        PlatformHelperEmptyPermissions,
        PromotionAlreadyShowing,
        PromotionCancelPlayback,
        PromotionFinishPlayback,
        PromotionInvalidResponseData,
        PromotionNetworkError,
        PromotionNotInitialized,
        PromotionServerResponseError,
        PromotionShareFailed,
        PromotionShowDialogFail,
        PromotionStartPlayback,
        PromotionYTPlayerError,
        PushAgeGateUnder13,
        PushInvalidParamLocalPush,
        PushInvalidParamRemotePush,
        PushNotInitialized,
        SocialCancelDismissDialog,
        SocialFacebookCancelGetProfile,
        SocialFacebookCancelShowInvitation,
        SocialFacebookResponseFailGetProfile,
        SocialGoogleCancelConnect,
        SocialHIVEInvalidParamGetProfiles,
        SocialHIVEInvalidParamSendInvitationMessage,
        SocialHIVEInvalidParamSendMessage,
        SocialHIVEInvalidSession,
        SocialHIVENetworkErrorDeviceRegistered,
        SocialHIVENetworkErrorFriendsReceiveList,
        SocialHIVENetworkErrorFriendsRejectRequest,
        SocialHIVENetworkErrorFriendsRequest,
        SocialHIVENetworkErrorGetFriends,
        SocialHIVENetworkErrorGuestAuth,
        SocialHIVENetworkErrorGuestCreate,
        SocialHIVENetworkErrorGuestGenerate,
        SocialHIVENetworkErrorGuestKey,
        SocialHIVENetworkErrorGuestLogin,
        SocialHIVENetworkErrorGuestStatusSaveData,
        SocialHIVENetworkErrorMessageNotiCount,
        SocialHIVENetworkErrorSaveDataDelete,
        SocialHIVENetworkErrorSaveDataDownload,
        SocialHIVENetworkErrorSaveDataUpload,
        SocialHIVENetworkErrorSendInvitationMessage,
        SocialHIVENetworkErrorSendMessage,
        SocialHIVENetworkErrorUploadImage,
        SocialHIVENetworkErrorUserMeNotification,
        SocialHIVENetworkErrorWallWrite,
        SocialHIVENotInitialized,
        SocialHIVEResponseFail,
        SocialHIVEResponseFailGetBadgeInfo,
        SocialHIVEResponseFailGetFriends,
        SocialHIVEResponseFailGetMyProfile,
        SocialHIVEResponseFailGetProfiles,
        SocialHIVEResponseFailSendMessage,
        SocialHIVEResponseFailSetMyProfile,
        SocialResponseFailDismissDialog,
        Timeout,
        Unknown,
        UserEngagementAlreadySetReady,
        UserEngagementEmptyCouponId,
        UserEngagementEmptyMarketPid,
        UserEngagementListenerNotRegistered,
        UserEngagementNotLogined,
        UserEngagementResponseFail;

        /**
         * Returns the constant's name unchanged, so renaming a constant also changes the resource
         * name it points to.
         */
        val key: String
            get() = name
    }

    companion object {
        /**
         * These are plain vals in the companion, not const, so Java reaches them through Companion
         * getters. SUCCESS is the only category that is not negative.
         */
        val SUCCESS = 0
        val INVALID_PARAM = -1
        val NOT_SUPPORTED = -2
        val IN_PROGRESS = -3
        val NETWORK = -4
        val NEED_INITIALIZE = -5
        val RESPONSE_FAIL = -6
        val TIMEOUT = -7
        val CANCELED = -8
        val INVALID_SESSION = -9
        val BLACKLIST = -10
        val NEED_RESTORE = -11
        /**
         * categoryOf never returns RESTORE_NOT_OWNED, NOT_OWNED, DEVELOPER_ERROR,
         * DUPLICATED_PROMOTION_CODE, AUTHORIZED or UNDEFINED. A result carries one of them only
         * when a constructor is handed that category directly.
         */
        val RESTORE_NOT_OWNED = -12
        val NOT_OWNED = -13
        val ITEM_PENDING = -14
        val PLAYER_CHANGE = -15
        val CONFLICT_PLAYER = -16
        val DEVELOPER_ERROR = -17
        val DUPLICATED_PROMOTION_CODE = -18
        val AUTHORIZED = -19
        val UNDEFINED = -98
        val UNKNOWN = -99

        /**
         * Sets INVALID_PARAM explicitly. Built from the code alone, AuthV4InvalidConfigurationXml
         * would match no name pattern and get RESPONSE_FAIL instead.
         */
        fun missingConfiguration(): ResultAPI {
            return ResultAPI(INVALID_PARAM, Code.AuthV4InvalidConfigurationXml, "The Configuration xml File is bad.")
        }

        /**
         * The category of a result made from its code alone, read from the code's name.
         */
        private fun categoryOf(code: Code): Int {
            val name = code.name
            // Branches run top to bottom and the first match wins, so order decides any name that
            // fits two patterns. A name holding both NetworkError and Cancel would get NETWORK,
            // not CANCELED.
            return when {
                // Success is tested by identity because no name pattern below would pick it out.
                code == Code.Success -> SUCCESS
                // Catches both CommonUnknown and Unknown, which end in the same word.
                name.endsWith("Unknown") -> UNKNOWN
                // The two player cases are matched exactly. AuthV4ConflictPlayerHandlingFail,
                // though it begins with the same name, falls through to RESPONSE_FAIL, as does
                // AuthV4PlayerResolved.
                code == Code.AuthV4PlayerChange -> PLAYER_CHANGE
                code == Code.AuthV4ConflictPlayer -> CONFLICT_PLAYER
                // Both IAPNeedRestore and IAPV4NeedRestore land here.
                name.contains("NeedRestore") -> NEED_RESTORE
                // Both IAPPlayStorePending and IAPV4PlayStorePending end this way.
                name.endsWith("Pending") -> ITEM_PENDING
                // Only names with the unbroken run InvalidSession match, such as
                // AuthV4InvalidSession, AuthV4VKInvalidSession and SocialHIVEInvalidSession.
                // AuthInvalidAccountSession and AuthInvalidGuestSession fall through to
                // RESPONSE_FAIL.
                name.contains("InvalidSession") -> INVALID_SESSION
                name.contains("NetworkError") -> NETWORK
                // Substring matching catches Cancel anywhere in the name, so
                // AuthV4QQCancelUploadProfile, AuthUserCanceled and IAPV4CancelMarketSelect all
                // get CANCELED.
                name.contains("Cancel") -> CANCELED
                // The stem without a trailing d covers both AuthNotInitialized and
                // IAPNotInitialize. AuthInProgressInitialize lacks Not and goes on to IN_PROGRESS.
                name.contains("NotInitialize") -> NEED_INITIALIZE
                name.contains("InProgress") -> IN_PROGRESS
                // Matches names such as AuthInvalidParamVID, AuthV4InvalidParamDid and
                // AuthV4HIVEInvalidParam.
                name.contains("InvalidParam") -> INVALID_PARAM
                // NotSupport covers NotSupported as well as AuthV4ProviderNotSupportGetFriends.
                name.contains("NotSupport") -> NOT_SUPPORTED
                // Any name containing Blacklist matches, so even AuthUserInBlacklistActionDone
                // reports BLACKLIST.
                name.contains("Blacklist") -> BLACKLIST
                // Compared whole, so only the Timeout code itself gets TIMEOUT. Anything left,
                // such as Failed or IAPNeedLogin, is RESPONSE_FAIL.
                name == "Timeout" -> TIMEOUT
                else -> RESPONSE_FAIL
            }
        }
    }
}
