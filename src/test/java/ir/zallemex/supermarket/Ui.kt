package ir.zallemex.supermarket

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.adin.supermarket.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowView
import androidx.core.graphics.ColorUtils
import androidx.core.view.GravityCompat
import tools.activity.ActivityMustLogin
import tools.activity.ActivityNavigationParent
import java.util.concurrent.TimeUnit

/** The steps every test takes through the app: start a screen, let its work finish, find and click views. */
object Ui {
    /** Lets posted work and the app's background tasks finish (on a busy machine they take longer). */
    fun idle(rounds: Int = 20) {
        val deadline = System.currentTimeMillis() + 30_000
        var round = 0
        while (round++ < rounds || (appThreadBusy() && System.currentTimeMillis() < deadline)) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    private val appPackages = listOf("ir.zallemex.", "tools.", "inventory.", "fundacc.", "app.report.", "migration.", "settings.", "printer")

    /** Whether a thread other than this one is running the app's own code. */
    private fun appThreadBusy() = Thread.getAllStackTraces().any { (thread, frames) ->
        thread !== Thread.currentThread() && frames.any { frame -> appPackages.any { frame.className.startsWith(it) } }
    }

    private val opened = ArrayList<ActivityController<*>>()
    private var openedIn: Any? = null

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()): T {
        closeScreensOfAnEarlierTest()
        val controller = Robolectric.buildActivity(cls, intent).setup()
        opened.add(controller)
        idle()
        return controller.get()
    }

    /**
     * Robolectric keeps the classes' static state from one test to the next (a phone would have
     * ended the process): the screens an earlier test left open are closed first, as the phone
     * closes them, so what they keep until onDestroy does not reach this test.
     */
    private fun closeScreensOfAnEarlierTest() {
        val app = RuntimeEnvironment.getApplication()
        if (openedIn === app) return
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        openedIn = app
        ShadowView.addGlobalPerformClickListener(shownOnly)
        ShadowView.addGlobalPerformLongClickListener { shownOnly.onClick(it); false }
    }

    /** A user taps only what is shown: every click of a test step fails on a view that is not, or that has no area on screen. */
    private val shownOnly = View.OnClickListener { view ->
        val name = "${view.javaClass.simpleName} ${(view as? TextView)?.text ?: ""}"
        assertTrue("$name is not shown", view.isShown)
        assertTrue("$name has no visible area (${view.width}x${view.height})", view.width > 0 && view.height > 0 && view.getGlobalVisibleRect(Rect()))
    }

    /** Opens the home shell's drawer as a swipe would (its slide does not run under Robolectric), and lets it draw its entries. */
    fun openDrawer(activity: ActivityNavigationParent) {
        activity.drawerLayout.openDrawer(GravityCompat.START, false)
        drawn()
    }

    /** Lets the screen lay out and draw what was just shown (a popup, a sheet, a new button), as it does before a user can tap it. */
    private fun drawn() = ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)

    /** Scrolls the view into sight, as a user's swipe over its form or list would, and taps it. */
    fun tap(view: View) {
        drawn()
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        view.performClick()
    }

    /** Opens the database as the launcher does and enters as a guest, as the login choice does. */
    fun guest() {
        start(ActivitySplash::class.java)
        val mustLogin = start(ActivityMustLogin::class.java)
        click(mustLogin, mustLogin.getString(R.string.login_as_quest))
    }

    fun nextIntent(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    fun next(activity: Activity): String? = nextIntent(activity)?.component?.className

    /** Starts the screen that the activity asked to start, with the intent it gave. */
    fun follow(activity: Activity): Activity {
        val intent = nextIntent(activity)!!
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun viewWithText(view: View, text: String): View? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) viewWithText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The nearest view of type T that holds the view showing the text. */
    inline fun <reified T : View> holding(root: View, text: String): T {
        var view: View = viewWithText(root, text)!!
        while (view !is T) view = view.parent as View
        return view
    }

    /** Taps the view showing the text, or the nearest clickable view holding it. */
    fun click(root: View, text: String) {
        var view: View? = viewWithText(root, text)
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        assertNotNull("no button '$text'", view)
        tap(view!!)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    fun click(activity: Activity, text: String) = click(activity.window.decorView, text)

    fun click(dialog: Dialog, text: String) = click(dialog.window!!.decorView, text)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Whether the text view shows its text whole: on one line, with room for its width and its line's height. */
    fun shownWhole(text: TextView) = text.isShown &&
        text.width - text.totalPaddingLeft - text.totalPaddingRight >= text.paint.measureText(text.text.toString()) &&
        text.height - text.totalPaddingTop - text.totalPaddingBottom >= text.layout.height

    /** The view's window as the user sees it (native graphics). */
    fun screen(view: View): Bitmap {
        val root = view.rootView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /** Where the view is drawn in its window, its translation included. */
    fun drawnAt(view: View): Rect {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return Rect(at[0], at[1], at[0] + view.width, at[1] + view.height)
    }

    /**
     * Fails unless the text's colour stands out from what is drawn behind it, as the user sees its
     * window: the colour drawn most in its box. A contrast of 1 is unreadable; 4.5, which WCAG asks
     * of body text, reads.
     */
    fun assertReads(text: TextView) {
        assertTrue("'${text.text}' is not shown", text.isShown)
        // The user looks at it once it is laid out, scrolled into sight.
        drawn()
        text.requestRectangleOnScreen(Rect(0, 0, text.width, text.height), true)
        drawn()
        val screen = screen(text)
        val box = drawnAt(text).apply { intersect(0, 0, screen.width, screen.height) }
        val drawn = HashMap<Int, Int>()
        for (x in box.left until box.right) for (y in box.top until box.bottom) drawn.merge(screen.getPixel(x, y), 1, Int::plus)
        val behind = ColorUtils.compositeColors(drawn.maxByOrNull { it.value }!!.key, Color.WHITE)
        val contrast = ColorUtils.calculateContrast(text.currentTextColor, behind)
        assertTrue("'${text.text}' has a contrast of %.2f with what is behind it".format(contrast), contrast >= 4.5)
    }

    fun findEdit(view: View): EditText? {
        if (view is EditText) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findEdit(view.getChildAt(i))?.let { return it }
        return null
    }
}
