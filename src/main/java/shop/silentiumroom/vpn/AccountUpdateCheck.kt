package shop.silentiumroom.vpn

/** Checks for an app update and stores the result on the activity. */
private class AccountUpdateCheck(private val activity: RoomActivity) {
    /**
     * Each run replaces any earlier result stored on the activity.
     */
    suspend fun run() {
        activity.checkedUpdate = AppUpdate.check()
    }
}
