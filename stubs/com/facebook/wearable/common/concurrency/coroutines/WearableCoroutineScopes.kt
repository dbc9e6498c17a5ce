// Stand-in for the maker's shared coroutine scopes and dispatchers (outside code).
package com.facebook.wearable.common.concurrency.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object WearableCoroutineScopes {
  /** A scope that lives as long as the application: one failing job does not cancel the others. */
  fun applicationScopeOf(dispatcher: CoroutineDispatcher): CoroutineScope =
      CoroutineScope(SupervisorJob() + dispatcher)
}

object WearableDispatchers {
  fun io(): CoroutineDispatcher = Dispatchers.IO
}
