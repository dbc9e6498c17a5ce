// Stand-in for the glasses SDK's version constants (outside code).
package com.meta.wearable.dat.core.internal.version

object VersionData {
  /** The oldest DWA version the SDK talks to. */
  const val MIN_DWA_VERSION = "0.7"
}
