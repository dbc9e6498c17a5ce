package com.meta.wearable.dat.mockdevice.internal.devicestate

import com.meta.coreux.session.proto.DeviceState

internal object DeviceStateHelpers {
  /** The state the app manager reports to a subscriber: worn, open, charged, cool. */
  fun fakeDeviceState(): DeviceState =
      DeviceState.newBuilder()
          .setBatteryLevel(100)
          .setChargingState(DeviceState.ChargingState.CHARGING_STATE_NOT_CHARGING)
          .setDonState(DeviceState.DonState.DON_STATE_DONNED)
          .setHingeState(DeviceState.HingeState.HINGE_STATE_OPEN)
          .setThermalLevel(DeviceState.ThermalLevel.THERMAL_LEVEL_NONE)
          .build()
}
