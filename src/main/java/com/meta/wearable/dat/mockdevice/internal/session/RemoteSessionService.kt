package com.meta.wearable.dat.mockdevice.internal.session

import com.facebook.debug.log.BLog
import com.facebook.wearable.common.concurrency.coroutines.WearableCoroutineScopes
import com.facebook.wearable.common.concurrency.coroutines.WearableDispatchers
import com.facebook.wearable.datax.Error
import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.Service
import com.facebook.wearable.datax.TypedBuffer
import com.meta.coreux.session.experimental.proto.ExperimentalMessageType
import com.meta.coreux.session.experimental.proto.SessionInput
import com.meta.coreux.session.proto.DeviceState
import com.meta.coreux.session.proto.DeviceStateSubscribeRequest
import com.meta.coreux.session.proto.DeviceStateUnsubscribeRequest
import com.meta.coreux.session.proto.DeviceStateUpdate
import com.meta.coreux.session.proto.MessageType
import com.meta.coreux.session.proto.SessionPause
import com.meta.coreux.session.proto.SessionPauseRequest
import com.meta.coreux.session.proto.SessionPauseResponse
import com.meta.coreux.session.proto.SessionResume
import com.meta.coreux.session.proto.SessionResumeRequest
import com.meta.coreux.session.proto.SessionResumeResponse
import com.meta.coreux.session.proto.SessionStartRequest
import com.meta.coreux.session.proto.SessionStartResponse
import com.meta.coreux.session.proto.SessionStop
import com.meta.coreux.session.proto.SessionStopRequest
import com.meta.coreux.session.proto.SessionStopResponse
import com.meta.wearable.dat.core.internal.analytics.events.generated.WearablesSDKMockServiceEventType
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics
import com.meta.wearable.dat.core.internal.version.VersionData
import com.meta.wearable.dat.core.types.ThermalLevel
import com.meta.wearable.dat.mockdevice.internal.MockDeviceError
import com.meta.wearable.dat.mockdevice.internal.devicestate.DeviceStateTracker
import com.meta.wearable.dat.mockdevice.internal.transport.log
import com.meta.wearable.dat.mockdevice.internal.transport.trySend

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Mock service that communicates over a DataX channel using proto messages.
 *
 * It responds to incoming proto requests from the SDK.
 *
 * PROTOCOL FLOW:
 * ```
 * 1. Connection: Client connects → onConnected(channel)
 *                → State: STOPPED
 *
 * 2. Session Start: SDK sends SESSION_START_REQUEST{appId, sessionId}
 *                   → onReceived()
 *                   → State: RUNNING
 *                   → SDK receives SESSION_START_RESPONSE{status=SUCCESS|ERROR_DEVICE_UNAVAILABLE}
 *
 * 3. Pause/Resume (state machine):
 *    - Mock sends SESSION_PAUSE/RESUME → transitions state, then sends proto to SDK
 *    - SDK sends SESSION_PAUSE/RESUME_REQUEST → mock transitions state
 *      → Sends SESSION_PAUSE/RESUME_RESPONSE to SDK
 *
 * 4. Error States:
 *    - Device not donned on start → ERROR_DEVICE_UNAVAILABLE:
 *      → SDK receives SESSION_START_RESPONSE{status=ERROR_DEVICE_UNAVAILABLE}
 *    - Session ID mismatch on stop/pause/resume → ignored (logged only)
 *
 * 5. Stop: SDK sends SESSION_STOP_REQUEST{sessionId}
 *          → State: STOPPED
 *          → SDK receives SESSION_STOP_RESPONSE{}
 * ```
 *
 * STATE MANAGEMENT:
 * - STOPPED: No active session, waiting for start request
 * - RUNNING: Active session, session input enabled
 * - PAUSED: Active session, session input paused
 *
 * DEVICE NOT WORN ENFORCEMENT:
 * - Session start is rejected with ERROR_DEVICE_UNAVAILABLE if device is not donned
 * - If user removes device mid-session, session pauses (SESSION_PAUSE sent)
 * - When device dons again, session resumes (SESSION_RESUME sent)
 */
