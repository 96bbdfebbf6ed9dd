/*
 * JUnit 5 tests that run PerchGrpcClient, PerchPreAuthGrpcClient and PerchKeyTokenFactoryImpl
 * against a single StubNestServer, started on a free port before the first test and shut down
 * after the last. The stub keeps every PerchRequest it receives in one shared list and answers
 * each with a response carrying that request's own status. Each heartbeat test therefore passes
 * its own id and filters the list on it, and it reads the collected statuses as the status the
 * client put on each request it sent.
 */
package com.galbevio.perch.hallux

import com.galbevio.nest.PerchMessages.AuditEvent
import com.galbevio.nest.PerchMessages.ConfigValidationResult
import com.galbevio.nest.PerchMessages.ScreenrSessionAsset
import com.galbevio.nest.PerchMessages.ScreenrStatus
import com.galbevio.nest.PerchMessages.Status.HOSTED_SCANNER_CONNECTED
import com.galbevio.nest.PerchMessages.Status.HOSTED_SCANNER_DISCONNECTED
import com.galbevio.nest.PerchMessages.Status.HOSTED_SCANNER_ERRORED
import com.galbevio.nest.PerchMessages.Status.ONLINE
import com.galbevio.nest.TalonMessages.ScanControl
import com.galbevio.nest.TalonMessages.TalonError
import com.galbevio.nest.TalonMessages.TalonScanResponse
import com.galbevio.nest.stub.StubNestServer
import io.grpc.Server
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.StatusRuntimeException
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PerchClientTest {
    companion object {
        private const val KEY = "test-perch-key"
        /**
         * All tests share this one server, which accepts only KEY, so any other key is refused as
         * UNAUTHENTICATED.
         */
        private val stub = StubNestServer(setOf(KEY))
        private lateinit var server: Server

        @JvmStatic
        @BeforeAll
        fun start() {
            // Port 0 lets the OS pick a free port; client() and the tests read it back from
            // server.port.
            server = stub.start(0)
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            server.shutdownNow()
        }
    }

    /** A client as the perch program joins it: the factory's token goes on every call. */
    private fun client(): PerchGrpcClient {
        // The token lambda below calls factory.getToken() on each use, and `!!` throws if it gives
        // null, so init must succeed here first.
        val factory = PerchKeyTokenFactoryImpl("localhost", server.port)
        factory.init(KEY)
        return PerchGrpcClient("localhost", server.port) { factory.getToken()!! }
    }

    /**
     * An empty TalonError still sets the ERROR message case, which is all the client and the
     * assertions look at.
     */
    private fun error() = TalonScanResponse.newBuilder().setError(TalonError.newBuilder().build()).build()

    private fun addonCompleted() = TalonScanResponse.newBuilder()
        .setControl(ScanControl.newBuilder().setType(ScanControl.ControlType.ADDON_COMPLETED)).build()

    /**
     * stub.requests collects requests from every test, so filtering on the id passed as
     * heartbeat's second argument keeps only this test's requests.
     */
    private fun requestsOf(id: String) = stub.requests.filter { it.id == id }

    @Test
    fun `getJWTToken returns the token, and the beak key only when asked for`() {
        PerchPreAuthGrpcClient("localhost", server.port).use { client ->
            val result = client.getJWTToken(KEY, includeBeakPubKey = true)
            assertTrue(result.token.isNotEmpty())
            assertNotNull(result.beakPubKey)
            // Without includeBeakPubKey the stub leaves beakPubKey unset, which the client reports
            // as null.
            assertNull(client.getJWTToken(KEY).beakPubKey)
        }
    }

    @Test
    fun `token factory keeps the token and beak key from init`() {
        val factory = PerchKeyTokenFactoryImpl("localhost", server.port)
        factory.init(KEY)
        assertNotNull(factory.getToken())
        assertNull(factory.getBeakPubKey())
        // A token fetched just now does not yet need renewing.
        assertFalse(factory.shouldRenew())
        val withBeakKey = PerchKeyTokenFactoryImpl("localhost", server.port, includeBeakPubKey = true)
        withBeakKey.init(KEY)
        assertNotNull(withBeakKey.getBeakPubKey())
    }

    @Test
    fun `a refused key throws the wrapped error and leaves the factory without token`() {
        val factory = PerchKeyTokenFactoryImpl("localhost", server.port)
        // init wraps the stub's UNAUTHENTICATED StatusRuntimeException in a RuntimeException with
        // a fixed message, and the next two assertions check both layers.
        val refused = assertThrows<RuntimeException> { factory.init("wrong-key") }
        assertEquals("Failed to initialize PerchKeyTokenFactoryImpl with provided Perch Key", refused.message)
        assertEquals(Status.Code.UNAUTHENTICATED, (refused.cause as StatusRuntimeException).status.code)
        assertNull(factory.getToken())
    }

    @Test
    fun `heartbeat sends the heartbeat and every queued message in one pass`() = runBlocking {
        client().use { client ->
            client.firstConnect = true
            // 42 is an arbitrary marker that must come back unchanged in the heartbeat's
            // lastActivityTime.
            client.lastActivityTime = 42
            client.screenrStatus = ScreenrStatus.newBuilder().setMcpReady(true).build()
            client.scanResponderChannel = Channel<TalonScanResponse>(Channel.UNLIMITED).apply { send(error()) }
            client.logChannel = Channel<String>(Channel.UNLIMITED).apply { send("a log line") }
            client.configValidationResult = ConfigValidationResult.newBuilder().setSuccess(true).build()
            client.auditEventChannel = Channel<AuditEvent>(Channel.UNLIMITED).apply {
                repeat(2) { send(AuditEvent.getDefaultInstance()) }
            }

            // take(5) cancels the otherwise endless stream once the heartbeat and the four queued
            // messages have been echoed.
            val statuses = client.heartbeat("perch", "heartbeat").take(5).toList().map { it.status }

            val errored = HOSTED_SCANNER_ERRORED
            // The heartbeat goes out as CONNECTED, and the queued error turns the status to
            // ERRORED for the scan response itself and for every later message in the pass.
            assertEquals(listOf(HOSTED_SCANNER_CONNECTED, errored, errored, errored, errored), statuses)
            // The destructuring order checks the order within a pass: heartbeat, scan response,
            // log line, config result, then audit events.
            val (beat, scan, log, config, audit) = requestsOf("heartbeat")
            assertTrue(requestsOf("heartbeat").all { it.jwt.isNotEmpty() })
            assertEquals(42, beat.lastActivityTime)
            assertTrue(beat.screenrStatus.mcpReady)
            assertEquals(TalonScanResponse.MessageCase.ERROR, scan.scanResponse.messageCase)
            assertEquals("a log line", log.log)
            assertTrue(config.configValidationResult.success)
            // Both queued audit events travel in a single request instead of one request each.
            assertEquals(2, audit.auditEventsCount)
            // The error scan response sets the exit code to 1 even in hosted mode.
            assertEquals(1, client.exitCode.get())
            // Cleared, so the next heartbeat carries deviceStatus.
            assertFalse(client.firstConnect)
        }
    }

    @Test
    fun `while running no heartbeat goes out, one scan response and log line a pass, the config once`() =
        runBlocking {
            client().use { client ->
                client.isRunning = true
                client.firstConnect = true
                client.scanResponderChannel = Channel<TalonScanResponse>(Channel.UNLIMITED).apply {
                    send(addonCompleted())
                    send(error())
                }
                client.logChannel = Channel<String>(Channel.UNLIMITED).apply {
                    send("first")
                    send("second")
                }
                client.configValidationResult = ConfigValidationResult.newBuilder().setSuccess(false).build()

                val statuses = mutableListOf<com.galbevio.nest.PerchMessages.Status>()
                // withTimeoutOrNull ends the endless stream after 2 s and returns null instead of
                // throwing, so the test checks whatever was collected by then.
                withTimeoutOrNull(2000) { client.heartbeat("perch", "running").collect { statuses.add(it.status) } }

                val disconnected = HOSTED_SCANNER_DISCONNECTED
                val errored = HOSTED_SCANNER_ERRORED
                // Five requests and no heartbeat: three DISCONNECTED, matching the addon-completed
                // response, "first" and the config result, then two ERRORED, matching the error
                // and "second".
                assertEquals(listOf(disconnected, disconnected, disconnected, errored, errored), statuses)
            }
        }

    @Test
    fun `heartbeatTest runs the stream until the client is closed`() = runBlocking {
        val client = client()
        client.isRunning = true
        client.logChannel = Channel<String>(Channel.UNLIMITED).apply { send("a log line") }
        // Running the stream on Dispatchers.IO keeps it off runBlocking's single thread, so the
        // polling loop below can run.
        val stream = launch(Dispatchers.IO) { client.heartbeatTest("perch", "heartbeatTest") }
        // The loop waits until the stub has seen a request, so close() is known to hit an open
        // stream.
        while (requestsOf("heartbeatTest").isEmpty()) {
            delay(50)
        }
        client.close()
        // If the stream or the pool thread outlives 3 s, withTimeout throws and the test fails.
        withTimeout(3000) {
            stream.join()
            // The client's executor thread ends too.
            while (Thread.getAllStackTraces().keys.any { it.name.startsWith("pool-") }) delay(50)
        }
    }

    @Test
    fun `outside hosted mode scan responses keep the status, and an error is still kept with exitCode 1`() {
        // Built with no arguments and never connected, since handleResponse is called directly.
        PerchGrpcClient().use { client ->
            client.hosted = false
            client.handleResponse(addonCompleted())
            // A response with no message set is ignored, just like ADDON_COMPLETED outside hosted
            // mode.
            client.handleResponse(TalonScanResponse.getDefaultInstance())
            assertEquals(ONLINE, client.deviceStatus.value)
            assertEquals(0, client.exitCode.get())

            val error = error()
            client.handleResponse(error)
            assertEquals(ONLINE, client.deviceStatus.value)
            assertEquals(1, client.exitCode.get())
            // The client keeps the very TalonError instance it received, not a copy.
            assertSame(error.error, client.talonError.value)
        }
    }

    @Test
    fun `upsertScreenrSessionAsset returns the server's answer`() = runBlocking {
        client().use { client ->
            val asset = ScreenrSessionAsset.newBuilder().setDeviceAddress("perch-7.local").build()
            // The stub stores the asset under its deviceAddress and returns the stored value, so
            // equality proves a full round trip.
            assertEquals(asset, client.upsertScreenrSessionAsset(asset).asset)
        }
    }

    @Test
    fun `a call without a token fails UNAUTHENTICATED, logged through ClientAuthInterceptor`() {
        val stderr = ByteArrayOutputStream()
        val systemErr = System.err
        // The interceptor's logger writes to System.err, so the stream is swapped for a buffer
        // whose contents are checked after the call.
        System.setErr(PrintStream(stderr, true))
        try {
            // No token lambda is given, so calls go out without a bearer token and the stub's
            // interceptor closes them as UNAUTHENTICATED.
            PerchGrpcClient("localhost", server.port).use { client ->
                val refused = assertThrows<StatusException> {
                    // The coroutine stub reports the closed call as a checked StatusException, not
                    // as StatusRuntimeException.
                    runBlocking { client.upsertScreenrSessionAsset(ScreenrSessionAsset.getDefaultInstance()) }
                }
                assertEquals(Status.Code.UNAUTHENTICATED, refused.status.code)
            }
        } finally {
            // Restoring in finally keeps a failed assertion from leaving System.err redirected for
            // later tests.
            System.setErr(systemErr)
        }
        assertTrue(stderr.toString().contains("ClientAuthInterceptor - Call closed as unauthenticated"))
    }
}
