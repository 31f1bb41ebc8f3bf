/*
 * Pairs a fixed string key with a mutable string value. The companion helpers scan an ArrayList of
 * pairs linearly, matching keys by string equality.
 */
package tools.DB

class KeyValuePair(val key: String, var value: String) {
    companion object KeyValueUtils {
        fun containsKey(array: ArrayList<KeyValuePair>, key: String): Boolean {
            array.forEach {
                if (it.key == key)
                    return true
            }

            return false
        }

        /**
         * If found, removes the first matching key
         */
        fun removeByKey(array: ArrayList<KeyValuePair>, key: String) {
            array.forEach {
                if (it.key == key) {
                    // Returning right after remove stops forEach before it iterates the changed
                    // list. Any later pairs with the same key stay.
                    array.remove(it)
                    return
                }
            }
        }
    }

}
