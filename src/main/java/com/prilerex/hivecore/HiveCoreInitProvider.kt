/*
 * Captures the application Context when Android creates this provider, which happens before
 * Application.onCreate, and exposes it through a companion object to code that has no Context of
 * its own. All data operations are inert stubs that return null or 0.
 */
package com.prilerex.hivecore

import android.annotation.SuppressLint
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * HiveCoreInitProvider - ContentProvider 생성 시점에 애플리케이션 Context를 저장
 */
open class HiveCoreInitProvider : ContentProvider() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var initContext: Context

        /**
         * Check this before reading initContext, which throws UninitializedPropertyAccessException
         * if onCreate has not run or found no context.
         */
        val isInitialized: Boolean get() = ::initContext.isInitialized
    }

    override fun onCreate(): Boolean {
        val ctx = context ?: return false
        // Stores the application context rather than the provider's own, so the static field holds
        // only the process-wide context.
        initContext = ctx.applicationContext
        Logger.logHiveCore("HiveCoreInitProvider created.", Logger.LogType.Verbose)
        return false
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?
    ): Int = 0
}
