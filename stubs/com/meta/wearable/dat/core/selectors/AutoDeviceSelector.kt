// Stand-in for the glasses SDK's device selector (outside code): picks the linked glasses.
package com.meta.wearable.dat.core.selectors

import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice

class AutoDeviceSelector {
  /** The most recently linked glasses, or null when none are linked. */
  fun select(): FakeLinkedDevice? = FakeLinkedDevice.linked.lastOrNull()
}
