// Stand-in for the glasses SDK's analytics event types of the mock services (outside code).
package com.meta.wearable.dat.core.internal.analytics.events.generated

enum class WearablesSDKMockServiceEventType {
  SERVICE_CONNECT,
  SERVICE_DISCONNECT,
  HANDLE_MESSAGE,
}
