/*
 * A single MutableStateFlow holds an immutable State. Each setter replaces it through update with
 * one field copied, and update retries on contention, so concurrent setters don't overwrite each
 * other's fields. The getters read the latest snapshot; collectors of state see each distinct
 * change.
 */
package com.meta.wearable.dat.mockdevice.internal.devicestate

import com.meta.coreux.session.proto.DeviceState
import com.meta.wearable.dat.core.types.ThermalLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * The physical state of the mock glasses. The defaults are glasses worn, open, on and charged, so a
 * session can start; whoever holds the glasses changes it.
 */
class DeviceStateTracker {
  /**
   * A data class, so StateFlow drops an equal value: don() while already donned emits nothing.
   */
  data class State(
      val isDonned: Boolean = true,
      val isUnfolded: Boolean = true,
      val isPoweredOn: Boolean = true,
      val batteryLevel: Int = 100,
      val chargingState: DeviceState.ChargingState = DeviceState.ChargingState.CHARGING_STATE_NOT_CHARGING,
      val thermalLevel: ThermalLevel = ThermalLevel.NONE,
  )

  /**
   * Private, so the setters below are the only way to change it; chargingState and thermalLevel
   * keep their defaults.
   */
  private val mutableState = MutableStateFlow(State())
  val state: StateFlow<State> = mutableState

  val isDonned: Boolean get() = state.value.isDonned
  val isUnfolded: Boolean get() = state.value.isUnfolded
  val isPoweredOn: Boolean get() = state.value.isPoweredOn
  val batteryLevel: Int get() = state.value.batteryLevel
  val chargingState: DeviceState.ChargingState get() = state.value.chargingState
  val thermalLevel: ThermalLevel get() = state.value.thermalLevel

  fun don() = mutableState.update { it.copy(isDonned = true) }

  fun doff() = mutableState.update { it.copy(isDonned = false) }

  fun unfold() = mutableState.update { it.copy(isUnfolded = true) }

  fun fold() = mutableState.update { it.copy(isUnfolded = false) }

  fun setPoweredOn(on: Boolean) = mutableState.update { it.copy(isPoweredOn = on) }

  /**
   * No range check is made, so any Int, negative or above 100, is stored.
   */
  fun setBatteryLevel(level: Int) = mutableState.update { it.copy(batteryLevel = level) }
}
