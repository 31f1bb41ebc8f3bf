/*
 * Robolectric tests for SMS drafts stored in the extraDate table, for sending a draft to chosen
 * persons with their names filled in, and for the message templates. Before each test, smsDevice
 * makes the emulated phone able to send SMS: it grants permissions, turns on telephony features
 * and registers a fake ISms service for SmsManager to call. The drafts and draftId helpers query
 * the table directly, so the asserts check what was saved and not only what a screen shows. The
 * send test keeps polling the SmsManager shadow, because it only ever exposes the most recent
 * send.
 */
package ir.zallemex.supermarket.sms

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.IBinder
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import com.android.internal.telephony.ISms
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.idle
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.Ui.next
import ir.zallemex.supermarket.Ui.start
import ir.zallemex.supermarket.draft.ActivityMakeDraft
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowServiceManager
import settings.DraftSettings
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** SMS drafts (list, maker, view), sending a draft to persons, and the message templates. */
@RunWith(RobolectricTestRunner::class)
class SmsTest {

    /** The phone can send SMS: Robolectric's telephony is the device; the user allowed SMS and storage. */
    @Before
    fun smsDevice() {
        // Sending SMS and writing storage are granted up front, so no permission prompt interrupts
        // the screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.SEND_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        packages.setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true)
        // The SIM: SmsManager asks the phone's SMS service for its subscription before splitting a text.
        val service = Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) {
                Int::class.javaPrimitiveType -> 1
                Boolean::class.javaPrimitiveType -> false
                IBinder::class.java -> Binder()
                else -> null
            }
        }
        // Registered under the name isms, so the service lookup in the telephony code finds the
        // proxy.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, service as ISms)
    }

    /** Opens the drawer's message centre on the home screen and clicks the entry with the text. */
    private fun messageCentre(entry: String): String? {
        val home = start(ActivityListPerson::class.java)
        Ui.openDrawer(home)
        home.findViewById<View>(R.id.lytMessageCenter).performClick()
        click(latestDialog(), entry)
        // Returns what next reports for the home screen; the caller compares it with the draft
        // list's class name.
        return next(home)
    }

    private fun drafts(): List<String> {
        // Returns every draft title in cursor order, or an empty list when the table has no rows.
        val c = G.database.rawQuery("SELECT title FROM extraDate", null)
        val titles = ArrayList<String>()
        while (c.moveToNext()) titles.add(c.getString(0))
        c.close()
        return titles
    }

    private fun draftId(title: String): Long {
        // If several drafts share a title, only the first row's id is returned; a title with no
        // row makes getLong fail on the empty cursor.
        val c = G.database.rawQuery("SELECT data_id FROM extraDate WHERE title = ?", arrayOf(title))
        c.moveToFirst()
        val id = c.getLong(0)
        c.close()
        return id
    }

    /** Adds a draft through the list's add button and the maker. */
    private fun addDraft(title: String, text: String): ActivitySmsDraftMaker {
        val list = start(ActivitySmsDraftList::class.java)
        list.bottomView.cardView.performClick()
        val maker = follow(list) as ActivitySmsDraftMaker
        maker.edtTitle.setText(title)
        maker.edtCountent.setText(text)
        // Clicking the tag's label adds the tag to the content, which is how every saved draft
        // here ends up containing secondTag.
        click(maker, ActivitySmsDraftMaker.secondTag)
        maker.findViewById<View>(R.id.fab).performClick()
        // The maker is returned so the caller can check whether saving closed it.
        return maker
    }

    @Test
    fun aLetterDeletedBesideATagLeavesTheTagWhole() {
        Ui.guest()
        val list = start(ActivitySmsDraftList::class.java)
        list.bottomView.cardView.performClick()
        val maker = follow(list) as ActivitySmsDraftMaker
        maker.edtTitle.setText("Note")
        maker.edtCountent.setText("Hello")
        click(maker, ActivitySmsDraftMaker.secondTag)
        // A backspace on the last letter of "Hello".
        val content = maker.edtCountent.editText.text
        // For "Hello" found at index i, this deletes the range from i + 4 to i + 5, which is the
        // final o, leaving "Hell" right in front of the tag.
        content.indexOf("Hello").let { content.delete(it + 4, it + 5) }
        maker.findViewById<View>(R.id.fab).performClick()
        val saved = G.database.rawQuery("SELECT value FROM extraDate WHERE title = ?", arrayOf("Note")).use { it.moveToFirst(); it.getString(0) }
        // The saved text is the assert's message, so a failure shows exactly what was stored.
        assertTrue(saved, saved.contains("Hell") && !saved.contains("Hello") && saved.contains(ActivitySmsDraftMaker.secondTag))
    }

    @Test
    fun draftsAreAddedListedViewedEditedAndRemoved() {
        Ui.guest()
        assertEquals(ActivitySmsDraftList::class.java.name, messageCentre(G.appContext.getString(R.string.sms_draft)))

        // An empty title is refused: nothing is written.
        val list = start(ActivitySmsDraftList::class.java)
        list.bottomView.cardView.performClick()
        val empty = follow(list) as ActivitySmsDraftMaker
        empty.findViewById<View>(R.id.fab).performClick()
        // With an empty title the fab refuses: the maker stays open and the table is still empty.
        assertFalse(empty.isFinishing)
        assertTrue(drafts().isEmpty())

        val maker = addDraft("Greeting", "Hello")
        assertTrue(maker.isFinishing)
        assertEquals(listOf("Greeting"), drafts())

        // The list shows it; its row opens the view, whose sheet edits and removes it.
        val shown = start(ActivitySmsDraftList::class.java)
        assertEquals(1, shown.recyclerView.adapter!!.itemCount)
        val rows = shown.recyclerView.recycleView
        // RecyclerView creates no rows until it is measured and laid out, so it is given a 1000 by
        // 2000 layout; without it, findViewHolderForAdapterPosition(0) returns null.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 2000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val view = follow(shown) as ActivitySmsDraftView
        // The view screen shows the content with the tag still in it.
        assertTrue(view.txtContent.mainTextView.text.contains(ActivitySmsDraftMaker.secondTag))

        view.showOptionsSheet()
        click(latestDialog(), view.getString(R.string.edit))
        val edit = follow(view) as ActivitySmsDraftMaker
        edit.edtTitle.setText("Welcome")
        edit.findViewById<View>(R.id.fab).performClick()
        // Still exactly one title after the edit, so editing changes the draft in place and does
        // not add a second one.
        assertEquals(listOf("Welcome"), drafts())

        view.showOptionsSheet()
        click(latestDialog(), view.getString(R.string.remove_sms_draft))
        // Removing asks for confirmation, and only the yes click deletes the row.
        click(latestDialog(), view.getString(R.string.yes))
        assertTrue(drafts().isEmpty())
    }

    @Test
    fun aDraftIsSentToThePickedPersonsWithTheirNames() {
        Ui.guest()
        for ((name, phone) in listOf("Sara" to "0912 000", "Reza" to "0912 111")) {
            val person = start(ActivityAddOrEditPerson::class.java)
            person.edtName.setText(name)
            // The phones are typed with a space; the send asserts expect the numbers with the
            // space stripped.
            person.edtPhone.setText(phone)
            person.bottomView.cardView.performClick()
            // Lets each person finish saving before the next form opens.
            idle()
        }
        addDraft("Greeting", "Dear")

        // Two persons picked in the list: a long press starts the multi-pick, a tap adds the other, the tick confirms.
        val view = start(ActivitySmsDraftView::class.java, Intent().putExtra("sms_draft_id", draftId("Greeting")))
        view.findViewById<View>(R.id.fab).performClick()
        val select = follow(view)
        var row = Ui.viewWithText(select.window.decorView, "Sara")
        // Climbs from the text view to its first long-clickable ancestor, the row; if there is
        // none, the !! on the next line fails the test.
        while (row != null && !row.isLongClickable) row = row.parent as? View
        row!!.performLongClick()
        // Waits for the long press to switch the list into multi-pick before the second tap.
        idle(2)
        click(select, "Reza")
        // The tick is clicked by its glyph string inside the back area of the header.
        click(select.findViewById<View>(R.id.txtBack), select.getString(R.string.ic_lin_tick))
        val send = follow(view) as ActivitySendSms
        assertEquals(2, send.items.size)

        send.bottomView.cardView.performClick()
        click(latestDialog(), send.getString(R.string.yes))
        // The sends are 400 ms apart: each one is seen as the last sent text in turn.
        val sent = HashMap<String, String>()
        // The sends are spaced out and the shadow holds only the last one, so the loop polls every
        // 50 ms of looper time plus 50 ms of real time, collects each send by its number, and
        // gives up after 30 seconds.
        val deadline = System.currentTimeMillis() + 30_000
        while (sent.size < 2 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(50)
            // The parts of a multipart message are joined back into one text before it is stored
            // under its number.
            shadowOf(SmsManager.getDefault()).lastSentMultipartTextMessageParams?.let { sent[it.destinationAddress] = it.parts.joinToString("") }
        }
        assertEquals(setOf("0912000", "0912111"), sent.keys)
        assertTrue(sent["0912000"]!!.contains("Sara"))
        assertTrue(sent["0912111"]!!.contains("Reza"))
        // Each name replaced the tag, so no raw tag reaches a recipient.
        assertFalse(sent.values.any { it.contains(ActivitySmsDraftMaker.secondTag) })
    }

    @Test
    fun messageTemplatesAreSaved() {
        Ui.guest()
        val home = start(ActivityListPerson::class.java)
        Ui.openDrawer(home)
        home.findViewById<View>(R.id.lytMessageCenter).performClick()
        // The centre's first entry: 'send message'.
        val entries = latestDialog().findViewById<ViewGroup>(R.id.lytAll)
        Ui.tap(entries.getChildAt(0).findViewById<View>(R.id.lyt))
        val templates = follow(home) as ActivityMakeDraft
        templates.edtDebit.setText("Your balance is")
        templates.bottomView.cardView.performClick()
        // The debit text is read back from DraftSettings, where the rest of the app reads the
        // template.
        assertEquals("Your balance is", DraftSettings.getDebitText())
        assertTrue(templates.isFinishing)
    }
}
