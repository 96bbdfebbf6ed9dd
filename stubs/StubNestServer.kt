/*
 * Stand-in for the nest server, which can't be had here: a small ExternalPerchService over TLS on
 * localhost for the tests and the example. Not part of the library.
 */
package com.galbevio.nest.stub

import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.galbevio.nest.ExternalPerchServiceGrpcKt
import com.galbevio.nest.PerchMessages.AuthPerchKeyRequest
import com.galbevio.nest.PerchMessages.AuthPerchKeyResponse
import com.galbevio.nest.PerchMessages.GetScreenrSessionAssetResponse
import com.galbevio.nest.PerchMessages.PerchRequest
import com.galbevio.nest.PerchMessages.PerchResponse
import com.galbevio.nest.PerchMessages.ScreenrSessionAsset
import com.galbevio.nest.PerchMessages.UpsertScreenrSessionAssetRequest
import io.grpc.Metadata
import io.grpc.Server
import io.grpc.ServerCall
import io.grpc.ServerCallHandler
import io.grpc.ServerInterceptor
import io.grpc.ServerInterceptors
import io.grpc.Status
import io.grpc.StatusException
import io.grpc.TlsServerCredentials
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Accepts the given perch keys; every call but AuthPerchKey needs a bearer token that it signed.
 */
class StubNestServer(private val perchKeys: Set<String>) :
    ExternalPerchServiceGrpcKt.ExternalPerchServiceCoroutineImplBase() {
    private val keyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val algorithm = Algorithm.RSA256(keyPair.public as RSAPublicKey, keyPair.private as RSAPrivateKey)
    private val verifier = JWT.require(algorithm).build()
    private val authorization = Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER)

    val requests = CopyOnWriteArrayList<PerchRequest>()
    private val assets = ConcurrentHashMap<String, ScreenrSessionAsset>()

    override suspend fun authPerchKey(request: AuthPerchKeyRequest): AuthPerchKeyResponse {
        if (request.perchKey !in perchKeys) {
            throw StatusException(Status.UNAUTHENTICATED.withDescription("Unknown perch key"))
        }
        val response = AuthPerchKeyResponse.newBuilder().setToken(JWT.create().withSubject("perch").sign(algorithm))
        if (request.includeBeakPubKey) {
            response.beakPubKey = Base64.getEncoder().encodeToString(keyPair.public.encoded)
        }
        return response.build()
    }

    override fun perch(requests: Flow<PerchRequest>): Flow<PerchResponse> = requests.map { request ->
        println(describe(request))
        this.requests.add(request)
        PerchResponse.newBuilder().setStatus(request.status).build()
    }

    override suspend fun upsertScreenrSessionAsset(
        request: UpsertScreenrSessionAssetRequest
    ): GetScreenrSessionAssetResponse {
        assets[request.asset.deviceAddress] = request.asset
        return GetScreenrSessionAssetResponse.newBuilder().setAsset(assets[request.asset.deviceAddress]).build()
    }

    private fun describe(request: PerchRequest): String {
        val carries = when {
            request.hasScanResponse() -> "scan response ${request.scanResponse.messageCase}"
            request.log.isNotEmpty() -> "log line \"${request.log}\""
            request.hasConfigValidationResult() ->
                "config validation result success=${request.configValidationResult.success}"
            request.auditEventsCount > 0 -> "${request.auditEventsCount} audit events"
            else -> "heartbeat lastActivityTime=${request.lastActivityTime} screenrStatus=" +
                request.screenrStatus.run { "mcp=$mcpReady,browser=$browserReady,screenr=$screenrReady" }
        }
        return "request name=${request.name} id=${request.id} status=${request.status} " +
            "jwt=${if (request.jwt.isEmpty()) "unset" else "set"}: $carries"
    }

    /** Refuses every call but AuthPerchKey whose bearer token does not verify. */
    private val authInterceptor = object : ServerInterceptor {
        override fun <ReqT, RespT> interceptCall(
            call: ServerCall<ReqT, RespT>,
            headers: Metadata,
            next: ServerCallHandler<ReqT, RespT>
        ): ServerCall.Listener<ReqT> {
            val token = headers.get(authorization)?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            val verified = runCatching { verifier.verify(token) }.isSuccess
            if (call.methodDescriptor.bareMethodName != "AuthPerchKey" && !verified) {
                call.close(Status.UNAUTHENTICATED.withDescription("Missing or invalid bearer token"), Metadata())
                return object : ServerCall.Listener<ReqT>() {}
            }
            return next.startCall(call, headers)
        }
    }

    /** Serves on localhost:port over TLS with stubs/stub.p12; port 0 takes a free one. */
    fun start(port: Int): Server {
        val password = "changeit".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File("stubs/stub.p12").inputStream().use { keyStore.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, password) }.keyManagers
        val credentials = TlsServerCredentials.newBuilder().keyManager(*keyManagers).build()
        return NettyServerBuilder.forAddress(InetSocketAddress("localhost", port), credentials)
            .addService(ServerInterceptors.intercept(this, authInterceptor))
            .build()
            .start()
    }
}

/** Arguments: the port (default 7202), then the perch keys that it accepts. */
fun main(args: Array<String>) {
    val server = StubNestServer(args.drop(1).toSet()).start(args.firstOrNull()?.toInt() ?: 7202)
    println("Stand-in nest server serving on localhost:${server.port}")
    server.awaitTermination()
}
