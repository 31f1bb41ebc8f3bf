/*
 * Provides a date and time input view that shows the chosen value in a StatusTextView and opens a
 * dialog picker with year, month, day, hour, minute and second fields when tapped. Construction
 * copies the arguments and reads XML attributes. It then builds the text view, attaches itself to
 * wrapLayout when one is given, and lets setDataOrTime1 fill the label from the initial text.
 * showPicker seeds the fields from the current text or from today. It wires arrow buttons that
 * step and wrap each field, and TextWatchers that clamp typed values and refresh a preview line
 * through setDateTimeText. OK runs applySelection, which writes the formatted value, reports it to
 * the callback and dismisses the dialog; dataOrTime decides which field groups show and which
 * format is written.
 */
package tools.custom_views

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.text.Spanned
import android.util.AttributeSet
import android.widget.RelativeLayout
import android.widget.EditText
import android.widget.TextView
import android.content.Context
import androidx.core.content.ContextCompat
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.ResourceIds
import app.adin.supermarket.R
import tools.AppUtils
import tools.PopUps
import tools.activity.ActivityRoot
import tools.calender.PersianCalendar
import tools.custom_views.my_selector.MySelector
import android.text.TextWatcher
import android.text.Editable

/**
 * Takes its picker mode from dataOrTime1 (DATE_MODE, TIME_MODE or DATE_TIME_MODE) and its initial
 * text from dateTimeToShow. The callback receives the date string, the time string and the
 * date-type selector index when OK is pressed.
 */
