/*
 * A task for AsyncScope that pauses its calling thread for 300 ms, then launches intent for userId
 * through ActivityManagerServiceHolder.
 */
package com.zenvolix.lib

import android.content.Intent
import unnamed.ActivityManagerServiceHolder
import unnamed.AsyncScope

class LaunchIntentAction(
  private val intent: Intent,
  private val userId: Int
) : (AsyncScope<FCore>) -> Unit {
  override fun invoke(scope: AsyncScope<FCore>) {
    // short delay before launching
    Thread.sleep(300)
    ActivityManagerServiceHolder.get().launch(intent, userId)
  }
}
