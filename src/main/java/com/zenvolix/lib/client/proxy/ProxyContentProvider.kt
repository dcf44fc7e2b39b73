/*
 * Stub content providers for the host's processes, with fifty subclasses P0 to P49 that share one
 * implementation. The "_init_" call boots a process: it reads an AppConfig from the bundle and
 * stores it, sets up four hooks, installs the app's providers, installs the package info cache,
 * and replies with the app thread binder. "_check_" reports whether a config is already stored.
 * The query, insert, update, delete and getType methods are inert, so the stubs serve no data.
 */
package com.zenvolix.lib.client.proxy

import android.app.ActivityThread
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.zenvolix.lib.FCore
import com.zenvolix.lib.abs.FHook
import com.zenvolix.lib.common.AppConfig
import unnamed.ActivityThreadHook
import unnamed.HandlerHook
import unnamed.LogUtils
import unnamed.PackageInfoCaches
import unnamed.PreloadThreadHandlerHook
import unnamed.ProviderHook
import unnamed.ServiceHook

open class ProxyContentProvider : ContentProvider() {
    override fun onCreate() = false

    override fun call(method: String, arg: String?, bundle: Bundle?): Bundle? {
        if ("_init_" == method) {
            // A missing bundle or config returns null before any setup, so no hooks or providers
            // are installed.
            if (bundle == null) return null
            // 设置 ClassLoader 以便读取 AppConfig
            bundle.classLoader = AppConfig::class.java.classLoader
            val config = bundle.getParcelable<AppConfig>("_client_config_") ?: return null
            ActivityThreadHook.setAppConfig(config)
            LogUtils.log("FActivityThread", "attach: $config")

            // The hooks are set up in this fixed order on every "_init_". A second "_init_" in the
            // same process repeats the setup.
            listOf<FHook>(ProviderHook.get(), HandlerHook.get(), ServiceHook.get(), PreloadThreadHandlerHook.instance).forEach {
                it.setup()
            }
            // The app's providers of this process are held as Android holds them from a process's start.
            ActivityThreadHook.installProviders(config)
            PackageInfoCaches.install(ActivityThread.getPackageManager())
            FCore.isDebug()
            val data = Bundle()
            // The reply carries the app thread binder under "_client_". This is the only non-null
            // result that "_init_" gives.
            data.putBinder("_client_", ActivityThreadHook.appThreadInstance)
            return data
        }
        if ("_check_" == method) {

            val flag = ActivityThreadHook.hasAppConfig()
            val data = Bundle()
            // The result is stored under the key "_init_", the same string as the other method's
            // name, not under "_check_".
            data.putBoolean("_init_", flag)
            return data
        }
        // Any other method name, including a different letter case, gets null.
        return null
    }

    /**
     * Each subclass gives a distinct class name, so one provider entry can be declared for each
     * slot. There are fifty of them, matching FREE_COUNT.
     */
    class P0 : ProxyContentProvider()
    class P1 : ProxyContentProvider()
    class P2 : ProxyContentProvider()
    class P3 : ProxyContentProvider()
    class P4 : ProxyContentProvider()
    class P5 : ProxyContentProvider()
    class P6 : ProxyContentProvider()
    class P7 : ProxyContentProvider()
    class P8 : ProxyContentProvider()
    class P9 : ProxyContentProvider()
    class P10 : ProxyContentProvider()
    class P11 : ProxyContentProvider()
    class P12 : ProxyContentProvider()
    class P13 : ProxyContentProvider()
    class P14 : ProxyContentProvider()
    class P15 : ProxyContentProvider()
    class P16 : ProxyContentProvider()
    class P17 : ProxyContentProvider()
    class P18 : ProxyContentProvider()
    class P19 : ProxyContentProvider()
    class P20 : ProxyContentProvider()
    class P21 : ProxyContentProvider()
    class P22 : ProxyContentProvider()
    class P23 : ProxyContentProvider()
    class P24 : ProxyContentProvider()
    class P25 : ProxyContentProvider()
    class P26 : ProxyContentProvider()
    class P27 : ProxyContentProvider()
    class P28 : ProxyContentProvider()
    class P29 : ProxyContentProvider()
    class P30 : ProxyContentProvider()
    class P31 : ProxyContentProvider()
    class P32 : ProxyContentProvider()
    class P33 : ProxyContentProvider()
    class P34 : ProxyContentProvider()
    class P35 : ProxyContentProvider()
    class P36 : ProxyContentProvider()
    class P37 : ProxyContentProvider()
    class P38 : ProxyContentProvider()
    class P39 : ProxyContentProvider()
    class P40 : ProxyContentProvider()
    class P41 : ProxyContentProvider()
    class P42 : ProxyContentProvider()
    class P43 : ProxyContentProvider()
    class P44 : ProxyContentProvider()
    class P45 : ProxyContentProvider()
    class P46 : ProxyContentProvider()
    class P47 : ProxyContentProvider()
    class P48 : ProxyContentProvider()
    class P49 : ProxyContentProvider()

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {

        // Returning null, 0, or null from the data methods below means a client that queries a
        // stub gets no cursor and changes nothing.
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
