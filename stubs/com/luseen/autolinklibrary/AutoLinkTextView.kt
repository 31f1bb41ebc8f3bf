// Stand-in for AutoLinkTextView (com.luseen.autolinklibrary), which no registry here serves: only the
// members tools.activity.ActivityFAQ uses. The real view underlines the matched parts of its text
// (urls, ...) in the chosen colours and reports a tap on one to the click listener; this one shows
// the plain text.
package com.luseen.autolinklibrary

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

enum class AutoLinkMode { MODE_HASHTAG, MODE_MENTION, MODE_URL, MODE_PHONE, MODE_EMAIL, MODE_CUSTOM }

fun interface AutoLinkOnClickListener {
    fun onAutoLinkTextClick(autoLinkMode: AutoLinkMode?, matchedText: String)
}

class AutoLinkTextView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    private val modes = ArrayList<AutoLinkMode>()
    private var urlModeColor = 0
    private var selectedStateColor = 0
    private var listener: AutoLinkOnClickListener? = null

    fun addAutoLinkMode(vararg autoLinkModes: AutoLinkMode) {
        modes.addAll(autoLinkModes)
    }

    fun setUrlModeColor(color: Int) {
        urlModeColor = color
    }

    fun setSelectedStateColor(color: Int) {
        selectedStateColor = color
    }

    fun setAutoLinkOnClickListener(autoLinkOnClickListener: AutoLinkOnClickListener) {
        listener = autoLinkOnClickListener
    }

    fun setAutoLinkText(text: String) {
        setText(text)
    }
}
