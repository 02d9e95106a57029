package com.galmevex.sec.core.models

/**
 * Where the backend lives: baseUrl ends in "/", and version is the API version, so paths start
 * with "v$version/" (version 2 gives "v2/").
 */
data class ClientConfig(val baseUrl: String, val version: Int)
