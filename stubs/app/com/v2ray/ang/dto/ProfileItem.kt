// Replacement for the base client's server profile: the fields the app and the config builder read.
package com.v2ray.ang.dto

data class ProfileItem(
    val remarks: String,
    val subscriptionId: String,
    val protocol: String = "",
    val address: String = "",
    val port: Int = 0,
    val network: String? = null,
    val security: String? = null,
)
