// Stand-in for the glasses SDK's entry point (outside code, not served by any registry).
package com.meta.wearable.dat.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Wearables {
  private val registration = MutableStateFlow(RegistrationState.UNREGISTERED)
  val registrationState: StateFlow<RegistrationState> = registration

  fun initialize(context: Context) {}

  fun startRegistration(activity: Activity) {
    registration.value = RegistrationState.REGISTERED
  }

  suspend fun checkPermissionStatus(permission: Permission): DatResult<PermissionStatus, PermissionError> =
      DatResult.Failure(PermissionError.NO_DEVICE)

  fun createSession(selector: AutoDeviceSelector): DatResult<DeviceSession, DatError> =
      selector.select()?.let { DatResult.Success(DeviceSession(it)) }
          ?: DatResult.Failure(PermissionError.NO_DEVICE)

  class RequestPermissionContract :
      ActivityResultContract<Permission, DatResult<PermissionStatus, PermissionError>>() {
    override fun createIntent(context: Context, input: Permission): Intent =
        Intent("com.meta.wearable.dat.REQUEST_PERMISSION").putExtra("permission", input.id)

    override fun parseResult(resultCode: Int, intent: Intent?): DatResult<PermissionStatus, PermissionError> =
        if (resultCode == Activity.RESULT_OK) DatResult.Success(PermissionStatus.Granted)
        else DatResult.Failure(PermissionError.PERMISSION_DENIED)
  }
}
