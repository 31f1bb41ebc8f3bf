/*
 * Checks the help and message screens reached from the home drawer as a guest, each fed beforehand
 * by posting JSON to the server's /stub paths. The message test reads an unread counter from
 * G.prefs, the FAQ test filters the fed questions, and the contact test catches the chooser intent
 * the mail button starts. Each screen's content arrives from the server, so reads go through
 * waitFor.
 */
package ir.zallemex.supermarket.account

import android.content.Intent
import android.view.View
import android.widget.EditText
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.account.Server.clickButton
import ir.zallemex.supermarket.account.Server.waitFor
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tools.activity.ActivityContactUs
import tools.activity.ActivityFAQ
import tools.activity.ActivityHelpVideo
import tools.activity.ActivityMessageBox
import tools.activity.login.Login

/** Message box with its unread counter, FAQ search, help videos and contact us, answered from what the server was fed. */
@RunWith(RobolectricTestRunner::class)
class HelpAndMessagesTest {
    @Before
    fun startServer() = Server.start()

    @After
    fun stopServer() = Server.stop()

    /**
     * Ui.guest runs before the home screen starts, so it opens without a login.
     */
    private fun home(): ActivityListPerson {
        Ui.guest()
        return Ui.start(ActivityListPerson::class.java)
    }

    @Test
    fun messageBoxCountsUnreadMessagesThenShowsThem() {
        Server.post("/stub/readMessages", """[{"id":1,"title":"Hello","message":"Welcome aboard","date_time":"2026-12-01 10:00:00"},
            {"id":2,"title":"News","message":"Reports are faster","date_time":"2026-12-02 10:00:00"}]""")
        val home = home()
        // The unread count is stored per user, under the user name followed by have_new_message.
        val unread = Login.userName + "have_new_message"
        // Two messages were fed, so the count must reach 2.
        waitFor("the unread count") { G.prefs.getInt(unread, 0) == 2 }

        Ui.openDrawer(home)

        home.findViewById<View>(R.id.txtMessage).performClick()
        val box = Ui.follow(home) as ActivityMessageBox
        waitFor("the messages") { box.messages.size == 2 }
        assertEquals("Welcome aboard", box.messages[0].message)
        // The default of -1 makes a missing key fail; opening the box sets the count to 0.
        assertEquals(0, G.prefs.getInt(unread, -1))
    }

    @Test
    fun faqSearchAndHelpVideos() {
        Server.post("/stub/getEducationVideos", """[{"link":"https://youtube.example/watch1","description":"First steps"}]""")
        Server.post("/stub/faq", """[{"question":"How to add a customer?","answer":"Use the plus button.","tags":"person"},
            {"question":"How to back up?","answer":"Settings, backup.","tags":"backup"}]""")
        val home = home()
        Ui.openDrawer(home)
        home.findViewById<View>(R.id.lytHelp).performClick()
        val videos = Ui.follow(home) as ActivityHelpVideo
        waitFor("the videos") { Server.texts(videos.lytAll).contains("First steps") }
        clickButton(videos, "First steps")
        // Tapping a video opens a dialog offering to watch it on YouTube.
        assertTrue(Server.texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(videos.getString(R.string.view_youtube)))

        clickButton(videos, videos.getString(R.string.faq))
        val faq = Ui.follow(videos) as ActivityFAQ
        waitFor("the questions") { faq.arrayAll.size == 2 }
        // Of the two fed questions only the second matches back, so one stays shown.
        faq.findViewById<EditText>(R.id.edtSearch).setText("back")
        assertEquals(listOf("How to back up?"), faq.arrayToShow.map { it.question })
    }

    @Test
    fun contactUsOpensTheMailAddressTheServerGives() {
        Server.post("/stub/contact/email", """{"username":"help@shop.example"}""")
        val home = home()
        Ui.openDrawer(home)
        home.findViewById<View>(R.id.lytContact).performClick()
        val contact = Ui.follow(home) as ActivityContactUs
        clickButton(contact, contact.getString(R.string.contact_suport))
        clickButton(ShadowDialog.getLatestDialog().window!!.decorView, contact.getString(R.string.send_email))
        var chooser: Intent? = null
        // nextStartedActivity removes the intent it returns, so also keeps it for the checks below
        // while polling goes on until a chooser appears.
        waitFor("the mail app") { shadowOf(contact).nextStartedActivity?.also { chooser = it }?.action == Intent.ACTION_CHOOSER }
        // The mail intent rides inside the chooser as EXTRA_INTENT; the scheme-specific part of
        // its data is the address.
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("help@shop.example", mail.data!!.schemeSpecificPart)
    }
}
