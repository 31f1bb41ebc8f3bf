/*
 * Builds and shows the app's dialogs and bottom sheets: confirmations, permission and settings
 * prompts, image import, list and message menus, login prompts, update, backup, purchase and a
 * once-per-version join popup. Most text dialogs go through showPopUp, which moves to the UI
 * thread and calls buildPopUp; buildPopUp inflates R.layout.popup into a Dialog from createDialog,
 * fills the labels and wires the buttons. The small private helpers are the yes or no actions
 * handed to those popups, such as opening the app's settings screen or requesting a runtime
 * permission. Shared state lives only in G.getPrefs(): keys that turn off the tunnel-interface
 * warning, remember the join popup per version code and limit the backup alert to once per date.
 */
package tools

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider

import app.adin.supermarket.R

import ir.zallemex.supermarket.ActivityLastChanges
import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.draft.ActivityMakeDraft
import ir.zallemex.supermarket.sms.ActivitySmsDraftList

import java.io.File
import java.net.NetworkInterface
import java.util.ArrayList
import java.util.Collections

import kotlin.jvm.internal.Ref

import tools.activity.ActivityContactUs
import tools.activity.ActivityRoot
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivityLogIn
import tools.activity.login.ActivitySignUp
import tools.activity.login.Login
import tools.custom_views.BottomView

object PopUps {
    /**
     * Returns the object itself, so Java callers can reach it through an instance accessor as well
     * as INSTANCE.
     */
    val instance: PopUps get() = this

    /**
     * showPopUp under the name most callers use. Callers name the labels and the actions in many
     * ways: yesStr; noStr, negativeText and buttonText are the two labels, task2 and onCancel the
     * no action, and every other callback name is the yes action.
     */
    fun showPopUpWithDefaults(
        activity: Activity,
        title: String?,
        desc: String,
        yesTitle: String = activity.getString(R.string.yes),
        noTitle: String = activity.getString(R.string.no),
        noCallback: Runnable? = null,
        dismissCallback: Runnable? = null,
        yesCallback: Runnable? = null,
        yesStr: String? = null, noStr: String? = null, negativeText: String? = null, buttonText: String? = null,
        task2: Runnable? = null, onCancel: Runnable? = null,
        onOk: Runnable? = null, onOkClick: Runnable? = null, onOkClickListener: Runnable? = null, okClick: Runnable? = null,
        onYes: Runnable? = null, onYesClick: Runnable? = null, onPosClick: Runnable? = null, positiveAction: Runnable? = null,
        onAccept: Runnable? = null, task: Runnable? = null, bnt2Fun: Runnable? = null, runnableOnRight: Runnable? = null,
        onConfirm: Runnable? = null
    ) = showPopUp(
        activity, title, desc, yesStr ?: yesTitle, noStr ?: negativeText ?: buttonText ?: noTitle,
        noCallback ?: task2 ?: onCancel, dismissCallback,
        yesCallback ?: onOk ?: onOkClick ?: onOkClickListener ?: okClick ?: onYes ?: onYesClick ?: onPosClick
            ?: positiveAction ?: onAccept ?: task ?: bnt2Fun ?: runnableOnRight ?: onConfirm
    )

    /**
     * With onYes null, buildPopUp hides the No card, so the dialog has one button with the default
     * yes label that only closes it; onNo can then never run.
     */
    fun showConfirm(activity: Activity, title: String?, desc: String, onNo: Runnable? = null, onYes: Runnable? = null) =
        showPopUp(activity, title, desc, noCallback = onNo, yesCallback = onYes)

    /**
     * Safe to call from any thread in the sense that all view work is posted with runOnUiThread,
     * which runs at once when already on the UI thread. The default labels are read from resources
     * on the calling thread. Callers get no handle to the dialog; they react only through the
     * three callbacks.
     */
    fun showPopUp(
        activity: Activity,
        title: String?,
        desc: String,
        yesTitle: String = activity.getString(R.string.yes),
        noTitle: String = activity.getString(R.string.no),
        noCallback: Runnable? = null,
        dismissCallback: Runnable? = null,
        yesCallback: Runnable? = null
    ) {
        activity.runOnUiThread {
            buildPopUp(
                activity,
                yesTitle,
                noTitle,
                title,
                desc,
                yesCallback,
                dismissCallback,
                noCallback
            )
        }
    }

