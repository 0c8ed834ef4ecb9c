// Replacement for the base client's subscription record.
package com.v2ray.ang.dto

data class SubscriptionItem(val remarks: String = "", val autoUpdate: Boolean = false)
