// Stand-in for the direction screen of the location picker module (tools.location_picker), whose
// map library is not on the class path: only openDirection, which ActivityViewPerson calls. It
// hands the point to whatever map app the device has.
package tools.location_picker

import android.app.Activity
import android.content.Intent
import android.net.Uri

object DirectionActivity {
    fun openDirection(lat: String, lon: String, activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lon?q=$lat,$lon")))
    }
}
