/*
 * Drives the account screens under Robolectric against a local ShopServer that each test starts on
 * a free port and stops afterwards, so no accounts or sessions carry over between tests. Each test
 * moves through the UI with the Ui and Server helpers. It then checks both sides: the maps in
 * Server.shop (accounts, sessions, images) and the state kept by Login. Server answers arrive
 * asynchronously, so checks that need one go through waitFor, which pumps the main looper until
 * the condition holds or fifteen seconds pass.
 */
package ir.zallemex.supermarket.account

import android.graphics.Bitmap
import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.account.Server.clickButton
import ir.zallemex.supermarket.account.Server.waitFor
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tools.activity.ActivityMustLogin
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivityEditMyAccount
import tools.activity.login.ActivityLogIn
import tools.activity.login.ActivitySalesCooperation
import tools.activity.login.ActivitySessions
import tools.activity.login.ActivitySignUp
import tools.activity.login.ActivityViewAccount
import tools.activity.login.Login

/** Sign up, log in, the account screen, sessions, account switching and sales cooperation against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Server.start binds a fresh ShopServer to port 0, so the system picks a free port, and
     * publishes its URL in the supermarket.server system property before any screen starts.
     */
    @Before
    fun startServer() = Server.start()

    @After
    fun stopServer() = Server.stop()

    @Test
    fun signUpWithAvatarKeepsTheAccountOnTheServer() {
        // mustLogin starts the splash screen first and then the login choice, the order the
        // launcher takes.
        val choice = Server.mustLogin()
        Ui.click(choice, choice.getString(R.string.sign_up))
        // The cast fails the test at once if the click opened any screen other than sign-up.
        val signUp = Ui.follow(choice) as ActivitySignUp
        signUp.edtName.setText("Corner Shop")
        signUp.edtUserName.setText("corner1")
        signUp.edtPass1.setText("secret1")
        signUp.edtPass2.setText("secret1")
        signUp.edtMobile.setText("09120000000")
        // The cropped image the image picker hands to the screen.
        signUp.bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)
        // clickButton picks the last clickable view showing this text, so the button wins over the
        // screen's title of the same name, and then idles the main looper for a second.
        clickButton(signUp, signUp.getString(R.string.sign_up))

        // The screen finishes only after the server answers; waitFor pumps the main looper in 100
        // ms steps for up to 15 seconds.
        waitFor("the sign-up answer") { signUp.isFinishing }
        assertEquals("corner1", Login.userName)
        // The shop code is made by the server, so it is read back from the account map rather than
        // written here.
        assertEquals(Server.shop.accounts["corner1"]!!["shop_code"], Login.shopCode)
        assertEquals("Corner Shop", Server.shop.accounts["corner1"]!!["name"])
        // The avatar is kept on the server under the user name with a .jpg suffix.
        assertNotNull(Server.shop.images["userImages/corner1.jpg"])
        assertEquals(1, Login.accountCount)
    }

    @Test
    fun logInForgotPasswordAndEndOtherSessions() {
        // addUser leaves one session of its own, and the two sign-ins below add two more: 1 + 2 =
        // 3 sessions before this phone logs in.
        Server.addUser("market2", "secret2")
        repeat(2) { Server.post("/app/supermarket/login/action.php", "action=signIn&userName=market2&password=secret2") }

        // wait is false because the login cannot finish until the sessions question below is
        // answered.
        val logIn = Server.logIn("market2", "secret2", wait = false)
        // Three other phones are signed in: the answer offers to end their sessions.
        waitFor("the too-many-sessions question") {
            Server.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(logIn.getString(R.string.to_many_login_are_you_want_remove_other))
        }
        clickButton(ShadowDialog.getLatestDialog().window!!.decorView, logIn.getString(R.string.yes))
        waitFor("the other sessions to end") { Server.shop.sessions.isEmpty() }

        // With the other sessions gone, the same credentials are sent again and the login goes
        // through, leaving one session, this phone's.
        clickButton(logIn, logIn.getString(R.string.login))
        waitFor("the login") { Login.userName == "market2" }
        assertEquals(Server.shop.accounts["market2"]!!["shop_code"], Login.shopCode)
        assertEquals(1, Server.shop.sessions.size)
        assertFalse(PremiumManager.isPremiumServer())

        // Forgot password: the account has no e-mail, so the app says none was found.
        logIn.requestPasswordReset()
        // The account was made with no e-mail field, so the reset can only end in this toast.
        waitFor("the reset answer") { Server.lastToast() == logIn.getString(R.string.email_not_found) }
    }

    @Test
    fun theLoginScreenClosesOnceLoggedIn() {
        Server.addUser("shop66", "secret6")
        val logIn = Server.logIn("shop66", "secret6")
        waitFor("the login screen to close") { logIn.isFinishing }
    }

    @Test
    fun viewAndEditTheAccountAfterThePin() {
        // The name goes into the form with spaces turned into plus signs, so it reaches the server
        // as Old Name.
        Server.addUser("shop33", "secret3", "Old Name")
        Server.logIn("shop33", "secret3")

        val view = Ui.start(ActivityViewAccount::class.java)
        // The account screen fetches the name from the server, so its text is polled until it
        // shows.
        waitFor("the account") { Server.texts(view.lytAll).contains("Old Name") }
        view.findViewById<View>(R.id.fab).performClick()
        // No PIN is set, so the edit screen opens at once.
        val edit = Ui.follow(view) as ActivityEditMyAccount
        waitFor("the account in the edit screen") { edit.edtName.getString() == "Old Name" }
        edit.edtName.setText("New Name")
        // This fab click saves; the edit screen finishes only after the server accepts the change.
        edit.findViewById<View>(R.id.fab).performClick()
        waitFor("the edit answer") { edit.isFinishing }
        assertEquals("New Name", Server.shop.accounts["shop33"]!!["name"])
        assertEquals("New Name", Login.storeName)
    }

    @Test
    fun sessionsListAndRemove() {
        Server.addUser("shop44", "secret4")
        Server.logIn("shop44", "secret4")
        // One session comes from addUser and one from this login.
        assertEquals(2, Server.shop.sessions.size)

        val sessions = Ui.start(ActivitySessions::class.java)
        waitFor("the sessions") { sessions.lytAll.childCount == 2 }
        // The other phone's row (the current one comes first and cannot be removed).
        sessions.lytAll.getChildAt(1).findViewById<View>(R.id.txtMenu).performClick()
        clickButton(ShadowDialog.getLatestDialog().window!!.decorView, sessions.getString(R.string.yes))
        waitFor("the removal") { Server.shop.sessions.size == 1 }
        // Sessions are keyed by token, so the one left must be this phone's own token.
        assertEquals(Login.token, Server.shop.sessions.keys.single())
    }

    @Test
    fun switchBetweenAccountsFromTheDrawer() {
        Server.addUser("first1", "secret1")
        Server.addUser("second2", "secret2")
        Server.logIn("first1", "secret1")
        Server.logIn("second2", "secret2")
        assertEquals(2, Login.accountCount)

        val home = Ui.start(ActivityListPerson::class.java)
        Ui.openDrawer(home)
        // Expanding the drawer header lists the stored accounts by user name, which clickButton
        // then finds.
        home.txtExand.performClick()
        clickButton(home, "first1")
        assertEquals("first1", Login.userName)
        assertEquals(Server.shop.accounts["first1"]!!["shop_code"], Login.shopCode)
        // Switching accounts also opens the account screen; Ui.next reports the class name of the
        // next started activity.
        assertEquals(ActivityViewAccount::class.java.name, Ui.next(home))

        // Ten accounts at most: the login screen closes at once for an eleventh.
        repeat(8) { Login.addAccount("extra$it", "secret", "0", "", false) }
        assertTrue(Ui.start(ActivityLogIn::class.java).isFinishing)
    }

    @Test
    fun salesCooperationFromTheAccountSheet() {
        Server.addUser("shop55", "secret5")
        Server.logIn("shop55", "secret5")
        val view = Ui.start(ActivityViewAccount::class.java)
        view.showBottomSheet()
        clickButton(ShadowDialog.getLatestDialog().window!!.decorView, "همکاری در فروش")
        val cooperation = Ui.follow(view) as ActivitySalesCooperation
        val code = Server.shop.accounts["shop55"]!!["shop_code"]!!
        waitFor("the referral code") {
            // Spaces are removed before comparing, so a code shown in spaced groups still matches.
            cooperation.findViewById<android.widget.TextView>(R.id.txtInventCode).text.toString().replace(" ", "") == code
        }

        // The bank card is sent and kept, waiting for a check.
        cooperation.showCardDialog()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<tools.custom_views.MyEditText>(R.id.edtCardNum).setText("6037991234567893")
        dialog.findViewById<tools.custom_views.MyEditText>(R.id.edtCardName).setText("Card Owner")
        Ui.tap(dialog.findViewById<View>(R.id.txtYes))
        // The fab turns disabled once the server has taken the card, which marks the answer as
        // arrived.
        waitFor("the card answer") { !cooperation.findViewById<View>(R.id.fab).isEnabled }
        assertEquals("6037991234567893", Server.shop.accounts["shop55"]!!["card_num"])
    }
}
