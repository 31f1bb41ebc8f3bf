/*
 * Shortcuts that add an icon button and return it as a DotTextView, so callers can set a badge on
 * it. IconButtons.addButton builds the view with ViewFactory.createIconView. Each function after
 * it is a one-line alias that passes icon and listener unchanged to addButton of a ButtonBar or
 * SearchBar, so the aliases differ only in name and receiver.
 */
package tools.custom_views

import android.app.Activity
import android.view.View
import android.widget.LinearLayout

/**
 * Shortcuts that put an icon button on a field's button strip (ButtonBar.addButton) or into any
 * row layout.
 */
object IconButtons {
    /**
     * The listener is passed by name as listener1; the other optional parameters of createIconView
     * keep their defaults.
     */
    fun addButton(activity: Activity, layout: LinearLayout?, icon: Int, listener: View.OnClickListener? = null): DotTextView =
        ViewFactory.createIconView(activity, layout, icon, listener1 = listener)
}

fun ButtonBar.addIcon(icon: Int, onClick: View.OnClickListener? = null): DotTextView = addButton(icon, onClick)

fun ButtonBar.addIconButton(icon: Int, onClickListener: View.OnClickListener? = null): DotTextView = addButton(icon, onClickListener)

fun ButtonBar.attachIcon(icon: Int, onClick: View.OnClickListener? = null): DotTextView = addButton(icon, onClick)

fun ButtonBar.attachIconButton(icon: Int, onClick: View.OnClickListener? = null): DotTextView = addButton(icon, onClick)

fun ButtonBar.addHelpButton(icon: Int, onClick: View.OnClickListener? = null): DotTextView = addButton(icon, onClick)

fun addHelpIcon(bar: ButtonBar, icon: Int, onClick: View.OnClickListener? = null): DotTextView = bar.addButton(icon, onClick)

fun addSearchBarButton(searchBar: SearchBar, icon: Int, onClick: View.OnClickListener? = null): DotTextView = searchBar.addButton(icon, onClick)

fun addIconView(bar: ButtonBar, icon: Int, onClick: View.OnClickListener? = null): DotTextView = bar.addButton(icon, onClick)
