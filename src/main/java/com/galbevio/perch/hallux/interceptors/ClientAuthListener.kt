package com.galbevio.perch.hallux.interceptors

import io.grpc.ClientCall
import io.grpc.ForwardingClientCallListener
import io.grpc.Metadata
import io.grpc.Status

/**
 * Passes every event of a call on to responseListener; a close with UNAUTHENTICATED is logged through
 * the interceptor's logger first.
 */
class ClientAuthListener<RespT>(
    responseListener: ClientCall.Listener<RespT>?,
    private val interceptor: ClientAuthInterceptor
) : ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {

    override fun onClose(status: Status, trailers: Metadata?) {
        if (status.code == Status.Code.UNAUTHENTICATED) {
            interceptor.logger.warn("Call closed as unauthenticated: ${status.description}")
        }
        super.onClose(status, trailers)
    }
}
