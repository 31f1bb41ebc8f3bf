/*
 * Scans a barcode with ZXingScannerView in one of two ways: a full-screen portrait activity that
 * hands the text back to its caller as an activity result, or a dialog over a running ActivityRoot
 * that passes the text to a callback. Both set up the scanner frame, let a button toggle the
 * flash, and start the camera only once the scanner is on screen. The activity ties the camera to
 * onResume and onPause. The dialog stops it on a result, on dismissal, or when the host invokes
 * its pauseWork.
 */
package tools.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import app.adin.supermarket.R
import tools.AppUtils
import tools.PopUps
import tools.barcodescanner.ZXingScannerView

class ActivityBarCodeScaner : ActivityRoot() {

    /**
     * Assigned in onCreate; onResume and onPause rely on that, since reading a lateinit before
     * assignment throws.
     */
    lateinit var mScannerView: ZXingScannerView

    /**
     * Holds the flash state the button last set, so each tap can choose the next state and icon
     * without reading the view.
     */
    private var flashOn: Boolean = false
    /**
     * True until the first window focus gain, so the icon shake runs once per activity instance.
     */
    private var animationPlayed: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_bar_code)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setTitleText(getString(R.string.scan_barcode))
        bindEnabled = false

        findViewById<View>(R.id.txtRight).visibility = View.GONE

        mScannerView = findViewById<ZXingScannerView>(R.id.scanerView)
        mScannerView.setSquareViewFinder(true)
        mScannerView.setAutoFocus(true)
        mScannerView.setAspectTolerance(0.5f)
        mScannerView.setBorderAlpha(0.5f)
        mScannerView.setBorderStrokeWidth(AppUtils.getDimensionDp(R.dimen._20sdp).toInt())
        mScannerView.setBorderLineLength(AppUtils.getDimensionDp(R.dimen._130sdp).toInt())
        mScannerView.setBorderCornerRadius(AppUtils.getDimensionDp(R.dimen._16sdp).toInt())
        mScannerView.setBorderColor(Color.parseColor("#FAAB1A"))

        // Flash starts off, matching the light-off icon set just below.
        flashOn = false
        val txtFab = findViewById<TextView>(R.id.txtFab)
        txtFab.setText(R.string.ic_light_off)
        findViewById<View>(R.id.fab).setOnClickListener {
            // Flips the view's flash, the icon and flashOn together so the three stay in step.
            if (flashOn) {
                mScannerView.flash = false
                txtFab.setText(R.string.ic_light_off)
                flashOn = false
            } else {
                mScannerView.flash = true
                txtFab.setText(R.string.ic_light_on)
                flashOn = true
            }
        }

        // A decoded value goes into the "barCode" extra with RESULT_OK, and the activity closes,
        // so the caller receives exactly one result.
        mScannerView.setResultWork1 {
            val returnIntent = Intent()
            returnIntent.putExtra("barCode", it)
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
    }

    /**
     * Paired with stopCamera in onPause, so the camera runs only while the activity is resumed.
     */
    public override fun onResume() {
        super.onResume()
        mScannerView.setAspectTolerance(0.5f)
        mScannerView.startCamera()
        findViewById<View>(R.id.fab).requestFocus()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Checking animationPlayed stops later focus changes, such as a dialog closing, from
        // replaying the shake.
        if (hasFocus && animationPlayed) {
            animationPlayed = false
            val slow = AnimationUtils.loadAnimation(activityRef, R.anim.shake_slow)
            findViewById<View>(R.id.barcodeIcon).startAnimation(slow)
            findViewById<View>(R.id.fab).requestFocus()
        }
    }

    /**
     * Frees the camera each time the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        mScannerView.stopCamera()
    }

    companion object {
        /**
         * open and start only forward to startScan.
         */
        fun open(activity: Activity, work: (String) -> Unit) = startScan(activity, work)
        fun start(activity: Activity, work: (String) -> Unit) = startScan(activity, work)

        /**
         * activity must be an ActivityRoot, because it is cast to one to set pauseWork. The
         * callback receives the text after the camera stops and the dialog closes.
         */
        fun startScan(activity: Activity, work: (String) -> Unit) {
            val view = activity.layoutInflater.inflate(R.layout.popup_scaner, null)
            val d = PopUps.createDialog(activity, view)

            // A finishing activity cannot host the dialog, so it is only shown when the activity
            // is not finishing.
            if (!activity.isFinishing) {
                d.show()
            }
            d.setCanceledOnTouchOutside(false)

            // Cleared when the popup is dismissed
            var mScannerView = view.findViewById<ZXingScannerView>(R.id.scanerView)
            mScannerView.setSquareViewFinder(true)
            mScannerView.setShouldScaleToFill(true)
            mScannerView.setAutoFocus(true)
            mScannerView.setBorderAlpha(0.5f)
            mScannerView.setAspectTolerance(0.5f)
            mScannerView.setSquareViewFinder(true)
            mScannerView.setBorderStrokeWidth(AppUtils.getDimensionDp(R.dimen._3sdp).toInt())
            mScannerView.setBorderLineLength(AppUtils.getDimensionDp(R.dimen._10sdp).toInt())
            mScannerView.setBorderCornerRadius(AppUtils.getDimensionDp(R.dimen._16sdp).toInt())
            mScannerView.setBorderColor(Color.parseColor("#FAAB1A"))

            // The camera stops before dismiss, so it has already stopped when the dismiss listener
            // calls stopCamera again.
            mScannerView.setResultWork1 { txt ->
                mScannerView.stopCamera()
                d.dismiss()
                work(txt)
            }

            // Here the flash state is read from the view itself rather than from a separate field.
            val txtFab = view.findViewById<TextView>(R.id.txtFab)
            txtFab.setText(R.string.ic_light_on)
            view.findViewById<View>(R.id.fab).setOnClickListener {
                if (mScannerView.flash) {
                    mScannerView.flash = false
                    txtFab.setText(R.string.ic_light_on)
                } else {
                    mScannerView.flash = true
                    txtFab.setText(R.string.ic_light_off)
                }
            }
            // Nulling the local reference makes the safe calls in this listener and in pauseWork
            // skip the camera after dismissal.
            d.setOnDismissListener {
                mScannerView?.stopCamera()
                mScannerView = null
            }
            (activity as ActivityRoot).pauseWork = {
                mScannerView?.stopCamera()
                if (!activity.isFinishing) {
                    // Reached only when the host invokes pauseWork; the camera stops even if the
                    // activity is finishing.
                    d.dismiss()
                }
            }
            if (!activity.isFinishing) {
                d.show()
            }
            AppUtils.prepareViews((view as ViewGroup))
            // The camera starts last, after the view is set up, the dialog shown and prepareViews
            // applied.
            mScannerView.startCamera()
        }
    }
}
