/*
 * Groups (key, profile) pairs by ServerCatalog.displayName of each profile's remarks, so Smart
 * Best entries merge into two shared groups while other profiles group under their own remarks.
 */
package shop.silentiumroom.vpn

import com.v2ray.ang.dto.ProfileItem

import kotlin.collections.Grouping

private class ProfileGrouping(
    private val source: Iterable<Pair<String, ProfileItem>>,
) : Grouping<Pair<String, ProfileItem>, String> {
    override fun sourceIterator(): Iterator<Pair<String, ProfileItem>> = source.iterator()
    override fun keyOf(element: Pair<String, ProfileItem>): String = ServerCatalog.displayName(element.second.remarks)
}
