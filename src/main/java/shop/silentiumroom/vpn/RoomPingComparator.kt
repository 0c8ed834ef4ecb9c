/*
 * Orders server pairs by a base comparator and, only on a tie, by the ping the activity's model
 * recorded for the pair's first element when ping sorting is enabled.
 */
package shop.silentiumroom.vpn

import java.util.Comparator

private class RoomPingComparator(
    private val baseComparator: Comparator<Pair<String, *>>,
    private val activity: RoomActivity,
) : Comparator<Pair<String, *>> {
    override fun compare(o1: Pair<String, *>, o2: Pair<String, *>): Int {
        val byBase = baseComparator.compare(o1, o2)
        if (byBase != 0) return byBase
        // Untested servers sort just before failed ones (negative ping)
        val ping1 = if (!activity.model.sortByPing) {
            // With ping sorting off both sides become 0, so base ties stay equal.
            0L
        } else {
            activity.model.testedServers[o1.first].let {
                // Known pings compare as plain values, e.g. 40 sorts before 120.
                if (it == null) Long.MAX_VALUE - 1 else if (it < 0) Long.MAX_VALUE else it
            }
        }
        val ping2 = if (!activity.model.sortByPing) {
            0L
        } else {
            activity.model.testedServers[o2.first].let {
                if (it == null) Long.MAX_VALUE - 1 else if (it < 0) Long.MAX_VALUE else it
            }
        }
        return compareValues(ping1, ping2)
    }
}