    /**
     * Does all the view work for showPopUp and must run on the UI thread. The dialog is shown
     * first and filled afterwards; both happen in the same UI-thread pass, so the text and
     * listeners are in place before it is drawn. Button and visibility rules are applied in order,
     * and later rules override earlier ones.
     */
    private fun buildPopUp(
        activity: Activity,
        yesTitle: String,
        noTitle: String,
        title: String?,
        desc: String,
        yesCallback: Runnable?,
        dismissCallback: Runnable?,
        noCallback: Runnable?
    ) {
        val inflater = activity.layoutInflater
        // Inflated with no parent, so the dialog's content view is the layout root that
        // applyInsets later receives.
        val popUpLayout = inflater.inflate(R.layout.popup, null)
        val dialog = createDialog(activity, popUpLayout)
        // A finishing activity can no longer host a window, so the dialog is built but never
        // shown; the callbacks then never fire.
        if (!activity.isFinishing) activity.runOnUiThread { dialog.show() }

        val txtTitle = popUpLayout.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = popUpLayout.findViewById<TextView>(R.id.txtDesc)
        val txtYes = popUpLayout.findViewById<TextView>(R.id.txtYes)
        txtYes.text = yesTitle
        val txtNo = popUpLayout.findViewById<TextView>(R.id.txtNo)
        txtNo.text = noTitle
        // A null or empty title leaves whatever title text the layout already holds. The title is
        // parsed as HTML, so markup from AppUtils.wrapRedFont is rendered.
        if (title != null && title.isNotEmpty()) {
            txtTitle.setText(Html.fromHtml(title))
        }

        if (desc.isNotEmpty()) {
            // Html.fromHtml treats plain newlines as whitespace, so each one is turned into a line
            // break first: "Total\n12" becomes "Total<br>12" and renders on two lines.
            txtDesc.setText(Html.fromHtml(desc.replace("\n", "<br>")))
        } else {
            // An empty description removes the text view entirely so no blank gap is left between
            // the title and the buttons.
            txtDesc.visibility = View.GONE
        }
        // An empty noTitle hides the No card and replaces the yes label with R.string.ok, whatever
        // yesTitle was passed. Every permission and settings popup below passes "" here, so their
        // single button shows the ok text.
        if (noTitle.isEmpty()) {
            popUpLayout.findViewById<View>(R.id.cardNo).visibility = View.GONE
            txtYes.setText(activity.getString(R.string.ok))
        }

        // Stays true only when the dialog is closed without pressing a button
        val isPopupDissmissed = Ref.BooleanRef()
        // Starts true so that back press, outside touch or any other close counts as a plain
        // dismissal unless a button cleared it.
        isPopupDissmissed.element = true
        // The flag is cleared before dismiss() so the dismiss listener, which runs on every close,
        // skips dismissCallback; the yes action runs after the dialog is already closing.
        txtYes.setOnClickListener {
            isPopupDissmissed.element = false
            dialog.dismiss()
            yesCallback?.run()
        }
        // Same order as the yes button: clear the flag, close, then run the no action, which may
        // be null.
        txtNo.setOnClickListener {
            isPopupDissmissed.element = false
            dialog.dismiss()
            noCallback?.run()
        }
        // Runs on every dismissal; dismissCallback fires only when neither button was pressed.
        dialog.setOnDismissListener {
            if (isPopupDissmissed.element) {
                dismissCallback?.run()
            }
        }
        // A popup without a yes action also loses its No card, even when a noTitle and noCallback
        // were given; the lone remaining button just closes the dialog.
        if (yesCallback == null) {
            popUpLayout.findViewById<View>(R.id.cardNo).visibility = View.GONE
        }
        // Insets are applied last, after every visibility change above.
        AppUtils.applyInsets(popUpLayout as ViewGroup)
    }

    /**
     * Prepares a title-less, transparent Dialog around popUpLayout without showing it; callers
     * decide when to show it after checking isFinishing. Used by buildPopUp, the login sheet and
     * the message center sheet, so changes here affect all three.
     */
    fun createDialog(
        activity: Activity,
        popUpLayout: View
    ): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The transparent window background lets the layout's own rounded cards show instead of
        // the default dialog frame. window is non-null for a Dialog created from an Activity,
        // which the !! relies on.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Enter and exit animations come from R.style.DialogStyle for every dialog built here.
        dialog.window!!.attributes.windowAnimations = R.style.DialogStyle
        dialog.setContentView(popUpLayout)

