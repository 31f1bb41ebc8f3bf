/*
 * Shows one stored SMS draft, found by the id in the "sms_draft_id" extra, with its title and its
 * body, where text matching the draft maker's two tag patterns is colored red. onCreate builds the
 * two text rows and wires the floating button and the header's right button. onResume fills the
 * rows from the extraDate table each time the screen returns, so changes made in the draft maker
 * appear on coming back. The bottom sheet offers send, edit and remove, and the companion's send
 * lets the user pick people, then hands their ids and the draft id to the sending screen.
 */
package ir.zallemex.supermarket.sms

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.rey.material.app.BottomSheetDialog
import ir.zallemex.supermarket.G
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.StatusTextView
import tools.my_selector.other.ActivitySelectList
import java.util.regex.Pattern

class ActivitySmsDraftView : ActivityRoot() {
    /**
     * Created in onCreate and filled in onResume, which always runs after it, so this lateinit
     * field is set before it is read.
     */
    lateinit var txtTitle: StatusTextView
    /**
     * Key matched against extraDate's data_id column; read from the intent extra in onCreate, 0
     * when the extra is absent, and used by every query, edit and send.
     */
    private var draftId = 0L
    lateinit var txtContent: StatusTextView

    /**
     * The draft is deleted only when the popup's yes button is pressed.
     */
    private fun askRemoveDraft(view: View) {
        PopUps.showPopUp(
            activityRef, getString(R.string.attention), getString(R.string.are_you_sure),
            getString(R.string.yes), yesCallback = Runnable {
                deleteDraft()
            }
        )
        return
    }

    /**
     * Removes every extraDate row whose data_id equals the draft id, then closes the screen since
     * nothing is left to show.
     */
    private fun deleteDraft() {
        G.database.execSQL("DELETE FROM extraDate WHERE data_id = " + draftId)
        AppUtils.showMessage(getString(R.string.removed2))
        finish()
    }

    private fun sendDraft(view: View) {
        ActivitySmsDraftView.send(activityRef, draftId)
        return
    }

    /**
     * Opens the draft maker on the same id; when it returns, onResume reloads the row so the edits
     * show here.
     */
    private fun editDraft(view: View) {
        val makerClass = ActivitySmsDraftMaker::class.java
        val intent = Intent(activityRef, makerClass)
        intent.putExtra("sms_draft_id", draftId)
        startActivity(intent)
        return
    }

    lateinit var lytAll: LinearLayout
    /**
     * The floating button does the same as the sheet's send row.
     */
    private fun onFabClick(view: View) {
        ActivitySmsDraftView.send(activityRef, draftId)
        return
    }

    private fun onRightClick(view: View) {
        showOptionsSheet()
        return
    }

