package com.lordetro.bluetooth

/**
 * Scan criteria; each one that is set must match.
 */
data class ScanFilter @JvmOverloads constructor(
    val name: String? = null,
    val macAddress: String? = null,
    val serviceUUID: String? = null,
    val serviceDataUUID: String? = null
)