internal class RemoteSessionService(
    private val deviceStateObserver: DeviceStateTracker = DeviceStateTracker()
) : Service(7009), SessionStateObserver {

    /**
     * Lifecycle of a session as seen by the Mock Service.
     *
     * ```
     *  STOPPED
     *     │  SESSION_START_REQUEST
     *     ▼
     *  RUNNING ──(Device doffed)──▶ PAUSED   (mock automatically sends SESSION_PAUSE)
     *                                  │
     *                                (Device donned)
     *                                  │
     *                                  ▼       (mock automatically sends SESSION_RESUME)
     *                               RUNNING
     *
     *  Any state ─────(SESSION_STOP_REQUEST)──▶ STOPPED
     * ```
     */
    private val _sessionState = MutableStateFlow(SessionState.STOPPED)
    override val sessionState: StateFlow<SessionState> = _sessionState.asStateFlow()

    /**
     * Written from the message handler and read from the push coroutine on the IO dispatcher,
     * hence volatile.
     */
    @Volatile private var deviceStateSubscribed = false

    /**
     * Guarded by stateLock. It is non-null only while the state is RUNNING or PAUSED.
     */
    private var activeSessionId: String? = null

    // Track which channel is active (for state machine messaging)
    private var currentChannel: RemoteChannel? = null
    /**
     * Guards currentChannel, activeSessionId and every read-then-write of _sessionState. Any send
     * made while holding it is ordered with those updates.
     */
    private val stateLock = Any()

    /**
     * Echoed unchanged in every successful SESSION_START_RESPONSE.
     */
    @Volatile
    internal var dwaLaunchStatus: SessionStartResponse.DwaLaunchStatus =
        SessionStartResponse.DwaLaunchStatus.DWA_NOT_REQUESTED

    @Volatile
    internal var dwaVersionName: String = VersionData.MIN_DWA_VERSION
        set(versionName) {
            // An invalid value is dropped and the previous name is kept. For example, "1.2.3" is
            // accepted, while "", "1.a" and "1..2" are rejected.
            if (!isNumericDottedVersion(versionName)) {
                BLog.w(
                    "RemoteSessionMockService",
                    "Ignoring invalid dwa_version_name \"$versionName\"; expected a numeric/dotted value like \"0.7\"",
                )
                return
            }
            field = versionName
        }

    /**
     * Both jobs below launch at construction, before any channel connects, and run until
     * onUnregister cancels them.
     */
    private val scope: CoroutineScope =
        WearableCoroutineScopes.applicationScopeOf(WearableDispatchers.io())

    /**
     * Observes device state (don/doff + hinge) and automatically sends SESSION_PAUSE/RESUME.
     *
     * Uses [DeviceStateTracker] unified flow, derived to a single "paused-ish" boolean so it
     * only emits when the pause/resume status actually changes (e.g. doffing and immediately
     * refolding won't cause spurious pause/resume toggling).
     */
    private val autoPauseJob =
        scope.launch {
            // Paused whenever the device is doffed, folded or powered off. Doffed but
            // unfolded (donned=false, unfolded=true, powered=true) maps to true, so it leaves
            // RUNNING. distinctUntilChanged drops repeats, so only a flip of this boolean can send
            // anything.
            deviceStateObserver.state
                .map { state -> (!state.isDonned || !state.isUnfolded) || !state.isPoweredOn }
                .distinctUntilChanged()
                .collect { paused ->
                    val channel: RemoteChannel?
                    val sessionId: String?
                    val from: SessionState
                    val to: SessionState
                    synchronized(stateLock) {
                        channel = currentChannel
                        sessionId = activeSessionId
                        from = _sessionState.value
                        to = if (paused) SessionState.PAUSED else SessionState.RUNNING
                        // A flip that arrives with no session or channel is dropped. It is not
                        // replayed when a session starts later, because the flow only emits again
                        // when the boolean flips back.
                        if (channel == null || sessionId == null) {
                            BLog.w(
                                "RemoteSessionMockService",
                                "Cannot toggle pause - no active session or channel",
                            )
                            return@collect
                        }
                        // If the session is already in the target state, for example paused
                        // earlier through pause() or a pause request, nothing is sent.
                        if (from == to) {
                            return@collect
                        }
                        // The state changes and the message is sent under the same lock, as in
                        // transitionWithWire, so a concurrent stop cannot come between them.
                        _sessionState.value = to
                        val wireBytes =
                            if (to == SessionState.PAUSED) {
                                SessionPause.newBuilder().setSessionId(sessionId).build().toByteArray()
                            } else {
                                SessionResume.newBuilder().setSessionId(sessionId).build().toByteArray()
                            }
                        channel.trySend(
                            TypedBuffer(
                                if (to == SessionState.PAUSED) {
                                    // The wire type is the enum ordinal, so reordering MessageType
                                    // constants changes the protocol on both ends.
                                    MessageType.SESSION_PAUSE.ordinal
                                } else {
                                    MessageType.SESSION_RESUME.ordinal
                                },
                                *wireBytes,
                            ),
                        )
                    }
                    val eventType =
                        if (to == SessionState.PAUSED) {
                            "SESSION_PAUSE"
                        } else {
                            "SESSION_RESUME"
                        }
                    BLog.d(
                        "RemoteSessionMockService",
                        "Device ${if (to == SessionState.PAUSED) "doffed" else "donned"} - sent $eventType for session: $sessionId",
                    )
                }
        }

    /**
     * Pushes a [DeviceStateUpdate] to a subscribed client whenever the CoreUx device-state
     * snapshot changes.
     *
     * Note `DeviceState` here is the CoreUx generated proto (battery/charging/don/hinge/thermal).
     */
    private val deviceStatePushJob =
        scope.launch {
            // Only don, hinge, battery, charging and thermal are compared, so a change in power
            // state alone never pushes an update.
            deviceStateObserver.state
                .map {
                    CoreUxDeviceState(
                        isDonned = it.isDonned,
                        isUnfolded = it.isUnfolded,
                        batteryLevel = it.batteryLevel,
                        chargingState = it.chargingState,
                        thermalLevel = it.thermalLevel,
                    )
                }
                .distinctUntilChanged()
                .collect {
                    // The update is built from the tracker's current properties rather than the
                    // mapped value, so it can reflect a newer state than the one that triggered
                    // it.
                    if (deviceStateSubscribed) {
                        pushDeviceStateUpdate()
                    }
                }
        }

    private fun currentDeviceState(): DeviceState =
        DeviceState.newBuilder()
            .setBatteryLevel(deviceStateObserver.batteryLevel)
            .setChargingState(deviceStateObserver.chargingState)
            .setDonState(
                if (deviceStateObserver.isDonned) {
                    DeviceState.DonState.DON_STATE_DONNED
                } else {
                    DeviceState.DonState.DON_STATE_DOFFED
                }
            )
            .setHingeState(
                if (deviceStateObserver.isUnfolded) {
                    DeviceState.HingeState.HINGE_STATE_OPEN
                } else {
                    DeviceState.HingeState.HINGE_STATE_CLOSED
                }
            )
            .setThermalLevel(deviceStateObserver.thermalLevel.toProtoThermalLevel())
            .build()

    override fun onConnected(channel: RemoteChannel) {
        BLog.d("RemoteSessionMockService", "New connection. Channel id=${channel.id}")
        // A new connection replaces the current channel without touching the session state or id.
        synchronized(stateLock) { currentChannel = channel }
        log(true, WearablesSDKMockServiceEventType.SERVICE_CONNECT)
    }

    override fun onDisconnected(channel: RemoteChannel) {
        BLog.d("RemoteSessionMockService", "Channel disconnected. Channel id=${channel.id}")
        synchronized(stateLock) {
            // A disconnect from a channel that is no longer current is ignored, so a stale channel
            // cannot stop the session that belongs to the newer one.
            if (currentChannel == channel) {
                currentChannel = null
                // The state and the id are always reset together, which keeps activeSessionId null
                // exactly when the state is STOPPED.
                _sessionState.value = SessionState.STOPPED
                activeSessionId = null
            }
        }
        log(true, WearablesSDKMockServiceEventType.SERVICE_DISCONNECT)
    }

    override fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
        handleMessage(channel, buffer)
    }

    override fun onUnregister() {
        autoPauseJob.cancel()
        deviceStatePushJob.cancel()
    }

    /**
     * targetChannel lets the subscribe reply go to the requesting channel even if it is not the
     * current one. With no channel at all, nothing is sent.
     */
    private fun pushDeviceStateUpdate(targetChannel: RemoteChannel? = null) {
        val channel =
            targetChannel
                ?: synchronized(stateLock) { currentChannel }
                ?: return

        val payload = DeviceStateUpdate.newBuilder().setDeviceState(currentDeviceState()).build()
        channel.trySend(
            TypedBuffer(
                MessageType.DEVICE_STATE_UPDATE.ordinal,
                *payload.toByteArray(),
            ),
        )
    }

    private fun handleMessage(channel: RemoteChannel, buffer: TypedBuffer) {
        // Every incoming type is matched by enum ordinal. SESSION_INPUT uses the ordinal of a
        // different enum, ExperimentalMessageType.
        when (buffer.type) {
            MessageType.SESSION_START_REQUEST.ordinal -> {
                BLog.d("RemoteSessionMockService", "Received SESSION_START_REQUEST")
                handleSessionStartRequest(channel, buffer)
            }
            MessageType.SESSION_STOP_REQUEST.ordinal -> {
                BLog.d("RemoteSessionMockService", "Received SESSION_STOP_REQUEST")
                handleSessionStopRequest(channel, buffer)
            }
            MessageType.SESSION_PAUSE_REQUEST.ordinal -> {
                BLog.d("RemoteSessionMockService", "Received SESSION_PAUSE_REQUEST")
                handleSessionPauseRequest(buffer)
            }
            MessageType.SESSION_RESUME_REQUEST.ordinal -> {
                BLog.d("RemoteSessionMockService", "Received SESSION_RESUME_REQUEST")
                handleSessionResumeRequest(buffer)
            }
            MessageType.DEVICE_STATE_SUBSCRIBE_REQUEST.ordinal -> {
                BLog.d("RemoteSessionMockService", "Received DEVICE_STATE_SUBSCRIBE_REQUEST")
                handleDeviceStateSubscribeRequest(channel, buffer)
            }
            MessageType.DEVICE_STATE_UNSUBSCRIBE_REQUEST.ordinal -> {
                BLog.d("RemoteSessionMockService", "Received DEVICE_STATE_UNSUBSCRIBE_REQUEST")
                handleDeviceStateUnsubscribeRequest(buffer)
            }
            else -> {
                // Unknown types get a DataX Error.UnknownType reply and a failed HANDLE_MESSAGE
                // analytics event. The session state does not change.
                val errorMessage = "Unsupported message type: ${buffer.type}"
                BLog.d("RemoteSessionMockService", errorMessage)
                // Send datax protocol error response back to SDK so it knows something went wrong
                channel.trySend(Error.UnknownType)
                log(
                    false,
                    WearablesSDKMockServiceEventType.HANDLE_MESSAGE,
                    DatErrorAnalytics.fromDatError(MockDeviceError.REMOTE_SESSION_UNSUPPORTED_MESSAGE_TYPE)
                        .withInternalError(errorMessage),
                    errorMessage,
                )
            }
        }
    }

    private fun handleDeviceStateSubscribeRequest(channel: RemoteChannel, buffer: TypedBuffer) {
        // Parse to validate the request payload.
        DeviceStateSubscribeRequest.parseFrom(buffer.bytes)
        // parseFrom throws on a malformed payload, so the flag is only set when the request
        // parses.
        deviceStateSubscribed = true
        // Sends the current snapshot at once, so the subscriber does not wait for the next change.
        pushDeviceStateUpdate(channel)
        BLog.d("RemoteSessionMockService", "Device-state subscription enabled")
    }

    private fun handleDeviceStateUnsubscribeRequest(buffer: TypedBuffer) {
        // Parse to validate the request payload.
        DeviceStateUnsubscribeRequest.parseFrom(buffer.bytes)
        // Only stops future pushes. Nothing is sent in reply.
        deviceStateSubscribed = false
        BLog.d("RemoteSessionMockService", "Device-state subscription disabled")
    }

    private fun ThermalLevel.toProtoThermalLevel(): DeviceState.ThermalLevel =
        when (this) {
            ThermalLevel.NONE -> DeviceState.ThermalLevel.THERMAL_LEVEL_NONE
            ThermalLevel.LIGHT -> DeviceState.ThermalLevel.THERMAL_LEVEL_LIGHT
            ThermalLevel.MODERATE -> DeviceState.ThermalLevel.THERMAL_LEVEL_MODERATE
            ThermalLevel.SEVERE -> DeviceState.ThermalLevel.THERMAL_LEVEL_SEVERE
            ThermalLevel.CRITICAL -> DeviceState.ThermalLevel.THERMAL_LEVEL_CRITICAL
            ThermalLevel.EMERGENCY -> DeviceState.ThermalLevel.THERMAL_LEVEL_EMERGENCY
            ThermalLevel.SHUTDOWN -> DeviceState.ThermalLevel.THERMAL_LEVEL_SHUTDOWN
            ThermalLevel.UNKNOWN -> DeviceState.ThermalLevel.THERMAL_LEVEL_UNKNOWN
        }

    /**
     * Handles SESSION_PAUSE_REQUEST from the SDK.
     *
     * The mock responds with SESSION_PAUSE_RESPONSE and transitions to PAUSED state.
     */
    private fun handleSessionPauseRequest(buffer: TypedBuffer) {
        // The SUCCESS response is built before validation but is only sent if transitionWithWire
        // passes. On a session id mismatch, or when the session is not RUNNING, the SDK gets no
        // response at all.
        val request = SessionPauseRequest.parseFrom(buffer.bytes)
        BLog.d("RemoteSessionMockService", "Pause requested for session: ${request.sessionId}")

        val response =
            SessionPauseResponse.newBuilder()
                .setSessionId(request.sessionId)
                .setStatus(SessionPauseResponse.Status.SUCCESS)
                .build()

        // Transition state if we were RUNNING (no-op if already PAUSED)
        if (transitionWithWire(
                requestSessionId = request.sessionId,
                from = SessionState.RUNNING,
                to = SessionState.PAUSED,
                wireType = MessageType.SESSION_PAUSE_RESPONSE.ordinal,
                wireBytes = response.toByteArray(),
            )
        ) {
            BLog.d(
                "RemoteSessionMockService",
                "Sent SESSION_PAUSE_RESPONSE for session: ${request.sessionId}",
            )
        }
    }

    /**
     * Handles SESSION_RESUME_REQUEST from the SDK.
     *
     * The mock responds with SESSION_RESUME_RESPONSE and transitions to RUNNING state.
     */
    private fun handleSessionResumeRequest(buffer: TypedBuffer) {
        // As with pause, no response is sent unless the session is PAUSED and the ids match.
        val request = SessionResumeRequest.parseFrom(buffer.bytes)
        BLog.d("RemoteSessionMockService", "Resume requested for session: ${request.sessionId}")

        val response =
            SessionResumeResponse.newBuilder()
                .setSessionId(request.sessionId)
                .setStatus(SessionResumeResponse.Status.SUCCESS)
                .build()

        // Transition state if we were PAUSED (no-op if already RUNNING)
        if (transitionWithWire(
                requestSessionId = request.sessionId,
                from = SessionState.PAUSED,
                to = SessionState.RUNNING,
                wireType = MessageType.SESSION_RESUME_RESPONSE.ordinal,
                wireBytes = response.toByteArray(),
            )
        ) {
            BLog.d(
                "RemoteSessionMockService",
                "Sent SESSION_RESUME_RESPONSE for session: ${request.sessionId}",
            )
        }
    }

    /**
     * Handles SESSION_START_REQUEST: validates device state, stores session ID, and sends response.
     *
     * Sends ERROR_DEVICE_UNAVAILABLE response if device not worn.
     */
    private fun handleSessionStartRequest(channel: RemoteChannel, buffer: TypedBuffer) {
        val request = SessionStartRequest.parseFrom(buffer.bytes)
        BLog.d(
            "RemoteSessionMockService",
            "Starting session - app: ${request.appId}, sessionId: ${request.sessionId}, name: ${request.sessionName}",
        )

        // The don check and the state update happen together under the lock. A start is accepted
        // in any state, including RUNNING or PAUSED, and replaces the active session id.
        val shouldSendError =
            synchronized(stateLock) {
                if (!deviceStateObserver.isDonned) {
                    return@synchronized true
                }

                _sessionState.value = SessionState.RUNNING
                activeSessionId = request.sessionId
                return@synchronized false
            }

        if (shouldSendError) {
            // isDonned is read again outside the lock, so the logged value can differ from the one
            // that caused the rejection.
            val errorMessage = "Device not worn - donned=${deviceStateObserver.isDonned}"
            BLog.w("RemoteSessionMockService", errorMessage)

            val errorResponse =
                SessionStartResponse.newBuilder()
                    .setStatus(SessionStartResponse.Status.ERROR_DEVICE_UNAVAILABLE)
                    .setSessionId(request.sessionId)
                    .build()
            channel.trySend(
                TypedBuffer(
                    MessageType.SESSION_START_RESPONSE.ordinal,
                    *errorResponse.toByteArray(),
                ),
            )

            log(
                false,
                WearablesSDKMockServiceEventType.HANDLE_MESSAGE,
                DatErrorAnalytics.fromDatError(MockDeviceError.REMOTE_SESSION_DEVICE_NOT_READY)
                    .withInternalError(errorMessage),
                errorMessage,
            )
            return
        }

        val successResponse =
            SessionStartResponse.newBuilder()
                .setStatus(SessionStartResponse.Status.SUCCESS)
                .setSessionId(request.sessionId)
                .setDwaLaunchStatus(dwaLaunchStatus)
                .apply {
                    // The DWA version fields are set only for requests with usesDam. The version
                    // code is always 1.
                    if (request.usesDam) {
                        setDwaVersionName(this@RemoteSessionService.dwaVersionName)
                        setDwaVersionCode(1)
                    }
                }
                .build()
        channel.trySend(
            TypedBuffer(
                MessageType.SESSION_START_RESPONSE.ordinal,
                *successResponse.toByteArray(),
            ),
        )
        BLog.d(
            "RemoteSessionMockService",
            "Sent SESSION_START_RESPONSE with SUCCESS for session: ${request.sessionId}",
        )
    }

    /**
     * Handles SESSION_STOP_REQUEST: validates session ID and sends response.
     *
     * Ignores request if session ID doesn't match the active session.
     */
    private fun handleSessionStopRequest(channel: RemoteChannel, buffer: TypedBuffer) {
        val request = SessionStopRequest.parseFrom(buffer.bytes)
        BLog.d("RemoteSessionMockService", "Stopping session: ${request.sessionId}")

        synchronized(stateLock) {
            // Proto string fields are never null, so any stop request arriving with no active
            // session (a null id) takes this path. No response is sent in that case.
            if (activeSessionId != request.sessionId) {
                val errorMessage =
                    "Session ID mismatch: ${request.sessionId} != ${activeSessionId}"
                BLog.w("RemoteSessionMockService", errorMessage)
                log(
                    false,
                    WearablesSDKMockServiceEventType.HANDLE_MESSAGE,
                    DatErrorAnalytics.fromDatError(MockDeviceError.REMOTE_SESSION_ID_MISMATCH)
                        .withInternalError(errorMessage),
                    errorMessage,
                )
                return
            }

            val successResponse =
                SessionStopResponse.newBuilder().setSessionId(request.sessionId).build()
            // Sending inside the lock orders the response against any concurrent pause, resume or
            // stop.
            channel.trySend(
                TypedBuffer(
                    MessageType.SESSION_STOP_RESPONSE.ordinal,
                    *successResponse.toByteArray(),
                ),
            )

            _sessionState.value = SessionState.STOPPED
            activeSessionId = null
        }
        BLog.d(
            "RemoteSessionMockService",
            "Sent SESSION_STOP_RESPONSE for session: ${request.sessionId}",
        )
    }

    /**
     * State-machine-aware pause/resume transition that sends [wireBytes] as [wireType] on the
     * current channel.
     *
     * Enforces two invariants before sending:
     * 1) Session ID matches the active session.
     * 2) Current state matches [from] (prevents duplicate/conflicting requests).
     *
     * @return true if the message was sent and state transitioned; false if validation failed.
     */
    private fun transitionWithWire(
        requestSessionId: String,
        from: SessionState,
        to: SessionState,
        wireType: Int,
        wireBytes: ByteArray,
    ): Boolean {
        synchronized(stateLock) {
            if (activeSessionId != requestSessionId) {
                val errorMessage =
                    "Session ID mismatch: $requestSessionId != $activeSessionId"
                BLog.w("RemoteSessionMockService", errorMessage)
                log(
                    false,
                    WearablesSDKMockServiceEventType.HANDLE_MESSAGE,
                    DatErrorAnalytics.fromDatError(MockDeviceError.REMOTE_SESSION_ID_MISMATCH)
                        .withInternalError(errorMessage),
                    errorMessage,
                )
                return false
            }

            // A duplicate request, such as pausing while already PAUSED, ends here with false, and
            // nothing is sent.
            if (_sessionState.value != from) {
                BLog.w(
                    "RemoteSessionMockService",
                    "Cannot transition from ${_sessionState.value} (expected $from)",
                )
                return false
            }

            // With no connected channel, the state is left unchanged and false is returned.
            val channel = currentChannel ?: return false
            channel.trySend(
                TypedBuffer(wireType, *wireBytes),
            )
            // State is updated only after the send call, and only when both checks passed.
            _sessionState.value = to
            return true
        }
    }

    /**
     * Mock-initiated: Sends SESSION_PAUSE and transitions state machine to PAUSED.
     */
    fun pause() {
        // The id is only a snapshot. transitionWithWire checks it again under the lock, so a
        // session that changes in between is reported as an id mismatch.
        val sessionId = synchronized(stateLock) { activeSessionId }
        if (sessionId == null) {
            BLog.w("RemoteSessionMockService", "Cannot pause - no active session")
            return
        }

        val pause = SessionPause.newBuilder().setSessionId(sessionId).build()

        // Transition state and send if we were RUNNING (no-op if already PAUSED)
        if (transitionWithWire(
                requestSessionId = sessionId,
                from = SessionState.RUNNING,
                to = SessionState.PAUSED,
                wireType = MessageType.SESSION_PAUSE.ordinal,
                wireBytes = pause.toByteArray(),
            )
        ) {
            BLog.d("RemoteSessionMockService", "Sent SESSION_PAUSE for session: $sessionId")
        }
    }

    /**
     * Mock-initiated: Sends SESSION_RESUME and transitions state machine to RUNNING.
     */
    fun resume() {
        // Same snapshot-and-recheck as pause().
        val sessionId = synchronized(stateLock) { activeSessionId }
        if (sessionId == null) {
            BLog.w("RemoteSessionMockService", "Cannot resume - no active session")
            return
        }

        val resume = SessionResume.newBuilder().setSessionId(sessionId).build()

        // Transition state and send if we were PAUSED (no-op if already RUNNING)
        if (transitionWithWire(
                requestSessionId = sessionId,
                from = SessionState.PAUSED,
                to = SessionState.RUNNING,
                wireType = MessageType.SESSION_RESUME.ordinal,
                wireBytes = resume.toByteArray(),
            )
        ) {
            BLog.d("RemoteSessionMockService", "Sent SESSION_RESUME for session: $sessionId")
        }
    }

    /**
     * Sends a SESSION_INPUT message (source/gesture/actuator) to the SDK.
     * We do not change the state in any way
     * Allowed to be called only when the session is not STOPPED.
     */
    fun sendSessionInput(
        source: SessionInput.Source,
        gesture: SessionInput.Gesture,
        actuator: SessionInput.Actuator,
    ) {
        val channel =
            synchronized(stateLock) {
                val ch = currentChannel
                // Input is sent in both RUNNING and PAUSED, and only STOPPED blocks it.
                if (ch == null || _sessionState.value == SessionState.STOPPED) {
                    BLog.w(
                        "RemoteSessionMockService",
                        "Cannot send session input - no active session or channel",
                    )
                    return
                }
                ch
            }

        val sessionInput =
            SessionInput.newBuilder()
                .setSource(source)
                .setGesture(gesture)
                .setActuator(actuator)
                .setTimestampMs(System.currentTimeMillis())
                .build()

        channel.trySend(
            TypedBuffer(
                ExperimentalMessageType.SESSION_INPUT.ordinal,
                *sessionInput.toByteArray(),
            ),
        )
        BLog.d(
            "RemoteSessionMockService",
            "Sent SESSION_INPUT: source=$source, gesture=$gesture, actuator=$actuator",
        )
        log(true, WearablesSDKMockServiceEventType.HANDLE_MESSAGE)
    }

    /**
     * User-initiated: Sends SESSION_STOP and transitions state machine to STOPPED.
     */
    fun stop() {
        synchronized(stateLock) {
            val channel = currentChannel
            val sessionId = activeSessionId

            // A session that is already STOPPED is left alone, so a second stop sends nothing.
            if (channel == null || sessionId == null || _sessionState.value == SessionState.STOPPED) {
                BLog.w("RemoteSessionMockService", "Cannot stop - no active session or channel")
                return
            }

            BLog.d(
                "RemoteSessionMockService",
                "User-initiated stop: ${_sessionState.value} -> STOPPED",
            )

            val stop = SessionStop.newBuilder().setSessionId(sessionId).build()
            channel.trySend(
                TypedBuffer(
                    MessageType.SESSION_STOP.ordinal,
                    *stop.toByteArray(),
                ),
            )

            // The state and id are cleared after the send, inside the same lock.
            _sessionState.value = SessionState.STOPPED
            activeSessionId = null
            BLog.d("RemoteSessionMockService", "Sent SESSION_STOP (user-initiated) for session: $sessionId")
        }
    }

    /**
     * Convenience method to toggle pause state.
     *
     * If RUNNING, calls [pause]. If PAUSED, calls [resume].
     */
    fun togglePause() {
        // Snapshot the state once to avoid a race where the state changes between
        // reading and calling pause()/resume().
        val currentState = synchronized(stateLock) { _sessionState.value }
        // A stale snapshot is harmless, because pause() and resume() check the state again and do
        // nothing on a mismatch.
        when (currentState) {
            SessionState.RUNNING -> pause()
            SessionState.PAUSED -> resume()
            SessionState.STOPPED -> BLog.w("RemoteSessionMockService", "Cannot togglePause - session is stopped")
        }
    }

    /**
     * Data-class equality drives the distinctUntilChanged in deviceStatePushJob.
     */
    private data class CoreUxDeviceState(
        val isDonned: Boolean,
        val isUnfolded: Boolean,
        val batteryLevel: Int,
        val chargingState: DeviceState.ChargingState,
        val thermalLevel: ThermalLevel,
    )

    companion object {
        /**
         * Each dot-separated part must parse as an Int, so an empty part from a leading, trailing
         * or doubled dot fails.
         */
        private fun isNumericDottedVersion(version: String): Boolean =
            version.isNotBlank() && version.split(".").all { it.toIntOrNull() != null }
    }
}
