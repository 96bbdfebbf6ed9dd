/*
 * Keeps one bidirectional gRPC stream open to a perch service over TLS. Every call passes through
 * an auth interceptor, and stub callbacks run on a single-thread executor. heartbeat builds a
 * request flow that loops until the channel shuts down. While idle it sends a status request every
 * 10 seconds, and on each pass it also forwards queued scan responses, log lines, a pending config
 * validation result and batched audit events. Scan responses first go through handleResponse,
 * which can change deviceStatus, talonError and exitCode. Callers set the channels, flags and
 * status fields from outside, and the loop reads them again on every pass.
 */
package com.galbevio.perch.hallux

import com.galbevio.nest.ExternalPerchServiceGrpcKt
import com.galbevio.nest.PerchMessages
import com.galbevio.nest.PerchMessages.PerchRequest
import com.galbevio.nest.PerchMessages.PerchResponse
import com.galbevio.nest.PerchMessages.Status
import com.galbevio.nest.TalonMessages
import com.galbevio.nest.TalonMessages.ScanControl
import com.galbevio.nest.TalonMessages.TalonError
import com.galbevio.perch.hallux.interceptors.ClientAuthInterceptor
import io.grpc.ClientInterceptors
import io.grpc.Grpc
import io.grpc.ManagedChannel
import io.grpc.TlsChannelCredentials

import java.io.Closeable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.atomicfu.AtomicRef
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.slf4j.LoggerFactory

