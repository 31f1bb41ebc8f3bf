/*
 * Orders list items by name using whichever string comparator it is given.
 */
package ir.zallemex.supermarket.person.person

internal class SortComparator(private val p: Comparator<String>) : Comparator<ActivityListPerson.PersonItem> {
    override fun compare(p1: ActivityListPerson.PersonItem, p2: ActivityListPerson.PersonItem): Int {
        return p.compare(p1.name, p2.name)
    }
}
