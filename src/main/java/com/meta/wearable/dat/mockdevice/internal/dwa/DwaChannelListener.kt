/*
 * Callback given the current remote channel, or null once it drops.
 */
package com.meta.wearable.dat.mockdevice.internal.dwa

import com.facebook.wearable.datax.RemoteChannel

internal fun interface DwaChannelListener {
  fun bindChannel(channel: RemoteChannel?)
}
