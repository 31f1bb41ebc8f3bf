/*
 * Exercises the subscription purchase screen under Robolectric against a local ShopServer. openBuy
 * feeds the server a price list, logs in and opens the screen from the home drawer once the prices
 * show. The first test walks the discount code, an unknown activation code, payment start and a
 * premium check, ending on the plan comparison. The other two test the payment-information dialog,
 * its country picker and its layout. Payment details are written straight into G.prefs, so the
 * dialog opens already filled.
 */
package ir.zallemex.supermarket.account

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.account.Server.waitFor
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tools.activity.ActivityShowSubscriptionDifference
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.custom_views.StatusTextView
import tools.my_selector.other.ActivitySelectList

/** The purchase screen: prices, discount code, activation code and payment start; the stand-in never makes the account paid. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @Before
    fun startServer() = Server.start()

    @After
    fun stopServer() = Server.stop()

    /** Logs in buyer1, then opens Buy subscribe from the home drawer once the server's prices show. */
    private fun openBuy(): ActivityActivationNew {
        Server.addUser("buyer1", "secret1")
        // The prices are fed before the login, so the screen's first request already finds them;
        // silver1 120 and gold1 250 are the values checked later.
        Server.post("/stub/prices_api2", """{"currency":"USD","silver1":120,"gold1":250,"silver8":0,"gold8":0,"vip":-1,
            "haveTax":0,"advanced_product":10,"extra_store":5,"shipping_control":7,"marketer":3,"card2card":"","gold_marketer_off":"1_2_3"}""")
        Server.logIn("buyer1", "secret1")

        val home = Ui.start(ActivityListPerson::class.java)
        Ui.openDrawer(home)
        home.findViewById<View>(R.id.lytbuy).performClick()
        val buy = Ui.follow(home) as ActivityActivationNew
        // Prices come back asynchronously, so openBuy returns only once the silver price text
        // begins with 120.
        waitFor("the prices") { buy.findViewById<TextView>(R.id.txtSilverPrice).text.startsWith("120") }
        return buy
    }

    @Test
    fun pricesDiscountActivationCodeAndPaymentLeavePremiumOff() {
        // friend1 is made before openBuy so that its shop code exists to be used as a discount
        // code.
        Server.addUser("friend1", "secret9")
        val buy = openBuy()
        assertTrue(buy.findViewById<TextView>(R.id.txtGoldPrice).text.startsWith("250"))

        // A friend's referral code is a discount code.
        buy.showOffCodeDialog()
        val offDialog = ShadowDialog.getLatestDialog()
        Ui.findEdit(offDialog.findViewById(R.id.lytAll))!!.setText(Server.shop.accounts["friend1"]!!["shop_code"])
        Ui.tap(offDialog.findViewById<View>(R.id.txtYes))
        waitFor("the discount") { Server.lastToast() == buy.getString(R.string.code_apply) }

        // An activation code the server does not know.
        buy.showActivationCodeDialog()
        val codeDialog = ShadowDialog.getLatestDialog()
        Ui.findEdit(codeDialog.findViewById(R.id.lytAll))!!.setText("ABCDE12345ABCDE")
        Ui.tap(codeDialog.findViewById<View>(R.id.txtYes))
        waitFor("the activation answer") {
            Server.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(buy.getString(R.string.activation_code_not_exist))
        }

        // Payment start: the stand-in takes no payment and says so.
        G.prefs.edit().putString("en_name", "Ali").putString("en_last_name", "Rezaei").putString("en_email", "a@b.example")
            .putString("en_phone", "0912").putString("en_city", "Tehran").putString("en_address", "Street 1")
            .putString("en_poastal_code", "12345").putString("en_contry", "Iran").apply()
        // With every payment field already in prefs, the information dialog can be confirmed at
        // once.
        Ui.tap(buy.findViewById<View>(R.id.txtPrice))
        Ui.tap(ShadowDialog.getLatestDialog().findViewById<View>(R.id.txtYes))
        // The wait ends only when a toast containing unpaid shows.
        waitFor("the payment answer") { Server.lastToast()?.contains("unpaid") == true }

        // checkPremium is made to ask the server; premium_last_check turning nonzero shows the
        // check ran, and the account must still not be premium.
        PremiumManager.checkPremium(true, buy)
        waitFor("the account check") { PremiumManager.getPrefs().getLong("premium_last_check", 0) > 0 }
        assertFalse(PremiumManager.isPremium())

        // The plans' comparison.
        Ui.tap(buy.findViewById<View>(R.id.otherProperty))
        val compare = Ui.follow(buy)
        assertEquals(ActivityShowSubscriptionDifference::class.java, compare.javaClass)
        assertTrue(Server.texts(compare.window.decorView).contains(buy.getString(R.string.gold_subscribe)))
    }

    @Test
    fun paymentInformationTakesTheCountryPickedFromItsList() {
        val buy = openBuy()
        // Every payment field but the country is stored, so the first confirm is refused.
        G.prefs.edit().putString("en_name", "Ali").putString("en_last_name", "Rezaei").putString("en_email", "a@b.example")
            .putString("en_phone", "0912").putString("en_city", "Berlin").putString("en_address", "Street 1")
            .putString("en_poastal_code", "10115").apply()
        Ui.tap(buy.findViewById<View>(R.id.txtPrice))
        val info = Ui.latestDialog()
        Ui.tap(info.findViewById<View>(R.id.txtYes))
        // Without a country the dialog stays open and a toast asks for one.
        assertEquals(buy.getString(R.string.please_select_country), Server.lastToast())

        // Ui.holding finds the country field by its label inside the dialog.
        val country = Ui.holding<StatusTextView>(info.window!!.decorView, buy.getString(R.string.country))
        Ui.tap(country)
        val select = Ui.follow(buy) as ActivitySelectList
        assertEquals(249, select.filteredItems.size)
        select.edtSearch.editText.setText("Germany")
        // Idling lets the search filter run before the first row is read.
        Ui.idle()
        val row = select.recyclerView.getChildAt(0)
        assertTrue((row.findViewById<ImageView>(R.id.img).drawable as ColorDrawable).alpha > 0) // its flag's placeholder
        Ui.click(row, "Germany")
        // Picking a row writes the country name back into the dialog's field, after which the
        // confirm below goes through.
        assertEquals("Germany", country.text)

        Ui.tap(info.findViewById<View>(R.id.txtYes))
        waitFor("the payment answer") { Server.lastToast()?.contains("unpaid") == true }
    }

    @Test
    fun paymentInformationsCountryHasHalfItsRowBesideTheAddress() {
        val buy = openBuy()
        // Only the address and country are stored, so the dialog opens with Germany in the country
        // field.
        G.prefs.edit().putString("en_address", "Street 1").putString("en_contry", "Germany").apply()
        Ui.tap(buy.findViewById<View>(R.id.txtPrice))
        Ui.idle()
        val country = Ui.holding<StatusTextView>(Ui.latestDialog().window!!.decorView, "Germany")
        // The country field must take half its parent's width, within one pixel.
        assertEquals((country.parent as View).width / 2.0, country.width.toDouble(), 1.0)
        // shownWhole checks that the country's text is not clipped at that width.
        assertTrue("Germany is cut", Ui.shownWhole(country.mainTextView))
    }
}
