/*
 * A segmented selector view: it inflates a card that holds a row of item views and a rounded
 * highlight view (txtCircle), which resizes and slides under the chosen item. addItem appends an
 * inner Item to both lytAll and items, so a child index and a list index name the same entry. Taps
 * and calls to selectItem, applySelection, setSelectionLastNoAction and their aliases all reach
 * selectView, which restyles the old and new titles, moves the highlight and records
 * currentSelectedItem. The enabled flag blocks taps and the callbacks run by selectItem, and the
 * animating flag keeps a second animated move from starting while one is running.
 */
package tools.custom_views.my_selector

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import com.google.android.material.card.MaterialCardView
import ir.zallemex.supermarket.marketer.ActivityAddOrEditMarketer
import tools.AppUtils
import tools.activity.ActivityRoot
import tools.custom_views.ButtonBar
import tools.custom_views.ViewFactory

class MySelector : ButtonBar {
    var wrapLayout: ViewGroup? = null
    /**
     * Duration in ms of the width change and the slide. It also delays lastSelectedView by during
     * - 10, so 190 ms at the default. The text colour fade always lasts 200 ms.
     */
    var during: Long = 200L
    /**
     * Set at the start of an animated move and cleared only in the width animator's end callback,
     * through setAnimating.
     */
    private var animating = false // Flag to track animation state
    var mContext: Activity
    private var items: ArrayList<Item>
    /**
     * Index into both lytAll children and items, starting at 0. selectView recomputes it from the
     * child position of the view it is given.
     */
    var currentSelectedItem = 0
        private set
    /**
     * The view last styled as selected. The next selectView turns its title back to gray.
     */
    var currentSelectedItemAsView: View? = null
    /**
     * Assigned only by the delayed post at the end of selectView.
     */
    var lastSelectedView: View? = null
    private var enabled = false
    private var descText: String = ""
    val itemCount: Int
        get() = items.size

    val view: View

    /**
     * The context is cast to ActivityRoot, so XML inflation only works inside such an activity.
     * The null wrapLayout means the selector attaches to no parent.
     */
    constructor(context: Context , attrs: AttributeSet?) : this(context as ActivityRoot, null, attrs) {
        this.mContext = context as Activity
    }

    constructor(
        mContext: Activity,
        wrapLayout: ViewGroup? = null,
        attrs: AttributeSet? = null,
        descText: String = "",
        setWidth: Boolean = false
    ) : super(mContext, attrs) {
        this.mContext = mContext
        this.wrapLayout = wrapLayout
        this.descText = descText
        val inflater = mContext.layoutInflater
        // The layout is inflated with no parent, so its layout params are assigned further down
        // before it is added.
        view = inflater.inflate(R.layout.my_custom_selector, null) as ViewGroup

        setBackgroundColor(ContextCompat.getColor(mContext, R.color.transparent))
        txtDesc = view.findViewById<TextView>(R.id.txtDesc)
        lytCard = view.findViewById<MaterialCardView>(R.id.lytCard)

        items = ArrayList<Item>()
        lytAll = view.findViewById<LinearLayout>(R.id.lytBtns)
        txtCircle = view.findViewById(R.id.txtCircle)
        // Enabled is set before the highlight drawable is built. This matches the enabled branch
        // of setEnaible.
        enabled = true
        txtCircle.background = ViewFactory.createRoundedDrawable(
            ContextCompat.getColor(mContext, R.color.colorAttention),
            ContextCompat.getColor(mContext, R.color.bgDark),
            2,
            AppUtils.instance.getDimensionPx(R.dimen._6sdp),
            true
        )

        setDescText(descText)
        addView(view)
        gravity = Gravity.CENTER
        val ln = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        view.layoutParams = ln

        // Only runs when a parent is given. The selector adds itself to that parent, then paints
        // the card and its own background with bg_color, which ends up as bgLight.
        wrapLayout?.let {
            if (it.background is ColorDrawable) {
                val colorDrawable = it.background as ColorDrawable
                bg_color = colorDrawable.color
            }
            it.addView(this)
            bg_color = ContextCompat.getColor(mContext, R.color.bgLight)
            lytCard.setCardBackgroundColor(bg_color)
            setBackgroundColor(bg_color)

            // Stretches the inner layout to MATCH_PARENT width. This happens only when a parent
            // was given.
            if (setWidth)
                resetItemLayout()
        }
    }

