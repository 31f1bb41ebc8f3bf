/*
 * Shows a screen saying the stored data cannot be used, with two action buttons. The first deletes
 * the database directory, resets sync, asks the user to start the app again and closes the screen;
 * the second opens the contact support popup.
 */
package tools.activity

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast

import app.adin.supermarket.R

import ir.zallemex.supermarket.G

import java.io.File

import tools.AppUtils
import tools.PopUps
import tools.custom_views.ActionButton
import tools.custom_views.ViewFactory

class ActivityIncorrectDB : ActivityRoot() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view)

        setTitleText(getString(R.string.use_forbiden_data))

        val lytAll = findViewById<LinearLayout>(R.id.lytAll)
        lytAll.gravity = Gravity.CENTER

        // Pull-to-refresh is switched off and the bottom view hidden, so the two buttons are the
        // only actions.
        swipeLayout.isEnabled = false
        bottomView.hide()

        ViewFactory.createTextView(activityRef, lytAll, getString(
                R.string.use_forbiden_data_desc), gravity = Gravity.CENTER).setTextSize(AppUtils.getDimension(
                R.dimen._11sdp))

        ActionButton(activityRef, lytAll, mString = getString(R.string.remove_data)) {
            // Files are deleted and sync state is reset before the screen closes, so the next
            // start begins without the old data.
            G.deleteRecursive(File(G.dbDir))
            G.sync.reset()
            AppUtils.showToast(
                    getString(R.string.start_app_again), Toast.LENGTH_LONG)
            finish()
        }

        ActionButton(activityRef, lytAll, mString = getString(R.string.contact_suport)) { PopUps.showContactSupport(this) }

    }
}
