/*
 * Exposes the activity's open call as a function of a URL string.
 */
package shop.silentiumroom.vpn

private class LoginOpenRef1(private val activity: RoomActivity) : (String) -> Unit {
    override fun invoke(url: String) = activity.open(url)
}
