// Stand-in for the glasses SDK's analytics record of an error (outside code).
package com.meta.wearable.dat.core.internal.types

import com.meta.wearable.dat.core.types.DatError

data class DatErrorAnalytics(val error: DatError, val internalError: String? = null) {
  fun withInternalError(message: String): DatErrorAnalytics = copy(internalError = message)

  companion object {
    fun fromDatError(error: DatError): DatErrorAnalytics = DatErrorAnalytics(error)
  }
}
