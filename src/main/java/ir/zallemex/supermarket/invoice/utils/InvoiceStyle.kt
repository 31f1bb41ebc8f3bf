package ir.zallemex.supermarket.invoice.utils

/**
 * Colours and sizes one A4 invoice theme gives its header row, its fields or its table.
 * A zero value means "keep the default".
 */
class InvoiceStyle() {
    var backgroundColor = 0
    var altBackgroundColor = 0
    var borderColor = 0
    var textColor = 0
    var lineWidth = 0
    var topMargin = 0
    var rowHeight = 0
    var hideEmptyFields = false

    constructor(backgroundColor: Int, textColor: Int, lineWidth: Int) : this() {
        this.backgroundColor = backgroundColor
        this.textColor = textColor
        this.lineWidth = lineWidth
    }
}
