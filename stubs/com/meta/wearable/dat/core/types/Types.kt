// Stand-in for the glasses SDK's public types (outside code, not served by any registry).
package com.meta.wearable.dat.core.types

/** An error the SDK reports. */
interface DatError {
  val description: String
}

/** A success value or a [DatError] with the throwable behind it, if any. */
sealed class DatResult<out T, out E : DatError> {
  class Success<T>(val value: T) : DatResult<T, Nothing>()

  class Failure<E : DatError>(val error: E, val throwable: Throwable? = null) :
      DatResult<Nothing, E>()

  fun getOrNull(): T? = (this as? Success<T>)?.value

  inline fun <R> fold(onSuccess: (T) -> R, onFailure: (E, Throwable?) -> R): R =
      when (this) {
        is Success -> onSuccess(value)
        is Failure -> onFailure(error, throwable)
      }
}

enum class Permission(val id: String) {
  CAMERA("android.permission.CAMERA"),
}

enum class PermissionStatus {
  Granted,
  Denied,
}

enum class PermissionError(override val description: String) : DatError {
  PERMISSION_DENIED("The permission was not granted"),
  NO_DEVICE("No glasses are linked"),
  NO_ANSWER("The glasses did not answer the permission query"),
}

enum class SessionError(override val description: String) : DatError {
  NO_DEVICE("No glasses are linked"),
}

enum class RegistrationState {
  UNREGISTERED,
  REGISTERING,
  REGISTERED,
}

enum class ThermalLevel {
  NONE,
  LIGHT,
  MODERATE,
  SEVERE,
  CRITICAL,
  EMERGENCY,
  SHUTDOWN,
  UNKNOWN,
}
