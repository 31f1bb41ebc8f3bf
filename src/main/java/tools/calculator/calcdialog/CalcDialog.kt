/*
 * Builds and runs a calculator dialog that edits the number held in a caller's EditText. show()
 * inflates the layout, labels the buttons and routes every click to a CalcController. The
 * controller is created after the listeners are wired and is seeded with the EditText's current
 * value. The controller then calls back into the public setters to update the value line, the
 * expression strip, the button visibility and the target EditText. All view fields are filled only
 * by show(), so every other method must run after it.
 */
package tools.calculator.calcdialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.TextView
import app.adin.supermarket.R
import java.math.BigDecimal
import tools.AppUtils
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.BottomView

/**
 * Dialog-only UI: shows views, wires listeners, displays errors, toggles UI.
 * Delegates all input/state decisions to CalcController.
 */
    class CalcDialog(
        private val editText: EditText, private val activity: Activity
    ) {
        private var history: ArrayList<CharSequence>? = null

        /**
         * Public and lateinit, so these are readable from outside, but only after show() has
         * assigned them.
         */
        lateinit var signBtn: TextView
        private lateinit var valueTxv: TextView
        private lateinit var expressionTxv: TextView
        private var expressionScroll: HorizontalScrollView? = null
        private lateinit var decimalSepBtn: TextView
        lateinit var answerBtn: TextView
        private lateinit var equalBtn: TextView
        val model: CalcModel = CalcModel()  // the Model
        /**
         * Stays null until show() creates it. The click lambdas read it when a click happens, so
         * they reach the instance assigned later in show().
         */
        private var controller: CalcController? = null // the Controller

        private fun showDialog(alertDialog: Dialog) {
            alertDialog.show()
        }

        fun show() {
            val layoutInflater =
                activity.getLayoutInflater()
            val view: View = layoutInflater.inflate(R.layout.dialog_calc, null)
            val alertDialog = PopUps.createDialog(
                activity, view
            )

            // Showing is skipped for a finishing activity, but the views are still wired below
            // either way.
            if (!activity.isFinishing) {
                activity.runOnUiThread { showDialog(alertDialog) }
            }

            view.findViewById<TextView>(R.id.txtFab).text =
                activity.getString(R.string.ic_lin_calculator2)

            history = ArrayList<CharSequence>()
            valueTxv = view.findViewById(R.id.calc_txv_value)

            expressionScroll = view.findViewById<HorizontalScrollView>(R.id.calc_hsv_expression)
            expressionTxv = view.findViewById(R.id.calc_txv_expression)

            val eraseBtn = view.findViewById<CalcEraseButton>(R.id.calc_btn_erase)
            eraseBtn.setEraseListener(object : CalcEraseButton.Listener {
                override fun onClick() {
                    controller?.erase()
                }

                override fun onLongClick() {
                    controller!!.eraseAll()
                }
            })

            // Index i in buttonIds is taken as the button for digit i. Each button is labelled
            // with that digit, and the same i is passed to the controller.
            for (i in 0..9) {
                val digitBtn = view.findViewById<TextView>(model.buttons.buttonIds[i])
                digitBtn.text = "" + i
                digitBtn.setOnClickListener {
                    onDigitClick(
                        i, it
                    )
                }
            }

            val threeZeroBtn = view.findViewById<TextView>(R.id.calc_btn_three_zero)
            threeZeroBtn.text = "000"
            threeZeroBtn.setOnClickListener {
                onTripleZeroClick(
                    it
                )
            }

            val addBtn = view.findViewById<TextView>(R.id.calc_btn_add)
            val subBtn = view.findViewById<TextView>(R.id.calc_btn_sub)
            val mulBtn = view.findViewById<TextView>(R.id.calc_btn_mul)
            val divBtn = view.findViewById<TextView>(R.id.calc_btn_div)
            val percentBtn = view.findViewById<TextView>(R.id.calc_btn_percent)

            addBtn.text = "+"
            subBtn.text = "-"
            mulBtn.text = "*"
            divBtn.text = "/"
            percentBtn.text = "%"

            addBtn.setOnClickListener { onAddClick(it) }
            subBtn.setOnClickListener { onSubtractClick(it) }
            mulBtn.setOnClickListener { onMultiplyClick(it) }
            divBtn.setOnClickListener { onDivideClick(it) }

            signBtn = view.findViewById(R.id.calc_btn_sign)
            signBtn.text = "±"
            signBtn.setOnClickListener { onSignClick(it) }

            decimalSepBtn = view.findViewById<TextView>(R.id.calc_btn_decimal)
            decimalSepBtn.text = "."
            decimalSepBtn.setOnClickListener { onDecimalClick(it) }

            equalBtn = view.findViewById(R.id.calc_btn_equal)
            equalBtn.text = "="
            equalBtn.setOnClickListener { onEqualClick(it) }

            answerBtn = view.findViewById(R.id.calc_btn_answer)
            answerBtn.setOnClickListener { onAnswerClick(it) }

            view.findViewById<View>(R.id.calc_btn_clear).setOnClickListener { onClearClick(it) }

            view.findViewById<View>(R.id.calc_btn_cancel)
                .setOnClickListener { onCancelClick(alertDialog, it) }
            view.findViewById<View>(R.id.calc_btn_ok)
                .setOnClickListener { onOkClick(alertDialog, it) }

            // init receives this dialog so the controller can call the setters below. It also
            // receives the starting value parsed from the EditText.
            controller = CalcController()
            // BigDecimal.valueOf goes through the double's shortest string form, so a field
            // reading 12.5 starts as exactly 12.5 rather than a binary expansion.
            controller!!.init(this, BigDecimal.valueOf(AppUtils.getDoubleFromView(editText)))

            alertDialog.setOnDismissListener { di -> onDialogDismiss(di) }

            val bottomView = view.findViewById<BottomView>(R.id.bottomView)
            bottomView.showCenterTextAsync()

            // The value line is written straight from the EditText after init, formatted the same
            // way as setValue.
            valueTxv.text = MoneyFormat.format2(AppUtils.getDoubleFromView(editText))

            AppUtils.applyFontsToViews(view as ViewGroup, false)
        }

        fun resetValueTextSize() {
            valueTxv.textSize = AppUtils.getDimensionDp(R.dimen._17sdp).toFloat()
        }

        /**
         * Every call shrinks the text. Codes 2 and 3 show the negative-value message, and code 0
         * shows the generic error. Any other code only shrinks the text and leaves the old message
         * in place.
         */
        fun showError(errorString: Int) {
            valueTxv.textSize = AppUtils.getDimensionDp(R.dimen._12sdp).toFloat()

            if (errorString == 2 || errorString == 3) {
                valueTxv.text = ActivityRoot.getActivity().getString(R.string.error_minus_value)
            }
            if (errorString == 0) {
                valueTxv.text = ActivityRoot.getActivity().getString(R.string.error)
            }
        }

        /**
         * The normal size is restored here, so a value shown after an error returns to the larger
         * text.
         */
        fun setValueText(s: String?) {
            valueTxv.textSize = AppUtils.getDimensionDp(R.dimen._17sdp).toFloat()
            valueTxv.text = s
        }

        fun setExpression(text: String) {
            expressionTxv.text = text
            // The scroll is posted so it runs after layout has measured the new text. Otherwise
            // FOCUS_RIGHT would scroll to the old width.
            expressionScroll!!.post { scrollToEnd() }
        }

        private fun scrollToEnd() {
            expressionScroll!!.fullScroll(HorizontalScrollView.FOCUS_RIGHT)
        }

        /**
         * Writes back into the caller's EditText. A null value clears it, and any other value is
         * formatted with MoneyFormat.format2.
         */
        fun setValue(value: BigDecimal?) {
            editText.setText(if (value == null) "" else MoneyFormat.format2(value))
        }

        /**
         * Answer and equal swap places. Equal becomes INVISIBLE rather than GONE, so it keeps its
         * layout space and the grid does not shift.
         */
        fun setAnswerVisible(visible: Boolean) {
            answerBtn.visibility = if (visible) View.VISIBLE else View.GONE
            equalBtn.visibility = if (visible) View.INVISIBLE else View.VISIBLE
        }

        fun setDecimalEnabled(enabled: Boolean) {
            decimalSepBtn.isEnabled = enabled
        }

        fun setExpressionVisible(visible: Boolean) {
            expressionScroll!!.visibility = if (visible) View.VISIBLE else View.GONE
        }

        /**
         * INVISIBLE keeps the sign button's slot occupied when it is hidden.
         */
        fun setSignVisible(visible: Boolean) {
            signBtn.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }

        private fun onAnswerClick(v: View?) {
            controller!!.answer()
        }

        private fun onClearClick(v: View?) {
            controller!!.clear()
        }

        /**
         * reset runs before dismiss. Dismissing fires the dismiss listener, so the controller sees
         * reset and then onDismiss, in that order.
         */
        private fun onCancelClick(alertDialog: Dialog, v: View?) {
            controller!!.reset()
            alertDialog.dismiss()
        }

        /**
         * The dialog is not dismissed here. confirm gets the dialog and decides whether to close
         * it.
         */
        private fun onOkClick(alertDialog: Dialog, v: View?) {
            controller!!.confirm(alertDialog)
        }

        private fun onDialogDismiss(di: DialogInterface?) {
            controller?.onDismiss()
        }

        /**
         * The view argument is unused. Only the digit n reaches the controller.
         */
        private fun onDigitClick(n: Int, v: View?) {
            controller!!.digitInput(n)
        }

        /**
         * Sends three separate zero inputs, so the controller's per-digit rules apply to each. For
         * example, starting from 5 the field goes 50, 500, 5000, one step at a time.
         */
        private fun onTripleZeroClick(v: View?) {
            controller!!.digitInput(0)
            controller!!.digitInput(0)
            controller!!.digitInput(0)
        }

        /**
         * Each operator handler differs only in the Expression.Operator constant it passes.
         */
        private fun onAddClick(v: View?) {
            controller!!.operator(Expression.Operator.ADD)
        }

        private fun onSubtractClick(v: View?) {
            controller!!.operator(Expression.Operator.SUBTRACT)
        }

        private fun onMultiplyClick(v: View?) {
            controller!!.operator(Expression.Operator.MULTIPLY)
        }

        private fun onDivideClick(v: View?) {
            controller!!.operator(Expression.Operator.DIVIDE)
        }

        private fun onSignClick(v: View?) {
            controller!!.sign()
        }

        private fun onDecimalClick(v: View?) {
            controller!!.decimal()
        }

        /**
         * Pressing equal hands evaluation to the controller. The controller may call
         * setAnswerVisible to swap this button for the answer button.
         */
        private fun onEqualClick(v: View?) {
            controller!!.equal()
        }
    }
