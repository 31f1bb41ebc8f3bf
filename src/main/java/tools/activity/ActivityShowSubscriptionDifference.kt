package tools.activity

import android.os.Bundle

class ActivityShowSubscriptionDifference : ActivityRoot() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes right after base setup without showing any layout.
        finish()
    }
}
