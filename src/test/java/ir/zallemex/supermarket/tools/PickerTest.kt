/*
 * Robolectric tests for the pick lists, the calculator on price fields, the bottom button's wait
 * spinner, the location picker and the solar (Jalali) dates. The pickers are started the way the
 * forms start them, with a callback that writes the picked value into a local variable, and the
 * value is checked after the click. The dates are checked both through the date dialog and through
 * the AppUtils converters, with one fixed Nowruz day and with today.
 */
package ir.zallemex.supermarket.tools

import android.Manifest
import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.cost.ActivityAddOrEditCost
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tools.location_picker.LocationPickerActivity
import ir.zallemex.supermarket.product.store.ActivityAddOrEditStore
import spinneranim.SpinnerAnimation
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tools.AppUtils
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.custom_views.MyEditText
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect
import java.util.Calendar

/** The pick lists, the calculator of price fields and the Persian dates. */
@RunWith(RobolectricTestRunner::class)
class PickerTest {

    /**
     * Signs in as a guest and returns a started home screen, used as the host that launches the
     * pickers.
     */
    private fun home(): ActivityListPerson {
        Ui.guest()
        return Ui.start(ActivityListPerson::class.java)
    }

    @Test
    fun aStoreIsFoundBySearchAndPickedFromTheList() {
        val home = home()
        DB.insert("store", arrayListOf(KeyValuePair("name", "Depot")), false)
        DB.insert("store", arrayListOf(KeyValuePair("name", "Kiosk")), false)
        // If the callback never runs, picked stays 0, so a positive value shows that a row id came
        // back.
        var picked = 0L
        // As the buy/sell, product and in/out forms pick a store.
        ActivitySelectList.startSingleSelect(home, "store") { picked = it }
        val list = Ui.follow(home)
        Ui.findEdit(list.findViewById(R.id.searchBar))!!.setText("Kio")
        // Lets the search filter the list before the assert.
        Ui.idle()
        assertNull(Ui.viewWithText(list.window.decorView, "Depot"))
        Ui.click(list, "Kiosk")
        assertTrue(picked > 0)
        // A single pick closes the list.
        assertTrue(list.isFinishing)
    }

    @Test
    fun aUnitIsPickedFromTheFixedList() {
        val home = home()
        // The -1 start value is replaced only if the callback runs.
        var picked = -1L
        ActivitySelectList.startSingleSelect(home, ActivitySelectList.unitsTable) { picked = it }
        val list = Ui.follow(home)
        Ui.click(list, list.getString(R.string.metr))
        // The meter entry reports id 4 from the fixed units list.
        assertEquals(4L, picked)
    }

    @Test
    fun aProductIsPickedByItsKey() {
        val home = home()
        DB.insert("product", arrayListOf(KeyValuePair("name", "Milk"), KeyValuePair("bar_code", "6260100200305")), false)
        var picked = ""
        // As the invoice line editor adds a product.
        ActivityProductSelect.start(home) { picked = it }
        val list = Ui.follow(home)
        Ui.click(list, "Milk")
        // The key is "product" followed by a positive number with no leading zero, such as
        // product1; the key itself is the failure message.
        assertTrue(picked, picked.matches(Regex("product[1-9][0-9]*")))
    }

    @Test
    fun thePriceCalculatorWritesItsResultIntoTheField() {
        home()
        // The previous-debt field of a new person is a price field.
        val person = Ui.start(ActivityAddOrEditPerson::class.java)
        // The !! fails the test if the debit field shows no calculator button.
        person.edtDebit.calBtn!!.performClick()
        Ui.idle()
        val calc = Ui.latestDialog()
        // The keys are clicked by their labels, 7 * 6 =, which gives 42.
        for (key in listOf("7", "*", "6", "=")) Ui.click(calc, key)
        calc.findViewById<View>(R.id.calc_btn_ok).performClick()
        // A delta of 0.0 requires exactly 42.
        assertEquals(42.0, AppUtils.getDoubleFromView(person.edtDebit.editText), 0.0)
    }

    @Test
    fun theBottomButtonSpinsWhileItsTaskRuns() {
        Ui.guest()
        val store = Ui.start(ActivityAddOrEditStore::class.java)
        val bar = store.bottomView
        bar.cardView.performClick()
        // The spinner is checked right after the click, before idle runs the button's task.
        assertEquals(View.VISIBLE, bar.waitIndicator.visibility)
        assertTrue(bar.waitIndicator.indeterminateDrawable is SpinnerAnimation)
        Ui.idle()
        // Once the task has run, the spinner is gone.
        assertEquals(View.GONE, bar.waitIndicator.visibility)
    }

    @Test
    fun theLocationPickerReturnsThePhonesLocation() {
        Ui.guest()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // A last known GPS fix is set so the picker has a location to return.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.7; longitude = 51.4 })
        // As the person form's location icon opens it.
        val picker = Ui.start(LocationPickerActivity::class.java)
        // The picker finishes on its own with the location, without waiting for the user.
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals("35.7", shadowOf(picker).resultIntent.getStringExtra("lat"))
        // The coordinates come back as strings in the form "35.7" and "51.4".
        assertEquals("51.4", shadowOf(picker).resultIntent.getStringExtra("lon"))
    }

    @Test
    fun theDatePickerOpensOnTodaysSolarDateAndSetsTheField() {
        home()
        // The from-date field of a new cost.
        val field = Ui.start(ActivityAddOrEditCost::class.java).fromDate
        var tap: View = field.getTextView()
        // Climbs from the field's text to the first ancestor that opens the dialog when clicked.
        while (!tap.hasOnClickListeners()) tap = tap.parent as View
        tap.performClick()
        Ui.idle()
        val picker = Ui.latestDialog()
        val year = picker.findViewById<MyEditText>(R.id.year)
        // The year box opens on the first four characters of today's solar date, the year.
        assertEquals(AppUtils.getShamsiDate().substring(0, 4), year.string)
        year.setText("1403")
        picker.findViewById<MyEditText>(R.id.mounth).setText("1")
        picker.findViewById<MyEditText>(R.id.day).setText("1")
        picker.findViewById<View>(R.id.txtDayUp).performClick()
        picker.findViewById<View>(R.id.cardOk).performClick()
        // Day 1 stepped up once gives the 2nd, written back zero-padded as 1403/01/02.
        assertEquals("1403/01/02", field.getString())
    }

    @Test
    fun persianDatesConvertBothWays() {
        home()
        // 1 Farvardin 1403 (Nowruz) fell on 20 March 2024.
        val millis = AppUtils.jalaliDateToMillis("1403/1/1")
        val day = Calendar.getInstance().apply { timeInMillis = millis }
        assertEquals(listOf(2024, Calendar.MARCH, 20), listOf(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH]))
        // The formatter does not zero-pad month or day, unlike the date field.
        assertEquals("1403/1/1 00:00:00", AppUtils.formatJalaliDateTime(millis, false))
        // 29 Esfand 1402 was the day before.
        assertEquals("1402/12/29 00:00:00", AppUtils.formatJalaliDateTime(millis - 86_400_000, false))
        // Today's date as the date fields show it is the solar date of today.
        val today = Calendar.getInstance().apply { timeInMillis = AppUtils.jalaliDateToMillis(AppUtils.getShamsiDate()) }
        val now = Calendar.getInstance()
        // Only the year and the day of the year are compared, so the time of day does not matter.
        assertEquals(listOf(now[Calendar.YEAR], now[Calendar.DAY_OF_YEAR]), listOf(today[Calendar.YEAR], today[Calendar.DAY_OF_YEAR]))
    }
}
