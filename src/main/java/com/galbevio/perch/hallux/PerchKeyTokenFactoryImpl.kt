/*
 * Exchanges a key for a token and an optional public key through one gRPC call made in init, then
 * returns both from fields. Both getters return null until init succeeds, and shouldRenew always
 * reports false.
 */
package com.galbevio.perch.hallux

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PerchKeyTokenFactoryImpl(
    perchHost: String,
    perchPort: Int,
    private val includeBeakPubKey: Boolean = false
) : JWTTokenFactory {
    companion object {
        val logger: Logger = LoggerFactory.getLogger(this::class.java)
    }

    var jwtToken: String? = null
    private var beakPubKey: String? = null

    val client = PerchPreAuthGrpcClient(perchHost, perchPort)

    override fun init(key: String) {
        try {
            val result = client.getJWTToken(key, includeBeakPubKey)
            jwtToken = result.token
            beakPubKey = result.beakPubKey
        } catch (e: Exception) {
            logger.error(e.message, e)
            throw RuntimeException("Failed to initialize PerchKeyTokenFactoryImpl with provided Perch Key", e)
        }
    }

    override fun getToken(): String? {
        return jwtToken
    }

    override fun shouldRenew(): Boolean {
        return false
    }

    override fun getBeakPubKey(): String? {
        return beakPubKey
    }
}
