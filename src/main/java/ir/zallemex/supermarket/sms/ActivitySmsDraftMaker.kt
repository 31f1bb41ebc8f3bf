package ir.zallemex.supermarket.sms

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.telephony.SmsManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.ExtraDateTable
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min

/**
 * Adds a new draft, or edits one when a nonzero "sms_draft_id" extra is passed. isBusy records
 * which of the two modes is active.
 */
class ActivitySmsDraftMaker : ActivityRoot() {

    // ویرایشگر متن برای عنوان و محتوا
    lateinit var edtCountent: MyEditText
    lateinit var edtTitle: MyEditText
    private var draftId: Int = 0
    lateinit var lytAll: LinearLayout

    /** لیستی از تگ‌هایی که در پیش‌نویس پیامک می‌توانند جایگذاری شوند */
    lateinit var tagArray: ArrayList<String>

    /**
     * ActivitySmsDraftList reuses these tags for highlighting. Both screens compile them as regex
     * patterns, so they must stay free of regex metacharacters and non-empty; the watcher trims
     * their last letter.
     */
    companion object Companion {
        /** تگ فارسی اولی برای جایگذاری بدهی مشتری */
        val firstTag = "بدهی_مشتری"

        /** تگ فارسی دومی برای جایگذاری نام مشتری */
        val secondTag = "اسم_مشتری"
    }

    /**
     * ذخیره‌سازی پیش‌نویس جدید یا ویرایش پیش‌نویس موجود
     * @param view دکمه تأیید (Fab)
     */
    private fun onSaveClick(view: View): Unit {
        save()
    }

    /**
     * اضافه کردن یک تگ به لایه‌ی افقی (Layout) به منظور کلیک کاربر
     * @param lyt لایه‌ای که تگ‌ها در آن اضافه می‌شوند
     * @param txt متنِ یک تگ (مثلاً "بدهی_مشتری")
     */
    private fun addTagView(lyt: LinearLayout, txt: String): Unit {
        // With a null parent, the root's XML layout params are ignored and the row falls back to
        // LinearLayout defaults.
        val tagViewRoot = layoutInflater.inflate(R.layout.tag_view, null)
        val txtView = tagViewRoot.findViewById<TextView>(R.id.txt)
        val util = AppUtils

        // تنظیم اندازه فونت تگ
        txtView.textSize = util.getDimensionDp(R.dimen._9sdp)
        txtView.text = txt

        val txtIcon = tagViewRoot.findViewById<TextView>(R.id.txtIcon).apply {
            text = getString(R.string.ic_lin_plus)
            textSize = util.getDimensionDp(R.dimen._10sdp)
        }

        lyt.addView(tagViewRoot)
        tagViewRoot.setOnClickListener { v ->
            insertTagIntoText(txt, v)
        }
    }

    /**
     * جایگذاری تگ انتخاب‌شده در محل مکان‌نمای فعلی در edtCountent
     * @param tag تگی که باید در متن قرار گیرد
     */
    private fun insertTagIntoText(tag: String, v: View): Unit {
        // یافتن حروف ابتدایی و انتهایی انتخاب کاربر
        val start = max(edtCountent.editText.selectionStart, 0)
        val end = max(edtCountent.editText.selectionEnd, 0)

        // selectionStart/End can be -1 with no cursor, hence the clamp to 0. min/max also cover a
        // selection dragged backwards. The tag is padded with one space on each side, so the
        // source range ends at tag.length + 2. For example, a 9-letter tag inserts 11 characters
        // over the selection.
        edtCountent.editText.text.replace(
            min(start, end),
            max(start, end),
            " $tag ",
            0,
            tag.length + 2
        )
    }

    /** نگه داشتن سایز پیش‌نویس برای مقایسه حذف تگ */
    private var previousLength = 0

    /** طول متن جدید پس از هر تغییر */
    private var newLength = 0

