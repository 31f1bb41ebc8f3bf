/*
 * Sends a text message to one number and reports progress to an optional listener. sendSms records
 * the number, posts onStart, stops early without telephony or SMS permission, then registers this
 * object for sent and delivered actions ending in the number. onReceive maps result codes for
 * those actions to listener calls. Set the listener before sendSms so onStart reaches it.
 */
package ir.zallemex.supermarket.sms

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.telephony.SmsManager
import app.adin.supermarket.R
import tools.AppUtils
import tools.PopUps

open class SmsSender : BroadcastReceiver() {
    private var listener: SmsResultListener? = null
    private val sentAction = "SMS_SENT"
    private val deliveredAction = "SMS_DELIVERED"
    /**
     * onReceive builds the expected action names from this, so one instance follows one number at
     * a time.
     */
    private var phoneNumber = ""

    private fun notifyStarted() {
        listener?.onStart()
    }

    fun isTelephonyAvailable(activity: Activity): Boolean {
        val packageManager = activity.getPackageManager()
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }


    fun sendSms(activity: Activity, phoneNumber: String, message: String?) {
        this.phoneNumber = phoneNumber
        // onStart is posted before the checks below, so the listener hears it even when sending
        // stops early.
        activity.runOnUiThread {
            notifyStarted()
        }

        if (!isTelephonyAvailable(activity)) {
            PopUps.showPopUp(
                activity,
                activity.getString(R.string.attention),
                activity.getString(R.string.cant_send_sms)
            )
            return
        }

        if (!AppUtils.checkSmsPermission(activity)) {
            return
        }

        //the pending intents that are fired when the message is sent. The phone number is added
        // to the action string so that we can differentiate between SMSes being sent to more
        // than one phone number
        val sentPI = PendingIntent.getBroadcast(
            activity,
            0,
            Intent("$sentAction$phoneNumber"),
            0
        )
        val deliveredPI = PendingIntent.getBroadcast(
            activity,
            0,
            Intent("$deliveredAction$phoneNumber"),
            0
        )

        //this receiver listens for both pending intents; the phone number is appended here too
        activity.registerReceiver(this, IntentFilter("$sentAction$phoneNumber"));
        activity.registerReceiver(
            this,
            IntentFilter("$deliveredAction$phoneNumber")
        )

        // divideMessage splits long text into parts; the sent and delivered intents are handed
        // over in lists because the multipart call takes lists.
        val sms = SmsManager.getDefault()
        val parts = sms.divideMessage(message)
        val sents = ArrayList<PendingIntent>()
        sents.add(sentPI)
        val delivereds = ArrayList<PendingIntent>()
        delivereds.add(deliveredPI)
        sms.sendMultipartTextMessage(phoneNumber, null, parts, sents, delivereds)

    }

    fun setResultListener(smsResult: SmsResultListener) {
        this.listener = smsResult
    }

    fun unregister(activity: Activity) {
        try {
            // Removes both filter registrations at once; the exception thrown when this receiver
            // is not registered is swallowed, so a second call does nothing.
            activity.unregisterReceiver(this)
        } catch (ignored: Exception) {
        }
    }

    override fun onReceive(context: Context, intent: Intent) {

        // For number 12345 the sent action is SMS_SENT12345; result codes not listed below trigger
        // no callback.
        if (intent.action == sentAction + phoneNumber) {
            when (resultCode) {
                Activity.RESULT_OK -> listener?.onSent()
                SmsManager.RESULT_ERROR_GENERIC_FAILURE -> listener?.onSendFailed()
                SmsManager.RESULT_ERROR_NO_SERVICE -> listener?.onSendFailed()
                SmsManager.RESULT_ERROR_NULL_PDU -> listener?.onSendFailed()
                SmsManager.RESULT_ERROR_RADIO_OFF -> listener?.onSendFailed()
            }
        } else if (intent.action == deliveredAction + phoneNumber) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    listener?.onDelivered()
                }
                Activity.RESULT_CANCELED -> listener?.onDeliveryFailed()
            }
        }

    }

    /**
     * onStart comes from sendSms; the other four come from onReceive.
     */
    interface SmsResultListener {
        fun onStart()
        fun onSent()
        fun onSendFailed()
        fun onDelivered()
        fun onDeliveryFailed()
    }
}
