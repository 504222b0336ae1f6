package com.galmedor.customer.vpn

// Sorts servers whose tag matches the preferred one ahead of the rest.
internal class PreferredTagComparator(
    private val preferredTag: String
) : Comparator<ServerEntry> {
    /**
     * Arguments are swapped so a matching tag (true) sorts before a non-matching one (false).
     */
    override fun compare(a: ServerEntry, b: ServerEntry): Int =
        compareValues(b.tag == preferredTag, a.tag == preferredTag)
}
