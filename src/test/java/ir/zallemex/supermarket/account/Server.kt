package ir.zallemex.supermarket.account

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.Ui
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import ShopServer
import tools.activity.ActivityMustLogin
import tools.activity.login.ActivityLogIn
import tools.activity.login.Login
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** The stand-in server on a free port, named as the app's one server setting; steps the account tests share. */
object Server {
    lateinit var shop: ShopServer

    fun start() {
        shop = ShopServer.start(0)
        System.setProperty("supermarket.server", shop.url())
    }

    fun stop() = shop.stop()

    /** Posts a form (or a feed body) to the server as another device or the maker's staff would. */
    fun post(path: String, body: String): String {
        val c = URL(shop.url() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.use { String(it.readBytes()) }
    }

    /** An account made on the server, as a sign-up on another phone makes it. */
    fun addUser(user: String, pass: String, name: String = "Shop $user") =
        post("/app/supermarket/login/action.php", "action=add_user&userName=$user&pass=$pass&name=${name.replace(" ", "+")}&mobile=0912")

    /** The login choice as the launcher reaches it. */
    fun mustLogin(): ActivityMustLogin {
        Ui.start(ActivitySplash::class.java)
        return Ui.start(ActivityMustLogin::class.java)
    }

    /** Logs in through the login choice and the login screen, and waits for the session unless told not to. */
    fun logIn(user: String, pass: String, wait: Boolean = true): ActivityLogIn {
        val choice = mustLogin()
        Ui.click(choice, choice.getString(R.string.login))
        val logIn = Ui.follow(choice) as ActivityLogIn
        logIn.edtUserName.setText(user)
        logIn.edtPassword.setText(pass)
        clickButton(logIn, logIn.getString(R.string.login))
        if (wait) waitFor("the login of $user") { Login.userName == user }
        return logIn
    }

    /** Runs the main looper until the app's requests have come back and the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        var met = condition()
        while (!met && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
            met = condition()
        }
        assertTrue("timed out waiting for $what", met)
    }

    /** Clicks the clickable view (or clickable parent) of the last view showing the text: the button below a same-named title. */
    fun clickButton(root: View, text: String) {
        val target = clickables(root, text).lastOrNull()
        assertNotNull("no button '$text'", target)
        Ui.tap(target!!)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    fun clickButton(activity: Activity, text: String) = clickButton(activity.window.decorView, text)

    private fun clickables(view: View, text: String): List<View> {
        if (view is TextView && view.text.toString() == text) {
            var v: View? = view
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            return listOfNotNull(v)
        }
        return if (view is ViewGroup) (0 until view.childCount).flatMap { clickables(view.getChildAt(it), text) } else emptyList()
    }

    /** The text of the app's latest toast (its own toast layout). */
    fun lastToast(): String? =
        org.robolectric.shadows.ShadowToast.getLatestToast()?.view?.let { texts(it).joinToString(" ") }

    fun texts(view: View): List<String> =
        if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else if (view is TextView) listOf(view.text.toString()) else emptyList()
}
