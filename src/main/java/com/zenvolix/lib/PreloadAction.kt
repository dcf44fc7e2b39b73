/*
 * A task that preloads processName of packageName for userId. If a callback was given, it is then
 * posted to core.mHandler, so it runs on that handler's thread only after the preload returns.
 */
package com.zenvolix.lib

import unnamed.ActivityManagerServiceHolder
import unnamed.AsyncScope

class PreloadAction(
  private val packageName: String,
  private val processName: String,
  private val userId: Int,
  private val callback: Runnable?,
  private val core: FCore
) : (AsyncScope<FCore>) -> Unit {
  override fun invoke(scope: AsyncScope<FCore>) {
    ActivityManagerServiceHolder.get().preloadApplication(
      packageName,
      processName,
      userId
    )
    callback?.let { core.mHandler.post(it) }
  }
}