    /**
     * Builds a fresh sheet on each call from an empty layout, adding send, edit and remove rows
     * into its lytAll container; each row's listener only delegates to the matching private
     * method.
     */
    fun showOptionsSheet() {
        val dialog = BottomSheetDialog(this)
        val sheetView = layoutInflater.inflate(R.layout.empty_bottom_sheet, null as ViewGroup?)
        val txtFab = sheetView.findViewById<TextView>(R.id.txtFab)
        val layout = sheetView.findViewById<LinearLayout>(R.id.lytAll)
        // The sheet's own button shows the send icon.
        txtFab.setText(getText(R.string.ic_send))
        AppUtils.addSheetItem(
            activityRef,
            layout,
            getString(R.string.send),
            getString(R.string.ic_send)
        ).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                sendDraft(view)
                return
            }
        })
        AppUtils.addSheetItem(
            activityRef,
            layout,
            getString(R.string.edit),
            getString(R.string.ic_lin_edit)
        ).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                editDraft(view)
                return
            }
        })
        AppUtils.addSheetItem(
            activityRef,
            layout,
            getString(R.string.remove_sms_draft),
            getString(R.string.ic_lin_recycle)
        ).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                askRemoveDraft(view)
                return
            }
        })
        AppUtils.showBottomSheet(activityRef, dialog, sheetView)
        return
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_view)
        lytAll = findViewById<LinearLayout>(R.id.lytAll)
        disableSwipe()
        setFabTextRes(R.string.ic_send)
        val title = getString(R.string.view_sms_draft)
        setTitleText(title)
        // The activity is finished when storage permission is not granted.
        if (!AppUtils.isStoragePermissionGranted(this)) {
            finish()
        }
        draftId = this.intent.getLongExtra("sms_draft_id", 0)
        txtTitle = StatusTextView(activityRef)
        txtContent = StatusTextView(activityRef)
        txtTitle.setDescText1(getString(R.string.sms_draft_title))
        txtContent.setDescText1(getString(R.string.send_messages))
        // The body may span many lines: single-line mode is off and up to 100 lines are shown.
        txtContent.setSingleLine1(false)
        txtContent.mainTextView.maxLines = 100
        lytAll.addView(txtTitle)
        lytAll.addView(txtContent)
        findViewById<View>(R.id.fab).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onFabClick(view)
                return
            }
        })
        findViewById<View>(R.id.txtRight).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onRightClick(view)
                return
            }
        })
        return
    }

    override fun onResume() {
        super.onResume()
        // The draft row is read again on every resume rather than once in onCreate.
        val cursor =
            G.database.rawQuery("SELECT * FROM extraDate where data_id = '" + draftId + "';", null as Array<String>?)
        // Only the first matching row is used.
        if (cursor.moveToFirst()) {
            txtTitle.setText(CursorJsonExtensions.getString(cursor, "title"))
            val content = CursorJsonExtensions.getString(cursor, "value")
            val spannableStringBuilder = SpannableStringBuilder(content)
            // matches of the draft maker's patterns are shown in red
            var pattern =
                Pattern.compile(ActivitySmsDraftMaker.secondTag.trim()
                    .toString(), 2)
            // Flag 2 is Pattern.CASE_INSENSITIVE, so tag text matches in any letter case; each
            // match gets a red span with flag 18, SPAN_INCLUSIVE_INCLUSIVE, so text inserted at
            // either edge of a match would take the color too.
            var matcher = pattern.matcher(content as CharSequence)
            while (matcher.find()) {
                spannableStringBuilder.setSpan(
                    ForegroundColorSpan(Color.rgb(255, 0, 0)),
                    matcher.start(),
                    matcher.end(),
                    18
                )
            }
            // The first tag is matched the same way over the original content; where matches of
            // the two tags overlap, the red spans simply stack.
            pattern =
                Pattern.compile(ActivitySmsDraftMaker.firstTag.trim()
                    .toString(), 2)
            matcher = pattern.matcher(content as CharSequence)
            while (matcher.find()) {
                spannableStringBuilder.setSpan(
                    ForegroundColorSpan(Color.rgb(255, 0, 0)),
                    matcher.start(),
                    matcher.end(),
                    18
                )
            }
            txtContent.setText(spannableStringBuilder)
        }
        // An id with no row, such as the default 0 when no extra was passed, shows a not-found
        // toast and closes the screen.
        if (cursor.count == 0) {
            cursor.close()
            AppUtils.showStringResToast(R.string.not_found)
            finish()
        }
        cursor.close()
        return
    }

    companion object {
        /**
         * Starts this screen for the given draft id, using the same extra key that onCreate reads.
         */
        fun open(activity: Activity, draftID: Long) {
            activity.startActivity(Intent(activity, ActivitySmsDraftView::class.java).putExtra("sms_draft_id", draftID))
        }

        fun send(activity: Activity, draftID: Long) {
            // Opens the person picker; the lambda runs with the picked ids.
            ActivitySelectList.selectItems(activity, "person") {
                // When nothing was picked, a toast is shown and no sending screen is opened.
                if (it.isEmpty()) {
                    AppUtils.showStringResToast(R.string.customer_not_selected)
                    return@selectItems
                }
                // Copies the picked ids into a primitive array for the LongArray extra, in the
                // collection's iteration order; three picked people give an array of length 3.
                var i = 0
                val longs = LongArray(it.size)
                for (value in it) {
                    longs[i] = value
                    i += 1
                }
                val intent = Intent(activity, ActivitySendSms::class.java)
                intent.putExtra("selected_customers", longs)
                intent.putExtra("sms_draft_id", draftID)
                activity.startActivity(intent)
            }
        }
    }

}
