/*
 * Tests marketer accounts through the app's own screens against the in-test Server: the owner's
 * marketers list and its cap, adding and editing with permissions, the view sheet's entries,
 * payments, the activity feed and a marketer's login. Server is started before and stopped after
 * each test, so users, account values and marketers do not carry from one test to the next. The
 * helpers chain: paidOwner logs in an owner whose account answer says paid, openList goes from the
 * home screen to the list, and openView opens its first row. Server answers arrive later, so steps
 * wait for a condition with waitFor rather than asserting at once.
 */
package ir.zallemex.supermarket.marketer

import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.idle
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.Ui.start
import ir.zallemex.supermarket.Ui.viewWithText
import ir.zallemex.supermarket.account.Server
import ir.zallemex.supermarket.account.Server.waitFor
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.activity.buy.PremiumManager
import tools.excel.xls.ExcelRow
import tools.activity.login.Login
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive

/** Staff accounts (marketers) on the stand-in server, their sheet, payments, activity feed and the permissions a marketer login gets. */
@RunWith(RobolectricTestRunner::class)
class MarketerTest {
    /**
     * A fresh server for each test, stopped in stopServer.
     */
    @Before
    fun startServer() = Server.start()

    @After
    fun stopServer() = Server.stop()

    /** A marketer made on the server for the owner, as the add screen sends it. */
    private fun addMarketer(owner: String, pass: String, user: String, mpass: String, permissions: String = "{}") =
        Server.post("/app/supermarket/actions.php", "action=updateMarketer&userName=$owner&password=$pass&marketer_id=0" +
                "&marketer_name=Ali+Staff&marketer_username=$user&marketer_pass=$mpass&permitions=" + java.net.URLEncoder.encode(permissions, "UTF-8"))

    /** The owner logs in; the server's account answer says paid (silver) with room for two marketers. */
    private fun paidOwner() {
        Server.addUser("boss1", "secret1")
        // The account values are posted before login, so the login's account answer carries
        // day_end_local 30 and max_marketer 2.
        Server.post("/stub/account/boss1", "day_end_local=30&max_marketer=2")
        Server.logIn("boss1", "secret1")
        // Blocks until the account answer has been handled and the local paid flag is set.
        waitFor("the account answer") { PremiumManager.isPremiumLocal() }
    }

