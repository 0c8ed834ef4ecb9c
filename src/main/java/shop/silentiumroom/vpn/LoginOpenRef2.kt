/*
 * Passes each URL it receives straight to the activity's open method.
 */
package shop.silentiumroom.vpn

private class LoginOpenRef2(private val activity: RoomActivity) : (String) -> Unit {
    override fun invoke(url: String) = activity.open(url)
}
