/*
 * Defines how a key is exchanged for a token, a renewal flag and an optional public key.
 */
package com.galbevio.perch.hallux

interface JWTTokenFactory {
    fun init(key: String)
    fun getToken(): String?
    fun shouldRenew(): Boolean
    fun getBeakPubKey(): String?
}
