/*
 * Holds the chain entered so far. CalcController adds a number and an operator together, so the
 * lists stay the same length and evaluate appends the final number to close the chain.
 */
package tools.calculator.calcdialog

import java.math.BigDecimal
import java.math.MathContext

/**
 * A chain of numbers joined by operators, worked out with * and / before + and -.
 */
class Expression {
    enum class Operator(val symbol: String) {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/")
    }

    val numbers = ArrayList<BigDecimal>()
    val operators = ArrayList<Operator>()

    fun clear() {
        numbers.clear()
        operators.clear()
    }

    fun isEmpty() = numbers.isEmpty()

    /** The result with last as the final number; throws ArithmeticException on a division by zero. */
    fun evaluate(last: BigDecimal): BigDecimal {
        // The copy keeps the stored chain unchanged, so a failed or repeated evaluation can run
        // again.
        val nums = ArrayList(numbers)
        nums.add(last)
        val terms = ArrayList<BigDecimal>()
        val signs = ArrayList<Operator>()
        var term = nums[0]
        // The first pass folds * and / into the running term and closes it at + or -; for 2 + 3 *
        // 4 - 6 / 2 it yields terms 2, 12, 3 with signs + and -, and the second pass gives 11.
        for (i in operators.indices) {
            val next = nums[i + 1]
            when (operators[i]) {
                Operator.MULTIPLY -> term = term.multiply(next)
                // DECIMAL64 rounds to 16 digits so 1 / 3 does not throw; dividing by zero still
                // does.
                Operator.DIVIDE -> term = term.divide(next, MathContext.DECIMAL64)
                else -> {
                    terms.add(term)
                    signs.add(operators[i])
                    term = next
                }
            }
        }
        terms.add(term)
        var result = terms[0]
        for (i in signs.indices) {
            result = if (signs[i] == Operator.ADD) result.add(terms[i + 1]) else result.subtract(terms[i + 1])
        }
        return result.stripTrailingZeros()
    }

    override fun toString(): String {
        val sb = StringBuilder()
        for (i in numbers.indices) {
            sb.append(numbers[i].stripTrailingZeros().toPlainString()).append(' ')
            if (i < operators.size) sb.append(operators[i].symbol).append(' ')
        }
        return sb.toString()
    }
}
