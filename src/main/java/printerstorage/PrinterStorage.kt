package printerstorage

import ir.zallemex.supermarket.G

/** Keeps the chosen Bluetooth printer (name and address) in the app preferences. */
object PrinterStorage {
    class SavedPrinter(val name: String, val address: String)

    private const val KEY_NAME = "printer_name"
    private const val KEY_ADDRESS = "printer_address"

    fun savePrinter(name: String?, address: String) {
        G.prefs.edit().putString(KEY_NAME, name ?: "").putString(KEY_ADDRESS, address).apply()
    }

    /** The saved printer, or null when none was chosen. */
    fun getSavedPrinter(): SavedPrinter? {
        val address = G.prefs.getString(KEY_ADDRESS, "") ?: ""
        if (address.isEmpty()) return null
        return SavedPrinter(G.prefs.getString(KEY_NAME, "") ?: "", address)
    }

    fun clearSavedPrinter() {
        G.prefs.edit().remove(KEY_NAME).remove(KEY_ADDRESS).apply()
    }
}
