// Stand-in for the map-based location picker module the app uses (tools.location_picker), whose
// map library is not on the class path: only the shape ActivityAddOrEditPerson relies on. The real
// screen returns the picked point as the string extras "lat" and "lon" with RESULT_OK; this one has
// no map to pick on and returns the phone's last known location (GPS, else network), or closes with
// RESULT_CANCELED when there is none or the location permission is not granted.
package tools.location_picker

import android.app.Activity
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle

class LocationPickerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        val location = try {
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            null
        }
        if (location == null) setResult(RESULT_CANCELED)
        else setResult(RESULT_OK, Intent().putExtra("lat", "" + location.latitude).putExtra("lon", "" + location.longitude))
        finish()
    }
}
