package tools.activity

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import app.adin.supermarket.R
import tools.AppUtils
import tools.custom_views.ViewFactory

class ActivityShowSubscriptionDifference : ActivityRoot() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The plans side by side: each plan's name, then the '#'-separated lines of its description
        // (the same lines ActivityActivationNew lists for the selected plan).
        setContentView(R.layout.activity_view)
        titleText = getString(R.string.buy_subscribe)
        bottomView.hide()
        val lytAll = findViewById<LinearLayout>(R.id.lytAll)
        for ((plan, desc) in listOf(
            R.string.silver_subscribe to R.string.silver_subscribe_desc,
            R.string.gold_subscribe to R.string.gold_subscribe_desc
        )) {
            ViewFactory.createTextView(this, lytAll, mString = getString(plan)).tag = "m"
            for (line in getString(desc).split("#")) ViewFactory.createTextView(this, lytAll, mString = " * " + line.trim())
        }
        AppUtils.applyFonts(window.decorView as ViewGroup)
    }
}
