/*
 * Tests the app's background notices under Robolectric: alarms for push polling, version checks
 * and the miss-you reminder, their rescheduling after boot, and Firebase token and message
 * handling. Server answers are fed to /stub paths first. Results are read from the shadowed
 * NotificationManager and AlarmManager and from G.prefs, where the last seen ids and times are
 * kept. Receivers are also called directly with onReceive to step a poll.
 */
package ir.zallemex.supermarket.account

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import ir.zallemex.supermarket.ActivitySplash
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.account.Server.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tools.SettingTable
import tools.notifection.MessagingService
import tools.notifection.missU.MissUAlarm
import tools.notifection.push.PushAlarm
import tools.notifection.version_check.VersionAlarm

/** Push poll, version check and the 'miss you' reminder (alarms, boot receivers, notifications), and Firebase messages. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @Before
    fun startServer() = Server.start()

    @After
    fun stopServer() = Server.stop()

    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun notifications() =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * True when each given receiver class is the target of at least one scheduled alarm; any other
     * alarms are ignored.
     */
    private fun alarmsFor(vararg receivers: Class<*>) =
        shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent.component?.className }
            .let { names -> receivers.all { it.name in names } }

    @Test
    fun launchPollsPushAndVersionAndShowsThem() {
        Server.post("/stub/push", """{"id":5,"status":true,"title_first":"New","title":"Weekend sale","description":"Open the app","link":""}""")
        Server.post("/stub/check_version", """{"id":3,"status":true,"title_first":"Update","title":"Version 99","description":"Get it","link":"","current_version":99}""")
        Ui.start(ActivitySplash::class.java)
        // Starting the splash schedules all three alarms.
        assertTrue(alarmsFor(PushAlarm::class.java, VersionAlarm::class.java, MissUAlarm::class.java))

        // The stored ids show both answers were handled; the version answer also stores
        // current_version 99.
        waitFor("the push and version answers") { G.prefs.getInt("lastPushId", 0) == 5 && G.prefs.getInt("lastCheckVersionId", 0) == 3 }
        assertEquals(99, G.prefs.getInt("lastAppVersion", 0))
        val titles = notifications().map { shadowOf(it).contentTitle.toString() }
        // Either title is accepted, so the test needs only one of the two notices to be shown.
        assertTrue(titles.toString(), "Weekend sale" in titles || "Version 99" in titles)

        // The same push is not shown again on the next poll.
        val shown = notifications().size
        // A manual poll gets push id 5 again; since lastPushId is already 5, no notification is
        // added.
        PushAlarm().onReceive(context, Intent())
        Ui.idle()
        assertEquals(shown, notifications().size)
    }

    @Test
    fun bootReschedulesAndMissYouRemindsAfterAWeek() {
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Ui.idle(2) gives the boot receiver's work time to schedule the alarms.
        Ui.idle(2)
        assertTrue(alarmsFor(PushAlarm::class.java, VersionAlarm::class.java, MissUAlarm::class.java))

        // 8 * 24 * 3600 * 1000 ms is eight days, more than the week the reminder waits.
        G.prefs.edit().putLong("lastAppOpen", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L).apply()
        MissUAlarm().onReceive(context, Intent())
        assertEquals(1, notifications().size)
        // lastMissUAlert records the reminder, which keeps a second one from showing the same
        // week.
        assertTrue(G.prefs.getLong("lastMissUAlert", 0) > 0)
        // Not again the same week.
        MissUAlarm().onReceive(context, Intent())
        assertEquals(1, notifications().size)
    }

    @Test
    fun firebaseTokenAndMessage() {
        Ui.guest()
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        // A new token is stored in SettingTable and flagged to be sent to the server.
        service.onNewToken("token-1")
        assertEquals("token-1", SettingTable.getStringOr("fire_base_token", ""))
        assertTrue(G.prefs.getBoolean("must_token_send_server", false))

        // A notification message as FCM delivers it: its notification fields travel as gcm.n.* data.
        service.onMessageReceived(RemoteMessage.Builder("maker@fcm.googleapis.com")
            .setData(mapOf("gcm.n.e" to "1", "gcm.n.title" to "Hi", "gcm.n.body" to "A message from the maker")).build())
        // Exactly one notification must be posted, titled from gcm.n.title.
        assertEquals("Hi", shadowOf(notifications().single()).contentTitle.toString())
    }
}