class MyDateView
    constructor(
        mContext: ActivityRoot,
        wrapLayout: ViewGroup? = null,
        attrs: AttributeSet? = null,
        mText: String = "",
        hintDescText: String = "",
        dateTimeToShow: String = "",
        dataOrTime1: Int = DATE_TIME_MODE,
        dateType: Int = DEFAULT_MODE,
        showDateTypePicker: Boolean = false,
        clearBtnIsHide1: Boolean = false,
        callback1: ((String, String, Int) -> Unit)? = null,
    ) : ButtonBar(mContext, attrs), InputView {


    // Date and time parts of the current value. setDateTimeText uses whether each is empty to pick
    // the preview format, so they must be filled before the picker's fields change.
    var date = ""
    var time = ""
    // One of DATE_MODE, TIME_MODE or DATE_TIME_MODE. It controls which layouts are visible, how
    // the initial text is split, and which format applySelection writes.
    private var dataOrTime = DATE_TIME_MODE
    // Initial value text. In DATE_TIME_MODE it is expected as "date - time", because it is split
    // on "-". If it is empty, the first showPicker fills it from the current date or time.
    private var dateTimeText = ""
    // When set, this view adds itself to this layout and copies its solid background color.
    var wrapLayout: ViewGroup? = null
    // Holds NO_MODE or DEFAULT_MODE, which ShowPickerDateAction and ShowPickerTimeAction assign.
    var dateType = 0
    var showDateTypePicker = false
    // Receives the date string, the time string and the selector index from applySelection. Null
    // means no one is notified.
    private var callback: ((String, String, Int) -> Unit)? = null
    var clearBtnIsHide = false

    // Label and description text. An XML value read in applyAttributes replaces the constructor's
    // hintDescText.
    private var hintText = ""
    var boarder_color = 0
    var hint_color = 0
    // Assigned in init before setDataOrTime1 runs. Every method that touches it depends on init
    // having completed.
    private lateinit var textView: StatusTextView
    lateinit var mContext : ActivityRoot


    // The picker modes (5, 6, 7) and the date types (0, 1) take distinct values. The constants are
    // private, so outside code reaches them only through these accessors.
    companion object {
        private var NO_MODE = 0
        private var DEFAULT_MODE = 1
        private var DATE_MODE = 5
        private var TIME_MODE = 6
        private var DATE_TIME_MODE = 7


        fun getDateMode(): Int {
            return DATE_MODE
        }

        fun getDateTimeMode(): Int {
            return DATE_TIME_MODE
        }

        fun getDefaultMode(): Int {
            return DEFAULT_MODE
        }

        fun getNoMode(): Int {
            return NO_MODE
        }

        // Other names callers use: the date-only picker mode, and the solar (shamsi, no-mode) and
        // AD (gregorian, default-mode) date types.
        val dateMode @JvmName("dateModeValue") get() = DATE_MODE
        val typeDate get() = DATE_MODE
        fun getDatePicker() = DATE_MODE
        fun getDateTimeType() = DATE_TIME_MODE
        fun getSolarDateType() = NO_MODE
        fun getAdDateType() = DEFAULT_MODE
        fun getDefaultDateType() = DEFAULT_MODE
        fun getInitialExpireType() = DEFAULT_MODE

        /**
         * Rebuilds the dialog's preview line from the six fields. Every watcher calls it and
         * showPicker calls it after seeding, so the preview tracks each edit.
         */
        private fun setDateTimeText(
            edtYear1: MyEditText,
            edtMounth1: MyEditText,
            edtDay1: MyEditText,
            edtHour1: MyEditText,
            edtMinutes1: MyEditText,
            edtSecond1: MyEditText,
            myDateView: MyDateView,
            title: TextView,
        ) {
            var year = edtYear1.getInt()
            var month = edtMounth1.getInt()
            var day = edtDay1.getInt()
            // An empty or zero date part becomes 1, so PersianCalendar always gets a day and month
            // of at least 1. For example, year 1402, month 3 and day 0 give "1402/03/01".
            if (year == 0) year = 1
            if (month == 0) month = 1
            if (day == 0) day = 1
            val hour = edtHour1.getInt()
            val minute = edtMinutes1.getInt()
            val second = edtSecond1.getInt()
            // The year is never padded; only month, day, hour, minute and second get a leading
            // zero below 10.
            var displayYear = year.toString() + ""
            var displayMounth = month.toString() + ""
            var displayDay = day.toString() + ""
            var displayHour = hour.toString() + ""
            var displayMinute = minute.toString() + ""
            var displaySecond = second.toString() + ""
            if (month < 10) displayMounth = "0$month"
            if (day < 10) displayDay = "0$day"
            if (hour < 10) displayHour = "0$hour"
            if (minute < 10) displayMinute = "0$minute"
            if (second < 10) displaySecond = "0$second"
            val pc = PersianCalendar()
            // setPersianDate takes a zero-based month, so field month 3 is passed as 2.
            pc.setPersianDate(year, month - 1, day)
            val weekd = pc.persianWeekDayName

            // Both parts set shows date, time and weekday on two lines. Only the date set shows
            // date and weekday. With both empty, the title keeps its previous text.
            if (myDateView.date.isNotEmpty() && myDateView.time.isNotEmpty())
                title.text = "$displayYear/$displayMounth/$displayDay  \n $displayHour:$displayMinute:$displaySecond   $weekd"
            else if (myDateView.date.isNotEmpty()) {
                title.text = "$displayYear/$displayMounth/$displayDay \n  $weekd"

            }
        }


        /**
         * Pads a value below 10 with a leading zero, so 7 gives "07" while 12 stays "12".
         */
        private fun formatTwoDigits(value: Int): String {
            val sb = StringBuilder()
            if (value < 10) sb.append('0') else sb.append("")
            sb.append(value)
            return sb.toString()
        }
    }


    // Constructor used for XML inflation. The context must be an ActivityRoot, otherwise the cast
    // throws.
    constructor(context: Context?, attrs: AttributeSet?) :
            this(context as ActivityRoot , attrs= attrs)


    // Order matters here. Attributes are read before the text view is built so that an XML hint
    // reaches it, and setDataOrTime1 runs last because it writes into textView.
    init {
        this.mContext = mContext
        dataOrTime = dataOrTime1
        this.dateTimeText = dateTimeToShow
         this.hintText  = hintDescText


        wrapLayout?.let { this.wrapLayout = it }
        this.dateType = dateType
        this.showDateTypePicker = showDateTypePicker
        this.callback = callback1


        applyAttributes(this.attrs, 0)


        // The initial text is passed as mString, so the view shows dateTimeToShow before
        // setDataOrTime1 reformats it.
        this.textView = StatusTextView(
            mContext,
            descText = this.hintText,
            mString = dateTimeToShow,
        )

        // A tap on the text opens the picker dialog, and the clear button empties the shown text.
        this.textView.let { it ->
            it.setOnClickListener(

                ) {
                showPicker()
            }
            // set clear action
            it.addClearButton(

                ) {
                it.text = ""
            }

            addView(it)
        }

        // A ColorDrawable background on wrapLayout supplies bg_color, so the field blends with its
        // container. Other drawable types keep the bg_color from attributes.
        wrapLayout?.let {
            val drawable = it.background
            if (drawable is ColorDrawable) {
                bg_color = drawable.color
            }
            it.addView(this)
        }
        this.textView.bgColor = bg_color
        if (!clearBtnIsHide1) {
            this.hideClearButton()
        }

        // Applies the mode and splits dateTimeText into date and time. This also sets the
        // description label.
        setDataOrTime1(dataOrTime1)
    }

    // Assigned on each showPicker call. It is checked with isInitialized before first use, and
    // applySelection dismisses it.
    lateinit var dialog: Dialog
    @SuppressLint("SetTextI18n")
    private fun showPicker() {
        // Returns early while a dialog is already up, so repeated taps do not stack dialogs.
        if (::dialog.isInitialized && dialog.isShowing()) {
            return
        }
        val view = mContext.layoutInflater.inflate(R.layout.popup_date_picker, null)

        dialog = PopUps.createDialog(mContext, view)


        // The dialog is shown only when the activity is still alive. The field wiring below still
        // runs either way.
        if (!mContext.isFinishing)

            dialog.show()


        (view.findViewById<View>(R.id.txtFab) as TextView).text = mContext.getString(R.string.ic_lin_calender)
        val edtYear = view.findViewById<MyEditText>(R.id.year)
        val edtMounth = view.findViewById<MyEditText>(R.id.mounth)
        val edtDay = view.findViewById<MyEditText>(R.id.day)
        val edtHour = view.findViewById<MyEditText>(R.id.edtHour)
        val edtMinutes = view.findViewById<MyEditText>(R.id.edtMinutes)
        val edtSecond = view.findViewById<MyEditText>(R.id.edtSecond)
        val txtYearUp = view.findViewById<TextView>(R.id.txtYearUp)
        val txtYearDn = view.findViewById<TextView>(R.id.txtYearDn)

        val txtMounthUp = view.findViewById<TextView>(R.id.txtMounthUp)
        val txtMounthDn = view.findViewById<TextView>(R.id.txtMounthDn)

        val txtDayUp = view.findViewById<TextView>(R.id.txtDayUp)
        val txtDayDn = view.findViewById<TextView>(R.id.txtDayDn)

        val txtMinutesUp = view.findViewById<TextView>(R.id.txtMinutesUp)
        val txtMinutesDn = view.findViewById<TextView>(R.id.txtMinutesDn)

        val txtHourUp = view.findViewById<TextView>(R.id.txtHourUp)
        val txtHourDn = view.findViewById<TextView>(R.id.txtHourDn)

        val txtSecondUp = view.findViewById<TextView>(R.id.txtSecondUp)
        val txtSecondDn = view.findViewById<TextView>(R.id.txtSecondDn)
        val txtResult = view.findViewById<TextView>(R.id.txtResult)


        val dateTypeSelector = view.findViewById<MySelector>(R.id.dateTypeSelector)

        txtResult.typeface = G.getFont()

        edtYear.setDescRes(R.string.year)
        edtMounth.setDescRes(R.string.mounth)
        edtDay.setDescRes(R.string.day)
        edtHour.setDescRes(R.string.hour)
        edtMinutes.setDescRes(R.string.minute)
        edtSecond.setDescRes(R.string.second)
        // Limits typing to four digits for the year and two for the other fields. The watchers
        // clamp the numeric ranges.
        edtYear.setMaxLenght(4)
        edtMounth.setMaxLenght(2)
        edtDay.setMaxLenght(2)
        edtHour.setMaxLenght(2)
        edtMinutes.setMaxLenght(2)
        edtSecond.setMaxLenght(2)

        val COLOR_ACCENT_MONO = ContextCompat.getColor(mContext, R.color.colorPrimary)
        val COLOR_ACCENT_WHITE_MONO = ContextCompat.getColor(mContext, R.color.textAlwaysWhite)

        styleEditText(COLOR_ACCENT_MONO, COLOR_ACCENT_WHITE_MONO, edtYear)
        styleEditText(COLOR_ACCENT_MONO, COLOR_ACCENT_WHITE_MONO, edtMounth)
        styleEditText(COLOR_ACCENT_MONO, COLOR_ACCENT_WHITE_MONO, edtDay)
        styleEditText(COLOR_ACCENT_MONO, COLOR_ACCENT_WHITE_MONO, edtHour)
        styleEditText(COLOR_ACCENT_MONO, COLOR_ACCENT_WHITE_MONO, edtMinutes)
        styleEditText(COLOR_ACCENT_MONO, COLOR_ACCENT_WHITE_MONO, edtSecond)


        // The date-type selector stays hidden. Its currentSelectedItem is still passed to the
        // callback on OK.
        dateTypeSelector.visibility = View.GONE


        // Shows only the date row in DATE_MODE, only the time row in TIME_MODE, and both in
        // DATE_TIME_MODE.
        if (dataOrTime == DATE_MODE) {

            view.findViewById<View>(R.id.lytDate).visibility = View.VISIBLE
            view.findViewById<View>(R.id.lytTime).visibility = View.GONE
        } else if (dataOrTime == TIME_MODE) {
            view.findViewById<View>(R.id.lytDate).visibility = View.GONE
            view.findViewById<View>(R.id.lytTime).visibility = View.VISIBLE
        } else if (dataOrTime == DATE_TIME_MODE) {
            view.findViewById<View>(R.id.lytDate).visibility = View.VISIBLE
            view.findViewById<View>(R.id.lytTime).visibility = View.VISIBLE
        }

        view.findViewById<View>(R.id.cardOk).setOnClickListener {
            applySelection(
                edtYear,
                edtMounth,
                edtDay,
                edtHour,
                edtMinutes,
                edtSecond,
                this,
                dateTypeSelector,
                it
            )
        }

        // Each arrow pair steps one field through its increment or decrement helper. Those helpers
        // wrap around at the field's limits.
        txtYearUp.setOnClickListener(

                ) { incrementYear(edtYear) }

        txtYearDn.setOnClickListener(

                ) { decrementYear(edtYear) }

        txtMounthUp.setOnClickListener(

                ) { incrementMonth(edtMounth) }

        txtMounthDn.setOnClickListener(

                ) { decrementMonth(edtMounth) }

        txtDayUp.setOnClickListener(

                ) { incrementDay(edtDay) }

        txtDayDn.setOnClickListener(

                ) { decrementDay(edtDay) }

        txtHourUp.setOnClickListener(

                ) { incrementHour(edtHour) }

        txtHourDn.setOnClickListener(

                ) { decrementHour(edtHour) }

        txtMinutesUp.setOnClickListener(

                ) { incrementMinute(edtMinutes) }

        txtMinutesDn.setOnClickListener(

                ) { decrementMinute(edtMinutes) }

        txtSecondUp.setOnClickListener(

                ) { incrementSecond(edtSecond) }

        txtSecondDn.setOnClickListener(

                ) { decrementSecond(edtSecond) }


        // Starts from the text currently shown, in the format applySelection or setDataOrTime1
        // wrote.
        var initialValue = textView.string
        // Text drawn in borderColor is taken as a placeholder rather than a value, so the picker
        // opens on today's shamsi date, or on the current time in TIME_MODE.
        if (textView.mainTextView.currentTextColor == borderColor) {
            initialValue = if (dataOrTime == TIME_MODE) AppUtils.currentTime else AppUtils.shamsiDate
        }


        // A value shorter than two characters is treated as missing and replaced by the current
        // date and time string.
        if (initialValue.length < 2) {
            initialValue = AppUtils.dateTimeString
        }


        // Fills dateTimeText and the date and time parts on the first open. This makes
        // setDateTimeText show a preview even when no initial text was given.
        if (dateTimeText.isEmpty()) {
            if (dataOrTime == DATE_MODE) {
                dateTimeText = AppUtils.shamsiDate
            } else if (dataOrTime == TIME_MODE) {
                dateTimeText = AppUtils.currentTime
            } else if (dataOrTime == DATE_TIME_MODE) {
                dateTimeText = AppUtils.dateTimeString
            }

            // In DATE_TIME_MODE the seeded text must contain "-", otherwise index 1 is missing and
            // the split throws.
            if (dataOrTime == DATE_TIME_MODE) {
                date = dateTimeText.split("-")[0].trim()
                time = dateTimeText.split("-")[1].trim()
            } else if (dataOrTime == DATE_MODE) {
                date = dateTimeText
            } else if (dataOrTime == TIME_MODE) {
                time = dateTimeText
            }
        }

        // A value without "/" is replaced by the current date and time. A value that still lacks
        // "-" returns early, before the watchers and applyFont are set up.
        if (dataOrTime == DATE_TIME_MODE) {
            if (initialValue.length > 0 && initialValue.contains("/")) {
            } else {
                initialValue = AppUtils.dateTimeString
            }

            if (!initialValue.contains("-")) {
                return
            }

            // For example, "1402/03/15 - 10:30:00" splits into "1402/03/15 " and " 10:30:00",
            // which fill year 1402, month 03 and day 15. The time part then fills hour 10, minute
            // 30 and second 00.
            val datetime = initialValue.split("-").toTypedArray()
            val year = datetime[0].split("/").toTypedArray()
            edtYear.setText(year[0].trim { it <= ' ' })
            edtMounth.setText(year[1].trim { it <= ' ' })
            edtDay.setText(year[2].trim { it <= ' ' })

            // The time part and its seconds are optional. A value like "1402/03/15 - 10:30" leaves
            // the seconds field as it was.
            if (datetime.size > 1) {
                val time = datetime[1].split(":").toTypedArray()
                edtHour.setText(time[0].trim { it <= ' ' })
                edtMinutes.setText(time[1].trim { it <= ' ' })

                if (time.size > 2) {
                    edtSecond.setText(time[2].trim { it <= ' ' })

                }
            }

            // Fills the preview once from the seeded fields, because the watchers are attached
            // only later.
            setDateTimeText(edtYear, edtMounth, edtDay, edtHour, edtMinutes, edtSecond, this, txtResult)

        } else if (dataOrTime == DATE_MODE) {
            // The date text must have three "/"-separated parts, otherwise indexing throws.
            val date = initialValue.split("/").toTypedArray()
            edtYear.setText(date[0].trim { it <= ' ' })
            edtMounth.setText(date[1].trim { it <= ' ' })
            edtDay.setText(date[2].trim { it <= ' ' })


            setDateTimeText(edtYear, edtMounth, edtDay, edtHour, edtMinutes, edtSecond, this, txtResult)

        } else if (dataOrTime == TIME_MODE) {
            // The time text needs at least hour and minute. No preview is written here in
            // TIME_MODE.
            val time = initialValue.split(":").toTypedArray()
            edtHour.setText(time[0].trim { it <= ' ' })
            edtMinutes.setText(time[1].trim { it <= ' ' })
            if (time.size > 2) {
                edtSecond.setText(time[2].trim { it <= ' ' })

            }
        }



        // Watchers are attached only after seeding. Attaching them earlier would run clamps and
        // preview refreshes on every seeding setText.
        edtYear.editText.addTextChangedListener(
            YearWatcher(
                edtYear,
                edtMounth,
                edtDay,
                edtHour,
                edtMinutes,
                edtSecond,
                this,
                txtResult
            )
        )

        edtHour.editText.addTextChangedListener(
            HourWatcher(
                edtHour,
                edtMinutes,
                edtYear,
                edtMounth,
                edtDay,
                edtSecond,
                this,
                txtResult
            )
        )

        edtMinutes.editText.addTextChangedListener(
            MinuteWatcher(
                edtHour,
                edtMinutes,
                edtYear,
                edtMounth,
                edtDay,
                edtSecond,
                this,
                txtResult
            )
        )
        edtSecond.editText.addTextChangedListener(
            SecondWatcher(
                edtSecond,
                edtYear,
                edtMounth,
                edtDay,
                edtHour,
                edtMinutes,
                this,
                txtResult
            )
        )


        edtMounth.editText.addTextChangedListener(
            MonthWatcher(
                edtMounth,
                edtYear,
                edtDay,
                edtHour,
                edtMinutes,
                edtSecond,
                this,
                txtResult
            )
        )

        edtDay.editText.addTextChangedListener(
            DayWatcher(
                edtDay,
                edtYear,
                edtMounth,
                edtHour,
                edtMinutes,
                edtSecond,
                this,
                txtResult
            )
        )

        // Applies the app font to every text in the dialog. The early return in DATE_TIME_MODE
        // skips this step.
        AppUtils.applyFont(view as ViewGroup)
    }

    // Gives each picker field the same look: primary background, white numeric text, and app font
    // and size. The description label moves to the vertical center with a start margin.
    private fun styleEditText(COLOR_ACCENT_MONO: Int, COLOR_ACCENT_WHITE_MONO: Int, edtHour: MyEditText) {
        edtHour.setBgColor(COLOR_ACCENT_MONO)
        edtHour.editText.setTextColor(COLOR_ACCENT_WHITE_MONO)
        edtHour.setInputType1(MyEditText.numberInputType())
       edtHour.refresh()
        edtHour.editText.typeface = G.getFont()

        val edt = edtHour.findViewById<EditText>(R.id.edt)
        edt.textSize = AppUtils.getDimen(R.dimen._11sdp)
        edt.minHeight = AppUtils.getDimen(R.dimen._30sdp).toInt()

        // The edited params are assigned back to txtDesc further below so the new rules take
        // effect.
        val edtParams = edtHour.txtDesc.layoutParams as RelativeLayout.LayoutParams


        // Center the description label instead of aligning it to the top
        edtParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        edtParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
        edtParams.setMargins(AppUtils.getDimenPx(R.dimen._10sdp).toInt(), 0, 0, 0)

        edtHour.editText.gravity = Gravity.RIGHT

        edtHour.txtDesc.layoutParams = edtParams
        edtHour.txtDesc.background = null
    }


    // Refreshes the preview after each year edit. The year has no range clamp.
    private class YearWatcher(
        private val edtYear1: MyEditText,
        private val edtMounth1: MyEditText,
        private val edtDay1: MyEditText,
        private val edtHour1: MyEditText,
        private val edtMinutes1: MyEditText,
        private val edtSecond1: MyEditText,
        private val myDateView: MyDateView,
        private val title: TextView,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            setDateTimeText(
                edtYear1,
                edtMounth1,
                edtDay1,
                edtHour1,
                edtMinutes1,
                edtSecond1,
                myDateView,
                title
            )
        }
    }

    private class HourWatcher(
        private val edtHour1: MyEditText,
        private val edtMinutes1: MyEditText,
        private val edtYear1: MyEditText,
        private val edtMounth1: MyEditText,
        private val edtDay1: MyEditText,
        private val edtSecond1: MyEditText,
        private val myDateView: MyDateView,
        private val title: TextView,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Runs the 24-hour check before the 23 clamp. With hour 24 and minute 15, minute first
         * becomes "00", then hour is still lowered to "23".
         */
        override fun afterTextChanged(s: Editable) {
            // Hour 24 is only accepted together with zero minutes
            if (edtHour1.getLong() == 24L && edtMinutes1.getLong() != 0L) {
                edtMinutes1.setText("00")
            }
            if (edtHour1.getLong() > 23) {
                edtHour1.setText("23")
            }
            setDateTimeText(
                edtYear1,
                edtMounth1,
                edtDay1,
                edtHour1,
                edtMinutes1,
                edtSecond1,
                myDateView,
                title
            )
        }
    }

    private class MinuteWatcher(
        private val edtHour1: MyEditText,
        private val edtMinutes1: MyEditText,
        private val edtYear1: MyEditText,
        private val edtMounth1: MyEditText,
        private val edtDay1: MyEditText,
        private val edtSecond1: MyEditText,
        private val myDateView: MyDateView,
        private val title: TextView,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Shares the hour-24 rule with HourWatcher, then caps minutes, so a typed 75 becomes 59.
         */
        override fun afterTextChanged(s: Editable) {
            if (edtHour1.getLong() == 24L && edtMinutes1.getLong() != 0L) {
                edtMinutes1.setText("00")
            }
            if (edtMinutes1.getLong() > 59) {
                edtMinutes1.setText("59")
            }
            setDateTimeText(
                edtYear1,
                edtMounth1,
                edtDay1,
                edtHour1,
                edtMinutes1,
                edtSecond1,
                myDateView,
                title
            )
        }
    }

    private class SecondWatcher(
        private val edtSecond1: MyEditText,
        private val edtYear1: MyEditText,
        private val edtMounth1: MyEditText,
        private val edtDay1: MyEditText,
        private val edtHour1: MyEditText,
        private val edtMinutes1: MyEditText,
        private val myDateView: MyDateView,
        private val title: TextView,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Caps seconds at 59 and then refreshes the preview.
         */
        override fun afterTextChanged(s: Editable) {
            if (edtSecond1.getLong() > 59) {
                edtSecond1.setText("59")
            }
            setDateTimeText(
                edtYear1,
                edtMounth1,
                edtDay1,
                edtHour1,
                edtMinutes1,
                edtSecond1,
                myDateView,
                title
            )
        }
    }

    private class MonthWatcher(

        private val edtMounth1: MyEditText,
        private val edtYear1: MyEditText,
        private val edtDay1: MyEditText,
        private val edtHour1: MyEditText,
        private val edtMinutes1: MyEditText,
        private val edtSecond1: MyEditText,
        private val myDateView: MyDateView,
        private val title: TextView,
    ) : TextWatcher {


        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Caps the month at 12. Zero is not raised here; setDateTimeText and applySelection treat
         * it as 1.
         */
        override fun afterTextChanged(s: Editable) {
            if (edtMounth1.getLong() > 12) {
                edtMounth1.setText("12")
            }
            setDateTimeText(
                edtYear1,
                edtMounth1,
                edtDay1,
                edtHour1,
                edtMinutes1,
                edtSecond1,
                myDateView,
                title
            )
        }
    }


    private class DayWatcher(
        private val edtDay1: MyEditText,
        private val edtYear1: MyEditText,
        private val edtMounth1: MyEditText,
        private val edtHour1: MyEditText,
        private val edtMinutes1: MyEditText,
        private val edtSecond1: MyEditText,
        private val myDateView: MyDateView,
        private val title: TextView,
    ) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        /**
         * Caps the day at 31 for every month, without checking month length.
         */
        override fun afterTextChanged(s: Editable) {
            if (edtDay1.getLong() > 31) {
                edtDay1.setText("31")
            }
            setDateTimeText(
                edtYear1,
                edtMounth1,
                edtDay1,
                edtHour1,
                edtMinutes1,
                edtSecond1,
                myDateView,
                title
            )
        }
    }


    // Builds the final value from the fields with the same zero-to-1 and padding rules as
    // setDateTimeText. It writes the value in the mode's format, notifies the callback, then
    // dismisses the dialog.
    private fun applySelection(
        edtYear: MyEditText,
        edtMounth: MyEditText,
        edtDay: MyEditText,
        edtHour: MyEditText,
        edtMinutes: MyEditText,
        edtSecond: MyEditText,
        view: MyDateView,
        dateTypeSelector: MySelector,
        anchorView: View,
    ) {
        // Longs are read here, while setDateTimeText reads ints; both feed the same formatting.
        var year = edtYear.getLong()
        var month = edtMounth.getLong()
        var day = edtDay.getLong()
        if (year == 0L) year = 1
        if (month == 0L) month = 1
        if (day == 0L) day = 1
        val hour = edtHour.getLong()
        val minute = edtMinutes.getLong()
        val second = edtSecond.getLong()
        var displayYear = year.toString() + ""
        var displayMounth = month.toString() + ""
        var displayDay = day.toString() + ""
        var displayHour = hour.toString() + ""
        var displayMinute = minute.toString() + ""
        var displaySecond = second.toString() + ""
        if (month < 10) displayMounth = "0$month"
        if (day < 10) displayDay = "0$day"
        if (hour < 10) displayHour = "0$hour"
        if (minute < 10) displayMinute = "0$minute"
        if (second < 10) displaySecond = "0$second"
        // DATE_MODE writes "1402/03/15", TIME_MODE writes "10:30:00", and DATE_TIME_MODE writes
        // "1402/03/15 - 10:30:00". The last is the "date - time" shape that showPicker and
        // setDataOrTime1 split again.
        if (view.dataOrTime == DATE_MODE) {
            view.textView.text = "$displayYear/$displayMounth/$displayDay"
        } else if (view.dataOrTime == TIME_MODE) {
            view.textView.text = "$displayHour:$displayMinute:$displaySecond"

        } else if (view.dataOrTime == DATE_TIME_MODE) {
            view.textView.text = "$displayYear/$displayMounth/$displayDay - $displayHour:$displayMinute:$displaySecond"
        }

        // The callback always gets both the date and time strings, whatever the mode, plus the
        // selector index.
        if (view.callback != null) {
            view.callback!!("$displayYear/$displayMounth/$displayDay", "$displayHour:$displayMinute:$displaySecond", dateTypeSelector.currentSelectedItem)
        }


        // Dismissal comes after the callback, so the dialog stays open if the callback throws.
        dialog.dismiss()
    }


    // Fills the date fields with today's shamsi parts and marks dateType as NO_MODE, the solar
    // type.
    private class ShowPickerDateAction(
        private val edtYear: MyEditText,
        private val edtMounth: MyEditText,
        private val edtDay: MyEditText,
        private val view: MyDateView,
    ) : () -> Unit {
        override fun invoke() {
            val todayPersianDatePartsAsString = AppUtils.shamsiDateParts
            edtYear.setText("" + todayPersianDatePartsAsString[0])
            edtMounth.setText("" + todayPersianDatePartsAsString[1])
            edtDay.setText("" + todayPersianDatePartsAsString[2])
            view.dateType = getNoMode()
        }
    }

    // Fills the date fields with today's gregorian parts and marks dateType as DEFAULT_MODE, the
    // AD type.
    private class ShowPickerTimeAction(
        private val edtYear: MyEditText,
        private val edtMounth: MyEditText,
        private val edtDay: MyEditText,
        private val view: MyDateView,
    ) : () -> Unit {
        override fun invoke() {
            val todayPersianDatePartsAsString = AppUtils.gregorianDateParts
            edtYear.setText("" + todayPersianDatePartsAsString[0])
            edtMounth.setText("" + todayPersianDatePartsAsString[1])
            edtDay.setText("" + todayPersianDatePartsAsString[2])
            view.dateType = getDefaultMode()
        }
    }


    // Never goes below 1: from year 1 the field is left unchanged.
    private fun decrementYear(edtYear: MyEditText) {
        val year = edtYear.getInt() - 1
        if (year > 0) {
            edtYear.setText("" + year)
        }
    }

    // The year has no upper bound in this step.
    private fun incrementYear(edtYear: MyEditText) {
        edtYear.setText("" + (edtYear.getInt() + 1))
    }

    // Steps within 1..12 with padding, so 5 becomes "06". After 12 it wraps to an unpadded "1". A
    // value above 12 is left unchanged.
    private fun incrementMonth(edtMounth: MyEditText) {
        val month = edtMounth.getInt()
        if (month + 1 <= 12) {
            edtMounth.setText(formatTwoDigits(month + 1))
        } else if (month == 12) {
            edtMounth.setText("1")
        }
    }

    // From 1 the month wraps to "12". A value of 0 or less is left unchanged.
    private fun decrementMonth(edtMounth: MyEditText) {
        val month = edtMounth.getInt()
        when {
            month - 1 > 0 -> edtMounth.setText(formatTwoDigits(month - 1))
            month == 1 -> edtMounth.setText("12")
        }
    }

    // Steps within 1..31, and after 31 wraps to an unpadded "1". The limit is the same for every
    // month.
    private fun incrementDay(edtDay: MyEditText) {
        val day = edtDay.getInt()
        if (day + 1 <= 31) {
            edtDay.setText(formatTwoDigits(day + 1))
        } else if (day == 31) {
            edtDay.setText("1")
        }
    }

    // From 1 the day wraps to "31". A value of 0 is left unchanged.
    private fun decrementDay(edtDay: MyEditText) {
        val day = edtDay.getInt()
        when {
            day - 1 > 0 -> edtDay.setText(formatTwoDigits(day - 1))
            day == 1 -> edtDay.setText("31")
        }
    }

    // From 23 the hour wraps to "00". Values above 23 are left unchanged.
    private fun incrementHour(edtHour: MyEditText) {
        val hour = edtHour.getInt()
        if (hour + 1 <= 23) {
            edtHour.setText(formatTwoDigits(hour + 1))
        } else if (hour == 23) {
            edtHour.setText("00")
        }
    }

    // The hour runs 0..23. From 1 it becomes "00", and from 0 it wraps to "23".
    private fun decrementHour(edtHour: MyEditText) {

        val hour = edtHour.getInt()
        when {
            hour - 1 > 0 ->
                edtHour.setText(formatTwoDigits(hour - 1))

            hour - 1 == 0 -> {
                edtHour.setText("00")
            }

            hour == 0 -> {
                edtHour.setText("23")
            }
        }
    }

    // From 59 the minute wraps to "00". Values above 59 are left unchanged.
    private fun incrementMinute(edtMinutes: MyEditText) {
        val minute = edtMinutes.getInt()
        if (minute + 1 <= 59) {
            edtMinutes.setText(formatTwoDigits(minute + 1))
        } else if (minute == 59) {
            edtMinutes.setText("00")
        }
    }

    // From 1 the minute becomes "00", and from 0 it wraps to "59".
    private fun decrementMinute(edtMinutes: MyEditText) {
        val minute = edtMinutes.getInt()

        when {
            minute - 1 > 0 -> {
                edtMinutes.setText(formatTwoDigits(minute - 1))
            }

            minute - 1 == 0 -> {
                edtMinutes.setText("00")
            }

            minute == 0 -> {
                edtMinutes.setText("59")
            }
        }
    }

    // From 59 the second wraps to "00".
    private fun incrementSecond(edtSecond: MyEditText) {
        val second = edtSecond.getInt()
        if (second + 1 <= 59) {
            edtSecond.setText(formatTwoDigits(second + 1))
        } else if (second == 59) {
            edtSecond.setText("00")
        }
    }

    // From 1 the second becomes "00", and from 0 it wraps to "59".
    private fun decrementSecond(edtSecond: MyEditText) {
        val second = edtSecond.getInt()

        when {
            second - 1 > 0 -> {
                edtSecond.setText(formatTwoDigits(second - 1))
            }

            second - 1 == 0 -> {
                edtSecond.setText("00")
            }

            second == 0 -> {
                edtSecond.setText("59")
            }
        }
    }

    // Returns the inner text view that holds the shown value, not the wrapper StatusTextView.
    fun getTextView(): TextView {
        return textView.mainTextView
    }

    fun getString(): String {
        return getTextView().text.toString()
    }

    // The JvmName keeps this property's JVM getter from clashing with the getString() function.
    val string: String
        @JvmName("stringValue") get() = getString()

    // Call at most once: after the first call clearBtn is null, so a second call throws at the !!.
    fun hideClearButton() {
        clearBtnIsHide = true
        this.textView.clearBtn!!.visibility = GONE
        this.textView.clearBtn = null
    }

    // Reads the MyDateView styleable attributes. It falls back to the current hint and to app
    // color resources when an attribute is absent, and does nothing when attrs is null.
    fun applyAttributes(attrs: AttributeSet?, defStyleAttr: Int) {
        if (attrs == null) return
        val a = mContext.obtainStyledAttributes(
            attrs,
            ResourceIds.MyDateView, defStyleAttr, 0)
        hintText = a.getString(9) ?: hintText
        this.boarder_color = a.getColor(1,
            ContextCompat.getColor(mContext, R.color.colorPrimaryHalfAlpha))
        bg_color = a.getColor(0,
            ContextCompat.getColor(mContext, R.color.bgLight))
        this.hint_color = a.getColor(10,
            ContextCompat.getColor(mContext, R.color.colorPrimaryHalfAlpha))

        // Returns the TypedArray to the framework, as Android requires after
        // obtainStyledAttributes.
        a.recycle()
    }

    // Re-applies bg_color on every measure, so a later change to bg_color shows up at the next
    // layout pass.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        this.textView.bgColor = bg_color
    }

    // Switches the mode and, when initial text exists, splits it into date and time and sets the
    // label. With empty text only the mode changes.
    fun setDataOrTime1(dataOrTime: Int) {
        this.dataOrTime = dataOrTime
        if (dateTimeText.isEmpty()) return
        // For example, "1402/03/15 - 10:30" gives date "1402/03/15" and time "10:30". Text without
        // "-" throws at index 1.
        if (dataOrTime == DATE_TIME_MODE) {
            this.date = dateTimeText.split("-")[0].trim()
            this.time = dateTimeText.split("-")[1].trim()
            this.textView.descText1 = if (hintText.isNotEmpty()) hintText else getContext().getString(R.string.date_time)

            // Text of two characters or fewer sets date and time to single spaces. Those are
            // non-empty, so setDateTimeText still writes both lines.
            if (dateTimeText.length > 2) {
                this.textView.text = "$date - $time"
            } else {
                date = " "
                time = " "
            }

        } else if (dataOrTime == DATE_MODE) {
            // The whole text becomes the date. It is shown only when longer than two characters.
            this.date = dateTimeText

            this.textView.descText1 = if (hintText.isNotEmpty()) hintText else getContext().getString(R.string.date)
            if (dateTimeText.length > 2) {
                this.textView.text = date
            }
        } else if (dataOrTime == TIME_MODE) {
            this.time = dateTimeText

            this.textView.descText1 = if (hintText.isNotEmpty()) hintText else getContext().getString(R.string.hour)
            if (dateTimeText.length > 2) {
                this.textView.text = time
            }
        }
    }


    // Updates the stored hint, the description label and the hint together, so a later
    // setDataOrTime1 keeps the same label.
    fun setHintAndDescText(text: String) {
        this.hintText = text
        this.textView.descText1 = text
        this.textView.setHintText(text)
    }


    // Writes the shown text directly, without touching date, time or dateTimeText.
    fun setText(text: String) {
        this.textView.mainTextView.text = text
    }

    // A null argument is shown as the text "null", because toString on a nullable returns that
    // string.
    fun setText(name: Spanned?) {
        setText(name.toString())
    }


    // Replaces the OK callback, and null stops notifications. It takes effect on the next OK
    // press.
    fun setWork(callback: ((String, String, Int) -> Unit)?) {
        this.callback = callback
    }

}
