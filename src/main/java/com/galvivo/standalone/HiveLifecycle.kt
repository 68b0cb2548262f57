package com.galvivo.standalone

import org.json.JSONObject

/**
 * The SDK's own lifecycle: the signed-in account and the initialize/setup/sign-in events that
 * the SDK modules hand on to each other through registered listeners.
 */
object HiveLifecycle {

    /**
     * The account fields the modules read. Auth.Account extends it.
     */
    open class HiveAccount {
        open var vid: String? = null
        /** Assigned directly or through [setUid] (the setter's JVM name leaves that name to the function). */
        var uid: String? = null
            @JvmName("assignUid") set
        open var did: String? = null
        open var vidType: String? = null
        open var uidSession: String? = null
        open var accessToken: String? = null

        fun setUid(uid: String?) {
            this.uid = uid
        }

        override fun toString(): String {
            return "HiveAccount(vid=$vid, uid=$uid, did=$did, vidType=$vidType)"
        }
    }

    interface HiveLifecycleListener {
        fun onInitializeFinished() {}
        fun onInitializeFinishedJavaSdkV1() {}
        fun onProcessUri(uri: String) {}
        fun onReset() {}
        fun onSetupFinished() {}
        fun onSignIn(hiveAccount: HiveAccount) {}
        fun onSignOut() {}
    }

    private val listeners = ArrayList<HiveLifecycleListener>()

    private var currentAccount: HiveAccount = HiveAccount()
    private var recentHiveAccount: HiveAccount? = null
    private var hiveConfigProviders: JSONObject? = null

    private var initialized = false
    private var setup = false
    private var standAlone = true

    val account: HiveAccount
        @JvmName("account")
        get() = currentAccount

    val isStandAlone: Boolean
        @JvmName("isStandAloneMode")
        get() = standAlone

    @JvmStatic
    fun getAccount(): HiveAccount = currentAccount

    /**
     * A null account (signed out) leaves an empty one in place; the last account with a vid stays
     * readable through [getRecentHiveAccount].
     */
    @JvmStatic
    fun setAccount(account: HiveAccount?) {
        currentAccount = account ?: HiveAccount()
        if (!currentAccount.vid.isNullOrEmpty()) {
            recentHiveAccount = currentAccount
        }
    }

    @JvmStatic
    fun getRecentHiveAccount(): HiveAccount? = recentHiveAccount

    @JvmStatic
    fun getHiveConfigProviders(): JSONObject? = hiveConfigProviders

    @JvmStatic
    fun isInitialize(): Boolean = initialized

    @JvmStatic
    fun isSetup(): Boolean = setup

    @JvmStatic
    fun isStandAlone(): Boolean = standAlone

    @JvmStatic
    fun setStandAlone(standAlone: Boolean) {
        this.standAlone = standAlone
    }

    @JvmStatic
    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        synchronized(listeners) {
            if (!listeners.contains(listener)) listeners.add(listener)
        }
    }

    private fun forEachListener(block: (HiveLifecycleListener) -> Unit) {
        val copy = synchronized(listeners) { ArrayList(listeners) }
        copy.forEach(block)
    }

    /** Auth v1 finished initializing with the providers of hive_config.xml. */
    @JvmStatic
    fun onInitializeFinished(providers: JSONObject?) {
        initialized = true
        hiveConfigProviders = providers
        forEachListener {
            it.onInitializeFinished()
            it.onInitializeFinishedJavaSdkV1()
        }
    }

    /** AuthV4 finished setup with the providers of hive_config.xml. */
    @JvmStatic
    fun onSetupFinished(providers: JSONObject?) {
        setup = true
        hiveConfigProviders = providers
        forEachListener { it.onSetupFinished() }
    }

    @JvmStatic
    fun onSignIn(account: HiveAccount) {
        setAccount(account)
        forEachListener { it.onSignIn(account) }
    }

    @JvmStatic
    fun onSignOut() {
        setAccount(null)
        forEachListener { it.onSignOut() }
    }

    @JvmStatic
    fun onReset() {
        setAccount(null)
        forEachListener { it.onReset() }
    }

    @JvmStatic
    fun onProcessUri(uri: String) {
        forEachListener { it.onProcessUri(uri) }
    }
}
