package tools.calculator.calcdialog

import tools.activity.ActivityRoot

/**
 * The calculator's fixed setup: which views are the digit keys.
 */
class CalcModel {
    val buttons = Buttons()

    class Buttons {
        /**
         * Ids of the digit keys calc_btn_0 to calc_btn_9 of the dialog_calc layout, in digit
         * order. They are looked up by name (0 when the layout has no such id).
         */
        val buttonIds: List<Int> = (0..9).map {
            val activity = ActivityRoot.currentActivity
            activity.resources.getIdentifier("calc_btn_$it", "id", activity.packageName)
        }
    }
}
