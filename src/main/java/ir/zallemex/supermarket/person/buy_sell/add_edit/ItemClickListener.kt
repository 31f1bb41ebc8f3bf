/*
 * Forwards each click to ListMaker.toggleUnitOnClick, along with the clicked view and the shared
 * reference holder, form, both input fields and activity it was built with.
 */
package ir.zallemex.supermarket.person.buy_sell.add_edit

import android.view.View
import kotlin.jvm.internal.Ref
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText

class ItemClickListener(
    val itemRef: Ref.ObjectRef<*>,
    val item: BuySellEditForm,
    val edtFirstInput: MyEditText,
    val edtSecondInput: MyEditText,
    val activity: ActivityRoot
) : View.OnClickListener {

    override fun onClick(v: View?) {
        ListMaker.toggleUnitOnClick(
            itemRef, item, edtFirstInput,
            edtSecondInput, activity, v
        )
    }

}
