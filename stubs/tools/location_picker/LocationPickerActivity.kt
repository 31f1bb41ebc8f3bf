// Stand-in for the map-based location picker module the app uses (tools.location_picker), whose
// map library is not on the class path: only the shape ActivityAddOrEditPerson relies on. The real
// screen returns the picked point as the string extras "lat" and "lon" with RESULT_OK; this one
// picks nothing and closes with RESULT_CANCELED.
package tools.location_picker

import android.app.Activity
import android.os.Bundle

class LocationPickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
