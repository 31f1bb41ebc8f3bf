/*
 * Gathers helpers for a Persian-language Android app: converting dates between Gregorian and
 * Jalali, parsing numbers typed with Persian digits and separators, copying files, checking
 * permissions, showing toasts and wait dialogs, and styling fonts across whole view trees. Most UI
 * helpers reach the foreground activity through ActivityRoot.currentActivity, so one must be set
 * before they run. Each contact-us flow runs in the same order: open a wait dialog, queue a Volley
 * POST built from getCommonParams plus a type field, let a nested request class pull one JSON
 * field from the reply, then dismiss the dialog and act on that string. The update path chains
 * fetchAndDownloadLink, downloadAndInstallApk and saveAndInstallApk, and the last checks the
 * downloaded package's signer before offering to install it. The block near the end maps many
 * other names onto these members.
 */
package tools

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.Html
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import app.adin.supermarket.R

import com.rey.material.app.BottomSheetDialog

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkError
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.rey.material.widget.CheckBox
import com.thefinestartist.finestwebview.FinestWebView

import ir.zallemex.supermarket.G

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigDecimal
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import saman.zamani.persiandate.PersianDate

import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.calender.JalaliDate
import tools.custom_views.BottomView
import tools.custom_views.InputView
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.StatusTextView

object AppUtils{

    /**
     * Recomputed on every read: today's Gregorian date, formatted yyyy-MM-dd in the default locale
     * and split on '-' into year, month and day strings. The JvmName gives the JVM getter a
     * different name, so it does not clash with getGregorianDateParts() further down, which would
     * otherwise compile to the same signature.
     */
    @get:JvmName("gregorianDatePartsValue")
    val gregorianDateParts: Array<String> get() = SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(Date()).split("-").toTypedArray()
    /**
     * Splits getShamsiDate() on '/', so the parts are always a four-digit year and a two-digit
     * month and day. It is renamed on the JVM for the same reason as the property above, to avoid
     * a clash with getShamsiDateParts().
     */
    @get:JvmName("shamsiDatePartsValue")
    val shamsiDateParts: Array<String> get() = getShamsiDate().split("/").toTypedArray()

    /**
     * Starts from "yyyy/MM/dd - HH:mm:ss". Removing the spaces, slashes and colons leaves
     * "yyyyMMdd-HHmmss", and the last replace turns that dash into an underscore, which gives
     * "yyyyMMdd_HHmmss".
     */
    fun getTimestampFileName():String{
        return getDateTimeString().replace(" ","").replace("/","").replace(":","").replace("-","_")
    }

    /**
     * getShamsiDate zero-pads its month and day, so the digits read as yyyyMMdd. Comparing these
     * longs numerically therefore gives the same order as comparing the dates.
     */
    fun getShamsiDateAsLong(): Long{
        return getShamsiDate().replace("/","").toLong()
    }

    /**
     * The date comes first and the time second, joined by " - ". parseDateTimeToLong depends on
     * this layout, because it keeps only the text before the first '-'.
     */
    fun getDateTimeString(): String{
        return "${getShamsiDate()} - ${getCurrentTime()}"
    }

    /**
     * Here the time comes first, so parseDateTimeToLong on this string would keep the time digits
     * instead of the date.
     */
    fun getTimeDateString(): String{
        return "${getCurrentTime()} - ${getShamsiDate()}"
    }

    /**
     * Gives slash-separated Gregorian parts. getShamsiDate splits this on '/' and parses each part
     * as an Int.
     */
    fun getGregorianDateSlashed(): String{
        return SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(Date()).replace("-","/")
    }

