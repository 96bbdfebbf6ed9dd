/*
 * Opens a TLS gRPC channel and a blocking stub to the external service in the constructor.
 * getJWTToken sends the key and the public-key flag in one blocking request and returns the token
 * with an optional public key. close shuts the channel down and waits up to five seconds for it to
 * finish.
 */
package com.galbevio.perch.hallux

import com.galbevio.nest.ExternalPerchServiceGrpc
import com.galbevio.nest.PerchMessages
import io.grpc.ChannelCredentials
import io.grpc.Grpc
import io.grpc.ManagedChannel
import io.grpc.TlsChannelCredentials

import java.io.Closeable
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PerchPreAuthGrpcClient(
    host: String = "localhost",
    port: Int = 7202
): Closeable {

    var credentials: ChannelCredentials

    private val channel: ManagedChannel

    private val externalPerchServiceStub: ExternalPerchServiceGrpc.ExternalPerchServiceBlockingStub

    init {
        // The builder gets no trust or key settings, so gRPC's default TLS setup is used.
        credentials = TlsChannelCredentials.newBuilder()
            .build()

        channel = Grpc.newChannelBuilderForAddress(host, port, credentials)
            .idleTimeout(60, TimeUnit.SECONDS)
            .build()

        externalPerchServiceStub = ExternalPerchServiceGrpc.newBlockingStub(channel)
    }

    fun getExternalPerchServiceStub(): ExternalPerchServiceGrpc.ExternalPerchServiceBlockingStub {
        return externalPerchServiceStub
    }

    override fun close() {
        channel.shutdown()
            .awaitTermination(5, TimeUnit.SECONDS)
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(this::class.java)
    }

    fun getJWTToken(perchKey: String, includeBeakPubKey: Boolean = false): AuthPerchKeyResult {
        logger.info("Getting JWT token for perch key")
        val response = externalPerchServiceStub.authPerchKey(
            PerchMessages.AuthPerchKeyRequest.newBuilder().setPerchKey(perchKey)
                .setIncludeBeakPubKey(includeBeakPubKey)
                .build()
        )
        val token = response.token
        // Protobuf string fields read as empty when unset, so an empty key becomes null; for
        // example, an empty beakPubKey gives AuthPerchKeyResult(token, null).
        val beakPubKey = response.beakPubKey.takeIf { it.isNotEmpty() }
        return AuthPerchKeyResult(token, beakPubKey)
    }

    data class AuthPerchKeyResult(val token: String, val beakPubKey: String?)

}