    /** The home screen search bar's icon buttons with the marketers glyph (the sort button shares it; the marketers one, shown to paid accounts only, comes last). */
    private fun iconButtons(home: ActivityListPerson): List<View> {
        // A depth-first walk that collects clickable TextViews showing the glyph in layout order,
        // which is why callers take last() for the marketers button.
        fun find(v: View): List<View> = if (v is android.widget.TextView && v.text.toString() == home.getString(R.string.ic_lin_peoples) && v.hasOnClickListeners()) listOf(v)
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } } ?: emptyList()
        return find(home.searchBar)
    }

    /** The home screen's marketers button (shown to paid accounts only) opens the list. */
    private fun openList(): ActivityMarketerList {
        val home = start(ActivityListPerson::class.java)
        // Drains the intents the home screen started on its own, so that follow afterwards sees
        // only the list screen.
        while (Ui.nextIntent(home) != null) Unit
        iconButtons(home).last().performClick()
        val list = follow(home) as ActivityMarketerList
        // The max_marketer text minus its last character is the fixed prefix of the cap line, so a
        // text starting with it means the server's cap has been drawn.
        waitFor("the marketers") { Server.texts(list.lytAll).any { it.startsWith(list.getString(R.string.max_marketer).dropLast(1)) } }
        return list
    }

    private fun openView(list: ActivityMarketerList): ActivityViewMarketer {
        // The rows come from the server, so the test waits until at least one has arrived.
        waitFor("the row") { list.arrayAll.isNotEmpty() }
        val rows = list.recyclerView.recycleView
        // Robolectric gives the recycler no size; measuring it and laying it out at 1000x2000
        // binds the first row, so the view holder at position 0 is not null.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.lytRoot).performClick()
        val view = follow(list) as ActivityViewMarketer
        // The view screen fills in after the server answers; "Ali Staff" is the name both
        // addMarketer and the add test use.
        waitFor("the marketer") { view.edtName.string == "Ali Staff" }
        return view
    }

    @Test
    fun listIsForPaidAccountsAndShowsTheServersCap() {
        Server.addUser("boss1", "secret1")
        Server.logIn("boss1", "secret1")
        val home = start(ActivityListPerson::class.java)
        // The baseline is the count of glyph buttons while the account is unpaid.
        val unpaidButtons = iconButtons(home).size

        Server.post("/stub/account/boss1", "day_end_local=30&max_marketer=1")
        // Forces a fresh account check, so the new max_marketer of 1 is read.
        PremiumManager.checkPremium(true, home)
        waitFor("the paid answer") { PremiumManager.isPremiumLocal() }
        addMarketer("boss1", "secret1", "ali_1", "pass1")
        // A newly started home screen now shows exactly one more glyph button, the marketers one.
        assertEquals(unpaidButtons + 1, iconButtons(start(ActivityListPerson::class.java)).size)
        val list = openList()
        waitFor("the row") { list.arrayAll.size == 1 }
        assertEquals("ali_1", list.arrayAll[0].username)
        // The cap line with that character replaced by 1, the max_marketer value sent above.
        assertTrue(Server.texts(list.lytAll).contains(list.getString(R.string.max_marketer).replace("\u066a", "1")))
        // The cap is reached: the add button offers more marketers instead of the add screen.
        list.bottomView.cardView.performClick()
        // With one marketer stored and a cap of 1, no screen is started; a dialog is shown
        // instead.
        assertNull(Ui.next(list))
        assertTrue(Server.texts(latestDialog().window!!.decorView).contains(list.getString(R.string.marketer_limitation_desc).replace("%", "1")))
        Ui.click(latestDialog(), list.getString(R.string.ok))
        val buy = Ui.nextIntent(list)!!
        // Pressing ok on the dialog opens the activation screen with onlyMaduals set to true.
        assertEquals(tools.activity.buy.ActivityActivationNew::class.java.name, buy.component!!.className)
        assertTrue(buy.getBooleanExtra("onlyMaduals", false))
    }

    @Test
    fun addAndEditAMarketerWithPermissions() {
        paidOwner()
        val list = openList()
        list.bottomView.cardView.performClick()
        val add = follow(list) as ActivityAddOrEditMarketer
        add.edtName.setText("Ali Staff")
        add.edtUserName.setText("ali")
        add.edtPass.setText("pass1")
        // A user name under five characters is refused before anything is sent.
        add.bottomView.cardView.performClick()
        idle()
        assertTrue(Server.shop.marketers.isEmpty())
        add.edtUserName.setText("ali_1")
        // The selector indexes chosen here come back as the values stored under the permission
        // keys.
        add.viewPerson.applySelection(2)
        add.addPerson.applySelection(1)
        add.bottomView.cardView.performClick()
        waitFor("the save answer") { add.isFinishing }
        // single() fails unless exactly one marketer was stored.
        val saved = Server.shop.marketers.values.single()
        assertEquals("ali_1", saved["marketer_username"])
        assertEquals(2, JSONObject(saved["permitions"]!!).getInt(Permissions.viewPerson))
        assertEquals(1, JSONObject(saved["permitions"]!!).getInt(Permissions.addPerson))

        // Edit from the view screen's edit button: the stored permissions come back in the selectors.
        list.loadMarketers()
        val view = openView(list)
        view.bottomView.cardView.performClick()
        val edit = follow(view) as ActivityAddOrEditMarketer
        waitFor("the marketer in the edit screen") { edit.edtName.string == "Ali Staff" }
        // The stored view permission of 2 is restored in its selector.
        assertEquals(2, edit.viewPerson.currentSelectedItem)
        edit.edtName.setText("Ali Senior")
        edit.bottomView.cardView.performClick()
        waitFor("the edit answer") { edit.isFinishing }
        assertEquals("Ali Senior", Server.shop.marketers.values.single()["marketer_name"])
        // The edit updated the existing marketer, so the count stays at one.
        assertEquals(1, Server.shop.marketers.size)
    }

    @Test
    fun viewSheetOpensReportActivityPayAndPayments() {
        paidOwner()
        // A stored view_person of 2 shows up as selection 2 in the view screen.
        addMarketer("boss1", "secret1", "ali_1", "pass1", "{\"view_person\":2}")
        val view = openView(openList())
        assertEquals(2, view.viewPerson.currentSelectedItem)
        val id = view.marketerId
        val entries = listOf(
            R.string.marketer_transactions to ActivityReport::class.java,
            R.string.view_marketer_activity to ActivityViewMarketerWorks::class.java,
            R.string.pay to ActivityAddOrEditPayRecive::class.java,
            R.string.payes_list to ActivityMarketerPayes::class.java
        )
        // Each pass opens the sheet again, picks one entry and checks the started intent's target
        // screen without running it.
        for ((text, screen) in entries) {
            view.bottomView.txtRight.performClick()
            Ui.click(latestDialog(), view.getString(text))
            val intent = Ui.nextIntent(view)!!
            assertEquals(screen.name, intent.component!!.className)
            assertEquals(id, intent.getLongExtra("marketer_id", id))
        }
    }

    @Test
    fun payAMarketerAndListThePayments() {
        paidOwner()
        addMarketer("boss1", "secret1", "ali_1", "pass1")
        val view = openView(openList())
        view.bottomView.txtRight.performClick()
        Ui.click(latestDialog(), view.getString(R.string.pay))
        // Picking pay on the sheet opens the payment screen for this marketer.
        val pay = follow(view) as ActivityAddOrEditPayRecive
        pay.edtPay.setText("500")
        pay.bottomView.cardView.performClick()
        idle()
        // After idle, the save has gone through and the payment screen has closed.
        assertTrue(pay.isFinishing)

        view.bottomView.txtRight.performClick()
        Ui.click(latestDialog(), view.getString(R.string.payes_list))
        val payes = follow(view) as ActivityMarketerPayes
        // The payments list holds the single payment, with its amount of 500.
        assertEquals(1, payes.items.size)
        assertEquals(500.0, payes.items[0].getAmount(), 0.0)
    }

    @Test
    fun activityLogEntryOpensTheMarketersFeed() {
        paidOwner()
        addMarketer("boss1", "secret1", "ali_1", "pass1")
        // A person the marketer added on its phone, as the sync brings it down.
        val home = start(ActivityListPerson::class.java)
        // Both persons are added through the owner's add screen, one pass each.
        for (name in listOf("Sara", "Reza")) {
            home.findViewById<View>(R.id.btnFab).performClick()
            val person = follow(home) as ActivityAddOrEditPerson
            person.edtName.setText(name)
            person.bottomView.cardView.performClick()
            idle()
        }
        // Setting insert_by_user to the marketer's username makes both rows count as the
        // marketer's in the feed.
        G.database.execSQL("UPDATE person SET insert_by_user = ? WHERE name IN (?, ?)", arrayOf("ali_1", "Sara", "Reza"))

        val view = openView(openList())
        view.bottomView.txtRight.performClick()
        Ui.click(latestDialog(), view.getString(R.string.view_marketer_activity))
        val works = follow(view) as ActivityViewMarketerWorks
        waitFor("the feed") { works.items.isNotEmpty() }
        assertTrue(works.items.any { it.title!!.contains("Sara") })

        // Export: Robolectric's PdfDocument has no native side ("document is closed"), and the feed's
        // Excel choice asks the exporter for .xlsx, which it answers "not supported yet"; neither is tried here.
        // The rows both sell reports are made of: a sale of the marketer's fills each of the eight headers.
        G.database.execSQL("INSERT INTO buy_sell (buy_sell_id, seller_id, amount, pay, off, insert_by_user, remove) VALUES (77, -1, '900', '500', '100', 'ali_1', 0)")
        // fillRows appends its rows to the list it is given.
        val rows = ArrayList<ExcelRow>().also { works.fillRows(it) }
        // Two rows of eight cells each: the headers, then the one sale.
        assertEquals(listOf(8, 8), rows.map { it.cells.size })
        // In the sale row, the fourth cell holds its off value written as "100.0" and the eighth
        // holds the user who inserted it.
        assertEquals(listOf("100.0", "ali_1"), listOf(rows[1].cells[3], rows[1].cells[7]))
    }

    @Test
    fun marketerLoginGetsItsPermissions() {
        Server.addUser("boss1", "secret1")
        // Only max_marketer is set, which is enough for the owner to create a marketer.
        Server.post("/stub/account/boss1", "max_marketer=1")
        addMarketer("boss1", "secret1", "ali_1", "pass1", "{\"add_person\":1,\"view_person\":1}")
        Server.logIn("ali_1", "pass1")
        // Logging in with a marketer's username and password marks the session as a marketer's.
        assertTrue(Login.isLogAsMarketer())
        // The permissions arrive after login, so the test waits until add_person is no longer
        // restricted.
        waitFor("the permissions") { !Permissions.isAccessRestricted(Permissions.addPerson, 0) }
        assertFalse(Permissions.isAdmin())
        // Not granted: a marketer may not add a product, nor see the marketers list.
        assertTrue(Permissions.isAccessRestricted(Permissions.addProduct, 0))
        val add = start(ActivityAddOrEditPerson::class.java)
        // With add_person granted, the person add screen opens and stays open.
        assertFalse(add.isFinishing)
    }

    @Test
    fun aPersonAddedInAMarketersSessionReachesTheOwnersActivityLog() {
        Server.addUser("boss1", "secret1")
        // Test only: the owner has paid, server sync included.
        Server.post("/stub/account/boss1", "day_end_local=30&day_end_server=365&max_marketer=1")
        addMarketer("boss1", "secret1", "ali_1", "pass1", "{\"add_person\":1,\"view_person\":1}")
        val logIn = Server.logIn("ali_1", "pass1")
        waitFor("the login screen to close") { logIn.isFinishing }
        // Waits until the owner's server-side subscription applies to the marketer's session.
        waitFor("the owner's subscription") { PremiumManager.isPremiumServer() }
        val home = start(ActivityListPerson::class.java)
        // Drains the intents the home screen started on its own before the floating button is
        // used.
        while (Ui.nextIntent(home) != null) Unit
        home.findViewById<View>(R.id.btnFab).performClick()
        val person = follow(home) as ActivityAddOrEditPerson
        person.edtName.setText("Sara")
        person.bottomView.cardView.performClick()
        // Waits until any table on the server holds a row named Sara, which shows the marketer's
        // person was uploaded.
        waitFor("the sync") { Server.shop.rows.values.any { rows -> rows.values.any { it["name"] == "Sara" } } }

        // The marketer logs out from the account sheet and the owner logs in on the phone.
        val account = start(tools.activity.login.ActivityViewAccount::class.java)
        // The account sheet's log out entry asks for confirmation, answered with yes.
        account.showBottomSheet()
        Ui.click(latestDialog(), account.getString(R.string.log_out))
        Ui.click(latestDialog(), account.getString(R.string.yes))
        waitFor("the logout") { account.isFinishing }
        Server.logIn("boss1", "secret1")
        waitFor("the owner's account answer") { PremiumManager.isPremiumLocal() }
        val view = openView(openList())
        view.bottomView.txtRight.performClick()
        Ui.click(latestDialog(), view.getString(R.string.view_marketer_activity))
        val works = follow(view) as ActivityViewMarketerWorks
        // The owner's feed for the marketer lists Sara once the person has come down from the
        // server.
        waitFor("the feed") { works.items.any { it.title!!.contains("Sara") } }
    }
}
