/*
 * Turns the dialog's key presses into calculator state and tells CalcDialog what to show after
 * each one. The number being typed lives in entry as text, while result holds a value already on
 * the display (the start value or the last answer) that stands in for the entry when an operator,
 * equals or confirm comes. Finished numbers and operators pile up in expression until equal or
 * confirm evaluates them. answer keeps the last evaluated value for the answer key. error makes
 * digit, point and erase keys clear everything first and makes operator, equals and confirm do
 * nothing. init must run before any key, since dialog is lateinit.
 */
package tools.calculator.calcdialog

import android.app.Dialog

import java.math.BigDecimal

import tools.MoneyFormat

/**
 * Holds the calculator's state and decides what each key does; CalcDialog only shows what this
 * tells it. The entry being typed is kept as text, finished numbers and operators in expression.
 */
class CalcController {
    private lateinit var dialog: CalcDialog
    private val expression = Expression()
    private var entry = ""
    private var result: BigDecimal? = null
    private var answer: BigDecimal? = null
    private var error = false

    /** Starts with value on the display (the field's current number). */
    fun init(dialog: CalcDialog, value: BigDecimal) {
        this.dialog = dialog
        result = value
        dialog.setExpressionVisible(false)
        dialog.setAnswerVisible(false)
        dialog.setSignVisible(true)
        dialog.setDecimalEnabled(true)
    }

    fun digitInput(digit: Int) {
        startEntry()
        // Digits are counted without the sign and the point, so "-12.5" counts as 3 toward
        // MAX_DIGITS; digits past 15 are ignored.
        if (entry.replace("-", "").replace(".", "").length >= MAX_DIGITS) return
        // A lone zero is replaced rather than extended: typing 7 on "0" gives "7", and on "-0"
        // gives "-7".
        entry = if (entry == "0") "$digit" else if (entry == "-0") "-$digit" else entry + digit
        showEntry()
    }

    fun decimal() {
        startEntry()
        if (entry.contains(".")) return
        // With no digit yet the point gets a leading zero, so "" becomes "0." and "-" becomes
        // "-0.".
        entry = if (entry.isEmpty() || entry == "-") entry + "0." else "$entry."
        dialog.setDecimalEnabled(false)
        showEntry()
    }

    fun sign() {
        // With nothing typed, the sign key flips the displayed result (start value or last answer)
        // instead of starting a negative entry.
        if (entry.isEmpty() && result != null) {
            result = result!!.negate()
            dialog.setValueText(MoneyFormat.format2(result!!))
            return
        }
        startEntry()
        entry = if (entry.startsWith("-")) entry.substring(1) else "-$entry"
        showEntry()
    }

    fun operator(op: Expression.Operator) {
        // currentNumber falls back to result, so an operator right after init or equal uses the
        // shown value; right after another operator both are empty and the key is ignored, so two
        // operators are never stored in a row.
        val number = currentNumber() ?: return
        expression.numbers.add(number)
        expression.operators.add(op)
        entry = ""
        result = null
        dialog.setDecimalEnabled(true)
        showExpression()
    }

    fun equal() {
        // calculate gives null after an error or when an operator was the last key, and then
        // nothing changes.
        val value = calculate() ?: return
        expression.clear()
        entry = ""
        result = value
        // result lets the value feed the next operator; answer keeps it for the answer key, and
        // clear does not drop it (only reset does).
        answer = value
        showExpression()
        dialog.setValueText(MoneyFormat.format2(value))
        dialog.setAnswerVisible(true)
        dialog.setDecimalEnabled(true)
    }

    /** Puts the last result back as the entry. */
    fun answer() {
        val value = answer ?: return
        // toPlainString keeps the entry free of exponent form: 1000 after stripTrailingZeros is
        // 1E+3 but becomes "1000", so later digits append to ordinary text.
        entry = value.toPlainString()
        result = null
        dialog.setAnswerVisible(false)
        showEntry()
    }

    fun erase() {
        // After an error, erase acts as a full clear.
        if (error) return clear()
        if (entry.isEmpty()) return
        entry = entry.dropLast(1)
        // Erasing the point turns the point key back on.
        if (!entry.contains(".")) dialog.setDecimalEnabled(true)
        showEntry()
    }

    fun eraseAll() {
        entry = ""
        result = null
        dialog.setDecimalEnabled(true)
        showEntry()
    }

    fun clear() {
        expression.clear()
        entry = ""
        result = null
        error = false
        dialog.resetValueTextSize()
        dialog.setValueText("0")
        showExpression()
        dialog.setAnswerVisible(false)
        dialog.setDecimalEnabled(true)
    }

    fun reset() {
        expression.clear()
        entry = ""
        result = null
        answer = null
        error = false
    }

    /** Writes the result into the field and closes; a negative result is refused. */
    fun confirm(alertDialog: Dialog) {
        val value = calculate() ?: return
        // The dialog stays open; setting error makes the next digit key start over from 0.
        if (value.signum() < 0) {
            error = true
            dialog.showError(ERROR_NEGATIVE)
            return
        }
        dialog.setValue(value)
        alertDialog.dismiss()
    }

    fun onDismiss() {
        reset()
    }

    private fun startEntry() {
        if (error) clear()
        // The first key after init or equal starts a new entry that replaces the shown result, and
        // the answer key is hidden again.
        if (result != null && entry.isEmpty()) {
            result = null
            dialog.setAnswerVisible(false)
        }
    }

    private fun currentNumber(): BigDecimal? {
        if (error) return null
        // trimEnd lets "12." parse as 12; a lone "-" counts as no entry.
        if (entry.isNotEmpty() && entry != "-") return BigDecimal(entry.trimEnd('.'))
        return result
    }

    private fun calculate(): BigDecimal? {
        if (error) return null
        // With nothing typed and no result, an empty expression counts as 0 (equal right after
        // clear shows 0), while a pending operator makes the whole calculation give null.
        val last = currentNumber() ?: if (expression.isEmpty()) BigDecimal.ZERO else return null
        return try {
            expression.evaluate(last)
        } catch (e: ArithmeticException) {
            // Division by zero sets error, so the next key clears the calculator.
            error = true
            dialog.showError(ERROR_GENERIC)
            null
        }
    }

    private fun showEntry() {
        dialog.setValueText(if (entry.isEmpty()) "0" else entry)
    }

    private fun showExpression() {
        dialog.setExpressionVisible(!expression.isEmpty())
        dialog.setExpression(expression.toString())
    }

    companion object {
        private const val MAX_DIGITS = 15
        private const val ERROR_GENERIC = 0
        private const val ERROR_NEGATIVE = 2
    }
}
