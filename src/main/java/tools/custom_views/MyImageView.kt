/*
 * Builds a square, bordered image tile. The constructor inflates img_circle_view, stores its child
 * views in fields, sizes the image, shows or drops the description line, and draws a rounded
 * border in borderColor on the root layout. When a wrap layout is given, the tile adds itself to
 * it before it is sized and given margins, because those steps need layout params. Later setters
 * change the caption and the corner radius of both the image and the border.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import com.makeramen.roundedimageview.RoundedImageView
import tools.AppUtils
import tools.activity.ActivityRoot

class MyImageView : ButtonBar {

    constructor(
        mContext: Activity,
        wrapLayout: ViewGroup? = null,
        set: AttributeSet? = null,
        resText: Int = R.string.ic_lin_camera,
        imgDescString: String = "",
        corner: Float = AppUtils.instance.getDimensionPx(R.dimen._10sdp),
        width: Float =  AppUtils.instance.getDimensionPx(R.dimen._90sdp),
        extraMarge: Float =  AppUtils.instance.getDimensionPx(R.dimen._20sdp),
        onClick: (()->Unit)? = null
    ) : super(mContext, set) {
        activity = mContext
        wrapify = wrapLayout
        this.resText = resText
        imgDesc = imgDescString
        this.corner = corner
        customWidth = width

        // Must run first: the description colour and the border below both read borderColor.
        this.borderColor = (
            ContextCompat.getColor(
                mContext,
                R.color.colorPrimaryHalfAlpha
            )
        )
        var fView1 = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val pView = fView1.inflate(R.layout.img_circle_view, null) as ViewGroup
        this.setBackgroundColor( ContextCompat.getColor(mContext, R.color.transparent) )
        imgRootLayout = pView.findViewById(R.id.lytImgRoot)
        imgText = pView.findViewById(R.id.txtImg)
        clearButton = pView.findViewById(R.id.clearBtn)
        imageView = pView.findViewById(R.id.img)
        imgDescText = pView.findViewById(R.id.txtImgDesc)
        // The handler goes on the inflated root, so a tap anywhere in the tile fires it; with no
        // handler, no click listener is set.
        if (onClick != null)
            pView.setOnClickListener { onClick.invoke() }

        // A width of zero or less keeps the image size from the layout. Otherwise the image
        // becomes width by width pixels, truncated, so 90.6 gives 90 by 90.
        if (width > 0) {
            imageView.layoutParams.height = width.toInt()
            imageView.layoutParams.width = width.toInt()
        }

        if (imgDescString.isNotEmpty()) {
            imgDescText.text = imgDescString
            imgDescText.visibility = View.VISIBLE
            imgDescText.setTextColor(this.borderColor)
        } else {
            // With no description, the text view is removed from the root instead of hidden, so it
            // takes no space.
            pView.removeView(imgDescText)
        }
        imgRootLayout.background = applyRoundedBackground(ContextCompat.getColor(mContext, R.color.transparent), this.borderColor, 3, corner)

        this.addView(pView)
        // Adding this view to the parent gives it layout params, which setCustomWidth and the
        // lines below need.
        if (wrapify != null) {
            wrapify!!.addView(this)
            setCustomWidth(customWidth)
        }
        // The image radius is fixed at _10sdp here; the corner argument only shapes the border
        // until setCornerRadios sets both.
        imageView.cornerRadius = AppUtils.instance.getDimensionPx(R.dimen._10sdp)
        if (layoutParams != null)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        // Margins apply only when layout params exist, which means a wrap layout was given. The
        // cast needs a parent whose params carry margins, as LinearLayout's do.
        if (layoutParams != null && extraMarge > 0) {
            (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = extraMarge.toInt()
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = extraMarge.toInt()
        }

        if (this.resText > 0)
            imgText.text = context.getString(this.resText)
    }

    private var activity: Activity
    private var wrapify: ViewGroup?
    private var resText: Int
    private var imgDesc: String
    private var corner: Float
    private var customWidth: Float
    private lateinit var imgRootLayout: RelativeLayout
    private lateinit var imgText: TextView
    private lateinit var clearButton: TextView
    private lateinit var imgDescText: TextView
    lateinit var imageView: RoundedImageView
    /**
     * This is renamed on the JVM so the property getter does not clash with getImg below; both
     * return the same view.
     */
    val img: ImageView @JvmName("imgValue") get() { return imageView }
    fun getImg(): ImageView = imageView

    fun setImgText(resId: Int, size: Float =  AppUtils.instance.getDimensionDp(R.dimen._26sdp)) {
        resText = resId
        imgText.setText(resId)
        imgText.textSize = size
    }

    fun setIcon(resId: Int) = setImgText(resId)

    fun setCornerRadios(it: Float) {
        corner = it
        imageView.cornerRadius = it
        imgRootLayout.background = applyRoundedBackground(ContextCompat.getColor(activity, R.color.transparent), this.borderColor, 3, it)
    }

    /**
     * This makes the tile square, so 90f gives 90 by 90 pixels. It needs layout params, so call it
     * only once the view is attached to a parent or has params set.
     */
    fun setCustomWidth(it: Float) {
        this.layoutParams.height = it.toInt()
        this.layoutParams.width = it.toInt()
    }

    /**
     * Inflating from XML needs an ActivityRoot context; any other context makes the cast fail.
     */
    constructor(context: Context?, set: AttributeSet?) : this(context as ActivityRoot, set = set)
}
