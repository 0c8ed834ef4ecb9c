/*
 * Exception that carries a numeric status alongside its message.
 */
package shop.silentiumroom.vpn

class ApiFailure(val status: Int, message: String) : Exception(message)
