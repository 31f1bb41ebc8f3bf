package tools.excel.xls

/**
 * One row of an export sheet: its cell texts, in column order. The report builders fill it,
 * ExcelExporter writes it with POI and ArrayToPDF reads the same list as `array`.
 */
class ExcelRow {
    var cells = ArrayList<String>()
    val array get() = cells
}