    /**
     * Opens a chooser over apps that handle mailto: links. The subject is fixed, and the body
     * carries the app version from G.getVersionCode().
     */
    fun sendEmail(activity: Activity, email: String?) {
        Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)).apply {
            putExtra(Intent.EXTRA_SUBJECT, "Subject")
            putExtra(Intent.EXTRA_TEXT,  "${activity.getString(R.string.send_from_shop_manager_app_version)} : ${G.getVersionCode()}")
            activity.startActivity(Intent.createChooser(this, activity.getString(R.string.send_email)))
        }
    }

    /**
     * Both null and the literal text "null", which appears when a null is turned into a string,
     * give "". Persian digits become ASCII and '/' becomes '.', so "۱۲/۵" turns into "12.5". Every
     * parse* helper below depends on this step.
     */
    fun normalizeNumberString(numberString :String?):String{
        if (numberString==null) return ""
        if (numberString=="null") return ""
        return numberString.replace("۰","0").replace("۱","1").replace("۲","2")
            .replace("۳","3").replace("۴","4").replace("۵","5")
            .replace("۶","6").replace("۷","7").replace("۸","8")
            .replace("۹","9").replace("/",".")
    }

    /**
     * Null gives "". Replacing in the order 0..9 is safe because the Persian digits it writes are
     * not ASCII and are never matched again. For example, "12:30" becomes "۱۲:۳۰".
     */
    fun toPersianDigits(text: String?): String {
        return text?.replace("0","۰")?.replace("1","۱")?.replace("2","۲")
            ?.replace("3","۳")?.replace("4","۴")?.replace("5","۵")
            ?.replace("6","۶")?.replace("7","۷")?.replace("8","۸")
            ?.replace("9","۹") ?: ""
    }

    /**
     * Matches the text literally (no regex) and replaces only the first occurrence. For example,
     * ("a-b-c", "-", "+") gives "a+b-c". When toReplace is not found, the input comes back
     * unchanged. An empty toReplace is found at index 0, so the replacement is put in front of the
     * input.
     */
    fun replaceFirst(string: String, toReplace: String, replacement: String): String {
        val startPos = string.indexOf(toReplace)
        if (startPos > -1) {
            val startStr = string.substring(0, startPos)
            val endStr = string.substring(startPos + toReplace.length)
            return startStr + replacement + endStr
        }
        return string
    }

    fun hasStoragePermission(context: Context): Boolean {
        var perm = true
        // Runtime permissions only exist from API 23 on. On older devices this always returns
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            val res = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (res != PackageManager.PERMISSION_GRANTED) {
                perm = false
            }
        }
        return perm
    }

    fun copyFile(src: File?, dst: File?): Unit {
        // use() closes both streams even when the copy throws. Any failure shows a toast and is
        // not thrown, so the caller gets Unit whether or not the copy worked.
        try {
            FileInputStream(src).use { inStream ->
                FileOutputStream(dst).use { outStream ->
                    val inChannel: FileChannel = inStream.channel
                    val outChannel: FileChannel = outStream.channel
                    // Copies the whole source length, starting at offset 0, from one channel to
                    // the other.
                    inChannel.transferTo(0, inChannel.size(), outChannel)
                }
            }
        } catch (e: Exception) {
            showStringResToast(R.string.error_save_file)
        }
    }

    fun copyDirectory(sourceLocation: File, targetLocation: File) {
        // Directories are recreated at the target and walked child by child. Each file is streamed
        // in 1 KB chunks, and FileOutputStream overwrites a target file that already exists.
        if (sourceLocation.isDirectory) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs()
            }
            val children = sourceLocation.list()
            val length = sourceLocation.listFiles().size
            for (i in 0 until length) {
                copyDirectory(File(sourceLocation, children[i]), File(targetLocation, children[i]))
            }
        } else {
            FileInputStream(sourceLocation).use { inputStream ->
                FileOutputStream(targetLocation).use { out ->
                    // Copy the bits from input stream to output stream
                    val buf = ByteArray(1024)
                    var len: Int
                    // read returns -1 at the end of the stream, so the loop stops there. A read of
                    // 0 bytes would also stop it.
                    while ((inputStream.read(buf).also { len = it }) > 0) {
                        out.write(buf, 0, len)
                    }
                }
            }
        }

    }

    fun deleteRecursively(fileOrDirectory: File): Boolean {
        // Children are deleted first, because File.delete fails on a directory that still has
        // entries.
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles().forEach { child ->
                deleteRecursively(child)
            }
        }
        // The result reflects only the delete of the top-level entry. Failures on children are not
        // reported.
        return fileOrDirectory.delete()
    }

    fun saveBitmapToFile(bitmap: Bitmap?, fileName: String?) {
        // A null bitmap does nothing. The image directory is created if it is missing, and an
        // existing file with the same name is removed before the JPEG is written at quality 60.
        if (bitmap==null) return
        val dir = File(G.getImageDir())
        dir.mkdirs()
        val file = File(dir, fileName)
        if (file.exists()) file.delete()
        try {
            val fOut = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut)
            fOut.flush()
            fOut.close()
            // Stamps the file with the current time after it has been written. Any write failure
            // shows a toast instead of throwing.
            file.setLastModified(System.currentTimeMillis())
        } catch (e: Exception) {
            showStringResToast(R.string.error_save_image)
        }

    }

    fun copyToClipboard(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is the app name and the clip content is the plain text.
        val clip = ClipData.newPlainText("${context.getString(R.string.app_name)}", text)
        clipboard.setPrimaryClip(clip)
    }

    fun getCurrentTime(): String {
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        val min = cal.get(Calendar.MINUTE)
        val sec = cal.get(Calendar.SECOND)
        // Zero-pads each field of the 24-hour clock in the default time zone, so 9:05:07 becomes
        // "09:05:07".
        return (if (hour < 10) "0$hour" else "$hour") + ":" +
                (if (min < 10) "0$min" else "$min") + ":" +
                (if (sec < 10) "0$sec" else "$sec")
    }

    fun sendSms(context: Context, number: String, smsText: String?) {
        try {
            // smsto: opens a messaging app with the number filled in, and the text goes in the
            // sms_body extra. If no app can handle it, a toast is shown instead of a crash.
            val smsIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$number"))
            smsIntent.putExtra("sms_body", smsText)
            context.startActivity(smsIntent)
        } catch (e: Exception) {
            showStringResToast(R.string.no_application_found_for_send_sms)
        }
    }

    fun formatThousands(value: String): String {
        var value = value
        // The tokenizer splits on '.', and integer and fraction are separated only when there are
        // at least two tokens. "1234.5" gives "1234" and "5", while "1234." is a single token and
        // keeps its trailing dot.
        val lst = StringTokenizer(value, ".")
        var decimal = ""
        val t = lst.countTokens()
        if (t > 1) {
            value = lst.nextToken()
            decimal = lst.nextToken()
        }
        var temp = ""
        var counter = 0
        var p_str = value
        val chunk=3
        var i = p_str.length - 1
        // A trailing '.' is kept while grouping, so "1234." becomes "1,234.". A user who has just
        // typed the decimal point does not lose it.
        if (p_str.isNotEmpty() && p_str[p_str.length - 1] == '.') {
            i--
            temp = "."
        }
        // Walks from the rightmost digit and puts a comma in front of every third digit. "1234567"
        // becomes "1,234,567".
        while (i >= 0) {
            if (counter == chunk) {
                temp = "," + temp
                counter = 0
            }
            temp = p_str[i].toString() + temp
            counter++
            i--
        }
        // Only the first fraction token is added back, unchanged: "1234567.89" gives
        // "1,234,567.89".
        if (decimal.isNotEmpty()) return "$temp.$decimal"
        return temp
    }

    fun dialNumber(context: Context, number: String) {
        // An empty number shows a toast and does not open the dialer.
        if (number.isEmpty()){
            showStringResToast(R.string.number_not_insert)
            return
        }
        val numberString =
            "tel:$number"
        // ACTION_DIAL only fills in the dialer and places no call, so it needs no call permission.
        val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(numberString))
        context.startActivity(callIntent)
    }

    /**
     * Walks the direct children of viewGroup and sets a typeface on each TextView. When
     * forceTextSizeChange is true, it also scales text by the user's size setting. Nested groups
     * are switched to RTL and visited recursively. Views that are neither TextView nor ViewGroup
     * are skipped, and the root's own layout direction is left as it is.
     */
    fun applyFontsToViews(viewGroup: ViewGroup,forceTextSizeChange: Boolean = true) {
        val farsiNumber = G.getPrefs().getBoolean("faNumbersInApp", true)
        val childs = viewGroup.childCount
        var scale = 1f
        // The setting is a percentage, so 120 gives a scale of 1.2. With forceTextSizeChange false
        // the scale stays 1, and only typefaces change.
        if (forceTextSizeChange) scale=G.getPrefs().getFloat("textSize", 100f)/100
        // scaledDensity converts pixel sizes back to sp for applyFontToView.
        val density = G.context().resources.displayMetrics.scaledDensity
        for (i in 0 until childs) {
            val nodeAt = viewGroup.getChildAt(i)
            // CheckBox must be tested before TextView, because it is a TextView too (it is passed
            // to applyFontToView) and would otherwise take the plain branch. Here it is forced
            // left-to-right (0) with start gravity.
            when (nodeAt) {
                is CheckBox -> {
                    nodeAt.setLayoutDirection(0)
                    nodeAt.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
                    applyFontToView(density, farsiNumber, scale, nodeAt)
                }
                is ViewGroup -> {
                    // Every nested group is set to RTL (1) before its own children are styled.
                    nodeAt.setLayoutDirection(1)
                    applyFontsToViews(nodeAt, forceTextSizeChange)
                }
                is TextView -> {
                    applyFontToView(density, farsiNumber, scale, nodeAt)
                }
            }
        }
    }

    /**
     * The view's plain tag chooses the typeface. A null tag, "l", "en" or any other tag gets
     * G.getFontIranLEn(), "m" gets G.getFontIranMEn(), and "icon" gets G.getFontIcon() and is
     * never scaled. createBottomSheetItem sets these tags ahead of time.
     */
    private fun applyFontToView(density: Float, farsiNumber: Boolean, scale: Float, nodeAt: TextView){
        val type = nodeAt.tag as String?
        val textSize = nodeAt.textSize / density
        // Read before any write below. Once R.string.tag holds "set", later passes over the same
        // view skip the resize, so reapplying fonts to a tree does not compound the scale.
        val setKey = nodeAt.getTag(R.string.tag) != null && nodeAt.getTag(R.string.tag)=="set"
        when {
            type == null -> {
                nodeAt.typeface = G.getFontIranLEn()
                if (scale != 1f) {
                    nodeAt.setTag(R.string.tag, "set")
                    if (!setKey) nodeAt.setTextSize(textSize * scale)
                }
            }
            type.equals("icon", ignoreCase = true) -> nodeAt.typeface = G.getFontIcon()
            type.equals("l", ignoreCase = true) -> {
                nodeAt.typeface = G.getFontIranLEn()
                if (scale != 1f) {
                    nodeAt.setTag(R.string.tag, "set")
                    if (!setKey) nodeAt.setTextSize(textSize * scale)
                }
            }
            type.equals("m", ignoreCase = true) -> {
                nodeAt.typeface = G.getFontIranMEn()
                if (scale != 1f) {
                    nodeAt.setTag(R.string.tag, "set")
                    if (!setKey) nodeAt.setTextSize(textSize * scale)
                }
            }
            type.equals("en", ignoreCase = true) -> {
                nodeAt.typeface = G.getFontIranLEn()
                if (scale != 1f) {
                    if (!setKey) nodeAt.setTextSize(textSize * scale)
                    nodeAt.setTag(R.string.tag, "set")
                }
            }
            else -> {
                nodeAt.typeface = G.getFontIranLEn()
                if (scale != 1f) {
                    nodeAt.setTag(R.string.tag, "set")
                    if (!setKey) nodeAt.setTextSize(textSize * scale)
                }
            }
        }
    }

    private fun showLegacyToast(s:String?,toastLenght:Int){
        // This path runs only below API 30, where the default toast still has a view whose first
        // child is its TextView, so that view can be restyled.
        val toast = Toast.makeText(G.context(), s, toastLenght)
        val layout=toast.view as ViewGroup
        layout.setBackgroundResource(R.drawable.toast_bg)
        val txt=layout.getChildAt(0) as TextView
        // _12sdp returns pixels, so the unit is given as COMPLEX_UNIT_PX.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,G.context().resources.getDimension(R.dimen._12sdp))
        txt.setTypeface(G.getFontIranL())
        txt.setGravity(Gravity.CENTER)
        txt.setTextColor(Color.parseColor("#eeeeee"))
        toast.show()
        // The size is resized after show(), reading back the pixel size that was just set. For
        // example, 36 px at scaledDensity 3 is 12 sp, and a 120 setting makes it 14.4 sp.
        val textSize = txt.textSize
        val scale = G.getPrefs().getFloat("textSize", 100f)/100
        if (scale==1f) return
        val density = G.context().resources.displayMetrics.scaledDensity
        txt.setTextSize(textSize/density*scale)
    }

    fun showStringResToast(id:Int){
        // Resolves the text through ActivityRoot.currentActivity, so a foreground activity must
        // exist.
        showMessage(ActivityRoot.currentActivity.getString(id))
    }

    fun showMessage(s:String?){
        showMessageOnUiThread(s,Toast.LENGTH_SHORT)
    }

    fun showMessageOnUiThread(s:String?,toastLenght:Int){
        // Both branches post to the UI thread, so this can be called from Volley callbacks or
        // background threads. From API 30 on, the custom-view toast is used and toastLenght has no
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)  ActivityRoot.currentActivity.runOnUiThread { showToastView(s)}
        else  ActivityRoot.currentActivity.runOnUiThread { showLegacyToast(s,toastLenght) }
    }

    private fun showToastView(s:String?){
        // Builds a toast from R.layout.toast, applies the app fonts, and shows it with
        // LENGTH_LONG.
        val inflater = ActivityRoot.currentActivity.layoutInflater
        val layout = inflater.inflate(R.layout.toast, ActivityRoot.currentActivity.findViewById<ViewGroup>(R.id.custom_toast_container))
        applyFontsToViews(layout as ViewGroup)
        val text = layout.findViewById<View>(R.id.text) as TextView
        text.text = s
        val toast = Toast(ActivityRoot.currentActivity)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }

    fun getViewBounds(view: View): RectF {
        val l = IntArray(2)
        // Returns screen coordinates that start at the view's top-left corner and extend by its
        // measured size. A view at (10, 20) measuring 100×50 gives RectF(10, 20, 110, 70).
        view.getLocationOnScreen(l)
        val x = l[0].toFloat()
        val y = l[1].toFloat()
        l[0] += view.measuredWidth
        l[1] += view.measuredHeight
        return RectF(x, y, l[0].toFloat(), l[1].toFloat())
    }

    fun showBottomSheet(activity: Activity?, sheetDialog: BottomSheetDialog, sheetView: View?) {
        // heightParam(-2) is WRAP_CONTENT. The sheet animates in over 300 ms and out over 200 ms.
        sheetDialog.contentView(sheetView).heightParam(-2).cancelable(true)
            .inInterpolator(DecelerateInterpolator()).outInterpolator(DecelerateInterpolator())
            .inDuration(300).outDuration(200).show()
        // When animations are on, the BottomView card is hidden and expanded 200 ms later, and
        // tapping the BottomView dismisses the sheet. sheetView must be a non-null ViewGroup,
        // because it is cast for font styling after this block.
        if (G.isRunAnimations()) {
            val bottomView = sheetView!!.findViewById<BottomView>(R.id.bottomView)
            bottomView.cardView.visibility = View.GONE
            bottomView.postDelayed({ bottomView.expand() }, 200L)
            bottomView.setOnClickListener { sheetDialog.dismiss() }
        }
        applyFontsToViews(sheetView as ViewGroup)
    }

    fun fetchAndDownloadLink(activity: Activity) {
        // Both checks run before any network call. This way no link is fetched unless storage
        // access and, from API 26, installing from unknown sources are both allowed.
        if (!checkStoragePermission(activity)) return
        if (Build.VERSION.SDK_INT >= 26) {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                showInstallPermissionDialog(activity)
                return
            }
        }
        val dialog = createWaitDialog(activity)
        val responceListener = Response.Listener<String> {
            dismissSafely(dialog)
            // ContactUsDirectDownloadRequest returns "" when the "url" field is missing. The
            // length check treats that case, and any one-character value, as "no link".
            if (it.length < 2) {
                showStringResToast(R.string.download_link_not_found)
                return@Listener
            }
            downloadAndInstallApk(activity, it)
        }
        val errorListener = Response.ErrorListener { error -> handleRequestError(error);dismissSafely(dialog) }
        val request = ContactUsDirectDownloadRequest("https://www.shop-service.example/app/store/actions.php", responceListener, errorListener)
        // Volley's DefaultRetryPolicy here sets a 35 s first timeout, one retry, and a backoff
        // multiplier of 1. The timeout grows by itself times the multiplier, so the retry waits 70
        // s.
        request.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        G.getApp().addToQueue(request, "")
    }

    fun fetchAndSendEmail(activity: Activity) {
        val dialog = createWaitDialog(activity)
        val responceListener = Response.Listener<String> {
            dismissSafely(dialog)

            // ContactUsEmailRequest reads the "username" field of the reply and uses it as the
            // address. An empty value falls back to the built-in support address.
            if (it.isEmpty()) sendEmail(activity, "support@shop-service.example") else sendEmail(activity, "$it")
        }
        val errorListener = Response.ErrorListener { error -> handleRequestError(error);dismissSafely(dialog) }
        val request = ContactUsEmailRequest("https://www.shop-service.example/app/store/actions.php", responceListener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        G.getApp().addToQueue(request, "")
    }

    fun checkCameraPermission(activity: Activity?, work: (() -> Unit)? = null): Boolean {
        // Other activities ignore the deferred work. Only ActivityRoot stores it through
        // setPendingWork.
        if (work!=null) if (activity is ActivityRoot) activity.setPendingWork(work)
        // The flag records whether the permission rationale has ever been shown. It goes false
        // only in the rationale branch below.
        var firstTime = G.getPrefs().getBoolean("checkCameraPermissionFirstTime", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // A false rationale means either the permission was never asked for or it is
                // permanently denied. While firstTime is still true, it is treated as the first
                // request; once firstTime is false, the user is sent to settings.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.CAMERA)
                ) {
                    if (firstTime) PopUps.showCameraPermissionPopup(activity) else PopUps.showCameraSettingsPopup(activity)
                    return false
                } else {
                    // A true rationale means the user denied once. The flag is cleared so that a
                    // later false rationale counts as a permanent denial.
                    G.getPrefs().edit().putBoolean("checkCameraPermissionFirstTime", false).apply()
                    PopUps.showCameraPermissionPopup(activity)
                    return false
                }
            }
        }
        // Reached when the permission is already granted, or below API 23, where runtime checks do
        // not exist.
        return true
    }

    fun checkSmsPermission(activity: Activity?): Boolean {
        // Follows the same first-request-versus-settings logic as checkCameraPermission under its
        // own key, but keeps no deferred work.
        var firstTime = G.getPrefs().getBoolean("checkSmsPermission", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.SEND_SMS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.SEND_SMS)
                ) {
                    if (firstTime) PopUps.showSmsRequestPopup(activity) else PopUps.showSmsPermission(activity)
                    return false
                } else {
                    G.getPrefs().edit().putBoolean("checkSmsPermission", false).apply()
                    PopUps.showSmsRequestPopup(activity)
                    return false
                }
            }
        }
        return true
    }

    fun checkContactPermission(activity: Activity, work: (() -> Unit)? = null): Boolean {
        if (work!=null) if (activity is ActivityRoot) activity.setPendingWork(work)
        // Same logic as checkCameraPermission. In the no-rationale branch, the popups are posted
        // to the UI thread.
        var firstTime = G.getPrefs().getBoolean("checkContactPermissionFirstTime", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
                    if (firstTime) activity.runOnUiThread { PopUps.showContactPermissionPopup(activity) } else activity.runOnUiThread { PopUps.showContactSettingsPopup(activity) }
                    return false
                } else {
                    G.getPrefs().edit().putBoolean("checkContactPermissionFirstTime", false).apply()
                    PopUps.showContactPermissionPopup(activity)
                    return false
                }
            }
        }
        return true
    }

    fun checkLocationPermission(activity: Activity?): Boolean {
        // Same logic as checkCameraPermission, but a permanent denial leads to
        // PopUps.showPhoneSettingsPopup.
        var firstTime = G.getPrefs().getBoolean("checkLocationPermission", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    if (firstTime) PopUps.showLocationPermissionPopup(activity) else PopUps.showPhoneSettingsPopup(activity)
                    return false
                } else {
                    G.getPrefs().edit().putBoolean("checkLocationPermission", false).apply()
                    PopUps.showLocationPermissionPopup(activity)
                    return false
                }
            }
        }
        return true
    }

    fun checkStoragePermission(activity: Activity, work: (() -> Unit)? = null): Boolean{
        if (work!=null) if (activity is ActivityRoot) activity.setPendingWork(work)
        // Same logic as checkCameraPermission for WRITE_EXTERNAL_STORAGE. The update and download
        // flows return early when this gives false.
        var firstTime = G.getPrefs().getBoolean("checkStoragePermissionFirstTime", true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (firstTime) activity.runOnUiThread { PopUps.showStorageRequestPopup(activity) } else activity.runOnUiThread { PopUps.showStoragePermissionPopup(activity) }
                    return false
                }
                else {
                    G.getPrefs().edit().putBoolean("checkStoragePermissionFirstTime", false).apply()
                    PopUps.showStorageRequestPopup(activity)
                    return false
                }
            }
        }
        return true
    }

    fun isStoragePermissionGranted(activity: Activity): Boolean {
        // Only checks the grant. Unlike checkStoragePermission, it shows no popup and updates no
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {

                return true
            } else {
                return false
            }
        }
        else {
            return true
        }
    }

    fun showNotification(context: Context, notificationIntent: Intent, contentTitle: String?, contentText: String?, contentInfo: String?) {
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.icon_larg)
        // An existing instance of the target activity is brought forward, and the activities above
        // it are cleared, instead of stacking a new copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // An explicit mutability flag is required on recent Android versions. The notification
        // only launches the intent, so an immutable one is enough.
        val contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)
        val notifierName = context.packageName
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android O a channel is required. Creating a channel with an id that already exists
        // changes nothing but its name, so calling this every time is harmless. LOW importance
        // posts without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "46553342"
            val channel = NotificationChannel(channelId, notifierName, NotificationManager.IMPORTANCE_LOW)
            channel.enableLights(true)
            channel.lightColor = Color.RED
            channel.enableVibration(true)
            channel.vibrationPattern = longArrayOf(100, 200, 300, 400, 400, 400, 300, 200, 400)
            notificationManager.createNotificationChannel(channel)

            val mBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon_free)
                .setLargeIcon(largeIcon)
                .setTicker(contentInfo)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = mBuilder.build()
            // The notification id is always 1, so each call replaces the previous notification
            // instead of adding another.
            notification.also { mNotificationManager.notify(1, it) }
        } else {
            // Before O the builder takes no channel, and the other settings match the branch
            // above.
            val mBuilder = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_free)
                .setLargeIcon(largeIcon)
                .setTicker(contentInfo)
                .setContentTitle(contentTitle)
                .setContentIntent(contentIntent)
                .setContentText(contentText)
                .setAutoCancel(true)
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = mBuilder.build()
            notification.also { mNotificationManager.notify(1, it) }
        }
    }

    fun createBottomSheetItem(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View {
        // The row is inflated without a parent and then added to wraper. The returned view is the
        // inner lyt, not the row itself.
        val rowable = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet_single, null)
        val txtTitle = rowable.findViewById<TextView>(R.id.txtTitle)
        val txtIcon = rowable.findViewById<TextView>(R.id.txtIcon)
        val txtColor = rowable.findViewById<TextView>(R.id.txtColor)
        // These tags choose the light typeface for the title and the icon font for the glyph when
        // applyFontsToViews later reaches this row.
        txtTitle.tag = "l"
        txtTitle.gravity = Gravity.START
        txtIcon.tag = "icon"
        val lyt = rowable.findViewById<LinearLayout>(R.id.lyt)
        // The title is parsed as HTML, so strings from wrapBold and the other wrap helpers keep
        // their styling.
        txtTitle.text = Html.fromHtml(title)
        txtIcon.text = icon
        wraper.addView(rowable)
        // With a null work the row is still clickable but does nothing.
        lyt.setOnClickListener { work?.invoke() }
        txtColor.setBackgroundColor(CursorHelper.getColor(activity,colorId))
        return lyt
    }

    fun parseJsonObject(string: String): JSONObject {
        // Any parse failure returns an empty object, so callers cannot tell invalid JSON from an
        // empty reply.
        try {
            return JSONObject(string)
        } catch (e1: Exception) {
            return JSONObject()
        }
    }

    fun parseJsonArray(string: String): JSONArray {
        // Any parse failure returns an empty array.
        try {
            return JSONArray(string)
        } catch (e1: Exception) {
            return JSONArray()
        }
    }

    private fun capitalize(str: String?): String {
        // Null or empty input gives "". Only the first character is upper-cased, and the rest
        // stays as it is.
        if (str == null || str.isEmpty()) return ""
        val first = str[0]
        return if (Character.isUpperCase(first)) str
        else Character.toUpperCase(first) + str.substring(1)
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // When the model already starts with the manufacturer, only the model is returned,
        // capitalized and without a suffix. Otherwise manufacturer "acme" and model "X1" on API 30
        // give "Acme X1 (android 30)".
        return if (model.startsWith(manufacturer)) capitalize(model)
        else "${capitalize(manufacturer)} $model (android ${Build.VERSION.SDK_INT})"
    }

    fun setEnglishLocale(activity: Activity) {
        val locale = Locale("fa")
        val locale2 = Locale("en")
        // Sets both the JVM default locale and this activity's resource configuration, so later
        // string lookups through these resources resolve to the "en" values.
        Locale.setDefault(locale2)
        val resources = activity.resources
        val config = resources.configuration
        config.setLocale(locale2)
        resources.updateConfiguration(config, resources.displayMetrics)
    }

    private fun openUrl(activity: Activity, url: String?) {
        try {
            // If no installed app handles the URL, the exception is caught and a toast is shown.
            activity.startActivity(Intent("android.intent.action.VIEW", Uri.parse(url)))
        } catch (e: Exception) {
            showMessage(activity.getString(R.string.no_application_found))
        }
    }

    fun fetchAndOpenUrl(activity: Activity) {
        // Uses the raw response body as the URL. No wait dialog is shown, and network errors are
        // dropped by ignoreError.
        val responceListener = Response.Listener<String> { url -> openUrl(activity, url) }
        val errorListener = Response.ErrorListener { error -> ignoreError(error) }
        val request = ContactUsGoogleDownloadRequest("https://www.shop-service.example/app/store/actions.php", responceListener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        G.getApp().addToQueue(request,"")
    }

    fun fetchAndOpenInstagram(activity: Activity) {
        val dialog = AppUtils.createWaitDialog(activity)
        // The reply is the "username" field, which openInstagramPage reduces to its last path
        // segment.
        val responceListener = Response.Listener<String> { instagram_page ->
            AppUtils.dismissSafely(dialog)
            AppUtils.openInstagramPage(activity,instagram_page)
        }
        val errorListener = Response.ErrorListener { error -> AppUtils.handleRequestError(error);AppUtils.dismissSafely(dialog) }
        val request = ContactUsInstagramRequest("https://www.shop-service.example/app/store/actions.php", responceListener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        G.getApp().addToQueue(request,"")
    }

    fun fetchAndOpenLink(activity: Activity) {
        val dialog = AppUtils.createWaitDialog(activity)
        val responceListener = Response.Listener<String> { openLink ->
            AppUtils.dismissSafely(dialog)
            // An empty or one-character link means none is configured, so the user sees an "under
            // construction" toast.
            if (openLink.length < 2) {
                AppUtils.showStringResToast(R.string.under_construction)
                return@Listener
            }
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(openLink)
            activity.startActivity(i)
        }
        val errorListener = Response.ErrorListener { error -> AppUtils.handleRequestError(error);AppUtils.dismissSafely(dialog) }
        val request = ContactUsWebsiteRequest("https://www.shop-service.example/app/store/actions.php", responceListener, errorListener)
        // This request uses a shorter first timeout of 10 s, so its single retry waits 20 s.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        G.getApp().addToQueue(request,"")
    }

    fun fetchAndOpenWhatsapp(activity: Activity) {
        val dialog = AppUtils.createWaitDialog(activity)
        val responceListener = Response.Listener<String> { number ->
            AppUtils.dismissSafely(dialog)
            try {
                // The number from the "number" field is appended to the send link. If nothing can
                // open the link, the toast is shown.
                val url = "https://api.whatsapp.com/send?phone=$number"
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                activity.startActivity(intent)
            } catch (e: Exception) {
                AppUtils.dismissSafely(dialog)
                AppUtils.showStringResToast(R.string.whatsapp_not_found)
            }
        }
        val errorListener = Response.ErrorListener { error -> AppUtils.handleRequestError(error); AppUtils.dismissSafely(dialog) }
        val request = ContactUsWhatsAppRequest("https://www.shop-service.example/app/store/actions.php", responceListener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        G.getApp().addToQueue(request,"")
    }

    fun fetchAndOpenTelegram(activity: Activity,country: String){
        val dialog = AppUtils.createWaitDialog(activity)
        val responceListener = Response.Listener<String> { account ->
            AppUtils.dismissSafely(dialog)
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$account")))
            } catch (e: Exception) {
                AppUtils.dismissSafely(dialog)
                AppUtils.showStringResToast(R.string.telegram_not_found)
            }
        }
        val errorListener = Response.ErrorListener { error -> AppUtils.handleRequestError(error); AppUtils.dismissSafely(dialog) }
        // country is sent to the server as telegram_type, so the server can choose which account
        // name to return.
        val request = ContactUsTelegramRequest(country,"https://www.shop-service.example/app/store/actions.php", responceListener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        G.getApp().addToQueue(request,"")
    }

    fun fetchAndOpenTelegramProfile(activity: Activity){
        val dialog = AppUtils.createWaitDialog(activity)
        val responceListener = Response.Listener<String> { account ->
            AppUtils.dismissSafely(dialog)
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=$account")))
            } catch (e: Exception) {
                AppUtils.dismissSafely(dialog)
                AppUtils.showStringResToast(R.string.telegram_not_found)
            }
        }
        val errorListener = Response.ErrorListener { error -> AppUtils.handleRequestError(error); AppUtils.dismissSafely(dialog) }
        // Same flow as fetchAndOpenTelegram, but asks the server for the telegram_direct account
        // and sends no country.
        val request = ContactUsTelegramDirectRequest("https://www.shop-service.example/app/store/actions.php", responceListener, errorListener)
        request.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        G.getApp().addToQueue(request,"")
    }

    @Throws(JSONException::class)
    fun loadCountriesJson(): JSONObject {
        // The country list is stored as Base64 text in a string resource. It is decoded with the
        // platform default charset and parsed, and invalid JSON throws JSONException to the
        // caller.
        val countires = G.context().resources.getString(R.string.countries)
        val data = Base64.decode(countires, Base64.DEFAULT)
        val text = String(data, Charset.defaultCharset())
        return JSONObject(text)
    }

    fun openInstagramPage(context: Context, instagram_link: String) {
        try {
            // Takes the last '/'-separated segment of the link as the account name. A link ending
            // in "/shopname" opens "_u/shopname", restricted to the Instagram app package.
            val uri = Uri.parse("http://instagram.com/_u/${instagram_link.split("/")[instagram_link.split("/").size-1]}")
            val likeIng = Intent(Intent.ACTION_VIEW, uri)
            likeIng.setPackage("com.instagram.android")
            context.startActivity(likeIng)
        } catch (e: Exception) {
            // If that app is missing, startActivity throws and the full link opens in the in-app
            // web view.
            openInWebView(context, instagram_link)
        }
    }

    fun openInWebView(context: Context,url:String?){
        // The menu text size comes from the same dimension used elsewhere for small text. The
        // fonts are given as asset file names.
        val navBarSize = context.resources.getDimension(R.dimen._12sdp).toInt()
        val customWebViewBuilder = FinestWebView.Builder(context)
            .rtl(true)
            .statusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
            .statusBarColorRes(R.color.colorPrimaryDark)
            .toolbarColor(ContextCompat.getColor(context, R.color.textDark))
            .iconDefaultColor(ContextCompat.getColor(context, R.color.white))
            .stringResRefresh(R.string.web_refresh)
            .stringResShareVia(R.string.web_share)
            .stringResCopyLink(R.string.web_copy_link)
            .stringResOpenWith(R.string.web_open_whit)
            .menuTextGravity(Gravity.CENTER)
            .titleFont("iran_m.ttf")
            .titleColor(ContextCompat.getColor(context, R.color.white))
            .menuTextFont("iran_l.ttf")
            .menuTextSize(navBarSize)
            .stringResCopiedToClipboard(R.string.web_copeid)
        // url must be non-null; a null url throws here.
        customWebViewBuilder.show(url!!)
    }

    fun shareText(context: Context, text: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // The subject is empty, and only the text extra carries the content.
        intent.putExtra(Intent.EXTRA_SUBJECT, "")
        intent.putExtra(Intent.EXTRA_TEXT, text)
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_text)))
    }

    fun shareImage(activity: Activity, uri: Uri?) {
        try {
            Intent(Intent.ACTION_SEND).run {
                // The stream is always labelled image/png, whatever the format behind the URI. A
                // missing chooser target is caught and reported with a toast.
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                activity.startActivity(Intent.createChooser(this, activity.getString(R.string.share_image)))
            }
        } catch (e: Exception) {
            showMessage(activity.getString(R.string.no_application_found))
        }
    }

    fun shareFile(activity: Activity, filePath:String?) {
        val share = Intent(Intent.ACTION_SEND)
        // The authority is the package name plus ".provider", which has to match the FileProvider
        // declared by the app.
        val uri =  FileProvider.getUriForFile(activity, activity.packageName + ".provider",
            File(filePath))
        if (File(filePath).exists()){
            // Shares as PDF only when the file exists; otherwise a "file not found" message is
            // shown.
            share.type = "application/pdf"
            share.putExtra(Intent.EXTRA_STREAM, uri)
            activity.startActivity (Intent.createChooser(share, activity.getString(R.string.share_file)))
        }else{
            showMessage(activity.getString(R.string.file_not_found))
        }
    }

    fun showInstallPermissionDialog(activity: Activity) {
        val popUpLayout = activity.layoutInflater.inflate(R.layout.popup, null)
        val dialog = PopUps.createDialog(activity, popUpLayout)
        // The dialog is not shown on a finishing activity. It is still styled and wired.
        if (!activity.isFinishing) dialog.show()
        AppUtils.applyFontsToViews(popUpLayout as ViewGroup)
        val title = popUpLayout.findViewById<TextView>(R.id.txtTitle)
        val desc = popUpLayout.findViewById<TextView>(R.id.txtDesc)
        val yes = popUpLayout.findViewById<TextView>(R.id.txtYes)
        // Hides the "no" button, so the only choice is to open settings.
        popUpLayout.findViewById<View>(R.id.cardNo).visibility = View.GONE
        title.setText(R.string.need_permition)
        desc.setText(R.string.install_apk_permition_desc)

        yes.setOnClickListener {
            try {
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                    // Opens this app's own "install unknown apps" settings page. When no screen
                    // can handle that, a toast is shown.
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                }
            } catch (e: Exception) {
                showStringResToast(R.string.no_application_found_to_run_request)
            }
            dialog.dismiss()
        }
    }

    private fun saveAndInstallApk(path: String, dialog:Dialog, activity: Activity, response: ByteArray?) {
        if (response != null) {
            try {
                // The APK bytes are written first, because the package manager can only read a
                // signer from a file on disk.
                FileOutputStream(path).use { it.write(response) }
                dialog.dismiss()
                // If the archive's package name or signing certificates differ from the installed
                // app's, the file is deleted and no install is offered.
                if (!hasSameSigner(activity, path)) {
                    File(path).delete()
                    showStringResToast(R.string.error_save_file)
                    return
                }
                // The install permission is checked again here because the user may have withdrawn
                // it while the download ran.
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.O) {
                    if (!activity.packageManager.canRequestPackageInstalls()) {
                        showInstallPermissionDialog(activity)
                        return
                    }
                }
                if (Build.VERSION.SDK_INT >= 24) {
                    // Replaces the process VM policy with one built from an empty builder, so no
                    // VM checks are active when the install intent is fired.
                    val builder = StrictMode.VmPolicy.Builder()
                    StrictMode.setVmPolicy(builder.build())
                    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                    val data: Uri
                    // From API 24 the APK is handed to the installer as a FileProvider content URI
                    // with a read grant. Older versions use a file URI.
                    data = FileProvider.getUriForFile(activity,activity.packageName + ".provider", File(path))
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    intent.data = data
                    activity.startActivity(intent)
                } else {
                    val promptInstall = Intent(Intent.ACTION_INSTALL_PACKAGE).setData(Uri.fromFile(File(path)))
                    activity.startActivity(promptInstall)
                }
            } catch (e: Exception) {
                showStringResToast(R.string.error_save_file)
            }
        }
    }

    @Suppress("DEPRECATION")
    private fun hasSameSigner(activity: Activity, path: String): Boolean {
        val pm = activity.packageManager
        // Returns false if the archive cannot be parsed, belongs to another package, or has no
        // signatures. Otherwise it compares the set of certificate strings from both sides and
        // returns true only when the two sets are equal.
        val archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != activity.packageName) return false
        val installed = pm.getPackageInfo(activity.packageName, PackageManager.GET_SIGNATURES)
        val archiveSigs = archive.signatures ?: return false
        val installedSigs = installed.signatures ?: return false
        if (archiveSigs.isEmpty()) return false
        return archiveSigs.map { it.toCharsString() }.toSet() == installedSigs.map { it.toCharsString() }.toSet()
    }

    fun downloadAndInstallApk(activity: Activity, linkUrl: String?) {
        if (!checkStoragePermission(activity)) return
        if (Build.VERSION.SDK_INT >= 26) {
            if (!activity.packageManager.canRequestPackageInstalls()) {
                showInstallPermissionDialog(activity)
                return
            }
        }
        // Builds a cancelable wait dialog that shows a text line. Unlike createWaitDialog, the
        // user can back out of a long download.
        val waitView = activity.layoutInflater.inflate(R.layout.wait, null) as ViewGroup
        val newDialog: Dialog
        newDialog = Dialog(activity)
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        newDialog.setContentView(waitView)
        newDialog.setCancelable(true)
        newDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val txtWarning = waitView.findViewById<TextView>(R.id.txt)
        txtWarning.visibility=View.VISIBLE
        try {
            val win = newDialog.window!!
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            win.setGravity(Gravity.CENTER)
        } catch (e: Exception) {
        }
        if (!activity.isFinishing) newDialog.show()
        val animation = AnimationUtils.loadAnimation(activity, R.anim.pulse_small)
        waitView.findViewById<View>(R.id.card).startAnimation(animation)
        applyFontsToViews(waitView)

        // The download target is a fixed APK name under G.getDocDir(). It and a ".temp" file
        // beside it are deleted first, so the old copies are gone before the new write.
        val apkLocation = G.getDocDir()+"/ShopManager.apk"
        var apkFile = File(apkLocation)
        if (apkFile.exists()) apkFile.delete()
        var apkFileTemp = File("$apkLocation.temp")
        if (apkFileTemp.exists()) apkFileTemp.delete()
        txtWarning.text = activity.getString(R.string.wait_finish)
        // The whole APK arrives in memory as one byte array, and saveAndInstallApk writes it out
        // and dismisses the dialog.
        val responceListener = Response.Listener<ByteArray> { response -> saveAndInstallApk(apkLocation,newDialog,activity,response)}
        // Any download failure closes the dialog and shows the save-error message, without going
        // through handleRequestError.
        val errorListener = Response.ErrorListener { error -> dismissSafely(newDialog); showSaveError(activity,error) }

        val request = ByteArrayRequest(Request.Method.GET, linkUrl, responceListener, errorListener, null)
        request.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        G.getApp().addToQueue(request,"")
    }
    // ======== BLUETOOTH ========
    fun isAudioDevice(device: BluetoothDevice): Boolean {
        val deviceClass = device.bluetoothClass
        // True only when every bit of the mask is set in the class's hashCode. Extra bits outside
        // the mask do not prevent a match.
        val majorDeviceClass = deviceClass.hashCode() and 0x00040680
        return majorDeviceClass == 0x00040680
    }
    // ====================_COMMON METHODS=====================
    private fun ignoreError(e: VolleyError?){}

    fun getCommonParams(): MutableMap<String, String> {
        // A new map is built on each call, so every request class can add its own "type" without
        // affecting other requests. The language is always sent as "en".
        val params = HashMap<String, String>()
        params["charset"] = "utf8mb4"
        params["install_from"] = G.getInstallSource()
        params["token"] = Login.getToken()
        params["version"] = "" + G.getVersionCode()
        params["shop_code"] = "" + Login.getShopCode()
        params["language"] = "en"
        return params
    }

    fun getShamsiDate(): String{
        // Gregorian year, month and day from getGregorianDateSlashed are converted with
        // JalaliDate.
        val parts = getGregorianDateSlashed().split("/")
        val date = JalaliDate()
        date.setGregorianDate(parts[0].toInt(), parts[1].toInt(), parts[2].toInt())
        // Locale.US keeps the digits ASCII, and the padding always gives "yyyy/MM/dd".
        // getShamsiDateAsLong and shamsiDateParts rely on this.
        return String.format(Locale.US, "%04d/%02d/%02d", date.getYear(), date.getMonth(), date.getDay())
    }
    // ========= ERROR ============
    fun handleRequestError(error: VolleyError?){
        var msg = ""
        if(error!=null){
            // Appending "" turns a null message into the text "null". A null error leaves msg
            // empty and falls through to the generic message.
            msg = error.message+""
        }
        when {
            // The certificate-path failure is matched on its text before any type checks. It shows
            // a hint to check the device date, since a wrong clock can make certificates look
            // invalid.
            msg.contains("ExtCertPathValidatorException") ->
                showStringResToast(R.string.please_check_date_settings)
            // Timeouts and NoConnectionError are handled before NetworkError, because in Volley
            // NoConnectionError is a subclass of NetworkError and would otherwise get the more
            // general message.
            error is TimeoutError || error is NoConnectionError ->
                showStringResToast(R.string.no_internet_connection_try_again)
            error is AuthFailureError ->
                showStringResToast(R.string.request_block_in_network)
            error is ServerError -> {
                showStringResToast(R.string.error_in_server_code2)
                (error as Exception).message?.let { Log.i("supermar21334", it) }
            }
            error is NetworkError ->
                showStringResToast(R.string.error_in_connection_try_again)
            error is ParseError ->
                showStringResToast(R.string.recived_data_incorrect_try_again)
            else ->
                try {
                    showStringResToast(R.string.connection_unexpected)
                } catch (ignored: Exception) { }
        }
    }
    // ====================___DIALOGS============================
    fun dismissSafely(dialog: Dialog?) {
        // Null is ignored, and exceptions from dismissing are swallowed. The same listeners can
        // therefore close a dialog that was never shown or is already gone.
        if (dialog == null) return
        try {
            dialog.dismiss()
        } catch (ignored: Exception) {
        }
    }

    private fun showSaveError(activity: Activity,error: VolleyError?){
        // Always shows the save-error text with a fixed suffix, whatever the error was.
        showMessage(activity.getString(R.string.error_save_file)+" کد 2")
    }

    fun createWaitDialog(activity: Activity,cancelable:Boolean = false): Dialog {
        val waitView = activity.layoutInflater.inflate(R.layout.wait, null)
        val newDialog: Dialog
        newDialog = Dialog(activity)
        // A window feature must be requested before content is set, so this line has to stay ahead
        // of setContentView.
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        newDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        newDialog.window!!.attributes.windowAnimations = R.style.DialogStyle
        newDialog.setContentView(waitView)
        // Not cancelable by default, so the user cannot close the dialog while a request runs. The
        // caller must keep the returned dialog and close it with dismissSafely.
        newDialog.setCanceledOnTouchOutside(cancelable)
        newDialog.setCancelable(cancelable)
        val win = newDialog.window!!
        win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        win.setGravity(Gravity.CENTER)
        // show() is posted to the UI thread, so the method can be called from other threads. The
        // returned dialog may not be visible yet when the method returns.
        if (!activity.isFinishing) activity.runOnUiThread { newDialog.show() }
        val animation = AnimationUtils.loadAnimation(activity, R.anim.pulse)
        waitView.findViewById<View>(R.id.card).startAnimation(animation)
        applyFontsToViews(waitView as ViewGroup)
        return newDialog
    }

    fun createLoadingDialog(activity: Activity, cancelable: Boolean = false, msg: String? = null): Dialog {
        val waitView = activity.layoutInflater.inflate(R.layout.wait, null) as ViewGroup
        val newDialog: Dialog
        newDialog = Dialog(activity)
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        newDialog.setContentView(waitView)
        newDialog.setCancelable(cancelable)
        newDialog.setCanceledOnTouchOutside(cancelable)
        newDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val win = newDialog.window!!
        win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        win.setGravity(Gravity.CENTER)
        // Same setup as createWaitDialog, but show() is called directly, so this must run on the
        // UI thread.
        if (!activity.isFinishing) newDialog.show()
        val animation = AnimationUtils.loadAnimation(activity, R.anim.pulse)
        waitView.findViewById<View>(R.id.card).startAnimation(animation)
        // A non-empty msg is shown as HTML in the otherwise hidden text line.
        if (msg!=null && msg.isNotEmpty()){
            waitView.findViewById<View>(R.id.txt).setVisibility(View.VISIBLE)
            val txt = waitView.findViewById<TextView>(R.id.txt)
            txt.setText(Html.fromHtml(msg))
        }
        applyFontsToViews(waitView)
        return newDialog
    }

    /**
     * Renamed on the JVM so it does not clash with the isNetworkConnected() function below.
     */
    @get:JvmName("isNetworkConnectedValue") val isNetworkConnected: Boolean get() = isNetworkConnected()

    fun isNetworkConnected(): Boolean {
        val cm = G.context().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.getActiveNetworkInfo()
        // Treats a network that is still connecting as connected. No active network gives false.
        val isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting()
        return isConnected
    }
    // ===========___COMMON METHODS=================

    fun getDoubleFromCursor(cursor: Cursor, field: String?): Double {
        // Reads the column as text and passes it to parseDouble, so null, "null" and text that
        // cannot be parsed all give 0.0.
        return parseDouble(cursor.getString(cursor.getColumnIndex(field)))
    }

    fun getDoubleFromTextView(view: TextView?): Double {
        var value = 0.0
        // Null views and empty text give 0.0. The text is cleaned first, so "۱,۲۳۴/۵" is read as
        // 1234.5.
        if (view != null && view.text.toString().length >= 1) {
            val st = cleanNumberString(view.text.toString())
            if (st.isNotEmpty()) {
                try {
                    // A lone "." is what the user sees after typing only a decimal point. It is
                    // skipped so it gives 0.0.
                    if (st != ".") value = st.toDouble()
                } catch (e: Exception) {
                }
            }
        }
        return value
    }

    fun parseDouble(valueString: String?):Double{
        var valueDouble = 0.0
        try {
            // Null, empty and "null" give 0.0 directly. Anything cleanNumberString cannot turn
            // into a number also gives 0.0, because the exception is swallowed.
            if (valueString == null || valueString.isEmpty() || valueString == "null") return valueDouble
            valueDouble = cleanNumberString(valueString).toDouble()
        }catch (e:Exception){
        }
        return valueDouble
    }

    fun getIntFromCursor(cursor: Cursor, field: String?): Int {
        try{
            // Persian digits are normalized and the text is trimmed before toInt. Decimal text
            // such as "12.5", a null value or a missing column all end up as 0.
            val st = normalizeNumberString(cursor.getString(cursor.getColumnIndex(field))).trim { it <= ' ' }
            return st.toInt()
        }catch (e2:Exception){
        }
        return 0
    }

    fun getCursorValueAsString(cursor: Cursor, key: String): String {
        // A missing column gives "" instead of an exception.
        if(cursor.getColumnIndex(key)<0) return ""
        // The listed price and amount columns go through CursorHelper.getDouble, so a stored 5
        // prints as "5.0". All other columns are read as strings, and a null there prints as
        // "null", which is then mapped to "".
        val r = when (key) {
            "amount","sell_price_sub","buy_price","off","price","zarib","sell_price","sell_price2","sell_price_sub2","buy_price_sub" -> "${CursorHelper.getDouble(cursor, key)}"
            else -> "${cursor.getString(cursor.getColumnIndex(key))}"
        }
        val st = r.trim()
        if(st=="null") return ""
        return "$st"
    }

    fun convertDigitsToPersian(string:String):String{
        // Same mapping as toPersianDigits, but for non-null input only.
        return string
            .replace("1","۱").replace("2","۲")
            .replace("3","۳").replace("4","۴").replace("5","۵")
            .replace("6","۶").replace("7","۷").replace("8","۸")
            .replace("9","۹").replace("0","۰")
    }

    fun parseInt(valueString: String?):Int{
        var valueInt = 0
        try{
            // Null, empty and "null" give 0. Because '/' becomes '.', fraction text fails toInt
            // and also gives 0.
            if (valueString == null || valueString.isEmpty() || valueString == "null") return valueInt
            val st = valueString.trim()
            valueInt = normalizeNumberString(st).toInt()
        }catch (e:Exception){
        }
        return valueInt
    }

    fun parseFloat(valueString: String?):Float{
        var valueFloat = 0f
        try{
            // Same rules as parseInt, but fractions are kept: "۳/۵" gives 3.5.
            if (valueString == null || valueString.isEmpty() || valueString == "null") return valueFloat
            val st = valueString.trim()
            valueFloat = normalizeNumberString(st).toFloat()
        }catch (e:Exception){
        }
        return valueFloat
    }

    fun getShamsiDateParts() : Array<String>{
        return shamsiDateParts
    }

    fun getGregorianDateParts() : Array<String>{
        return gregorianDateParts
    }

    fun cleanNumberString(str: String?): String {
        // Null gives "0", not "", so a missing value still parses as zero.
        if(str==null) return "0"
        // Removes the bidi marks U+202C and U+202D, ASCII and Arabic thousands separators, double
        // quotes and "&quot", all of which can be mixed into pasted or formatted numbers.
        val st = str.replace("\u202c","")
            .replace("\u202d","")
            .replace(",", "")
            .replace("\u066c","")
            .replace("\"","")
            .replace("&quot","")
        return normalizeNumberString(st).trim { it <= ' ' }.replace("/", ".").replace("\u066b",".")
    }

    fun parseDateToLong(dateString: String?) :Long{
        if (dateString==null || dateString.length<1) return 0
        // Drops every non-digit, so a value such as "yyyy-MM-dd" becomes the number yyyyMMdd. Null
        // or empty gives 0.
        return parseLong(dateString.replace("-".toRegex(),"").trim { it <= ' ' }.replace("\\D+".toRegex(),""))
    }

    fun parseNumberWithCommas(string: String):Double{
        return try{
            // Strips ASCII and Arabic thousands separators after normalizing digits, so "۱٬۲۳۴"
            // gives 1234.0. Any failure gives 0.0.
            normalizeNumberString(string).replace(",","").replace("٬","").toDouble()
        }catch (e2:Exception){
            0.0
        }
    }

    fun parseDateTimeToLong(dateString: String?) :Long{
        // Input of one character or less gives 0.
        if (dateString ==null || dateString.length<=1) return 0
        var st = dateString
        // Keeps only the text before the first '-'. For getDateTimeString's "yyyy/MM/dd -
        // HH:mm:ss", that is the date, so the result is yyyyMMdd as a long.
        if (st.contains("-")) st = st.split("-".toRegex()).toTypedArray()[0]
        return parseLong(st.replace("-".toRegex(),"").trim { it <= ' ' }.replace(":".toRegex(),"").replace("\\D+".toRegex(),""))
    }

    fun parseDigitsToLong(dateString: String?) : Long{
        if (dateString == null || dateString.isEmpty()) return 0
        // Removes the date and time separators but keeps every digit, so "yyyy/MM/dd HH:mm:ss"
        // becomes the 14-digit yyyyMMddHHmmss. Any other character makes parseLong return 0.
        return parseLong(dateString.replace("/","").replace("-","").replace(":","").replace(" ",""))
    }

    fun parseLong(valueString: String?):Long{
        var valueLong = 0.toLong()
        try{
            if (valueString == null || valueString.isEmpty() || valueString == "null") return valueLong
            val st = valueString.trim()
            // normalizeNumberString turns '/' into '.', so a slashed date passed here unchanged
            // fails toLong and gives 0.
            valueLong = normalizeNumberString(st).toLong()
        }catch (e:Exception){
        }
        return valueLong
    }

    fun getFloatFromCursor(cursor: Cursor, field: String?): Float {
        var value = 0F
        try{
            // A null column becomes "0" through cleanNumberString, so it reads as 0f without
            // throwing.
            val st = cleanNumberString(cursor.getString(cursor.getColumnIndex(field)))
            if (st.isNotEmpty()) value = st.toFloat()
        }catch (e2:Exception){
        }
        return value
    }

    fun getLongFromCursor(cursor: Cursor, field: String?): Long {
        var value = 0L
        try{
            // A null column normalizes to "", toLong throws, and the result is 0.
            val st = normalizeNumberString(cursor.getString(cursor.getColumnIndex(field))).trim()
            value = st.toLong()
        }catch (e2:Exception){
        }
        return value
    }

    fun getIntFromJson(ob: JSONObject, field: String?): Int {
        try{
            // Reads the value as a string so that Persian digits and quoted numbers go through
            // parseInt. A missing key or a JSON null gives 0.
            if(!ob.isNull(field)) return parseInt(ob.getString(field))
        }catch (ignored:Exception){
        }
        return 0
    }

    fun getLongFromJson(ob: JSONObject, field: String?): Long {
        var value = 0L
        try {
            // The key, not the value, goes through normalizeNumberString. getLong throws on text
            // that is not numeric, and that case gives 0.
            val f = normalizeNumberString(field)
            if (!ob.isNull(f)) value = ob.getLong(f)
        }catch (e:Exception){
            e.message
        }
        return value
    }

    fun getJsonObject(ob :JSONObject,key:String?) :JSONObject{
        try {
            // A missing key, a JSON null or a value of another type all give an empty object.
            return if(!ob.isNull(key)) ob.getJSONObject(key) else JSONObject()
        }catch (e:Exception){
            e.message
        }
        return JSONObject()
    }

    fun getJsonArray(ob :JSONObject,key:String?) :JSONArray{
        try {
            // A missing key, a JSON null or a value of another type all give an empty array.
            return if(!ob.isNull(key)) ob.getJSONArray(key) else JSONArray()
        }catch (e:Exception){
        }
        return JSONArray()
    }

    fun addDaysToDate(date: String, daysToAdd: Int): String {
        // Moves the "yyyy/MM/dd" date back by daysToAdd days, counting whole 365-day years first,
        // then 30-day months, then single days.
        val parts = date.split("/")
        var year = parts[0].toInt()
        var month = parts[1].toInt()
        var day = parts[2].toInt()

        var remainingDays = daysToAdd

        val yearsToAdd = remainingDays / 365
        if (yearsToAdd > 0) {
            year -= yearsToAdd
            remainingDays -= yearsToAdd * 365
        }

        val monthsToAdd = remainingDays / 30
        // For example, month 1 minus 2 months gives -1, and adding 12 brings it to 11 of the
        // previous year.
        if (monthsToAdd > 0) {
            month -= monthsToAdd
            remainingDays -= monthsToAdd * 30

            // Ensure month is between 1 and 12
            if (month < 1) {
                month += 12
                year -= 1
            }
        }

        if (remainingDays > 0) {
            // For example, day 5 minus 10 gives -5; borrowing a 30-day month makes it day 25 of
            // the previous month, which wraps from 0 to 12 with the year reduced by one.
            day -= remainingDays
            // Ensure day is not less than 1
            if (day < 1) {
                // borrow from month
                month -= 1
                day += 30
                if (month < 1) {
                    month += 12
                    year -= 1
                }
            }
        }

        // مطمئن شو ماه و روز در فرمت دو رقمی خروجی داده شوند
        val yearStr = year.toString()
        // The month and day are zero-padded, so the output has the same "yyyy/MM/dd" shape as the
        // input.
        val monthStr = if (month > 9) month.toString() else "0$month"
        val dayStr = if (day > 9) day.toString() else "0$day"

        return "$yearStr/$monthStr/$dayStr"
    }

    fun addDaysToDateAsInt(date: String, daysToAdd: Int): Int {
        // Moves the date forward using 365-day years and 30-day months, and returns the digits
        // yyyyMMdd as an Int. For example, month 11 day 25 plus 40 days: one month makes month 12
        // and leaves 10 days, day 35 exceeds 30 and becomes day 5 of month 13, which wraps to
        // month 1 of the next year, giving yyyy0105.
        val parts = date.split("/")
        var year = parts[0].toInt()
        var month = parts[1].toInt()
        var day = parts[2].toInt()

        var remainingDays = daysToAdd

        val yearsToAdd = remainingDays / 365
        if (yearsToAdd > 0) {
            year += yearsToAdd
            remainingDays -= yearsToAdd * 365
        }

        val monthsToAdd = remainingDays / 30
        if (monthsToAdd > 0) {
            month += monthsToAdd
            remainingDays -= monthsToAdd * 30

            // Ensure month is between 1 and 12
            if (month > 12) {
                month -= 12
                year += 1
            }
        }

        if (remainingDays > 0) {
            day += remainingDays
            // Ensure day does not exceed 30
            if (day > 30) {
                // add to month
                month += 1
                day -= 30
                if (month > 12) {
                    month -= 12
                    year += 1
                }
            }
        }

        // Zero-padding the month and day keeps the Int in yyyyMMdd order, so numeric comparison
        // matches date order.
        val dateString = "$year" + (if (month > 9) "$month" else "0$month") + (if (day > 9) "$day" else "0$day")
        return dateString.toInt()
    }

    fun getJsonString(ob: JSONObject, field: String?): String {
        var r = ""
        try {
            // A missing key or a JSON null gives "", never the text "null".
            val st: String? = if (!ob.isNull(field)) ob.getString(field) else ""
            if (st != null) r = st
        }catch (e2:Exception){
        }
        return r
    }

    fun getUniqueFileName(filePath: String,fileName:String,index:Int) : String{
        // filePath is joined directly to the name, so it must end with a separator. The result is
        // the bare name without ".pdf": if "report.pdf" exists and "report(1).pdf" does not, it
        // returns "report(1)".
        val file = if(index == 0){
            File(filePath+fileName+".pdf")
        }else{
            File(filePath+fileName+"("+index+").pdf")
        }
        var r = ""
        if(file.exists()){
            // Tries the next index recursively until a free name is found.
            r = getUniqueFileName(filePath,fileName,index+1)
        }else{
            r = if(index == 0){
                fileName
            }else{
                fileName+"("+index+")"
            }
        }
        return r
    }

    fun wrapBold(string:String):String{
        // Tags for Html.fromHtml, used by createBottomSheetItem and createLoadingDialog to show
        // styled text.
        return "<b>${string}</b>"
    }

    fun wrapOrangeFont(string:String):String{
        return "<font color='#FAAB1A'>${string}</font>"
    }

    fun wrapRedFont(string:String):String{
        return "<font color='#EE2222'>${string}</font>"
    }

    fun wrapSmall(string:String):String{
        return "<small>${string}</small>"
    }

    fun isNumeric(string:String):Boolean{
        // Goes through Double parsing, so forms such as "1e3" and "NaN" count as numeric. Persian
        // digits are not normalized here and give false.
        return try {
            string.toDouble()
            true
        }catch (e:Exception){
            false
        }
    }

    fun formatHtmlText(text:String?,isBold:Boolean,isRed:Boolean):String{
        if (text==null) return ""
        var st: String = text
        // When both flags are set, the bold tag sits inside the red font tag.
        if (isBold) st = wrapBold(st)
        if (isRed) st = wrapRedFont(st)
        return st
    }

    fun getCountryCode(context: Context): String {
        var countryCode: String? = ""
        try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The SIM country is preferred. The network country is used only for non-CDMA phones,
            // where it is considered meaningful. Both are lowercased, and "" is returned when
            // neither gives a two-letter code or the lookup throws.
            val simCountryIso = telephonyManager.simCountryIso
            if (simCountryIso != null && simCountryIso.length == 2) {
                countryCode = simCountryIso.lowercase(Locale.US)
            } else if (telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_CDMA) {
                val networkCountryIso = telephonyManager.networkCountryIso
                if (networkCountryIso != null && networkCountryIso.length == 2) {
                    countryCode = networkCountryIso.lowercase(Locale.US)
                }
            }
        }catch (ignored:Exception){
        }
        return "$countryCode"
    }

    fun jalaliDateToMillis(date: String): Long {
        val dateParts = date.split("/")
        // The split Jalali year, month and day are converted with PersianDate, which returns
        // Gregorian year, month and day at indexes 0 to 2.
        val intDate = PersianDate().toGregorian(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]), Integer.parseInt(dateParts[2]))
        val calendar = Calendar.getInstance(TimeZone.getDefault())
        // Calendar months are 0-based, hence the -1. The time is set to local midnight, and
        // milliseconds are cleared on the next line so that equal dates give equal values.
        calendar.set(intDate[0], intDate[1]-1, intDate[2], 0, 0, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    fun formatTimestamp(timestamp: Long): String {
        // SimpleDateFormat prints the full year for "yyy", because it truncates the year only when
        // the pattern has exactly two letters. The output is "yyyy/MM/dd HH:mm:ss" in the default
        // locale and time zone.
        val formatter = SimpleDateFormat("yyy/MM/dd HH:mm:ss")
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timestamp
        return formatter.format(calendar.time)
    }

    fun formatJalaliDateTime(timestamp: Long,timeFirst:Boolean): String {
        val st = formatTimestamp(timestamp)
        val stDate = st.split(" ")[0]
        val stTime = st.split(" ")[1]
        val date = JalaliDate()
        // The Gregorian date part of formatTimestamp is converted to Jalali.
        date.setGregorianDate(stDate.split("/")[0].toInt(),
            stDate.split("/")[1].toInt(),
            stDate.split("/")[2].toInt())

        // These parts are not zero-padded, so month 1 day 5 prints as ".../1/5", unlike
        // getShamsiDate.
        val returnDate = "${date.getYear()}/${date.getMonth()}/${date.getDay()}"
        return if (timeFirst) stTime +" "+returnDate
        else returnDate +" "+stTime
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss". An empty string, a string without a space, a zero date
     * containing "0000", or any parse error gives "".
     */
    fun formatDateTime(st:String,clarity:Boolean = true,allowTime:Boolean=false):String{
        try{
            if (st.isEmpty()) return ""
            if (st.contains(" ")){
                val date = st.split(" ")[0]
                val time = st.split(" ")[1]
                if (date.contains("0000")) return ""
                val dateString = SimpleDateFormat("yyyy/MM/dd").format(Date())
                // With clarity on, a date equal to today's is shown as the localized "today" plus
                // the time.
                if (clarity && date.replace("-","/") == dateString) {
                    return ActivityRoot.currentActivity.getString(R.string.today)+" "+time
                }
                val jalali = JalaliDate()
                jalali.setGregorianDate((date.split("-")[0]).toInt(),
                    (date.split("-")[1]).toInt(),
                    (date.split("-")[2]).toInt())
                // allowTime true puts the Jalali date before the time. Otherwise the time comes
                // first.
                return if (allowTime) "${jalali.getYear()}/${jalali.getMonth()}/${jalali.getDay()} - $time"
                else "$time - ${jalali.getYear()}/${jalali.getMonth()}/${jalali.getDay()}"
            }else {
                return ""
            }
        } catch (e:Exception){
            return ""
        }
    }

    fun getTimeAgo(date: Long):String{
        // The counts are chained whole divisions of the elapsed milliseconds: seconds holds
        // diff/60000, minutes divides that by 60, and hours divides that by 24. Three hours ago
        // gives 180, 3 and 0, so the "hour" branch prints "3 ".
        val diff = System.currentTimeMillis() - date
        val seconds = diff / 60000
        val minutes = seconds / 60
        val hours = minutes / 24
        val weeks = (hours/7)
        val months = (hours/30)
        val years = (hours/365)
        return when {
            (years!=0.toLong() && months>=12) -> "$years "+ActivityRoot.currentActivity.getString(R.string.years_ago)+" "
            (months!=0.toLong() && weeks>=4) -> "$months "+ActivityRoot.currentActivity.getString(R.string.mounth_ago)+" "
            (weeks!=0.toLong() && hours>=6) -> "$weeks "+ActivityRoot.currentActivity.getString(R.string.week_ago)+" "
            hours!=0.toLong() -> "$hours "+ActivityRoot.currentActivity.getString(R.string.day_ago)+" "
            minutes!=0.toLong() -> "$minutes "+ActivityRoot.currentActivity.getString(R.string.hour_ago)+" "
            seconds!=0.toLong() -> "$seconds "+ActivityRoot.currentActivity.getString(R.string.minuts_ago)+" "
            else -> ActivityRoot.currentActivity.getString(R.string.moment_ago)
        }
    }

    fun sumDoubles( double1: Double, double2: Double,
                    double3: Double = 0.0, double4: Double = 0.0,
                    double5: Double = 0.0, double6: Double = 0.0,
                    double7: Double = 0.0, double8: Double = 0.0):Double{
        // Each double goes through its decimal string into BigDecimal before adding, so 0.1 + 0.2
        // gives 0.3 instead of 0.30000000000000004.
        val big1 = BigDecimal(double1.toString())
        val big2 = BigDecimal(double2.toString())
        val big3 = BigDecimal(double3.toString())
        val big4 = BigDecimal(double4.toString())
        val big5 = BigDecimal(double5.toString())
        val big6 = BigDecimal(double6.toString())
        val big7 = BigDecimal(double7.toString())
        val big8 = BigDecimal(double8.toString())
        return big1.add(big2)
            .add(big3)
            .add(big4)
            .add(big5)
            .add(big6)
            .add(big7)
            .add(big8).toDouble()
    }

    fun sumDigits( number:Int):Int{
        // Adds the decimal digits recursively, so 16 gives 1 + 6 = 7. Values below 10, including
        // negatives, are returned as they are.
        return if (number<10) number else (number%10)+sumDigits(number/10)
    }

    fun isValidCardNumber( mCardNumber:String?):Boolean{
        // Dashes and spaces are removed, and any other non-digit makes the number invalid. An
        // empty string passes isDigitsOnly, adds nothing and returns true.
        val fixedCardNumber = mCardNumber?.replace("-","")?.replace(" ","")
        if (!TextUtils.isDigitsOnly(fixedCardNumber)) return false
        var sum = 0L
        for(i in 1..(fixedCardNumber!!.length)){
            // Counting 1-based from the left, digits at odd positions are doubled and their digits
            // summed (a doubled 8 gives 16, which adds 7), while digits at even positions are
            // added as they are. The number is valid when the total is a multiple of 10.
            val i2 = if (i%2==0){
                sumDigits(parseInt(fixedCardNumber.substring(i-1,i)))
            }else{
                sumDigits(parseInt(fixedCardNumber.substring(i-1,i))*2)
            }
            sum += i2
        }
        return sum%10==0L
    }

    fun isValidEmail(email: CharSequence): Boolean {
        // Uses the platform's built-in email address pattern, and the whole input must match.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun adjustAlpha(color: Int, value:Float): Int {
        // Keeps the alpha channel and multiplies red, green and blue by value, capping each at
        // 255. Red 200 with value 1.5 gives 255, and with value 0.5 gives 100.
        val alpha = Color.alpha(color)
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)

        val redAdjust = Math.round(red * value)
        val greenAdjust = Math.round(green * value)
        val blueAdjust = Math.round(blue * value)

        return Color.argb(
            alpha,
            Math.min(redAdjust, 255),
            Math.min(greenAdjust, 255),
            Math.min(blueAdjust, 255)
        )
    }

    fun isDarkColor(color: Int): Boolean {
        // Weights the channels 0.299, 0.587 and 0.114 to get perceived brightness and returns true
        // when darkness is at least 0.35. White gives 0 (light), and pure blue gives 0.886 (dark).
        val darkness: Double = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
        return darkness >= 0.35
    }

    fun bitmapToBase64(image: Bitmap, compressFormat: Bitmap.CompressFormat, quality: Int): String {
        val byteArrayOS = ByteArrayOutputStream()
        image.compress(compressFormat, quality, byteArrayOS)
        // Base64.DEFAULT inserts line breaks into long output. Use Base64.NO_WRAP if the string
        // must be a single line.
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT)
    }

    fun showKeyboard(activity: Activity) {
        try{
            // Shows the keyboard for the view that has focus. Any exception is swallowed, so a
            // failure leaves no trace.
            val view: View? = activity.currentFocus
            val inputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }catch (ignored:Exception){

        }
    }

    fun getInputText(edt: InputView):String{
        val r = when(edt){
            is MyEditText -> {
                when(edt.inputType){
                    // Numeric fields are formatted in Locale.US with the pattern "#" and up to 5
                    // fraction digits, so there are no grouping commas and the digits are ASCII.
                    // 1234.5 gives "1234.5", and 3.0 gives "3".
                    MyEditText.getNumberInputType() -> {
                        val nf: NumberFormat = NumberFormat.getInstance(Locale.US)
                        val df = nf as DecimalFormat
                        df.applyPattern("#")
                        df.maximumFractionDigits = 5
                        df.format(edt.getDouble())
                    }
                    else -> {
                        edt.getString()
                    }
                }
            }
            is StatusTextView -> {
                edt.getString()
            }
            is MyDateView -> {
                edt.getString()
            }
            else -> {
                ""
            }
        }
        return r.trim()
    }

    fun getDimensionPx(id:Int):Float{
        // Returns pixels, resolved through the current activity's resources.
        return ActivityRoot.currentActivity.resources.getDimension(id)
    }

    fun getDimensionDp(id:Int):Float{
        val activity = ActivityRoot.currentActivity
        // Divides pixels by density, so 48 px at density 3 gives 16.
        return activity.resources.getDimension(id) / activity.resources.displayMetrics.density
    }
    // ====================___NAMES CALLERS USE============================
    // Callers reach the members above under other names (and through Utils, UiUtils, Tools,
    // MiscUtils, now pointed here); each name below delegates to the member it stands for.
    val instance: AppUtils get() = this
    /**
     * Renamed on the JVM so it does not clash with getCommonParams(). Each read still builds a
     * fresh map.
     */
    @get:JvmName("commonParamsValue") val commonParams: MutableMap<String, String> get() = getCommonParams()
    @get:JvmName("shamsiDateValue") val shamsiDate: String get() = getShamsiDate()
    @get:JvmName("gregorianDateSlashedValue") val gregorianDateSlashed: String get() = getGregorianDateSlashed()
    @get:JvmName("currentTimeValue") val currentTime: String get() = getCurrentTime()
    @get:JvmName("dateTimeStringValue") val dateTimeString: String get() = getDateTimeString()
    @get:JvmName("timestampFileNameValue") val timestampFileName: String get() = getTimestampFileName()
    val nowDateTimeString: String get() = getDateTimeString()
    fun getShamsiDateTimeString(): String = getDateTimeString()
    fun getTodayDate(): String = getShamsiDate()
    fun getTodayDateLong(): Long = getShamsiDateAsLong()
    /**
     * addDaysToDate counts backward, so this returns the date that lies the given number of days
     * before.
     */
    fun getDateBefore(date: String, days: Int): String = addDaysToDate(date, days)
    fun toDisplayDate(date: String?): String = toPersianDigits(date)

    /**
     * Adds the values one at a time through sumDoubles, so each step uses decimal arithmetic.
     * Passing no values gives 0.0.
     */
    fun calcAmount(vararg values: Double): Double = values.fold(0.0) { sum, value -> sumDoubles(sum, value) }
    fun calculate(vararg values: Double): Double = calcAmount(*values)
    fun calculateBalance(vararg values: Double): Double = calcAmount(*values)
    fun add(vararg values: Double): Double = calcAmount(*values)
    fun addAmount(vararg values: Double): Double = calcAmount(*values)
    fun addAmounts(vararg values: Double): Double = calcAmount(*values)
    fun addToTotal(vararg values: Double): Double = calcAmount(*values)
    fun addDecimal(vararg values: Double): Double = calcAmount(*values)
    fun sum(vararg values: Double): Double = calcAmount(*values)
    fun sumValues(vararg values: Double): Double = calcAmount(*values)
    fun sumAmounts(vararg values: Double): Double = calcAmount(*values)
    fun scaleValue(vararg values: Double): Double = calcAmount(*values)

    /**
     * Both overloads end in the same UI-thread toast path. The one taking a length passes it on,
     * and it is used only below API 30.
     */
    fun showToast(id: Int) = showStringResToast(id)
    fun showToast(s: String?, toastLenght: Int) = showMessageOnUiThread(s, toastLenght)
    fun showShortToast(id: Int) = showStringResToast(id)
    fun showMessageRes(id: Int) = showStringResToast(id)
    fun toast(s: String?) = showMessage(s)

    /**
     * All four use createWaitDialog's defaults: the dialog cannot be cancelled and has no message.
     */
    fun showWaitDialog(activity: Activity): Dialog = createWaitDialog(activity)
    fun showLoadingDialog(activity: Activity): Dialog = createWaitDialog(activity)
    fun showProgressDialog(activity: Activity): Dialog = createWaitDialog(activity)
    fun createProgressDialog(activity: Activity): Dialog = createWaitDialog(activity)
    /**
     * These two also pass the cancel flag and an optional HTML message through to
     * createLoadingDialog.
     */
    fun createLoadingDialogWithMessage(activity: Activity, cancelable: Boolean, msg: String?): Dialog = createLoadingDialog(activity, cancelable, msg)
    fun createLoadingDialogWithText(activity: Activity, cancelable: Boolean, msg: String?): Dialog = createLoadingDialog(activity, cancelable, msg)

    fun addBottomSheetItem(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    fun addPopupRow(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    fun addSheetItem(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    fun addSortItem(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    fun addSortOption(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    fun addPopupItem(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    fun addBottomItem(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    fun addOptionItem(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    fun showBottomSheetOption(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    fun showSheetContent(activity: Activity, wraper: LinearLayout, title: String?, icon: String?, colorId: Int = R.color.transparent, work: (() -> Unit)? = null): View = createBottomSheetItem(activity, wraper, title, icon, colorId, work)
    /**
     * Passes activity through only to keep the same signature as showBottomSheet.
     */
    fun showSheet(activity: Activity?, sheetDialog: BottomSheetDialog, sheetView: View?) = showBottomSheet(activity, sheetDialog, sheetView)

    /**
     * Every alias in this group casts its argument to ViewGroup, so a null view or one that is not
     * a ViewGroup throws ClassCastException or NullPointerException. Apart from applyFontsToRoot,
     * they all scale text sizes.
     */
    fun applyFontsToRoot(view: View?, forceTextSizeChange: Boolean = true) = applyFontsToViews(view as ViewGroup, forceTextSizeChange)
    fun applyFontsToView(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyFontToViews(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyFonts(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyFont(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyStyle(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyViewStyle(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyViewGroupStyle(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyLayoutStyle(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyItemStyle(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyListItemStyle(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyRowStyle(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyCardStyle(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyPanelStyle(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyClickEffect(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyInsets(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyWindowInsets(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyBottomInset(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyEdgeToEdge(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyLayoutFlags(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyRtl(view: View?) = applyFontsToViews(view as ViewGroup)
    fun applyRtlLayout(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setupEdgeToEdge(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setupViewGroup(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setupViewLayout(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setupViews(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setupChildViews(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setupListItem(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setupKeyboardDismiss(view: View?) = applyFontsToViews(view as ViewGroup)
    fun prepareView(view: View?) = applyFontsToViews(view as ViewGroup)
    fun prepareViews(view: View?) = applyFontsToViews(view as ViewGroup)
    fun styleViews(view: View?) = applyFontsToViews(view as ViewGroup)
    fun styleItemLayout(view: View?) = applyFontsToViews(view as ViewGroup)
    fun showBottomSheetView(view: View?) = applyFontsToViews(view as ViewGroup)
    fun showPopupView(view: View?) = applyFontsToViews(view as ViewGroup)
    fun addFooterRow(view: View?) = applyFontsToViews(view as ViewGroup)
    fun finalizeLayout(view: View?) = applyFontsToViews(view as ViewGroup)
    fun refreshLayout(view: View?) = applyFontsToViews(view as ViewGroup)
    fun lockLytChilds(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setClickEffect(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setBackSelectedColor(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setTotalPercentMaxViewWidth(view: View?) = applyFontsToViews(view as ViewGroup)
    fun setVisibleRows(view: View?) = applyFontsToViews(view as ViewGroup)
    fun fadeInView(view: View?) = applyFontsToViews(view as ViewGroup)
    fun fadeOutView(view: View?) = applyFontsToViews(view as ViewGroup)
    fun animateView(view: View?) = applyFontsToViews(view as ViewGroup)

    /**
     * The first four names return density-independent values, and the last two return raw pixels.
     */
    fun getDimen(id: Int): Float = getDimensionDp(id)
    fun getDimension(id: Int): Float = getDimensionDp(id)
    fun dimenDp(id: Int): Float = getDimensionDp(id)
    fun dimenSize(id: Int): Float = getDimensionDp(id)
    fun dimenPx(id: Int): Float = getDimensionPx(id)
    fun getDimenPx(id: Int): Float = getDimensionPx(id)

    fun wrapWithB(string: String): String = wrapBold(string)
    fun formatTitle(string: String): String = wrapBold(string)
    fun formatText(string: String): String = wrapBold(string)
    fun highlight(string: String): String = wrapOrangeFont(string)
    fun redHtml(string: String): String = wrapRedFont(string)
    fun formatDeficit(string: String): String = wrapRedFont(string)
    /**
     * Null is wrapped as an empty small tag.
     */
    fun decorateText(text: String?): String = wrapSmall(text ?: "")
    fun cleanText(text: String?): String = toPersianDigits(text)
    fun replaceText(string: String, toReplace: String, replacement: String): String = replaceFirst(string, toReplace, replacement)
    // Search treats the Arabic kaf as the Persian one.
    fun removeKaf(text: String): String = text.replace("ك", "ک")

    fun readJsonString(ob: JSONObject, field: String?): String = getJsonString(ob, field)
    fun jsonObject(string: String): JSONObject = parseJsonObject(string)
    fun countriesJsonObject(): JSONObject = loadCountriesJson()
    fun stringToLong(valueString: String?): Long = parseLong(valueString)
    fun cursorToLong(cursor: Cursor, field: String?): Long = getLongFromCursor(cursor, field)
    fun getCursorLong(cursor: Cursor, field: String?): Long = getLongFromCursor(cursor, field)
    fun getDoubleFromView(view: TextView?): Double = getDoubleFromTextView(view)
    fun getEditorValue(edt: InputView): String = getInputText(edt)

    fun checkCameraAccess(activity: Activity?, work: (() -> Unit)? = null): Boolean = checkCameraPermission(activity, work)
    fun checkBarcodePermission(activity: Activity?, work: (() -> Unit)? = null): Boolean = checkCameraPermission(activity, work)
    fun checkStorageAccess(activity: Activity, work: (() -> Unit)? = null): Boolean = checkStoragePermission(activity, work)
    fun checkFilePermission(activity: Activity, work: (() -> Unit)? = null): Boolean = checkStoragePermission(activity, work)
    fun isConnectionAllowed(activity: Activity): Boolean = checkStoragePermission(activity)
    fun hasNetworkAccess(activity: Activity): Boolean = checkStoragePermission(activity)
    /**
     * Shows a wait dialog and takes the account name from the server, like the original it
     * delegates to.
     */
    fun openTelegram(activity: Activity, country: String) = fetchAndOpenTelegram(activity, country)

    // Blocking: fetches url into Glide's disk cache and returns that file (null when it fails).
    fun downloadFile(activity: Activity, url: String): File? =
        try { Glide.with(activity).downloadOnly().load(G.getApp().serverUrl.rewriteUrl(url)).submit().get() } catch (e: Exception) { null }

    // ====================___REQUESTS============================
    class ContactUsInstagramRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        /**
         * Volley sends this map as the form-encoded POST body. "type" chooses which contact field
         * the server returns.
         */
        override fun getParams(): MutableMap<String,String> {
            val params = getCommonParams()
            params["type"] = "instagram"
            return params
        }

        /**
         * Runs on Volley's worker thread. The body is decoded as UTF-8, and the "username" field
         * is returned as a success. A missing body, non-JSON text or a missing field gives "", so
         * the error listener sees only transport and HTTP status failures.
         */
        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            var instagram_username = ""
            try {
                val dataJson = parseJsonObject(response?.data?.decodeToString() ?: "")
                instagram_username = dataJson.getString("username")
            }catch (e:Exception){

            }
            return Response.success(instagram_username, HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    class ContactUsTelegramRequest(
        private val country:String,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String,String> {
            val params = getCommonParams()
            params["type"] = "telegram"
            // Adds the caller's country as telegram_type next to the common fields.
            params["telegram_type"] = country
            return params
        }

        /**
         * Reads "username" in the same way as the Instagram request, falling back to "".
         */
        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            var instagram_username = ""
            try {
                val dataJson = parseJsonObject(response?.data?.decodeToString() ?: "")
                instagram_username = dataJson.getString("username")
            }catch (e:Exception){

            }
            return Response.success(instagram_username, HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    class ContactUsTelegramDirectRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        /**
         * Asks for the account named by the telegram_direct type. No country is sent.
         */
        override fun getParams(): MutableMap<String,String> {
            val params = getCommonParams()
            params["type"] = "telegram_direct"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            var instagram_username = ""
            try {
                val dataJson = parseJsonObject(response?.data?.decodeToString() ?: "")
                instagram_username = dataJson.getString("username")
            }catch (e:Exception){

            }
            return Response.success(instagram_username, HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    class ContactUsWhatsAppRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        /**
         * The reply carries the account as "number", which fetchAndOpenWhatsapp appends to its
         * send link.
         */
        override fun getParams(): MutableMap<String,String> {
            val params = getCommonParams()
            params["type"] = "whatsapp"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            var number = ""
            try {
                val dataJson = parseJsonObject(response?.data?.decodeToString() ?: "")
                // A missing "number" field gives "", and the link is still opened with an empty
                // phone.
                number = dataJson.getString("number")
            }catch (e:Exception){

            }
            return Response.success(number, HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    class ContactUsDirectDownloadRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String,String> {
            val params = getCommonParams()
            // The download link is read from the "url" field, and fetchAndDownloadLink treats a
            // value shorter than 2 characters as missing.
            params["type"] = "direct_download_link"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            var instagram_username = ""
            try {
                val dataJson = parseJsonObject(response?.data?.decodeToString() ?: "")
                instagram_username = dataJson.getString("url")
            }catch (e:Exception){

            }
            return Response.success(instagram_username, HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    class ContactUsGoogleDownloadRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String,String> {
            val params = getCommonParams()
            params["type"] = "google_link"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            // The whole body is passed through as the result without any JSON parsing, and
            // fetchAndOpenUrl opens it as a URL.
            return Response.success(response?.data?.decodeToString() ?: "", HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    class ContactUsWebsiteRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String,String> {
            val params = getCommonParams()
            params["type"] = "sm_website"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            var link = ""
            try {
                val dataJson = parseJsonObject(response?.data?.decodeToString() ?: "")
                // The link is read from "link". A missing field gives "", which fetchAndOpenLink
                // turns into the under-construction toast.
                link = dataJson.getString("link")
            }catch (e:Exception){

            }
            return Response.success(link, HttpHeaderParser.parseCacheHeaders(response))
        }
    }

    class ContactUsEmailRequest(
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String,String> {
            val params = getCommonParams()
            // The server returns the support address in the "username" field.
            params["type"] = "email"
            return params
        }

        override fun parseNetworkResponse(response: NetworkResponse?): Response<String> {
            var instagram_username = ""
            try {
                val dataJson = parseJsonObject(response?.data?.decodeToString() ?: "")
                // A missing field gives "", which makes fetchAndSendEmail fall back to its
                // built-in address.
                instagram_username = dataJson.getString("username")
            }catch (e:Exception){

            }
            return Response.success(instagram_username, HttpHeaderParser.parseCacheHeaders(response))
        }
    }
}