        // Touching outside closes the dialog, which counts as a plain dismissal in buildPopUp.
        dialog.setCanceledOnTouchOutside(true)
        // The bottom view is optional: it expands only when G.isRunAnimations() is true and only
        // if the layout contains R.id.bottomView.
        if (G.isRunAnimations()) {
            val bottomView = popUpLayout.findViewById<BottomView>(R.id.bottomView)
            if (bottomView != null) {
                bottomView.expand()
                // Swallows clicks on the bottom view
                bottomView.setOnClickListener { }
            }
        }
        return dialog
    }

    /**
     * Single-button prompt for a denied camera permission; its button opens this app's system
     * settings page where the permission can be granted by hand.
     */
    fun showCameraSettingsPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.go_to_setting_camera_permission_button_title)),
            activity.getString(R.string.go_to_setting_camera_permission_button_desc),
            activity.getString(R.string.goto_setting),
            "",
            yesCallback = { openCameraSettings(activity) }
        )
    }

    fun showContactSettingsPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.go_to_setting_contact_permission_button_title)),
            activity.getString(R.string.go_to_setting_contact_permission_button_desc),
            activity.getString(R.string.goto_setting),
            "",
            yesCallback = { openContactSettings(activity) }
        )
    }

    fun showPhoneSettingsPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.go_to_setting_phone_permission_button_title)),
            activity.getString(R.string.go_to_setting_phone_permission_button_desc),
            activity.getString(R.string.goto_setting),
            "",
            yesCallback = { openPhoneSettings(activity) }
        )
    }

    /**
     * Builds the SMS settings prompt on the UI thread; the popup itself is assembled in
     * buildSmsRationale.
     */
    fun showSmsPermission(activity: Activity) {
        activity.runOnUiThread { buildSmsRationale(activity) }
    }

    /**
     * Same single-button settings prompt as the camera one, for storage access.
     */
    fun showStoragePermissionPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.go_to_setting_storage_permission_button_title)),
            activity.getString(R.string.go_to_setting_storage_permission_button_desc),
            activity.getString(R.string.goto_setting),
            "",
            yesCallback = { openStorageSettings(activity) }
        )
    }

    /**
     * Offers camera capture or gallery pick in an AlertDialog; results come back to the activity's
     * onActivityResult under RequestCodes.CAMERA_IMPORT or RequestCodes.GALLERY_IMPORT.
     */
    fun showImportImagePopup(activity: Activity) {
        val builder = AlertDialog.Builder(activity)

        val inflater = activity.layoutInflater
        val layout = inflater.inflate(R.layout.import_image_popup, null)
        builder.setView(layout)
        val alert = builder.create()
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.setCanceledOnTouchOutside(true)
        // Shown before the listeners are set; everything stays on the calling thread, so this must
        // be called from the UI thread.
        if (!activity.isFinishing) alert.show()
        AppUtils.applyInsets(layout as ViewGroup)

        val lytCamera = layout.findViewById<View>(R.id.lytCamera)
        val lytGalery = layout.findViewById<View>(R.id.lytGalery)

        lytCamera.setOnClickListener { view ->
            if (!AppUtils.checkCameraPermission(activity) { lytCamera.callOnClick() }) {
                alert.dismiss()
                return@setOnClickListener
            }
            alert.dismiss()
            try {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The capture always targets the same file in the cache directory, so each new
                // photo replaces the previous one and the result handler must read from this fixed
                // name.
                val f = File(activity.cacheDir, "CAMERA_IMAGE.jpg")
                // FileProvider.getUriForFile needs an authority of packageName + ".provider" that
                // matches a provider declared in the manifest and a path it is configured to
                // share; otherwise it throws, which the catch below turns into a toast.
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(
                        activity, activity.packageName
                                + ".provider", f
                    )
                )
                activity.startActivityForResult(
                    takePictureIntent,
                    RequestCodes.CAMERA_IMPORT
                )
            } catch (e: Exception) {
                // Any failure, including no camera app being installed, ends in the same
                // no_activity_found toast.
                AppUtils.showStringResToast(R.string.no_activity_found)
            }
        }

        lytGalery.setOnClickListener { view ->
            alert.dismiss()
            if (!AppUtils.checkStoragePermission(activity) { lytGalery.callOnClick() }) {
                return@setOnClickListener
            }
            // The pick is handled by GalleryUtil, started for result so the activity receives the
            // chosen image.
            val i2 = Intent(activity, GalleryUtil::class.java)
            activity.startActivityForResult(i2, RequestCodes.GALLERY_IMPORT)
        }
    }

    /**
     * Bottom sheet of shortcuts to the changes screen and to the four list tables. It builds its
     * own Dialog instead of using createDialog, so it gets neither DialogStyle animations nor the
     * bottom view expansion.
     */
    fun showListPopup(activity: Activity) {
        val inflater = activity.layoutInflater
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val popUpLayout = inflater.inflate(R.layout.popup_empty, null)
        dialog.setContentView(popUpLayout)
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) dialog.show()
        val lytFab = popUpLayout.findViewById<TextView>(R.id.txtFab)
        lytFab.text = activity.getString(R.string.ic_lin_list)

        val lytAll = popUpLayout.findViewById<LinearLayout>(R.id.lytAll)

        // popup_empty carries a title and description that this menu does not use, so both are
        // removed.
        popUpLayout.findViewById<View>(R.id.txtTitle).visibility = View.GONE
        popUpLayout.findViewById<View>(R.id.txtDesc).visibility = View.GONE
        // Each createBottomSheetItem call adds one row to lytAll in call order, so the order here
        // is the order on screen.
        AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.last_changes),
            activity.getString(R.string.ic_changes)
        ) {
            activity.startActivity(
                Intent(activity, ActivityLastChanges::class.java)
            )
        }
        AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.sells),
            activity.getString(R.string.ic_lin_cart)
        ) {
            // All four list rows open ActivityLists; only the "table_name" extra differs and
            // chooses which table that screen loads.
            activity.startActivity(
                Intent(activity, ActivityLists::class.java)
                    .putExtra("table_name", ActivityLists.sellsTable())
            )
        }
        AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.buyes),
            activity.getString(R.string.ic_lin_cart)
        ) {
            activity.startActivity(
                Intent(activity, ActivityLists::class.java)
                    .putExtra("table_name", ActivityLists.buyesTable())
            )
        }
        AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.recives),
            activity.getString(R.string.ic_lin_bankcard)
        ) {
            activity.startActivity(
                Intent(activity, ActivityLists::class.java)
                    .putExtra("table_name", ActivityLists.recivesTable())
            )
        }
        AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.payes),
            activity.getString(R.string.ic_lin_bankcard)
        ) {
            activity.startActivity(
                Intent(activity, ActivityLists::class.java)
                    .putExtra("table_name", ActivityLists.payesTable())
            )
        }
        AppUtils.applyInsets(popUpLayout as ViewGroup)
    }

    /**
     * Guest accounts are offered both paths: yes opens login, no opens sign-up. Closing without a
     * button does nothing.
     */
    fun showQuestUserPopup(activity: Activity) {
        showPopUp(
            activity,
            activity.getString(R.string.quest_user),
            activity.getString(R.string.login_as_quest_please_log_as_normal_user),
            activity.getString(R.string.login),
            activity.getString(R.string.sign_up),
            noCallback = { openSignUp(activity, activity) },
            yesCallback = { openLogIn(activity, activity) }
        )
    }

    /**
     * Two-row sheet for login or account creation; both rows close the sheet and start their
     * screen for result with the same request code 68, so the result handler cannot tell them
     * apart by code alone.
     */
    fun showLogInOrSignUpPopup(activity: Activity) {
        val inflater = activity.layoutInflater
        val layout = inflater.inflate(R.layout.popup_sort_empty, null)
        val dialog = createDialog(activity, layout)
        if (!activity.isFinishing) dialog.show()
        val lytFab = layout.findViewById<TextView>(R.id.txtFab)
        lytFab
            .setText(activity.getText(R.string.ic_lin_login))
        val lytAll = layout.findViewById<LinearLayout>(R.id.lytAll)
        AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.login),
            activity.getString(R.string.ic_lin_login)
        ) {
            dialog.dismiss()
            val i = Intent(activity, ActivityLogIn::class.java)
            activity.startActivityForResult(i, 68)
        }
        AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.add_new_account),
            activity.getString(R.string.ic_lin_add_person)
        ) {
            dialog.dismiss()
            val i = Intent(activity, ActivitySignUp::class.java)
            activity.startActivityForResult(i, 68)
        }
        AppUtils.applyInsets(layout as ViewGroup)
    }

    /**
     * Message center sheet with three rows, one of them hidden. Items are added in order to
     * lytAll.
     */
    fun showMessageCenterPopup(activity: Activity) {
        val inflater = activity.layoutInflater
        val layout = inflater.inflate(R.layout.popup_empty, null)
        val dialog = createDialog(activity, layout)
        if (!activity.isFinishing) dialog.show()
        val lytFab = layout.findViewById<TextView>(R.id.txtFab)
        lytFab.setText(activity.getString(R.string.ic_open_mail))
        val lytAll = layout.findViewById<LinearLayout>(R.id.lytAll)
        layout.findViewById<View>(R.id.txtTitle).visibility = View.GONE
        layout.findViewById<View>(R.id.txtDesc).visibility = View.GONE
        val lastChanges = AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.send_message) + "<br>" + AppUtils.wrapSmall(activity.getString(R.string.send_single_pm)),
            activity.getString(R.string.ic_lin_person)
        ) {
            activity.startActivity(
                Intent(activity, ActivityMakeDraft::class.java)
            )
        }
        // Padding is in raw pixels, so the row's height changes with screen density.
        lastChanges.setPadding(0, 20, 0, 20)

        val lastSells = AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.send_messages) + "<br>" + AppUtils.wrapSmall("(ارسال گروهی به صورت پیامک)"),
            activity.getString(R.string.ic_lin_people)
        ) {
            // No callbacks are passed, so this popup shows a single default yes button that just
            // closes it.
            showPopUp(
                activity,
                "توجه",
                "متاسفانه این قابلیت در این نسخه فعال نمیباشد. برای کسب اطلاعات بیشتر با ما مکاتبه نمایید."
            )
        }

        // The group-send row is still built, with its click handler, but removed from view.
        lastSells.visibility = View.GONE
        AppUtils.createBottomSheetItem(
            activity,
            lytAll,
            activity.getString(R.string.sms_draft),
            activity.getString(R.string.ic_lin_copy)
        ) {
            activity.startActivity(Intent(activity, ActivitySmsDraftList::class.java))
        }
        AppUtils.applyInsets(layout as ViewGroup)
    }

    /**
     * The ok button runs onLoginRequired, which opens the login or sign-up sheet only if the user
     * is still not logged in when it is pressed.
     */
    fun showPleaseLoginPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.please_login_title)),
            activity.getString(R.string.please_login_desc),
            activity.getString(R.string.ok),
            "",
            yesCallback = { onLoginRequired(activity) }
        )
    }

    /**
     * Requests the camera permission directly from the activity. On devices below API 23 the
     * button does nothing beyond closing the popup.
     */
    fun showCameraPermissionPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.request_storage_permission_button_title)),
            activity.getString(R.string.request_camera_permission_desc),
            activity.getString(R.string.goto_setting),
            "",
            yesCallback = { requestCameraPermission(activity) }
        )
    }

    fun showContactPermissionPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.request_storage_permission_button_title)),
            activity.getString(R.string.request_contact_permission_button_desc),
            activity.getString(R.string.ok),
            "",
            yesCallback = { requestContactsPermission(activity) }
        )
    }

    /**
     * Uses request code 3 for fine location; the activity's onRequestPermissionsResult must match
     * that code.
     */
    fun showLocationPermissionPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.request_storage_permission_button_title)),
            activity.getString(R.string.request_location_permission_button_desc),
            activity.getString(R.string.ok),
            "",
            yesCallback = { requestLocationPermission(activity) }
        )
    }

    /**
     * Posted to the UI thread; showPopUp would also do that, so this adds one more hop.
     */
    fun showSmsRequestPopup(activity: Activity) {
        activity.runOnUiThread { buildSmsRequestPopup(activity) }
    }

    fun showStorageRequestPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.request_storage_permission_button_title)),
            activity.getString(R.string.request_storage_permission_button_desc),
            activity.getString(R.string.ok),
            "",
            yesCallback = { requestStoragePermission(activity) }
        )
    }

    /**
     * Warns once per check when an active network interface named "tun0" exists. The check can be
     * turned off for good through the ok_dont_show_again button, which writes false under the same
     * pref key. Example: up interfaces wlan0 and tun0 show the warning; wlan0 alone does not.
     */
    fun showVpnWarning(activity: Activity) {
        val prefs = G.getPrefs()
        val key = "checkUserUseVPN"
        val isEnabled = prefs.getBoolean(key, true)
        if (!isEnabled)
            return
        val list = ArrayList<String?>()
        // Interfaces that are down are skipped, so a configured but inactive tunnel does not
        // trigger the popup.
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            for (networkInterface in Collections.list(interfaces)) {
                if (!networkInterface.isUp) continue
                val nextInterface = networkInterface.name
                list.add(nextInterface)
            }
        } catch (ignored: Exception) {
        }
        if (isEnabled) {
            if (list.contains("tun0")) {
                val title = AppUtils.wrapRedFont(activity.getString(R.string.use_vpn_title))
                val desc = activity.getString(R.string.use_vpn_desc)
                showPopUp(
                    activity,
                    title,
                    desc,
                    activity.getString(R.string.ok_dont_show_again),
                    "",
                    yesCallback = { disableVpnCheck() }
                )
            }
        }
    }

    /**
     * Reuses R.layout.popup but builds the Dialog directly and sets its own texts and listeners,
     * so none of buildPopUp's rules (hidden cards, dismiss callback) apply. Neither button closes
     * the dialog; only outside touch or back does.
     */
    fun showUpdatePopup(activity: Activity) {
        val inflater = activity.layoutInflater
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val popUpLayout = inflater.inflate(R.layout.popup, null)
        dialog.setContentView(popUpLayout)
        dialog.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) dialog.show()

        val txtTitle = popUpLayout.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = popUpLayout.findViewById<TextView>(R.id.txtDesc)
        val txtYes = popUpLayout.findViewById<TextView>(R.id.txtYes)
        val txtNo = popUpLayout.findViewById<TextView>(R.id.txtNo)

        txtTitle.setText(R.string.update)

        txtDesc.setText(R.string.for_update_select_belw)

        txtYes.setText(R.string.direct)

        txtNo.setText(R.string.google_play)


        // The view argument is passed on but the handlers ignore it; both buttons go through
        // AppUtils fetch helpers.
        txtYes.setOnClickListener { view: View ->
            onDirectDownloadClick(activity, view)
        }
        txtNo.setOnClickListener { view: View -> onGooglePlayClick(activity, view) }
        AppUtils.applyInsets(popUpLayout as ViewGroup)
    }

    private fun buildSmsRequestPopup(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.request_storage_permission_button_title)),
            activity.getString(R.string.request_sms_permission_button_desc),
            activity.getString(R.string.ok),
            "",
            yesCallback = { requestSmsPermission(activity) }
        )
    }

    /**
     * Opens the system app details screen for this package, where permissions can be changed. The
     * new-task flag starts settings in its own task. The contact, phone, SMS and storage variants
     * below build the same intent.
     */
    private fun openCameraSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    private fun openContactSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    private fun openPhoneSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    private fun buildSmsRationale(activity: Activity) {
        showPopUp(
            activity,
            AppUtils.wrapRedFont(activity.getString(R.string.go_to_setting_sms_permission_button_title)),
            activity.getString(R.string.go_to_setting_sms_permission_button_desc),
            activity.getString(R.string.goto_setting),
            "",
            yesCallback = { openSmsSettings(activity) }
        )
    }

    private fun openSmsSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    private fun openStorageSettings(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    /**
     * The intent is built from targetActivity but started from sourceActivity; every caller here
     * passes the same activity for both.
     */
    private fun openLogIn(sourceActivity: Activity, targetActivity: Activity) {
        sourceActivity.startActivity(Intent(targetActivity, ActivityLogIn::class.java))
    }

    private fun openSignUp(sourceActivity: Activity, targetActivity: Activity) {
        sourceActivity.startActivity(Intent(targetActivity, ActivitySignUp::class.java))
    }

    /**
     * Checked when the button is pressed, not when the popup was shown, so a login in the meantime
     * skips the sheet.
     */
    private fun onLoginRequired(activity: Activity) {
        if (Login.isLoggedIn()) return
        showLogInOrSignUpPopup(activity)
    }

    /**
     * Runtime permission requests exist from API 23, so older devices skip this. Camera and
     * storage requests both use code 0, so a result handler must inspect the permissions array to
     * tell them apart.
     */
    private fun requestCameraPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(
                arrayOf<String?>(Manifest.permission.CAMERA),
                0
            )
        }
    }

    private fun requestContactsPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(
                arrayOf<String?>(Manifest.permission.READ_CONTACTS),
                4
            )
        }
    }

    private fun requestLocationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(
                arrayOf<String?>(Manifest.permission.ACCESS_FINE_LOCATION),
                3
            )
        }
    }

    /**
     * Delegates to AppUtils.shareFile; a null fileName is passed through unchanged.
     */
    private fun shareFile(activity: Activity, fileName: String?) {
        AppUtils.shareFile(activity, fileName)
    }

    /**
     * The key must stay identical to the one read in showVpnWarning; writing false there turns the
     * warning off on every later call.
     */
    private fun disableVpnCheck() {
        val prefs = G.getPrefs()
        val key = "checkUserUseVPN"
        prefs.edit().putBoolean(key, false).apply()
    }

    private fun onGooglePlayClick(activity: Activity, view: View?) {
        AppUtils.fetchAndOpenUrl(activity)
    }

    private fun onDirectDownloadClick(activity: Activity, view: View?) {
        AppUtils.fetchAndDownloadLink(activity)
    }

    /**
     * SEND_SMS is requested with code 1.
     */
    private fun requestSmsPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(
                arrayOf<String?>(Manifest.permission.SEND_SMS),
                1
            )
        }
    }

    private fun requestStoragePermission(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(
                arrayOf<String?>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                0
            )
        }
    }

    /**
     * The following one-liners forward to other entry points of this object under the names other
     * callers use.
     */
    fun showContactSupport(activity: Activity) = openContactUs(activity)

    fun launchCameraImport(activity: Activity) = showImportImagePopup(activity)

    // The person limit of free accounts leads to the purchase popup.
    fun showPersonLimit(activity: Activity) = showBuyPopup(activity)

    /**
     * Forwards to showBackUpAlert, which returns without a dialog unless all its account and date
     * conditions hold.
     */
    fun showPremiumDialog(activity: Activity) = showBackUpAlert(activity)

    fun hideLoading(activity: ActivityRoot) = activity.hideLoading()

    fun openSignUp(activity: Activity) = openSignUp(activity, activity)

    fun openContactUs(activity: Activity) {
        activity.startActivity(Intent(activity, ActivityContactUs::class.java))
    }

    /**
     * Shown at most once per app version: the pref key ends with the version code, so version 57
     * uses "showJoinUsPopup57" and an update brings the popup back. The flag is written before the
     * dialog is built, so a finishing activity still uses up the single showing.
     */
    fun showJoinTelegramPopup(activity: Activity) {
        val prefs = G.getPrefs()
        val key = "showJoinUsPopup" + G.getVersionCode()
        val isShowed = prefs.getBoolean(key, false)
        if (isShowed) {
            return
        }
        prefs.edit().putBoolean(key, true).apply()

        val inflater = activity.layoutInflater
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val popUpLayout = inflater.inflate(R.layout.join_telegram_channel_popup, null)
        dialog.setContentView(popUpLayout)
        dialog.setCanceledOnTouchOutside(true)
        // Here insets are applied before show, unlike the other dialogs in this object.
        AppUtils.applyInsets(popUpLayout as ViewGroup)
        if (!activity.isFinishing) dialog.show()
        // Before Lollipop, CardView adds padding to keep content off the rounded corners; turning
        // that off on both cards keeps the layout the same as on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val cardView = popUpLayout.findViewById<CardView>(R.id.cardView)
            val cardView2 = popUpLayout.findViewById<CardView>(R.id.cardView2)
            cardView.preventCornerOverlap = false
            cardView2.preventCornerOverlap = false
        }
        // A tap anywhere on the layout closes the dialog and opens the channel through
        // handleIranClick.
        popUpLayout.setOnClickListener { view: View ->
            handleIranClick(dialog, activity, view)
        }

        val telegramImg = popUpLayout.findViewById<ImageView>(R.id.telegram_img)

        // Converts the dimension from pixels back to a dp count and truncates it. For example, 300
        // px at density 2.0 gives dps = 150, which the animators then use directly as pixel
        // offsets.
        var dps =
            (activity.resources.getDimension(R.dimen._120sdp) / activity.resources.displayMetrics.density).toInt()

        // With dps = 150, integer division gives x1 = -37 and y1 = 37, a small move left and down
        // for the first step.
        var x1 = 0 - dps / 4
        // Animates the absolute "x" and "y" properties, so every step starts from fixed
        // coordinates rather than from where the image currently sits.
        var animTranslationX1 = ObjectAnimator.ofFloat(telegramImg, "x", 0f, (x1).toFloat())

        var y1 = 0 + dps / 4
        var animTranslationY1 = ObjectAnimator.ofFloat(telegramImg, "y", 0f, (y1).toFloat())

        // The second step runs from (x1, y1) to (dps, -dps), e.g. from (-37, 37) to (150, -150).
        val animTranslationX2 =
            ObjectAnimator.ofFloat(telegramImg, "x", x1.toFloat(), dps.toFloat())

        val animTranslationY2 =
            ObjectAnimator.ofFloat(telegramImg, "y", y1.toFloat(), -dps.toFloat())

        // The third step brings the image back to (0, 0); its start points are -dps on x and dps
        // on y.
        val animTranslationX3 =
            ObjectAnimator.ofFloat(telegramImg, "x", -dps.toFloat(), 0f)

        val animTranslationY3 =
            ObjectAnimator.ofFloat(telegramImg, "y", dps.toFloat(), 0f)

        // Create an OvershootInterpolator to add bounciness to the animations
        animTranslationX1.interpolator = OvershootInterpolator()
        animTranslationY1.interpolator = OvershootInterpolator()
        animTranslationX3.interpolator = OvershootInterpolator()
        animTranslationY3.interpolator = OvershootInterpolator()

        val animatorSet = AnimatorSet()

        // The first pair waits 500 ms after the set starts; each later pair starts when the
        // previous x animator ends.
        animatorSet.play(animTranslationX1)
            .with(animTranslationY1)

            .after(500)

        animatorSet.play(animTranslationX2)
            .with(animTranslationY2)
            .after(animTranslationX1)

        animatorSet.play(animTranslationX3)
            .with(animTranslationY3)
            .after(animTranslationX2)

        // setDuration gives every child animator 400 ms, so one full cycle takes about 500 + 3 ×
        // 400 = 1700 ms.
        animatorSet.setDuration(400)
        fun restartAnimation(animatorSet: Animator) {
            animatorSet.start()
        }
        // After each cycle the set restarts 1600 ms later, but only while the dialog is still
        // showing; once dismissed, the loop ends after the pending delay.
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(v: Animator) {
                try {
                    // Handler() binds to the looper of the thread running onAnimationEnd, which is
                    // the UI thread here.
                    Handler().postDelayed({ if (dialog.isShowing) restartAnimation(v) }, 1600)
                } catch (exc: Exception) {
                }
            }
        })
        animatorSet.start()
    }

    /**
     * Closes the dialog before handing "iran" to AppUtils.fetchAndOpenTelegram.
     */
    private fun handleIranClick(dialog: Dialog, activity: Activity, view: View) {
        dialog.dismiss()
        AppUtils.fetchAndOpenTelegram(activity, "iran")
    }

    /**
     * yes opens the saved file as a PDF, no shares it; closing without a button does neither.
     */
    fun showFileSavedPopup(activity: Activity, file: String?) {
        showPopUp(
            activity,
            activity.getString(R.string.file_saved),
            activity.getString(R.string.file_saved_select_blow_items),
            activity.getString(R.string.show_file),
            activity.getString(R.string.share),
            noCallback = { shareFile(activity, file) },
            yesCallback = { openPdfFile(activity, file) }
        )
    }

    /**
     * Any failure lands in the same toast: a null path makes File throw, a path outside the
     * provider's shared roots makes getUriForFile throw, and a missing PDF viewer makes
     * startActivity throw.
     */
    private fun openPdfFile(activity: Activity, pdfPath: String?) {
        try {
            val file = File(pdfPath)

            // Get content URI with FileProvider
            val contentUri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".provider",
                file
            )

            // Create intent with explicit URI and MIME type
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(contentUri, "application/pdf")
                // Grants the viewer read access to this content URI only; assigning flags replaces
                // any earlier ones.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            }

            activity.startActivity(intent)

        } catch (e: Exception) {
            AppUtils.showStringResToast(R.string.no_application_found_to_show_pdf)
        }
    }

    /**
     * Suggests a backup only to logged-in users with a local premium flag but no server premium,
     * and not to marketer logins. It shows at most once per date value: the date is stored before
     * the popup appears, so a second call on the same day returns early.
     */
    fun showBackUpAlert(activity: Activity) {
        if (!Login.isLoggedIn()) {
            return
        }
        val premiumBase = PremiumManager
        if (!premiumBase.isPremiumLocal()) {
            return
        }
        if (premiumBase.isPremiumServer()) {
            return
        }
        if (Login.isLogAsMarketer())
            return

        val prefs = G.getPrefs()
        var lastShow: Long = prefs.getLong("lastShowBackUpAlertDate", 0)
        val nowShamsi = AppUtils.getShamsiDateAsLong()
        // Only equality is compared, so any change in the returned date value allows one more
        // showing.
        if (lastShow == nowShamsi)
            return
        prefs.edit().putLong("lastShowBackUpAlertDate", nowShamsi)
            .apply()
        val title = AppUtils.wrapRedFont(activity.getString(R.string.back_up))
        val desc = activity.getString(R.string.you_have_silver_subscribe_get_back_up_file)
        showPopUp(
            activity,
            title,
            desc,
            activity.getString(R.string.get_back_up),
            activity.getString(R.string.not_now),
            yesCallback = { exportBackupZip(activity) }
        )
    }

    private fun exportBackupZip(activity: Activity) {
        ExporterZIP.startExport(activity)
    }

    /**
     * Login comes first: logged-out users get the please-login prompt and guests get the login or
     * sign-up choice; only other accounts see the purchase dialog.
     */
    fun showBuyPopup(activity: Activity) {
        if (!Login.isLoggedIn()) {
            showPleaseLoginPopup(activity)
            return
        }
        if (Login.isQuest()) {
            showQuestUserPopup(activity)
            return
        }
        val builder = AlertDialog.Builder(activity)

        val inflater = activity.layoutInflater
        val layout = inflater.inflate(R.layout.popup_buy_new, null)
        builder.setView(layout)
        val alert = builder.create()
        alert.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alert.window!!.attributes.windowAnimations = R.style.DialogStyle
        alert.setCanceledOnTouchOutside(true)
        if (!activity.isFinishing) alert.show()
        val lyttxtFab = layout.findViewById<TextView>(R.id.txtFab)
        // The icon width is measured with the layout's original text size, before the size is
        // changed below, and sets the gradient's end point.
        val textWidth: Float = lyttxtFab.paint.measureText(
            activity.getString(
                R.string.ic_lin_diamond
            )
        )

        // The gradient runs diagonally from (0, 0) to (textWidth, textSize); CLAMP repeats the
        // edge colors beyond that box.
        val textShader: Shader = LinearGradient(
            0F, 0F, textWidth, lyttxtFab.textSize,
            intArrayOf(Color.parseColor("#e53935"), Color.parseColor("#344955")), null, Shader.TileMode.CLAMP
        )
        lyttxtFab.paint.shader = textShader

        val lytTitle = layout.findViewById<TextView>(R.id.txtTitle)
        val lytDesc = layout.findViewById<TextView>(R.id.txtDesc)

        lyttxtFab.setText(activity.getText(R.string.ic_lin_diamond))
        lyttxtFab.textSize = AppUtils.getDimensionDp(R.dimen._24sdp)
        lytTitle.setText(activity.getText(R.string.increase_accessablity))
        val premiumBase = PremiumManager
        // The description is chosen in this order: local premium first, then server premium, then
        // unlimited local, else the default text; a user matching several gets the first match.
        if (premiumBase.isPremiumLocal())
            lytDesc.setText(activity.getText(R.string.buy_popup_title_change_subscribe))
        else if (premiumBase.isPremiumServer())
            lytDesc.setText(activity.getText(R.string.buy_popup_title_gold_extend))
        else if (premiumBase.isPremiumLocalUnlimited())
            lytDesc.setText(activity.getText(R.string.buy_popup_title_silver_to_gold))
        else
            lytDesc.setText(activity.getText(R.string.buy_popup_title))

        val txtYes = layout.findViewById<View>(R.id.txtYes)
        txtYes.setOnClickListener { view: View -> onBuyClick(activity, alert, view) }

        AppUtils.applyInsets(layout as ViewGroup)
    }

    /**
     * The purchase screen opens and the dialog closes in every case; a logged-out user also gets
     * the please-login prompt first.
     */
    private fun onBuyClick(activity: Activity, alert: AlertDialog, view: View?) {
        if (!Login.isLoggedIn()) {
            showPleaseLoginPopup(activity)
        }
        activity.startActivity(
            Intent(activity, ActivityActivationNew::class.java)
        )
        alert.dismiss()
    }

}
