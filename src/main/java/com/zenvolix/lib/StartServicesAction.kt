/*
 * A stateless task that starts services through SystemServiceStarter.instance; it ignores scope.
 */
package com.zenvolix.lib

import unnamed.AsyncScope
import unnamed.SystemServiceStarter

object StartServicesAction : (AsyncScope<FCore>) -> Unit {
  override fun invoke(scope: AsyncScope<FCore>) {
    SystemServiceStarter.instance.startServices()
  }
}
