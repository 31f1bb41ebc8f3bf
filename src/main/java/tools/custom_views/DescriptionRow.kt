package tools.custom_views

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import app.adin.supermarket.R
import tools.AppUtils

/**
 * Table row with two equal-width cells, value on the left and desc (the label) on the right. The
 * row adds itself to wraper.
 */
class DescriptionRow(activity: Activity,
                     wraper:ViewGroup,
                     desc:String,
                     value: String,
                     gravity: Int,
                     inputSizes:ArrayList<Int>?): TableRow(activity) {
    var txtTitle:TextView
    var txtDesc:TextView
    init{
        val p = AppUtils.getDimensionPx(R.dimen._10sdp)
        // Fixed to LTR so the value-then-label cell order does not flip in RTL locales.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        txtDesc = ViewFactory.createTextView(activity,this,value,0,p)
        txtTitle = ViewFactory.createTextView(activity,this,desc,0,p)
        txtDesc.id = R.id.txtDesc
        txtTitle.id = R.id.txtTitle
        txtTitle.gravity = gravity
        txtDesc.gravity = gravity
        this.gravity = Gravity.CENTER
        val l1 = txtTitle.layoutParams as TableRow.LayoutParams
        val l2 = txtDesc.layoutParams as TableRow.LayoutParams
        // Width 0 with weight 1 on both cells splits the row width evenly.
        l1.width = 0
        l1.weight = 1f
        l2.width = 0
        l2.weight = 1f

        // inputSizes is the padding and needs at least four values: left, top, right, bottom.
        if(inputSizes!=null) {
            txtTitle.setPadding(inputSizes[0], inputSizes[1], inputSizes[2], inputSizes[3])
        }
        if(inputSizes!=null) {
            txtDesc.setPadding(inputSizes[0], inputSizes[1], inputSizes[2], inputSizes[3])
        }
        wraper.addView(this)
        // layoutParams exist only after addView, so the width is set last.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
