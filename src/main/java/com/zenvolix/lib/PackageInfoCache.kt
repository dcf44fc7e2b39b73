/*
 * Caches PackageInfo lookups in a PropertyInvalidatedCache of 32 entries, and recompute fills each
 * miss. The opaque query object is read through a T or pre-T reflection mirror, picked by
 * BuildCompat.isT(), to get package name, flags and user id. Blocked packages are looked up
 * through getHost()'s service. All others go to the wrapped mPms binder through the
 * IPackageManager mirror of the same version.
 */
package com.zenvolix.lib

import android.app.PropertyInvalidatedCache
import android.content.pm.PackageInfo
import android.os.IInterface
import com.zenvolix.lib.utils.compat.BuildCompat
import com.zenvolix.mirror.android.content.pm.IPackageManagerContext
import com.zenvolix.mirror.android.content.pm.IPackageManagerTContext
import com.zenvolix.mirror.android.content.pm.PackageManagerPackageInfoQueryContext
import com.zenvolix.mirror.android.content.pm.PackageManagerPackageInfoQueryTContext
import top.niunaijun.blackreflection.BlackReflection
import unnamed.PackageManagerService

/**
 * Shares the property name with ApplicationInfoCache, so one invalidation clears both caches,
 * though this one holds twice as many entries.
 */
class PackageInfoCache(
  private val mPms: IInterface
) : PropertyInvalidatedCache<Any, Any>(
  32,
  "cache_key.package_info"
) {

  override fun recompute(query: Any): Any? {
    // On T the query is read through the T mirror, and flags need toInt only for getHost()'s service;
    // before T only mPms takes Int.
    return if (BuildCompat.isT()) {
      val q = BlackReflection.create(
        PackageManagerPackageInfoQueryTContext::class.java,
        query,
        false
      )

      // Blocked packages bypass mPms and are looked up through getHost()'s service.
      if (PackageManagerService.get().isPackageBlocked(q.packageName())) {
        PackageManagerService.getHost().getPackageInfo(
          q.packageName(),
          q.flags().toInt(),
          q.userId().toInt()
        )
      } else {
        val pm = BlackReflection.create(IPackageManagerTContext::class.java, mPms, false)
        pm.getPackageInfo(
          q.packageName(),
          q.flags(),
          q.userId().toInt()
        )
      }
    } else {
      val q = BlackReflection.create(
        PackageManagerPackageInfoQueryContext::class.java,
        query,
        false
      )

      // Before T the conversions are reversed: the host takes flags as read, and only the mPms
      // call needs toInt().
      if (PackageManagerService.get().isPackageBlocked(q.packageName())) {
        PackageManagerService.getHost().getPackageInfo(
          q.packageName(),
          q.flags(),
          q.userId().toInt()
        )
      } else {
        val pm = BlackReflection.create(IPackageManagerContext::class.java, mPms, false)
        pm.getPackageInfo(
          q.packageName(),
          q.flags().toInt(),
          q.userId().toInt()
        )
      }
    }
  }

}