    /**
     * Without animation, the index is stored at once. The view change is posted on txtCircle, so
     * it runs after layout, when child widths are known. An out-of-range index makes getChildAt
     * return null, so nothing is selected. With 3 items, index 3 selects nothing and runs no work.
     */
    fun selectItem(index: Int, animation: Boolean) {
        val circle = findViewById<TextView>(R.id.txtCircle)
        if (animation.not()) {
            currentSelectedItem = index
        }
        circle.post {
            if (index <= lytAll.childCount) {
                val clickedView = lytAll.getChildAt(index)
                if (clickedView != null) {
                    currentSelectedItem = index
                    selectView(clickedView, animation)
                }
            }
            // The callback runs only when the selector is enabled and the index lies inside items.
            if (enabled && items.size > index && index >= 0 && items[index].work != null)
                items[index].work!!.invoke()
        }
    }

    /**
     * Moves the highlight to the last item with animation but runs no callback. It expects at
     * least one item.
     */
    fun setSelectionLastNoAction() {
        val circle = findViewById<TextView>(R.id.txtCircle)
        currentSelectedItem = lytAll.childCount - 1
        circle.post {

            val lastItem = lytAll.getChildAt(lytAll.childCount - 1)

            selectView(lastItem, true)
            currentSelectedItem = lytAll.childCount - 1

        }
    }

    /**
     * Once the view becomes visible inside ActivityAddOrEditMarketer, the stored selection is
     * applied again after layout. This uses no animation and no callback, so the highlight matches
     * the widths measured while visible.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.VISIBLE) {
            post {
                if (context is ActivityAddOrEditMarketer) {
                    applySelection(currentSelectedItem, false, false)
                }
            }
        }
    }

    /**
     * The item goes into lytAll and items together, which keeps their indices aligned.
     */
    fun addItem(string: String, work: (() -> Unit)? = null): Item {
        val item = Item(string, work = work)
        lytAll.addView(item)
        items.add(item)
        AppUtils.instance.applyRtl(item)
        return item
    }

    /**
     * Wraps one inflated cell. The icon text shows only when icon is non-null, and addItem never
     * passes one.
     */
    inner class Item(val title: String, val icon: String? = null, var work: (() -> Unit)? = null) : LinearLayout(mContext) {
        val view: View
        val txtTitle: TextView

        init {
            val inflater = mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.my_custom_selector_single, null);
            txtTitle = view.findViewById<TextView>(R.id.txt)
            val txtIcon = view.findViewById<TextView>(R.id.txtIcon);
            txtTitle.setText(title)
            if (icon != null) {
                txtIcon.setVisibility(TextView.VISIBLE)
                txtIcon.setText(icon)
            }
            // A tap does nothing while the selector is disabled. If the title is disabled, the tap
            // shows a toast instead. Tapping the current item is ignored. Otherwise the index is
            // updated and work runs before the highlight moves.
            view.setOnClickListener {
                if (enabled) {
                    if (txtTitle.isEnabled.not()) {
                        AppUtils.instance.showStringResToast(R.string.deactive)
                        return@setOnClickListener
                    }
                    if (currentSelectedItem == items.indexOf(this))
                        return@setOnClickListener
                    currentSelectedItem = items.indexOf(this)
                    work?.invoke()
                    selectView(this, true)
                }
            }
            addView(view)
        }

