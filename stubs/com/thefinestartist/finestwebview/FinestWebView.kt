// Stand-in for the FinestWebView in-app browser (com.thefinestartist.finestwebview), which no
// registry here serves: the builder keeps the calls the app makes for its looks, and show() opens
// the page in the phone's browser.
package com.thefinestartist.finestwebview

import android.content.Context
import android.content.Intent
import android.net.Uri

class FinestWebView {
    class Builder(private val context: Context) {
        fun rtl(rtl: Boolean) = this
        fun statusBarColor(color: Int) = this
        fun statusBarColorRes(color: Int) = this
        fun toolbarColor(color: Int) = this
        fun iconDefaultColor(color: Int) = this
        fun stringResRefresh(res: Int) = this
        fun stringResShareVia(res: Int) = this
        fun stringResCopyLink(res: Int) = this
        fun stringResOpenWith(res: Int) = this
        fun stringResCopiedToClipboard(res: Int) = this
        fun menuTextGravity(gravity: Int) = this
        fun titleFont(font: String) = this
        fun titleColor(color: Int) = this
        fun menuTextFont(font: String) = this
        fun menuTextSize(size: Int) = this

        fun show(url: String) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
