/*
 * Shows a starting window for a virtual app while it launches. start() passes the intent, package
 * and user as extras. onCreate looks up the package, resolves the launch activity and reads its
 * theme from resources built over the app's APK, then applies fullscreen and the window
 * background. If there is no background, it shows an icon launcher view when that is enabled and
 * finishes otherwise. It also finishes when there is no theme, on any error, and whenever it
 * stops.
 */
package com.zenvolix.lib.client

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.zenvolix.lib.FCore
import com.zenvolix.lib.R
import com.zenvolix.mirror.android.content.res.AssetManagerContext
import com.zenvolix.mirror.android.content.res.AssetManagerStatic
import top.niunaijun.blackreflection.BlackReflection
import unnamed.Logger

class SplashActivity : Activity() {

  companion object {
    /** Shows the starting window of [packageName] while [intent] launches for [userId]. */
    @JvmStatic
    fun start(context: Context, intent: Intent, packageName: String, userId: Int) {
      context.startActivity(
        Intent(context, SplashActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra("launch_intent", intent).putExtra("launch_package_name", packageName)
          .putExtra("launch_user_id", userId)
      )
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    try {

      val launcherIntent = intent.getParcelableExtra<Intent>("launch_intent")
      // A missing extra throws here, and the catch below turns that into finish().
      val packageName = intent.getStringExtra("launch_package_name")!!
      // Defaults to user 0 when the extra is absent.
      val userId = intent.getIntExtra("launch_user_id", 0)

      val packageInfo = FCore.get().getPackageInfo(packageName, 0, userId)!!

      // Twitter always gets the launcher view
      if (packageName == "com.twitter.android") {
        showLauncherView(packageInfo)
        return
      }

      val info = FCore.get().resolveActivity(
        launcherIntent!!,
        0,
        null,
        userId
      )!!
      val applicationInfo = packageInfo.applicationInfo
      val resources = createAppResources(this, applicationInfo!!)!!
      val theme = info.activityInfo.theme
      // If the activity declares no theme (0), the application theme is used. If both are 0, the
      // activity finishes below.
      val launchTheme = if (theme == 0) {
        info.activityInfo.applicationInfo.theme
      } else {
        theme
      }

      if (launchTheme != 0) {
        // The theme id belongs to the launched app, so it is resolved against resources built from
        // that app's APK rather than this app's own.
        val typed = resources.newTheme().obtainStyledAttributes(
          launchTheme,
          Logger.styleable().Window()
        )
        if (typed.getBoolean(Logger.styleable().Window_windowFullscreen(), false)) {
          window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        val background = typed.getDrawable(Logger.styleable().Window_windowBackground())
        // Recycled right after the last read; typed must not be used after this.
        typed.recycle()
        if (background != null) {
          window.setBackgroundDrawable(background)
        } else {
          if (FCore.get().isEnableLauncherView()) {
            showLauncherView(packageInfo)
          } else {
            finish()
          }
        }
      } else {
        finish()
      }

    } catch (e: Throwable) {
      Logger.d("SplashActivity", "SplashActivity Launch error.", e)
      finish()
    }
  }

  fun showLauncherView(packageInfo: PackageInfo) {
    val icon = packageInfo.applicationInfo!!.loadIcon(
      FCore.get().packageManager)
    setContentView(R.layout.activity_launcher)
    findViewById<View>(R.id.iv_icon)!!.setBackgroundDrawable(icon)
  }

  /**
   * Finishing on stop keeps the splash out of the back stack once the launched app covers it.
   */
  override fun onStop() {
    super.onStop()
    finish()
  }

  /**
   * Builds Resources over the app's APK by creating a new AssetManager through the mirror and
   * adding sourceDir, with display metrics and configuration taken from context. It returns null
   * on any error, which the !! in onCreate turns into an exception that leads to finish().
   */
  fun createAppResources(context: Context, appInfo: ApplicationInfo): Resources? {
    return try {
      val asset = BlackReflection.create(AssetManagerStatic::class.java, null, false)._new()
      val assetContext = BlackReflection.create(AssetManagerContext::class.java, asset, false)
      assetContext.addAssetPath(appInfo.sourceDir)
      val res = context.resources
      Resources(asset, res.displayMetrics, res.configuration)
    } catch (e: Throwable) {
      Logger.d("SplashActivity", "getResources error.", e)
      null
    }
  }
}
