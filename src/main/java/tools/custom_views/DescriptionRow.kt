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
 * Table row with two equal-width cells, desc on the left and title on the right. The row adds
 * itself to wraper.
 */
class DescriptionRow(activity: Activity,
                     wraper:ViewGroup,
                     title:String,
                     desc: String,
                     gravity: Int,
                     padding:ArrayList<Int>?): TableRow(activity) {
    var txtTitle:TextView
    var txtDesc:TextView
    init{
        val p = AppUtils.getDimensionPx(R.dimen._10sdp)
        // Fixed to LTR so the desc-then-title cell order does not flip in RTL locales.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        txtDesc = ViewFactory.createTextView(activity,this,desc,0,p)
        txtTitle = ViewFactory.createTextView(activity,this,title,0,p)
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

        // padding needs at least four values: left, top, right, bottom.
        if(padding!=null) {
            txtTitle.setPadding(padding[0], padding[1], padding[2], padding[3])
        }
        if(padding!=null) {
            txtDesc.setPadding(padding[0], padding[1], padding[2], padding[3])
        }
        wraper.addView(this)
        // layoutParams exist only after addView, so the width is set last.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
