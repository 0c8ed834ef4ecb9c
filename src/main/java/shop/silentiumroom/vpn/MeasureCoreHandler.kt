/*
 * A v2ray core callback handler whose startup, shutdown and status callbacks ignore their input
 * and return zero.
 */
package shop.silentiumroom.vpn

import libv2ray.CoreCallbackHandler

private class MeasureCoreHandler : CoreCallbackHandler {
    override fun startup(): Long = 0

    override fun shutdown(): Long = 0

    override fun onEmitStatus(status: Long, message: String?): Long = 0
}
