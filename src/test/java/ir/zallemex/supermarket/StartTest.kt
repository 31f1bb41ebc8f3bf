/*
 * Drives the app's first screens under Robolectric. Each test starts a screen with Ui.start, acts
 * on it with Ui.click or a direct click, and reads the class name of the screen it asked to start
 * with Ui.next, without following it. A null from next means the screen started nothing.
 */
package ir.zallemex.supermarket

import android.view.View
import androidx.appcompat.app.AlertDialog
import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.findEdit
import ir.zallemex.supermarket.Ui.next
import ir.zallemex.supermarket.Ui.start
import ir.zallemex.supermarket.Ui.viewWithText
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import tools.activity.ActivityMustLogin
import tools.activity.buy.PremiumManager
import tools.activity.intro.AppIntroViewPager
import tools.activity.login.Login
import java.util.concurrent.TimeUnit

/** The start: launcher, intro, login choice, home as a guest, and the PIN asked when set. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstLaunchShowsTheIntroThenTheLoginChoice() {
        val splash = start(ActivitySplash::class.java)
        // On the first launch the splash asks for the intro.
        assertEquals(AppIntroViewPager::class.java.name, next(splash))

        val intro = start(AppIntroViewPager::class.java)
        click(intro, intro.getString(R.string.login))
        assertEquals(ActivityMustLogin::class.java.name, next(intro))

        // Later launches go straight to the login choice.
        assertEquals(ActivityMustLogin::class.java.name, next(start(ActivitySplash::class.java)))
    }

    @Test
    fun aGuestReachesTheHomeScreen() {
        val mustLogin = start(ActivityMustLogin::class.java)
        click(mustLogin, mustLogin.getString(R.string.login_as_quest))
        // Choosing guest sets Login.isQuest before the home screen is asked for.
        assertTrue(Login.isQuest)
        assertEquals(ActivityListPerson::class.java.name, next(mustLogin))

        val home = start(ActivityListPerson::class.java)
        // The home screen must stay open after starting.
        assertTrue(!home.isFinishing)
        assertNotNull(viewWithText(home.window.decorView, home.getString(R.string.persons)))

        // The shell: a drawer entry opens its screen, the centre button opens the quick-add sheet.
        Ui.openDrawer(home)
        // Clicks pass Ui's shown-only check, so the drawer must be open for the settings entry to
        // be shown and clickable.
        home.findViewById<View>(R.id.lytSetting).performClick()
        assertEquals(ActivitySetting::class.java.name, next(home))
        home.bottomView.cardView.performClick()
        // The sheet appears after posted work, so the looper runs before the latest dialog is
        // read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertNotNull(viewWithText(sheet.window!!.decorView, home.getString(R.string.new_pay)))
    }

    @Test
    fun theSetPinIsAskedBeforeHome() {
        // A stored user, a PIN of 1234 and the ask-on-open switch set up the PIN prompt on launch.
        Login.setUserName("shop1")
        Login.setPassword("secret")
        PremiumManager.getPrefs().getPrefEditor().putString("loginpass", "1234").apply()
        G.prefs.edit().putBoolean("isAskPassOnOpenApp", true).apply()

        val splash = start(ActivitySplash::class.java)
        // With the prompt on, the splash starts nothing and shows the PIN dialog instead.
        assertNull(next(splash))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val pin = findEdit(dialog.window!!.decorView)!!

        pin.setText("9999")
        // A wrong PIN must not start any screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertNull(next(splash))

        // The same field then takes the right PIN, after which the splash asks for the home
        // screen.
        pin.setText("1234")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(ActivityListPerson::class.java.name, next(splash))
    }
}