    /**
     * هنگام لمس edtCountent، اسکرول والد مسدود می‌شود
     * @param v ویو ورودی (EditText داخلی)
     * @param event حرکات لمسی کاربر
     * @return false تا رفتار پیش‌فرض ویرایش متن حفظ شود
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun onContentTouch(v: View, event: MotionEvent): Boolean {
        // جلوگیری از اسکرول والد هنگام لمس edtCountent
        v.parent.requestDisallowInterceptTouchEvent(true)
        // ACTION_MASK strips the pointer-index bits so ACTION_UP compares correctly. Only a finger
        // lift hands scrolling back to the parent.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_UP ->
                // بازگرداندن امکان اسکرول والد
                v.parent.requestDisallowInterceptTouchEvent(false)
        }
        // پردازش رویداد به حالت پیش‌فرض
        return false
    }

    /**
     * بررسی فیلدهای ورودی؛ در صورت صحیح بودن، ذخیره‌سازی یا به‌روزرسانی پیش‌نویس در DB
     */
    fun save(): Unit {
        // Title and content are both required. An empty one shows an error and nothing is written.
        val title = edtTitle.string
        if (title.length < 1) {
            edtTitle.showErrorRes(R.string.lenght_zero_text)
            return
        }
        val value = edtCountent.string
        if (value.length < 1) {
            edtCountent.showErrorRes(R.string.lenght_zero_text)
            return
        }
        if (isBusy) {
            // به‌روزرسانی رکورد موجود
            val updateSql =
                "UPDATE extraDate SET  value = ? , title = ? WHERE data_id = $draftId"
            // Title and text are bound as arguments, so quotes in them cannot break the SQL.
            G.database.execSQL(updateSql, arrayOf<Any>(value, title))
            AppUtils.showStringResToast(R.string.sms_draft_update_succsesful)
            finish()
        } else {
            // ذخیره‌سازی رکورد جدید
            val insertSql =
                "INSERT INTO extraDate ( title ,value,extra_info ) VALUES (  ?,?,'${ExtraDateTable.tableName}' )"
            // extra_info is set to the marker that ActivitySmsDraftList filters on.
            G.database.execSQL(insertSql, arrayOf<Any>(title, value))
            // The list, view, edit and delete find a draft by data_id: the new row takes its own id.
            G.database.execSQL("UPDATE extraDate SET data_id = id WHERE data_id IS NULL")
            AppUtils.showStringResToast(R.string.sms_draft_save_succsesful)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // دستیابی به layout اصلی
        lytAll = findViewById(R.id.lytAll)

        // غیرفعال کردن حرکت Swipe بر روی Activity
        disableSwipe()
        // مخفی کردن دکمه txtRight
        findViewById<View>(R.id.txtRight).visibility = View.GONE

        // فهرست تگ‌هایی که می‌توانند در پیش‌نویس استفاده شوند
        tagArray = ArrayList<String>().apply {
            add(firstTag)
            add(secondTag)
        }

        // دریافت شناسه پیش‌نویس از Intent (اگر وجود داشته باشد)
        draftId = intent.getLongExtra("sms_draft_id", 0L).toInt()
        isBusy = (draftId != 0)

        // تنظیم عنوان صفحه بر اساس حالت (افزودن یا ویرایش)
        val pageTitle =
            if (isBusy) getString(R.string.edit_sms_draft) else getString(R.string.add_sms_draft)
        setTitleText(pageTitle)
        setFabTextRes(if (isBusy) R.string.ic_lin_save else R.string.ic_lin_add_squre) // آیکون متفاوت

        // مقداردهی اولیه EditText برای عنوان پیش‌نویس
        edtTitle = MyEditText(activityRef).apply {
            setHintDesc(getString(R.string.sms_draft_title))
        }
        lytAll.addView(edtTitle)

        // افزودن مقداردهی اولیه EditText برای محتوا (تا 1000 کاراکتر)
        edtCountent = MyEditText(
            activityRef,
            max_lenght = 1000
        ).apply {
            setHintDesc(getString(R.string.add_text_sms_draft))
        }
        lytAll.addView(edtCountent)

        // نمایش تعداد کاراکتر‌ها و تعداد پیامک‌ها در یک TextView زیر EditText
        val wordCounterTxt = TextView(activityRef).apply {
            setTextColor(getColor3(R.color.textDark))
            setTextSize(AppUtils.getDimensionDp(R.dimen._7sdp))
        }
        lytAll.addView(wordCounterTxt)

        // جلوگیری از اسکرول والد هنگام لمس edtCountent
        edtCountent.editText.setOnTouchListener { v, event ->
            onContentTouch(v, event)
        }

        // ایجاد لایه‌ای برای قرار دادن تگ‌ها (برای کلیک کاربر)
        addTagsPanel()

        // تنظیم ورودی edtCountent به حالت چندخطی و محدودیت 5 خط
        edtCountent.editText.setSingleLine(false)
        edtCountent.editText.setMaxLines(5)
        edtCountent.editText.setVerticalScrollBarEnabled(true)

        // SmsManager برای محاسبه تعداد SMS لازم استفاده می‌شود
        val smsManager = SmsManager.getDefault()

        // Listener برای تغییرات متن در edtCountent
        edtCountent.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // ذخیره طول متن قبل از تغییر
                previousLength = edtCountent.editText.text.toString().length
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // این‌جا نیازی به پیاده‌سازی نیست
            }

            override fun afterTextChanged(s: Editable?) {
                // پس از هر تغییر متن، ابتدا Watch را حذف کرده تا حلقه بی‌نهایت ایجاد نشود
                edtCountent.editText.removeTextChangedListener(this)

                var text = s.toString()
                newLength = text.length
                var newPosition = edtCountent.editText.selectionEnd

                // بررسی حذف تگ: اگر طول متن فعلی کوچک‌تر از قبلی باشد
                if (newLength < previousLength) {
                    for (tag in tagArray) {
                        // حذف آخرین حرف تگ برای یافتن تگ ناقص
                        val t = tag.substring(0, tag.length - 1)
                        var idx = text.indexOf(t)
                        while (idx >= 0 && text.startsWith(tag, idx)) idx = text.indexOf(t, idx + 1)
                        if (idx >= 0) {
                            // جایگزینی کامل اولین وقوع تگ با رشته خالی
                            text = text.removeRange(idx, idx + t.length)
                            // به‌روزرسانی جایگاه مکان‌نما
                            newPosition = idx
                        }
                    }
                }

                // محاسبه تعداد پیام‌های SMS بر اساس طول متن
                var wordNumberStr = "160"

                if (text.isNotEmpty()) {
                    val parts = smsManager.divideMessage(text)
                    if (parts.size < 1)
                    // اگر لیست خالی است، فرض می‌کنیم 160 کاراکتر برای ASCII
                        wordNumberStr = "160"
                    else if (!AsciiEncoderHolder.isAsciiEncodable(parts[0]))
                    // در صورت متن غیر ASCII (مثلاً فارسی)، محدودیت 70 کاراکتر در SMS
                        wordNumberStr = "70"

                    wordCounterTxt.text = "   ${text.length}/${wordNumberStr} ( ${parts.size} )"
                } else {
                    wordCounterTxt.text = ""
                }

                // رنگ‌آمیزی تگ‌های موجود در یک SpannableStringBuilder جداگانه
                val span = SpannableStringBuilder(text)
                for (tag in tagArray) {
                    // یافتن تمام وقوع‌های عبارت تگ در متن
                    val pattern = Pattern.compile(tag, Pattern.CASE_INSENSITIVE)
                    val matcher = pattern.matcher(text)
                    while (matcher.find()) {
                        span.setSpan(
                            ForegroundColorSpan(Color.rgb(255, 0, 0)),
                            matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                // بازنشانی متن با Span‌های جدید (رنگ‌آمیزی)
                edtCountent.editText.setText(span)

                // اضافه کردن مجدداً Listener
                edtCountent.editText.addTextChangedListener(this)
                // newPosition can exceed the new text length, for example after a tag was removed.
                // The exception is swallowed and the cursor stays where setText left it.
                try {
                    // بازگرداندن جایگاه مکان‌نما به محل اصلی
                    edtCountent.editText.setSelection(newPosition)
                } catch (e: Exception) {
                    // در صورت بروز خطا (مثلاً ایندکس خارج از محدوده) نادیده گرفته می‌شود
                }
            }
        })

        // تنظیم کلیک روی دکمه FAB (ذخیره یا ویرایش پیش‌نویس)
        findViewById<View>(R.id.fab).setOnClickListener { v ->
            onSaveClick(v)
        }

        // در صورت وجود draftId، اطلاعات پیش‌نویس از دیتابیس خوانده و در ویوها قرار می‌گیرد
        if (isBusy) {
            val cursor =
                G.database.rawQuery("SELECT * FROM extraDate where data_id = '$draftId';", null)
            // If no row matches, both fields stay empty.
            if (cursor.moveToFirst()) {
                // افزودن متن عنوان و محتوا به ویرایشگرها
                edtTitle.setText(CursorJsonExtensions.getString(cursor, "title"))
                // The content is loaded after the watcher is attached.
                edtCountent.setText(CursorJsonExtensions.getString(cursor, "value"))
            }
            cursor.close()
        }
    }

    // لایه حاوی دکمه‌های تگ را می‌سازد و به lytAll اضافه می‌کند
    fun addTagsPanel() {
        // ایجاد LinearLayout برای نگهداشتن تگ‌ها
        val tagsLyt = LinearLayout(activityRef).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            weightSum = 1f
            background = ViewFactory.createRoundedDrawable(
                ContextCompat.getColor(this@ActivitySmsDraftMaker, R.color.bgLight),
                ContextCompat.getColor(this@ActivitySmsDraftMaker, R.color.bgDark),
                2,
                AppUtils.getDimensionPx(R.dimen._6sdp)
            )
            // Padding and margins here are raw pixels, not dp.
            setPadding(20, 20, 20, 20)
        }
        lytAll.addView(tagsLyt)
        // تنظیم LayoutParams جهت قرار گرفتن در وسط عرض lytAll
        val lytParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lytParams.setMargins(40, 20, 40, 20)
        tagsLyt.layoutParams = lytParams

        // ایجاد LinearLayout افقی برای قرار دادن تگ‌ها در یک ردیف
        val tagsLytRow = LinearLayout(activityRef).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        tagsLyt.addView(tagsLytRow)

        // افزودن یک TextView برای نمایش عنوان لایه تگ‌ها
        tagsLyt.addView(
            ViewFactory.createTextView(
                activityRef,
                null,
                getString(R.string.sms_draft_values),
                R.color.textDark,
                resources.getDimension(R.dimen._10sdp)
            )
        )

        // ایجاد و افزودن هر تگ به لایه تگ‌ها
        for (tag in tagArray) {
            addTagView(tagsLytRow, tag)
        }
    }
}
