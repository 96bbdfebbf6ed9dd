/*
 * Intercepts each outgoing gRPC call and adds an Authorization header of the form Bearer <token>
 * just before the call starts. The response listener is wrapped in ClientAuthListener, which gets
 * a reference to this interceptor. With no supplier, the headers are sent unchanged.
 */
package com.galbevio.perch.hallux.interceptors

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ClientAuthInterceptor(private val tokenSupplier: (() -> String)? = null) : ClientInterceptor {
    internal val logger: Logger = LoggerFactory.getLogger(this::class.java)
    private val AUTH_HEADER_KEY = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER)

    override fun <ReqT : Any?, RespT : Any?> interceptCall(
        method: MethodDescriptor<ReqT, RespT>?,
        callOptions: CallOptions?,
        next: Channel
    ): ClientCall<ReqT, RespT> {
        val call = next.newCall(method, callOptions)

        return object : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(call) {
            override fun start(
                responseListener: Listener<RespT?>?,
                headers: Metadata
            ) {
                // The supplier runs on each call start, so a changed token is picked up by the
                // next call; for example, the token abc gives the header value Bearer abc.
                tokenSupplier?.invoke()?.let { token ->
                    headers.put(AUTH_HEADER_KEY, "Bearer $token")
                }
                super.start(ClientAuthListener(responseListener, this@ClientAuthInterceptor), headers)
            }
        }
    }
}
