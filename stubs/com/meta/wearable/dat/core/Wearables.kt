// Stand-in for the glasses SDK's entry point (outside code, not served by any registry).
// Registration and the permission grant screen belong to the companion app on the phone: here
// they are plain stand-ins (an Intent out to it; registration is granted at once, the grant is
// the result the screen returns). The permission check asks the linked glasses over the link.
package com.meta.wearable.dat.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.Permission
import com.meta.wearable.dat.core.types.PermissionError
import com.meta.wearable.dat.core.types.PermissionStatus
import com.meta.wearable.dat.core.types.RegistrationState
import com.meta.wearable.dat.core.types.SessionError
import com.meta.wearable.dat.mockdevice.internal.permissions.PermissionsService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Wearables {
  const val ACTION_REGISTER = "com.meta.wearable.dat.REGISTER"
  const val ACTION_REQUEST_PERMISSION = "com.meta.wearable.dat.REQUEST_PERMISSION"

  private val registration = MutableStateFlow(RegistrationState.UNREGISTERED)
  val registrationState: StateFlow<RegistrationState> = registration

  /** The app id sent when a session starts. */
  internal var appId = ""

  /** Reads whether this app is registered (kept in the app's preferences). */
  fun initialize(context: Context) {
    appId = context.packageName
    registration.value =
        if (prefs(context).getBoolean("registered", false)) RegistrationState.REGISTERED
        else RegistrationState.UNREGISTERED
  }

  /** Opens the companion app's registration screen; the stand-in registers the app at once. */
  fun startRegistration(activity: Activity) {
    registration.value = RegistrationState.REGISTERING
    activity.startActivity(Intent(ACTION_REGISTER).putExtra("app", activity.packageName))
    prefs(activity).edit().putBoolean("registered", true).apply()
    registration.value = RegistrationState.REGISTERED
  }

  /** Asks the linked glasses whether [permission] is granted to this app. */
  suspend fun checkPermissionStatus(permission: Permission): DatResult<PermissionStatus, PermissionError> {
    val device = AutoDeviceSelector().select() ?: return DatResult.Failure(PermissionError.NO_DEVICE)
    val answer = CompletableDeferred<DatResult<PermissionStatus, PermissionError>>()
    val phone =
        object : Service(PermissionsService.SERVICE_ID) {
          override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
            if (buffer.type != PermissionsService.MESSAGE_TYPE_ANSWER) return
            val granted = buffer.bytes?.get() == 1.toByte()
            answer.complete(DatResult.Success(if (granted) PermissionStatus.Granted else PermissionStatus.Denied))
          }

          override fun onError(channel: RemoteChannel, error: Error) {
            answer.complete(DatResult.Failure(PermissionError.NO_ANSWER))
          }

          override fun onDisconnected(channel: RemoteChannel) {
            answer.complete(DatResult.Failure(PermissionError.NO_ANSWER))
          }
        }
    val channel = device.simulatedWearableConnection.connect(PermissionsService.SERVICE_ID, phone)
    channel.send(TypedBuffer(PermissionsService.MESSAGE_TYPE_QUERY, permission.id.toByteArray()))
    return try {
      answer.await()
    } finally {
      channel.close()
    }
  }

  /** A session on the glasses that [selector] picks; fails when none are linked. */
  fun createSession(selector: AutoDeviceSelector): DatResult<DeviceSession, DatError> {
    val device =
        selector.select()
            ?: return DatResult.Failure(SessionError.NO_DEVICE, IllegalStateException(SessionError.NO_DEVICE.description))
    return DatResult.Success(DeviceSession(device))
  }

  /** The companion app's grant screen: RESULT_OK means the wearer granted [Permission]. */
  class RequestPermissionContract :
      ActivityResultContract<Permission, DatResult<PermissionStatus, PermissionError>>() {
    override fun createIntent(context: Context, input: Permission): Intent =
        Intent(ACTION_REQUEST_PERMISSION).putExtra("permission", input.id)

    override fun parseResult(resultCode: Int, intent: Intent?): DatResult<PermissionStatus, PermissionError> =
        if (resultCode == Activity.RESULT_OK) DatResult.Success(PermissionStatus.Granted)
        else DatResult.Failure(PermissionError.PERMISSION_DENIED)
  }

  private fun prefs(context: Context) = context.getSharedPreferences("wearables", Context.MODE_PRIVATE)
}
