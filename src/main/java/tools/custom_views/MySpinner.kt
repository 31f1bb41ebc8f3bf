/*
 * Shows one selected value with a down-arrow and, when tapped, opens a dialog that lists every
 * SpinnerItem so the user can pick one. The init block builds the StatusTextView and arrow and
 * sends taps to onCLick, which turns the arrow and calls showPopup. Picking a row goes through
 * onItemSelected, and closing the dialog goes through onPopupDismissed, which turns the arrow
 * back. The shared popupOpen flag decides which way animateArrow turns, so it must be read before
 * it is flipped. Every method that changes the selection sets the shown text and selectedId
 * together, and selectWork is called only on a pick from the popup and in setItemToShowByAction.
 */
package tools.custom_views

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import tools.AppUtils
import tools.activity.ActivityRoot

/**
 * When layout is given, the spinner adds itself to that layout and takes its background colour;
 * otherwise it uses its own background colour.
 */
class MySpinner(
    mContext: Activity,
    layout: LinearLayout? = null,
    set: AttributeSet? = null,
    mText: String = "",
    hintDescText: String = "",
    list: ArrayList<SpinnerItem>? = null,
    selectWork: ((Int) -> Unit)? = null
) : ButtonBar(mContext, set) {
    var mSplitMode = false
    /**
     * Id of the item currently shown; it stays 0 until an item is shown, even if no item has id 0.
     */
    var selectedId = 0
    var textView: StatusTextView
    /**
     * When true, taps are ignored and no popup opens.
     */
    var disable: Boolean = false
    /**
     * True from showPopup until the dialog is dismissed; animateArrow reads it to choose the
     * rotation direction.
     */
    private var popupOpen: Boolean = false
    /**
     * A new Dialog is created on every showPopup; onItemSelected dismisses whichever one is
     * current.
     */
    var dialog: Dialog? = null

    /**
     * Not null after init unless set to null through setMArray or setArray; addItem, showPopup and
     * both setItemToShow methods dereference it with !!.
     */
    private var array: ArrayList<SpinnerItem>? = null
    var THEME_BRIGHT: Int = 0
    var txtArrow: TextView
    lateinit var mContext: Context
    /**
     * An empty title or description hides the matching TextView in the popup.
     */
    var mPopupTitle: String = ""
    var mPopupDesc: String = ""
    var hintDescText: String = ""
    var wrapLayout: LinearLayout? = null
    var selectWork: ((Int) -> Unit)? = null

    class SpinnerItem(val id: Int, val text: String?)

    /**
     * Used for XML inflation; the context must be an ActivityRoot or the cast throws.
     */
    constructor(context: Context?, set: AttributeSet?) : this(context as ActivityRoot, set = set)

    init {
        /**
         * Inside init, mContext refers to the constructor parameter, so this copies the Activity
         * into the lateinit property.
         */
        this.mContext = mContext
        wrapLayout = layout
        this.selectWork = selectWork
        this.array = list
        this.hintDescText = hintDescText
        textView = StatusTextView(mContext, this, "", false, false, hintDescText)
        /**
         * The right padding keeps long text from running under the arrow icon.
         */
        textView.findViewById<View>(R.id.txt).setPadding(
            0,
            0,
            AppUtils.getDimensionPx(R.dimen._28sdp).toInt(),
            0
        )
        textView.mainTextView.setPadding(20, 0, 0, 0)
        txtArrow = textView.findViewById<View>(R.id.txtIcon) as TextView
        txtArrow.text = mContext.getString(R.string.ic_down)
        txtArrow.visibility = VISIBLE

        /**
         * Ensures a list exists, so the !! uses in addItem and showPopup hold when no list was
         * passed.
         */
        if (this.array == null) this.array = ArrayList<SpinnerItem>()

        textView.singleLine = true
        textView.setOnClickListener { view: View? -> onCLick(view) }
        /**
         * Without a wrapping layout, the spinner's own background colour, if it is a plain colour,
         * is copied into bg_color and applied to the text view and its description.
         */
        if (wrapLayout == null) {
            val colorDrawable = background
            if (colorDrawable is ColorDrawable) bg_color = colorDrawable.color
            textView.txtDesc.setBackgroundColor(bg_color)
            textView.setBackgroundColor(bg_color)
        } else {
            val colorDrawable = wrapLayout!!.background
            if (colorDrawable is ColorDrawable) this.bg_color = colorDrawable.color

            // With a wrapping layout, this view is appended to it, and the layout's colour is
            // applied to both this view and the text view.
            wrapLayout!!.addView(this)
            setBackgroundColor(bg_color)
            textView.setBgColor(bg_color)
        }
        txtArrow.setTextColor(textView.textColor)
    }

    private fun onCLick(view: View?) {
        if (disable) return
        // Must run before showPopup sets popupOpen, so the arrow turns from 0 to 180 degrees.
        animateArrow()
        showPopup()
    }

    /**
     * Shows item 0 and its id when the list has items; an empty or null list leaves the display
     * unchanged.
     */
    private fun showFirstItem() {
        array?.takeIf { it.isNotEmpty() }?.let {
            textView.mainTextView.text = it[0].text
            selectedId = it[0].id
        }
    }

    /**
     * Runs on a popup row tap: it updates the text and selectedId, passes the item's id to
     * selectWork, then dismisses the dialog, which triggers onPopupDismissed.
     */
    private fun onItemSelected(item: SpinnerItem, view: View) {
        // Set selected text
        textView.mainTextView.text = item.text
        selectedId = item.id
        selectWork?.invoke(item.id)
        dialog!!.dismiss()
    }

    private fun onPopupDismissed(dialogInterface: DialogInterface) {
        // popupOpen is still true here, so the arrow turns back from 180 to 0 before the flag is
        // cleared.
        animateArrow()
        popupOpen = false
    }

    /**
     * Rotates the arrow around its centre; fillAfter keeps the final angle after the 400 ms
     * animation, so the arrow stays flipped while the popup is open.
     */
    private fun animateArrow() {
        (if (popupOpen) RotateAnimation(
            180f,
            0f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        )
        else RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f))
            .let {
            it.duration = 400
            it.interpolator = OvershootInterpolator()
            it.fillAfter = true
            txtArrow.startAnimation(it)
        }
    }

    fun getText(): String {
        return textView.string
    }

    fun getMArray(): ArrayList<SpinnerItem>? {
        return this.array
    }

    fun setMArray(objects: ArrayList<SpinnerItem>?) {
        array = objects
    }

    /**
     * Every add shows item 0 again, so adding after a selection resets the text and selectedId to
     * the first item; returns the new count.
     */
    fun addItem(id: Int, text: String?): Int {
        array!!.add(SpinnerItem(id, text))
        // Show first item as default
        showFirstItem()
        return array!!.size
    }

    fun addItemAtEnd(text: String?): Int {
        // The id is the count plus one; with 2 items, the new item gets id 3, and addItem returns
        // 3.
        return addItem(array!!.size + 1, text)
    }

    /**
     * Each call builds a fresh untitled dialog with a transparent background and one row per item,
     * in list order.
     */
    fun showPopup() {
        val activity = mContext as Activity
        dialog = Dialog(activity)
        (dialog as Dialog).requestWindowFeature(Window.FEATURE_NO_TITLE)
        (dialog as Dialog).window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val layout = activity.layoutInflater.inflate(R.layout.popup, null)
        (dialog as Dialog).setContentView(layout)
        (dialog as Dialog).setCanceledOnTouchOutside(true)

        // Not shown when the activity is finishing, so no dialog is attached to a closing window.
        if (!activity.isFinishing) (dialog as Dialog).show()
        layout.findViewById<View>(R.id.lytSellect).visibility = GONE
        popupOpen = true
        val lytAll = layout.findViewById<View>(R.id.lytAll) as LinearLayout
        val txtTitle = layout.findViewById<View>(R.id.txtTitle) as TextView
        val txtDesc = layout.findViewById<View>(R.id.txtDesc) as TextView

        if (mPopupTitle.length < 1) txtTitle.visibility = GONE
        else {
            txtTitle.text = mPopupTitle
            txtTitle.visibility = VISIBLE
        }
        if (mPopupDesc.length < 1) txtDesc.visibility = GONE
        else {
            txtDesc.text = mPopupDesc
            txtDesc.visibility = VISIBLE
        }

        // Add popup items
        for (spinnerItem in array!!) {
            val itemRow = activity.layoutInflater.inflate(R.layout.spinner_single, null)
            val itemText = itemRow.findViewById<View>(R.id.txt) as TextView
            val itemArrow = itemRow.findViewById<View>(R.id.txtIcon) as TextView
            itemArrow.visibility = GONE

            itemText.text = spinnerItem.text
            // The row's tag holds the item id.
            itemRow.tag = spinnerItem.id
            itemText.gravity = Gravity.LEFT
            // Appending at childCount keeps the rows in list order.
            lytAll.addView(itemRow, lytAll.childCount)

            // Selected item click listener
            itemRow.setOnClickListener {
                onItemSelected(spinnerItem, it) }
        }
        (dialog as Dialog).setOnDismissListener { onPopupDismissed(it) }
        AppUtils.setupViews(layout as ViewGroup)
    }

    /**
     * Unlike setMArray, this also shows the first item of the new list.
     */
    fun setArray(objects: ArrayList<SpinnerItem>?) {
        array = objects
        // Show first item as default
        showFirstItem()
    }

    fun setHintAndDescText(string: String) {
        hintDescText = string

        textView.setDescText1(string)
        textView.mainTextView.setHint(string)
    }

    /**
     * Shows the first item with a matching id without calling selectWork; an unknown id leaves the
     * text and selectedId unchanged.
     */
    fun setItemToShow(itemId: Int) {
        for (spinnerItem in array!!) {
            if (spinnerItem.id == itemId) {
                textView.mainTextView.text = spinnerItem.text
                selectedId = spinnerItem.id
                break
            }
        }
    }


    /**
     * Same as setItemToShow, but also passes the id to selectWork, as a pick in the popup would.
     */
    fun setItemToShowByAction(itemId: Int) {
        for (spinnerItem in array!!) {
            if (spinnerItem.id == itemId) {
                textView.mainTextView.text = spinnerItem.text
                selectedId = spinnerItem.id
                selectWork?.invoke(itemId)
                break
            }
        }
    }

    fun setOnItemClick(selectWork: (Int) -> Unit) {
        this.selectWork = selectWork
    }

    /**
     * Lets callers set the flag; the next animateArrow turns in the direction that follows from
     * it.
     */
    fun setPopupOpen(open: Boolean) {
        popupOpen = open
    }

    fun setPopupTitle(popupTitle: String) {
        mPopupTitle = popupTitle
    }

    /**
     * Builds three theme choices, ids 0 light, 1 dark and 2 device, using labels from the current
     * activity; each call returns a new list.
     */
    companion object ThemeOptions {
        fun createDefaultThemes(): ArrayList<SpinnerItem>{
            val activity = ActivityRoot.getCurrentActivity()
            val list = arrayListOf(
                SpinnerItem(
                    0,
                    activity.getString(R.string.light_theme)
                ), SpinnerItem(
                    1,
                    activity.getString(R.string.dark_theme)
                ), SpinnerItem(
                    2,
                    activity.getString(R.string.device_theme)
                )
            )
            return list
        }

        fun themeItems() = createDefaultThemes()
    }
}
