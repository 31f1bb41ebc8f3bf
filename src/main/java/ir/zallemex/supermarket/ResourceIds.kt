package ir.zallemex.supermarket

/**
 * Styleable attribute-id arrays the custom views pass to obtainStyledAttributes and read by
 * position. Those that res/values/attrs.xml does not declare have every slot 0 (no attribute): each
 * read then falls back to its default. The comments give what each position holds.
 */
object ResourceIds {
    /** BottomView: 0 centre text, 1 (unused), 2 mode (0 default, 1 icons, 2 bottom). */
    @JvmField val customLayoutNew = app.adin.supermarket.R.styleable.customLayoutNew

    /**
     * ExpandableLayout: 0 arrow size, 1 header colour, 2 header height, 3 header text colour,
     * 4 (unused), 5 icon, 6 background colour, 7 title.
     */
    @JvmField val CustomExpandableLayout = IntArray(8)

    /** MyDateView: 0 background colour, 1 border colour, 9 hint, 10 hint colour. */
    @JvmField val MyDateView = IntArray(11)

    /** MyEditText: 0 auto-complete, 1 background colour. */
    @JvmField val MyCustomEditText2 = app.adin.supermarket.R.styleable.MyCustomEditText2

    /** MyNumberPicker: 0 selectable, 1 text colour. */
    @JvmField val MyNumberPicker = IntArray(2)
}