        /**
         * Changes only the shown text. The title property keeps its constructor value.
         */
        fun setTitle(title: String) {
            findViewById<TextView>(R.id.txt).text = title
        }

        /**
         * Toggles only the title's enabled state, which the click handler checks before it accepts
         * a tap.
         */
        fun setEnable(isEnable: Boolean) {
            txtTitle.isEnabled = isEnable

        }

    }


    /**
     * Both colours are resolved on every call. The previous view is restyled first, and only then
     * is the new one recorded.
     */
    fun selectView(view: View, animation: Boolean) {
        val selectedColor = ContextCompat.getColor(mContext, R.color.textBlack)
        val defColor = ContextCompat.getColor(mContext, R.color.textGray)



        // Gray colour and tag "l" go back on the old title, and applyRtl runs again on its cell.
        currentSelectedItemAsView?.let {//remove last style
            val txt = it.findViewById<TextView>(R.id.txt)
            txt.setTextColor(defColor)
            txt.tag = "l"
            AppUtils.instance.applyRtl(currentSelectedItemAsView as ViewGroup);
        }

        currentSelectedItemAsView = view

        val txt = view.findViewById<TextView>(R.id.txt)
        val margin = AppUtils.instance.getDimensionPx(R.dimen._4sdp).toFloat()
        // The new title gets tag "m" before applyRtl runs on its cell.
        txt.tag = "m"
        AppUtils.instance.applyRtl(view as ViewGroup);

        if (animation) {
            // While an animated move is running, the call stops here. The titles' styles have
            // already changed, but the colour, the highlight and the index loop below are skipped.
            if (animating) return

            animating = true

            val colorAnimation = ValueAnimator.ofObject(
                ArgbEvaluator(),
                defColor, selectedColor
            )
            colorAnimation.setDuration(200)
            colorAnimation.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animator: ValueAnimator) {
                    txt.setTextColor(animator.animatedValue as Int)
                }
            })
            colorAnimation.start()

            txtCircle.visibility = View.VISIBLE
            // The width goes from the highlight's current width to the item's measured width,
            // minus margin on each frame. For example, with a margin of 8 px and an item of 120
            // px, the final width is 112.
            val widthAnimator: ValueAnimator =
                ValueAnimator.ofInt(txtCircle.measuredWidth, view.measuredWidth)
            widthAnimator.interpolator = AccelerateInterpolator()
            widthAnimator.duration = during
            widthAnimator.addUpdateListener { animator ->
                val animatedValue = animator.animatedValue as Int
                val adjustedWidth = animatedValue - margin
                val layoutParams = txtCircle.layoutParams
                layoutParams.width = adjustedWidth.toInt()
                txtCircle.layoutParams = layoutParams
            }


            // The row width is captured before the animation starts and is used in the end
            // callback.
            val lytWidth = lytAll.width.toFloat()

            widthAnimator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    val txtX = view.x
                    // The offset is computed as -rowWidth + itemWidth + itemX - margin/2. With a
                    // row of 300, an item at x 100 of width 100 and a margin of 8, the offset is
                    // -104.
                    val targetX = (-lytWidth) + view.width + view.x - margin / 2
                    txtCircle.animate()
                        .translationX(targetX)
                        .setInterpolator(AccelerateInterpolator())
                        .setDuration(during)
                        .start()

                    // Cleared as soon as the slide starts, so a new animated move may begin while
                    // this slide is still running.
                    setAnimating(false)
                }
            });
            widthAnimator.start()
        } else {
            val txtX = view.x
            val targetX = (-lytAll.width) + view.width + view.x - margin / 2
            txtCircle.animate()
                .translationX(targetX)
                .setDuration(0)
                .start()
            val layoutParams = txtCircle.layoutParams
            layoutParams.width = (view.measuredWidth - margin).toInt()
            txtCircle.layoutParams = layoutParams

            txt.setTextColor(selectedColor)
            txtCircle.visibility = View.VISIBLE
        }

        // If the view is not a child of lytAll, currentSelectedItem stays unchanged.
        for (i in 0..lytAll.childCount - 1) {
            if (view == lytAll.getChildAt(i))
                currentSelectedItem = i
        }

        postDelayed({
            lastSelectedView = view
        }, (during - 10))
    }

    fun setAnimating(animating: Boolean) {
        this.animating = animating
    }

    /**
     * An empty string hides the description with GONE, so it takes no space.
     */
    fun setDescText(descText: String) {
        this.descText = descText
        if (descText.length > 0) {
            txtDesc.text = descText
            txtDesc.visibility = View.VISIBLE
        } else {
            txtDesc.visibility = View.GONE
        }
    }

    /**
     * Only the highlight drawable changes: its first colour argument switches between
     * colorAttention and bgDark. Item titles keep their own enabled state.
     */
    fun setEnaible(isEnaible: Boolean) {
        enabled = isEnaible
        if (enabled) {
            txtCircle.background = ViewFactory.createRoundedDrawable(
                ContextCompat.getColor(mContext, R.color.colorAttention),
                ContextCompat.getColor(mContext, R.color.bgDark),
                2,
                AppUtils.instance.getDimensionPx(R.dimen._6sdp),
                true
            )
        } else {
            txtCircle.background = ViewFactory.createRoundedDrawable(
                ContextCompat.getColor(mContext, R.color.bgDark),
                ContextCompat.getColor(mContext, R.color.bgDark),
                2,
                AppUtils.instance.getDimensionPx(R.dimen._6sdp),
                true
            )
        }
    }

    /**
     * The JVM name keeps this setter from clashing with the setEnaible(Boolean) function, which
     * has the same signature.
     */
    @set:JvmName("setEnaibleValue")
    var isEnaible: Boolean
        get() = enabled
        set(value) = setEnaible(value)

    // Other names callers use for applySelection and setSelectionLast.
    fun select(position: Int, animation: Boolean = true, callListener: Boolean = true) =
        applySelection(position, animation, callListener)

    fun selectPosition(position: Int, animation: Boolean = true, callListener: Boolean = true) =
        applySelection(position, animation, callListener)

    /**
     * Animates to the last item. It runs that item's work when enabled, through selectItem.
     */
    fun selectLast() = setSelectionLast(true)

    fun setSelectionLast(isWithAnimation: Boolean) {
        selectItem(
            lytAll.childCount - 1,
            isWithAnimation
        )
    }

    /**
     * Runs the callback at the current index without checking enabled. It needs a non-empty items
     * list.
     */
    fun runCurrentWork() {
        if (items.get(currentSelectedItem).work != null) {
            items.get(currentSelectedItem).work!!.invoke()
        }
    }

    /**
     * Clears both lists together, so their indices stay aligned. The selection fields are not
     * reset.
     */
    fun clearItems() {
        lytAll.removeAllViews()
        items.clear()
    }

    /**
     * All four are assigned in the main constructor before any method can use them.
     */
    lateinit var txtCircle: TextView
    lateinit var txtDesc: TextView
    lateinit var lytAll: LinearLayout
    lateinit var lytCard: MaterialCardView
    fun resetItemLayout() {
        val ln = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        view.layoutParams = ln
    }

    /**
     * Unlike selectItem, the work runs at once, before the posted selectView, and it ignores the
     * enabled flag. Passing isWorkInvoked = false moves the selection without any callback.
     */
    fun applySelection(position: Int, isAnimation: Boolean = true, isWorkInvoked: Boolean = true) {
        if (position <= lytAll.childCount) {
            val clickedView = lytAll.getChildAt(position)
            if (clickedView != null) {
                currentSelectedItem = position
                txtCircle.post {
                    selectView(clickedView, isAnimation)
                }
            }
        }
        if (isWorkInvoked)
            if (items.size > position && position >= 0 && items[position].work != null)
                items[position].work!!.invoke()
    }
}
