/*
 * Drives the settings screen's data tools through their buttons and checks the stored rows
 * afterwards. It covers the bulk sell-price increase and its rounding, and the countdown before
 * local data is removed. It also checks the account test, which sends a database belonging to
 * another user name to a screen that deletes it. addRow, defined here, is also used by the backup
 * and server tests in this package.
 */
package ir.zallemex.supermarket.setting

import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.Ui.next
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.SettingTable
import tools.activity.ActivityIncorrectDB
import java.io.File

/** Adds a row the way the app's screens do, through DB.insert, and returns its id. */
fun addRow(table: String, vararg values: Pair<String, String>): Long {
    // The id is read back with getLastId on the same table straight after the insert, so no other
    // insert into that table may come between the two calls.
    DB.insert(table, ArrayList(values.map { KeyValuePair(it.first, it.second) }), true)
    return tools.DB.DatabaseManager.getLastId(table)
}

@RunWith(RobolectricTestRunner::class)
class DataToolsTest {

    @Test
    fun theBulkPriceIncreaseRaisesSellPricesByThePercent() {
        val s = openSettings()
        val priced = addRow("product", "name" to "Tea", "sell_price" to "1000")
        // A zero price must stay zero under a percentage increase (0 × 1.1 = 0).
        val free = addRow("product", "name" to "Gift", "sell_price" to "0")

        Ui.tap(s.findViewById<View>(R.id.ltrIncreaseProductPrice))
        // 10 percent and no rounding: 1000 becomes 1100, as asserted below.
        fillPopup("10", "0")

        assertEquals(1100.0, Product.getSellPrice(priced), 0.001)
        assertEquals(0.0, Product.getSellPrice(free), 0.001)
    }

    @Test
    fun theBulkPriceIncreasesRoundZeroesTheLastDigitsNotTheirFirstMatches() {
        val s = openSettings()
        val priced = addRow("product", "name" to "Tea", "sell_price" to "1211")

        Ui.tap(s.findViewById<View>(R.id.ltrIncreaseProductPrice))
        // No increase and two rounded digits: 1211 becomes 1200, with its last two digits zeroed.
        fillPopup("0", "2")

        assertEquals(1200.0, Product.getSellPrice(priced), 0.001)
    }

    @Test
    fun removingLocalDataEmptiesThisPhonesCopyAfterTheCountdown() {
        val s = openSettings()
        val person = addRow("person", "name" to "Ali")
        assertTrue(Person.hasPerson(person))

        Ui.tap(s.findViewById<View>(R.id.txtRemoveLocalDate))
        Ui.tap(latestDialog().findViewById<View>(R.id.txtYes))
        Ui.idle(160) // the six-second countdown

        assertFalse(Person.hasPerson(person))
    }

    @Test
    fun aDatabaseOfAnotherAccountOpensTheIncorrectDatabaseScreenWhichRemovesIt() {
        val s = openSettings()
        // The guest's own database passes the check.
        Ui.tap(s.findViewById<View>(R.id.lytCheckDB))
        Ui.idle()
        // A database that passes the check opens no further screen.
        assertEquals(null, next(s))

        // A different stored user name makes the same database count as another account's.
        SettingTable.putString("user_name", "someone_else")
        Ui.tap(s.findViewById<View>(R.id.lytCheckDB))
        Ui.idle()
        val screen = follow(s)
        assertTrue(screen is ActivityIncorrectDB)

        click(screen, screen.getString(R.string.remove_data))
        // Removing the data deletes the database file and closes the screen.
        assertFalse(File(G.dbDir + "db.sqlite").exists())
        assertTrue(screen.isFinishing)
    }
}
