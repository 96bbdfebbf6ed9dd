/*
 * Example of a caller's part: a perch that trades its key for a token, keeps the heartbeat stream for two
 * passes with queued messages, and upserts a screenr session asset. Not part of the library.
 */
package com.galbevio.perch.hallux.example

import com.galbevio.nest.PerchMessages.AuditEvent
import com.galbevio.nest.PerchMessages.ConfigValidationResult
import com.galbevio.nest.PerchMessages.ScreenrSessionAsset
import com.galbevio.nest.PerchMessages.ScreenrStatus
import com.galbevio.nest.TalonMessages.ScanControl
import com.galbevio.nest.TalonMessages.TalonError
import com.galbevio.nest.TalonMessages.TalonScanResponse
import com.galbevio.perch.hallux.PerchGrpcClient
import com.galbevio.perch.hallux.PerchKeyTokenFactoryImpl
import kotlin.system.exitProcess
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking

/** Arguments: host, port and perch key (defaults localhost, 7202 and an empty key). */
fun main(args: Array<String>) {
    val host = args.getOrElse(0) { "localhost" }
    val port = args.getOrNull(1)?.toInt() ?: 7202
    val factory = PerchKeyTokenFactoryImpl(host, port, includeBeakPubKey = true)
    factory.init(args.getOrElse(2) { "" })
    println("Token: ${factory.getToken()?.length} chars, beak public key: ${factory.getBeakPubKey()?.length} chars")

    val client = PerchGrpcClient(host, port) { factory.getToken()!! }
    client.firstConnect = true
    client.lastActivityTime = System.currentTimeMillis()
    client.screenrStatus = ScreenrStatus.newBuilder().setMcpReady(true).setBrowserReady(true).build()
    val scanResponses = Channel<TalonScanResponse>(Channel.UNLIMITED)
    val logLines = Channel<String>(Channel.UNLIMITED)
    val auditEvents = Channel<AuditEvent>(Channel.UNLIMITED)
    client.scanResponderChannel = scanResponses
    client.logChannel = logLines
    client.auditEventChannel = auditEvents
    runBlocking {
        logLines.send("Example log line")
        client.configValidationResult = ConfigValidationResult.newBuilder().setSuccess(true).build()
        repeat(2) { auditEvents.send(AuditEvent.getDefaultInstance()) }
        val addonCompleted = ScanControl.newBuilder().setType(ScanControl.ControlType.ADDON_COMPLETED)
        scanResponses.send(TalonScanResponse.newBuilder().setControl(addonCompleted).build())
        scanResponses.send(TalonScanResponse.newBuilder().setError(TalonError.getDefaultInstance()).build())

        // One scan response goes out a pass: the first pass sends the heartbeat and four queued messages,
        // the second, 10 s later, the heartbeat and the error.
        client.heartbeat("example-perch", "perch-1").take(7).collect {
            println("Response: status=${it.status} command=${it.command.command}")
        }
        val asset = ScreenrSessionAsset.newBuilder().setDeviceAddress("perch-1.local").build()
        println("Stored asset: device_address=${client.upsertScreenrSessionAsset(asset).asset.deviceAddress}")
    }
    factory.client.close()
    client.close()
    exitProcess(client.exitCode.get())
}
