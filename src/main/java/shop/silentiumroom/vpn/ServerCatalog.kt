/*
 * Classifies server names by substring rules into subscription notices, Smart Best entries and
 * whitelist or LTE entries, and builds grouping labels from those classes.
 */
package shop.silentiumroom.vpn

object ServerCatalog {
    fun isNotice(name: String): Boolean {
        // Lowercasing and folding ё to е let each phrase match both spellings.
        val normalized = name.lowercase().replace('ё', 'е')
        return normalized.contains("подписка истекла") ||
            normalized.contains("продлите подписку") ||
            normalized.contains("subscription expired") ||
            normalized.contains("renew your subscription")
    }

    fun isSmart(name: String): Boolean = name.contains("Smart Best", ignoreCase = true)

    fun isWhitelist(name: String): Boolean =
        name.contains("whitelist", ignoreCase = true) ||
            name.contains("[LTE]", ignoreCase = true) ||
            isSmart(name) && name.endsWith(" LTE", ignoreCase = true)

    fun displayName(name: String): String {
        if (!isSmart(name)) return name
        return if (isWhitelist(name)) "Smart Best · Whitelist" else "Smart Best · Обычные серверы"
    }
}
