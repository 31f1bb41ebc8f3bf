package ir.zallemex.supermarket.account

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.account.Server.waitFor
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.Person
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.activity.buy.PremiumManager

/** Two-way sync: only for paid server accounts; uploads changed rows in batches, then downloads. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @Before
    fun startServer() = Server.start()

    @After
    fun stopServer() = Server.stop()

    private fun count(sql: String): Int = G.getDatabase().rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun uploadsInBatchesThenDownloadsForPaidAccountsOnly() {
        Server.addUser("sync1", "secret1")
        Server.logIn("sync1", "secret1")
        val home = Ui.start(ActivityListPerson::class.java)
        val shop = Server.shop.accounts["sync1"]!!["shop_code"]!!

        // 25 new persons, saved as the add-person screen saves them.
        repeat(25) { DB.insert("person", arrayListOf(KeyValuePair("name", "Customer $it")), true) }
        Ui.idle()
        // Unpaid: nothing leaves the phone.
        assertNull(Server.shop.rows[shop])
        assertEquals(25, count("SELECT COUNT(*) FROM person WHERE ${Person.sendToServerColumn} = 0"))

        // Test only: the server's account answer says the gold (server) subscription is paid.
        Server.post("/stub/account/sync1", "day_end_server=365")
        PremiumManager.checkPremium(true, home)
        waitFor("the paid answer") { PremiumManager.isPremiumServer() }

        var result: Boolean? = null
        G.sync.startSync(home) { result = it }
        waitFor("the sync") { result != null }
        assertEquals(25, Server.shop.rows[shop]!!.keys.count { it.startsWith("person/") })
        assertEquals(0, count("SELECT COUNT(*) FROM person WHERE ${Person.sendToServerColumn} = 0"))

        // Another phone of the shop: the rows come back from the server.
        G.getDatabase().execSQL("DELETE FROM person")
        G.sync.reset()
        result = null
        G.sync.startSync(home) { result = it }
        waitFor("the download") { result != null }
        assertTrue(result!!)
        assertEquals(25, count("SELECT COUNT(*) FROM person WHERE name LIKE 'Customer %'"))
    }
}
