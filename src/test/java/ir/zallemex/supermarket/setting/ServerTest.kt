/*
 * Runs the settings features that talk to a server against a ShopServer started before each test
 * and stopped after it. The server's URL goes to the app through the supermarket.server system
 * property. settingsOf registers an account by a direct POST, signs in through the real login
 * screens and reaches the settings from the home drawer. The tests then check that removing all
 * history clears local transactions once the server answers, and that both import screens open the
 * sample-file link the server returns.
 */
package ir.zallemex.supermarket.setting

import ShopServer
import android.content.Intent
import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.Ui.start
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.Person
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.activity.ActivityMustLogin
import tools.activity.ActivityRoot
import tools.activity.login.ActivityLogIn
import tools.activity.login.Login
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** The settings' server twins and the sample-file link, against the stand-in server (as the account tests start it). */
@RunWith(RobolectricTestRunner::class)
class ServerTest {
    lateinit var shop: ShopServer

    @Before
    fun startServer() {
        // Each test gets a new server, so the property below is set again in every setup, before
        // any screen starts.
        shop = ShopServer.start(0)
        System.setProperty("supermarket.server", shop.url())
    }

    @After
    fun stopServer() = shop.stop()

    /**
     * Sends the body unchanged as a POST and returns the whole reply as text; the tests use it
     * both to register accounts and to set the server's answers.
     */
    private fun post(path: String, body: String): String {
        val c = URL(shop.url() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        // Reading inputStream sends the request, and an error status from the server throws here
        // instead of returning a body.
        return c.inputStream.use { String(it.readBytes()) }
    }

    private fun texts(view: View): List<String> =
        if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else if (view is android.widget.TextView) listOf(view.text.toString()) else emptyList()

    /**
     * Polls for up to 20 s, running 100 ms of the main looper each round so that results posted by
     * background work are delivered; on timeout the message names what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
        assertTrue("timed out waiting for $what", condition())
    }

    /** The clickable view (or clickable parent) showing the text; titles without one are skipped. */
    private fun clickable(view: View, text: String): View? {
        if (view is android.widget.TextView && view.text.toString() == text) {
            var v: View? = view
            // Climbs from the matching TextView to the nearest ancestor with a click listener.
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            if (v != null) return v
        }
        // If the matching text has no clickable ancestor, the depth-first search goes on, so a
        // plain title with the same text is passed over.
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) clickable(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Signs in through the login choice and the login screen, then opens the settings from home. */
    private fun settingsOf(user: String, pass: String): ActivitySetting {
        // The account must exist on the server before the login screen can accept it.
        post("/app/supermarket/login/action.php", "action=add_user&userName=$user&pass=$pass&name=Shop&mobile=0912")
        start(ActivitySplash::class.java)
        val choice = start(ActivityMustLogin::class.java)
        click(choice, choice.getString(R.string.login))
        val logIn = follow(choice) as ActivityLogIn
        logIn.edtUserName.setText(user)
        logIn.edtPassword.setText(pass)
        // The login text also appears as a title without a click listener, so clickable finds the
        // view that reacts to the tap.
        clickable(logIn.window.decorView, logIn.getString(R.string.login))!!.performClick()
        // Signing in finishes in the background, so the test polls until the new user name is
        // recorded.
        waitFor("the login") { Login.userName == user }
        while (Ui.nextIntent(logIn) != null) Unit
        val home = start(ActivityListPerson::class.java)
        Ui.openDrawer(home)
        // The settings are reached as a user would reach them, through the drawer's setting row.
        home.findViewById<View>(R.id.lytSetting).performClick()
        return follow(home) as ActivitySetting
    }

    @Test
    fun removingAllHistoryClearsTheLocalTransactionsOnceTheServerAgrees() {
        val s = settingsOf("shop1", "secret1")
        val person = addRow("person", "name" to "Ali")
        // A payment by the person, which the history removal must delete while the person row
        // stays.
        addRow("pay_recive", "amount" to "500", "payer_id" to "$person")

        Ui.tap(s.findViewById<View>(R.id.txtRemoveAllHistory))
        Ui.tap(latestDialog().findViewById<View>(R.id.txtYes)) // continue
        Ui.idle(240) // the ten-second countdown, then the server's answer

        // The local rows go only after the server's reply, so this polls instead of checking once.
        waitFor("the history removal") { !DB.exists("pay_recive", arrayListOf(KeyValuePair("payer_id", "$person"))) }
        // Only transactions are removed; the person row remains.
        assertTrue(Person.hasPerson(person))
    }

    @Test
    fun theSampleFileLinksOpenFromBothImportScreens() {
        // Sets the server's answers for the two sample-file links before either screen asks for
        // them.
        post("/stub/getContactUs/personExcelFileNew", "https://shop.test/persons.xls")
        post("/stub/getContactUs/productExcelFileNew", "https://shop.test/products.xls")
        val s = openSettings()
        // Each pair holds an import row on the settings screen and the link its sample-file option
        // must open.
        for ((row, link) in listOf(R.id.lytImportCustomerExcel to "https://shop.test/persons.xls",
                R.id.lytImportProdductExcel to "https://shop.test/products.xls")) {
            Ui.tap(s.findViewById<View>(row))
            val screen = follow(s) as ActivityRoot
            screen.bottomView.txtRight.performClick()
            Ui.idle()
            click(latestDialog(), screen.getString(R.string.download_sample_file))
            var opened: Intent? = null
            // Polls up to 60 × 500 ms, about 30 s, for the screen to start a viewing intent, since
            // the link is fetched in the background.
            for (i in 0 until 60) { Thread.sleep(500); Ui.idle(1); opened = Ui.nextIntent(screen); if (opened != null) break }
            assertEquals(Intent.ACTION_VIEW, opened!!.action)
            // The link from the server must reach the intent's data unchanged.
            assertEquals(link, opened!!.dataString)
        }
        // The settings screen stays open after both import screens have been visited.
        assertFalse(s.isFinishing)
    }
}

