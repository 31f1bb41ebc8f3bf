package tools.custom_views

/**
 * A form field whose text can be bound to a table column (ActivityRoot.addColumn) and read back
 * with AppUtils.getInputText: MyEditText, StatusTextView and MyDateView.
 */
interface InputView
