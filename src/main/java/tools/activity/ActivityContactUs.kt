/*
 * Shows a help screen with three buttons leading to the FAQ, the help videos and a contact popup.
 * The companion object can launch this screen or show that popup from any activity. The popup
 * reuses an empty popup layout with its title and description hidden. It is shown first, and then
 * contact rows are added to it, each handing its action to AppUtils.
 */
package tools.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import tools.AppUtils
import tools.PopUps
import tools.custom_views.ActionButton
import tools.custom_views.ViewFactory

class ActivityContactUs : ActivityRoot() {

    /**
     * Holds every row on the screen; set in onCreate before any child is added.
     */
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_view)
        setTitleText(getString(R.string.contact_suport))

        lytAll = findViewById(R.id.lytAll)

        bottomView.hide()
        disableSwipe()

        val lbl = ViewFactory.createTextView(
            activityRef, lytAll, getString(R.string.please_read_faq_first), gravity = Gravity.CENTER
        )
        // Padding is in raw pixels, not dp.
        lbl.setPadding(20, 50, 20, 50)
        lbl.tag = "m"

        // Each ActionButton adds itself to lytAll, and its lambda runs on tap.
        ActionButton(activityRef, lytAll, mString = getString(R.string.faq), txtIconId = R.string.ic_lin_faq) {
            startActivity(Intent(activityRef, ActivityFAQ::class.java))
        }

        ActionButton(activityRef, lytAll, mString = getString(R.string.edu_videos), txtIconId = R.string.ic_lin_video) {
            startActivity(Intent(activityRef, ActivityHelpVideo::class.java))
        }

        ActionButton(activityRef, lytAll, mString = getString(R.string.contact_suport), txtIconId = R.string.ic_lin_suport) {
            // Uses the same popup the companion offers to other screens.
            showContactPopup(activityRef)
        }
    }

    companion object {
        /**
         * Starts the screen with no extras; onCreate needs none.
         */
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, ActivityContactUs::class.java))
        }

        fun showContactPopup(activity: Activity) {
            val view = activity.getLayoutInflater().inflate(R.layout.popup_empty, null)
            val d = PopUps.createDialog(activity, view)

            (view.findViewById<View>(R.id.txtFab) as TextView).setText(activity.getText(R.string.ic_lin_suport))

            // The rows added below go into this container.
            val lytAll = view.findViewById<View>(R.id.lytAll) as LinearLayout
            view.findViewById<View>(R.id.txtTitle).visibility = View.GONE
            view.findViewById<View>(R.id.txtDesc).visibility = View.GONE

            // The popup is shown before its rows exist; the rows are added to the dialog already
            // on screen. It is not shown while the activity is finishing.
            if (!activity.isFinishing) {
                d.show()
            }
            // Each row gets a label, icon text and a tap action.
            AppUtils.addPopupRow(activity, lytAll, activity.getString(R.string.telegram_direct), activity.getString(R.string.ic_telegram)) {
                AppUtils.fetchAndOpenTelegramProfile(activity)
            }
            AppUtils.addPopupRow(activity, lytAll, activity.getString(R.string.telegram_channel), activity.getString(R.string.ic_telegram)) {
                // The channel row passes the fixed argument "iran" to openTelegram.
                AppUtils.openTelegram(activity, "iran")
            }

            AppUtils.addPopupRow(activity, lytAll, activity.getString(R.string.whatsapp), activity.getString(R.string.ic_whatsapp)) {
                AppUtils.fetchAndOpenWhatsapp(activity)
            }

            AppUtils.addPopupRow(activity, lytAll, activity.getString(R.string.send_email), activity.getString(R.string.ic_email)) {
                AppUtils.fetchAndSendEmail(activity)
            }

            // This check and the one below cover opposite cases. So, when getCountryCode returns
            // the same value both times, exactly one adds the same Instagram row.
            if (AppUtils.getCountryCode(activity) != "af") {
                AppUtils.addPopupRow(activity, lytAll, activity.getString(R.string.instagrams), activity.getString(R.string.ic_instagram)) {
                    AppUtils.fetchAndOpenInstagram(activity)
                }
            }

            if (AppUtils.getCountryCode(activity) == "af") {
                AppUtils.addPopupRow(activity, lytAll, activity.getString(R.string.instagrams), activity.getString(R.string.ic_instagram)) {
                    AppUtils.fetchAndOpenInstagram(activity)
                }
            }

            // Runs after all rows are added, so prepareViews covers them as well.
            AppUtils.prepareViews((view as ViewGroup))
        }
    }
}