class PerchGrpcClient(
    private val host: String = "localhost",
    private val port: Int = 7202,
    private val tokenSupplier: (() -> String)? = null,
) : Closeable {
    /**
     * Each source channel is optional, and the loop skips it while it is null. The loop checks
     * isEmpty before calling receive, so it only takes items already queued and never suspends
     * waiting for new ones.
     */
    var scanResponderChannel: Channel<TalonMessages.TalonScanResponse>? = null
    var logChannel: Channel<String>? = null
    var auditEventChannel: Channel<PerchMessages.AuditEvent>? = null
    /**
     * While true, the loop polls every 100 ms and sends no status request, but it still forwards
     * the queued messages.
     */
    var isRunning = false
    /**
     * Both values are milliseconds passed straight to delay.
     */
    val heartBeatTime = 10000L
    val runningTime = 100L

    val talonError: AtomicRef<TalonMessages.TalonError> =
        atomic(TalonMessages.TalonError.getDefaultInstance())
    /**
     * When true, the next status request carries connectedStatus instead of deviceStatus. The loop
     * resets it after every pass, even a pass where isRunning suppressed the status, so it affects
     * at most one pass.
     */
    var firstConnect = false
    var connectedStatus: Status = Status.HOSTED_SCANNER_CONNECTED
    val exitCode: AtomicInteger = AtomicInteger(0)
    /**
     * Only when true do handleControl and handleError change deviceStatus.
     */
    var hosted: Boolean = true
    val deviceStatus = atomic(Status.ONLINE)

    /**
     * Copied into each status request while non-null.
     */
    @Volatile
    var screenrStatus: PerchMessages.ScreenrStatus? = null

    /**
     * The loop sends this once and then sets it back to null, so each assignment is delivered at
     * most once.
     */
    @Volatile
    var configValidationResult: PerchMessages.ConfigValidationResult? = null

    // Activity time tracking
    @Volatile
    var lastActivityTime: Long = 0L

    // Create Netty gRPC io.grpc.Channel
    var credentials = TlsChannelCredentials.newBuilder()
        .build()
    /**
     * TLS credentials come from the default builder, and the channel may go idle after 60 seconds
     * without calls.
     */
    private val channel: ManagedChannel = Grpc.newChannelBuilderForAddress(
        host, port,
        credentials
    )
        .idleTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Every stub call goes through this intercepted channel, not the raw one.
     */
    private val jwtChannel = ClientInterceptors.intercept(channel, ClientAuthInterceptor(tokenSupplier))

    private val log = LoggerFactory.getLogger(PerchGrpcClient::class.java)

    // Shut down by close(); callbacks of a call that outlives close() then run on the calling thread.
    private val executor =
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) { task, _ -> task.run() }

    val perchServiceStub: ExternalPerchServiceGrpcKt.ExternalPerchServiceCoroutineStub =
        ExternalPerchServiceGrpcKt.ExternalPerchServiceCoroutineStub(jwtChannel)
            .withExecutor(executor)


    override fun close() {
        // Shutdown also ends the heartbeat loop, which checks isShutdown. Waits at most 5 seconds
        // for calls in flight, then ends the executor's thread.
        channel.shutdown().awaitTermination(5, TimeUnit.SECONDS)
        executor.shutdown()
    }

    /**
     * Suspends until the server ends the stream, only logging each response.
     */
    suspend fun heartbeatTest(name: String, id: String) {
        val requests = generateHeartBeat(name, id)
        perchServiceStub.perch(requests).collect { response ->
            log.debug("Received response: ${response.status.name}")
            log.debug("Received command: ${response.command.command.name}")
        }
    }

    /**
     * Returns a cold flow, so nothing is sent until a caller collects it. withWaitForReady makes
     * the call wait for the channel to connect rather than fail at once.
     */
    fun heartbeat(name: String, id: String): Flow<PerchResponse> {
        val requests = generateHeartBeat(name, id)
        return perchServiceStub.withWaitForReady().perch(requests)
    }

    /**
     * The supplier is called for every request, so each message gets the current token. jwt is set
     * only when a supplier exists and it returns non-null.
     */
    internal fun newRequestBuilder(name: String, id: String, status: Status): PerchRequest.Builder {
        val builder = PerchRequest.newBuilder()
            .setName(name)
            .setId(id)
            .setStatus(status)
        tokenSupplier?.invoke()?.let { builder.jwt = it }
        return builder
    }

    private fun generateHeartBeat(name: String, id: String): Flow<PerchRequest> {
        return flow {
            var delayTime = heartBeatTime
            log.debug("[HEARTBEAT-DEBUG] generateHeartBeat starting for device=$id, name=$name")
            log.info("[HEARTBEAT-DEBUG] Initial state: firstConnect=$firstConnect, connectedStatus=$connectedStatus, deviceStatus=${deviceStatus.value}, isRunning=$isRunning, hosted=$hosted")
            // Shutdown is only checked at the top of a pass, so after close() the loop may finish
            // one more delay of up to 10 seconds before exiting.
            while (!channel.isShutdown) {
                // The delay is fixed at the start of the pass. If isRunning flips during the pass,
                // that pass still sleeps for the old interval.
                delayTime = if (isRunning) {
                    runningTime
                } else {
                    heartBeatTime
                }
                if (!isRunning) {
                    val status = if (firstConnect) connectedStatus else deviceStatus.value
                    val requestBuilder = newRequestBuilder(name, id, status)
                    // Include lastActivityTime if we have one
                    if (lastActivityTime > 0) {
                        requestBuilder.setLastActivityTime(lastActivityTime)
                    }
                    screenrStatus?.let { requestBuilder.setScreenrStatus(it) }
                    log.info("[HEARTBEAT-DEBUG] Emitting heartbeat: status=${status.name}, firstConnect=$firstConnect, deviceStatus=${deviceStatus.value.name}, screenrStatus=${screenrStatus?.let { "mcp=${it.mcpReady},browser=${it.browserReady},screenr=${it.screenrReady}" } ?: "null"}")
                    emit(requestBuilder.build())
                } else {
                    log.debug("[HEARTBEAT-DEBUG] Skipping heartbeat emit: isRunning=true, setting firstConnect=false")
                }
                // Reset unconditionally so connectedStatus is never reported twice.
                firstConnect = false
                // Check if there are any messages to send
                scanResponderChannel?.let {
                    // At most one scan response is sent per pass. With the 100 ms running delay,
                    // that is roughly ten per second.
                    if (!it.isEmpty) {
                        val scanResponse: TalonMessages.TalonScanResponse = it.receive()
                        log.info("[HEARTBEAT-DEBUG] Emitting scan response: deviceStatus=${deviceStatus.value.name}, messageCase=${scanResponse.messageCase}")
                        // This runs before the request is built, so the request reads the updated
                        // status. For example, an ERROR response on a hosted device is sent with
                        // HOSTED_SCANNER_ERRORED.
                        handleResponse(scanResponse)
                        emit(newRequestBuilder(name, id, deviceStatus.value).setScanResponse(scanResponse).build())
                    }
                }
                logChannel?.let {
                    // Like scan responses, at most one log line is taken per pass.
                    if(!it.isEmpty) {
                        val logMessage = it.receive()
                        log.debug("[HEARTBEAT-DEBUG] Emitting log message: deviceStatus=${deviceStatus.value.name}")
                        emit(newRequestBuilder(name, id, deviceStatus.value).setLog(logMessage).build())
                    }
                }
                configValidationResult?.let {
                    // Cleared before emitting, so a value assigned while the emit suspends is kept
                    // for the next pass.
                    configValidationResult = null // Clear so we only send once
                    log.info("[HEARTBEAT-DEBUG] Emitting config validation result: deviceStatus=${deviceStatus.value.name}, success=${it.success}")
                    emit(newRequestBuilder(name, id, deviceStatus.value).setConfigValidationResult(it).build())
                }
                auditEventChannel?.let { channel ->
                    val events = mutableListOf<PerchMessages.AuditEvent>()
                    // Unlike the other sources, this drains every queued event into a single
                    // request. Five queued events become one request with five entries.
                    while (!channel.isEmpty) {
                        events.add(channel.receive())
                    }
                    if (events.isNotEmpty()) {
                        log.debug("[HEARTBEAT-DEBUG] Emitting ${events.size} audit events: deviceStatus=${deviceStatus.value.name}")
                        emit(newRequestBuilder(name, id, deviceStatus.value).addAllAuditEvents(events).build())
                    }
                }
                log.debug("[HEARTBEAT-DEBUG] Sleeping for ${delayTime}ms (isRunning=${isRunning})")
                delay(delayTime)
            }
            log.debug("[HEARTBEAT-DEBUG] generateHeartBeat loop exited: channel.isShutdown=${channel.isShutdown()}")
        }
    }

    /**
     * Upsert a screenr session asset.
     *
     * @param asset The screenr session asset to upsert
     * @return The server's response
     */
    suspend fun upsertScreenrSessionAsset(
        asset: PerchMessages.ScreenrSessionAsset
    ): PerchMessages.GetScreenrSessionAssetResponse {
        log.info("Upserting screenr session asset: deviceAddress=${asset.deviceAddress}")
        val request = PerchMessages.UpsertScreenrSessionAssetRequest.newBuilder()
            .setAsset(asset)
            .build()
        // A single unary call on the same intercepted stub and executor.
        return perchServiceStub.upsertScreenrSessionAsset(request)
    }

    /**
     * Only CONTROL and ERROR change state; any other case is just logged.
     */
    fun handleResponse(scanResponse: TalonMessages.TalonScanResponse) {
        when (scanResponse.messageCase) {
            TalonMessages.TalonScanResponse.MessageCase.CONTROL -> {
                handleControl(scanResponse.control)
            }

            TalonMessages.TalonScanResponse.MessageCase.ERROR -> {
                handleError(scanResponse.error)
            }

            else -> {
                log.warn("Unhandled scan response message case: ${scanResponse.messageCase}")
            }
        }
    }

    fun handleControl(control: ScanControl) {
        // Other control types, and non-hosted devices, leave deviceStatus unchanged.
        if (control.type == ScanControl.ControlType.ADDON_COMPLETED && hosted) {
            deviceStatus.getAndSet(Status.HOSTED_SCANNER_DISCONNECTED)
        }
    }

    fun handleError(error: TalonError) {
        // Keeps only the latest error. exitCode stays 1 because nothing here sets it back to 0.
        talonError.getAndSet(error)
        exitCode.getAndSet(1)
        if (hosted) {
            deviceStatus.getAndSet(Status.HOSTED_SCANNER_ERRORED)
        }
    }
}
