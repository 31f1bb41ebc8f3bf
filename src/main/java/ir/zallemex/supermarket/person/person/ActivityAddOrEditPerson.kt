/*
 * Adds a new person or edits an existing one, depending on whether a positive "person_id" extra
 * was passed in. onCreate picks the mode, then loadUI builds the form, registering each editor
 * under its column name, and in edit mode fills the fields from the stored row. Contact, location
 * and image pickers report back through onActivityResult. onBeforeExit, run by the bottom button,
 * either updates the row through updatePerson or inserts a new row, plus an opening-debt payment
 * row when a debt is entered.
 */
package ir.zallemex.supermarket.person.person

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import app.adin.supermarket.R

import com.yalantis.ucrop.UCrop

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.group.PersonGroupTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable

import tools.AppUtils
import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.ImageLoader
import tools.MyAsynTaskNew2
import tools.PopUps
import tools.UserSession
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyDateView
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.addIcon
import tools.location_picker.LocationPickerActivity
import tools.my_selector.other.ActivitySelectList

class ActivityAddOrEditPerson : ActivityRoot() {

    /**
     * Request codes keep the location-picker and contact-picker results apart in onActivityResult.
     */
    private val locationRequestCode = 5
    private var contactRequestCode = 98
    /**
     * Set only in add mode, after the insert; it names the opening-debt payment row and the saved
     * image file.
     */
    private var newPersonId = 0L
    /**
     * Read from the update-time column and passed to ImageLoader together with the person's image
     * key.
     */
    private var imageId = 0L

    lateinit var lytAll: LinearLayout

    lateinit var edtName: MyEditText
    lateinit var edtPhone: MyEditText
    lateinit var edtDebit: MyEditText
    lateinit var edtAddress: MyEditText
    lateinit var txtGroup: StatusTextView
    lateinit var edtBirthday: MyDateView
    lateinit var edtCodePost: MyEditText
    lateinit var edtCodeMeli: MyEditText
    lateinit var edtLocation: MyEditText
    lateinit var edtMoreInfo: MyEditText
    lateinit var edtCodeEghtesadi: MyEditText
    private var personInfo = ""

    /**
     * Selected group ids. They are stored in the person_group column as one string with a trailing
     * "#", e.g. "7#3#".
     */
    lateinit var person_group_array: ArrayList<Long>

    /**
     * Stays 0 when no extra is given; 0 means add mode and any positive value means edit mode.
     */
    private var personId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view)

        personId = intent.getLongExtra("person_id", 0L)
        // isBusy is the edit-mode flag used throughout: it decides the title, the fab icon, the
        // permission checked, whether the debt field exists and which branch onBeforeExit takes.
        isBusy = personId > 0L

        personInfo = Person.getPersonInfo(personId)

        // Free version allows only a limited number of persons
        if (!PremiumManager.isPremium() && !PremiumManager.isUnlimited() && Person.getAllPersons().size >= 5) {

            PopUps.showBuyPopup(this)
            finish()
            return
        }

        if (isBusy) {
            setPageTitle(getString(R.string.edit_customer))
            fabImage = R.string.ic_lin_save
        } else {
            setPageTitle(getString(R.string.add_new_person))
            fabImage = R.string.ic_lin_add_person
        }

        person_group_array = ArrayList()

        disableSwipe()

        lytAll = findViewById(R.id.lytAll)

        // The bottom button saves through onBeforeExit in both modes.
        bottomView.setOnClickTask(MyAsynTaskNew2({ onBeforeExit() }))

        if (isBusy) {
            if (Permissions.isAccessRestricted(Permissions.editPerson, personId))
                denyPermission()
        } else {
            if (Permissions.isAccessRestricted(Permissions.addPerson, personId))
                denyPermission()
        }

        // loadUI must come after isBusy and person_group_array are set, because it reads both and
        // may call loadPersonData.
        loadUI()

        AppUtils.setupKeyboardDismiss(window.decorView as ViewGroup)
    }

    override fun onResume() {
        super.onResume()
        edtName.requestFocus()
    }

    fun loadPersonData() {

        // Only rows not marked as removed are loaded. A missing row leaves cursor.count at 0 and
        // closes the screen.
        val cursor = G.database.rawQuery(
            "SELECT * FROM person " +
                    "where person_id = '$personId' and remove = 0", null
        )

        var person_group = ""

        if (cursor.moveToFirst()) {
            edtName.setText(CursorHelper.getString(cursor, "name"))
            edtPhone.setText(CursorHelper.getString(cursor, "phone"))
            edtAddress.setText(CursorHelper.getString(cursor, "address"))
            edtBirthday.setText(CursorHelper.getString(cursor, "birthday"))
            edtCodeEghtesadi.setText(CursorHelper.getString(cursor, "code_eghtesadi"))
            edtLocation.setText(CursorHelper.getString(cursor, "location"))
            edtCodeMeli.setText(CursorHelper.getString(cursor, "code_shenase_meli"))
            edtCodePost.setText(CursorHelper.getString(cursor, "postal_code"))
            edtMoreInfo.setText(CursorHelper.getString(cursor, Person.infoColumn))
            imageId = CursorHelper.getLongOrZero(cursor, Person.updateTimeColumn)
            person_group = CursorHelper.getString(cursor, "person_group")
        }
        if (cursor.count == 0) {
            cursor.close()
            finish()
            return
        }
        cursor.close()

        // The image is loaded here only after the row was found, so a closed screen skips it.
        ImageLoader().loadImage(activityRef, "person_$personId", img2, imageId)

        //---------------- person_group
        if (person_group.isNotEmpty()) {
            person_group_array.clear()
            // Undoes the "#" encoding. With "7#3#" the split gives "7", "3" and an empty piece,
            // and only values above 0 are kept, giving [7, 3].
            for (group_id in person_group.split("#")) {
                if (CursorHelper.parseLongSafe(group_id) > 0) person_group_array.add(CursorHelper.parseLongSafe(group_id))
            }
        }
        refreshGroupText()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == locationRequestCode && resultCode == Activity.RESULT_OK) {
            data ?: return
            val latStr = data.getStringExtra("lat").toString()
            val lonStr = data.getStringExtra("lon").toString()

            val lat = latStr.toDouble()
            val lon = lonStr.toDouble()
            edtLocation.setText("$lat , $lon")

        } else if (requestCode == contactRequestCode && resultCode == Activity.RESULT_OK) {
            val contactData = data!!.data
            val c: Cursor?
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            )
            // The projection asks for photo, display name and number, so the picked phone entry
            // fills both the name and the phone field.
            c = contentResolver.query(contactData!!, projection, null, null, null)
            if (c != null && c.moveToFirst()) {
                val name = CursorHelper.getString(c, "display_name")
                val phone = CursorHelper.getString(c, ContactsContract.CommonDataKinds.Phone.NUMBER)

                edtName.setText(name)
                edtPhone.setText("$phone")

                // Besides filling the form, the picked number is also passed to
                // Person.addFromContact.
                Person.addFromContact(activityRef, phone)
            } else AppUtils.showStringResToast(R.string.number_not_inserted)

            c?.close()
        } else if (requestCode == 69 && resultCode == Activity.RESULT_OK) {
            bitmap = MediaStore.Images.Media.getBitmap(
                contentResolver,
                UCrop.getOutput(data!!)
            )
            img2.setImageBitmap(bitmap)
        }
    }

    private fun pickLocation(view: View) {
        val i = Intent(this, LocationPickerActivity::class.java)
        startActivityForResult(i, locationRequestCode)
    }

    private fun pickContact(view: View) {
        // From Android Q on, the picker waits for the contacts permission. The callback clicks the
        // icon again once it is granted, and this call returns early when the check says not to go
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Once permission is granted, the click is repeated
            val isNowForeground =
                AppUtils.checkContactPermission(activityRef) { view.callOnClick() }
            if (!isNowForeground) return
        }

        // Starting ACTION_PICK can throw when no app handles the phone content type, and a toast
        // reports that case.
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
            startActivityForResult(intent, contactRequestCode)
        } catch (e: Exception) {
            AppUtils.showStringResToast(R.string.handler_not_found)
        }
    }

    fun loadUI() {

        lytAll.removeAllViews()
        // Clearing columnEntries first means calling loadUI again does not register columns twice.
        columnEntries.clear()

        //---------------------
        img = MyImageView(
            activityRef, lytAll, onClick = {
                PopUps.showImportImagePopup(this)
            }).img

        //---------------------
        edtName = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.person_name))

        // The column names passed to addColumn are the keys written by updatePerson and
        // onBeforeExit, so they must match the person table.
        addColumn(edtName, "name")

        edtName.addIcon(R.string.ic_lin_contact) {
            pickContact(it)
        }

        //---------------------
        txtGroup = StatusTextView(activityRef, lytAll, descText = getString(R.string.person_group))
        txtGroup.addIcon(R.string.ic_lin_list)

        txtGroup.setOnClickListener {
            pickGroup()
        }
        txtGroup.addClearButton {
            person_group_array.clear()
            txtGroup.setText("")
        }
        // The debt field exists only in add mode. onBeforeExit reads it only after the edit branch
        // has returned, so that branch never touches the uninitialised lateinit.
        if (!isBusy) {
            edtDebit = MyEditText(
                activityRef, lytAll,
                hintDescText = getString(R.string.previos_debt), inputType = MyEditText.typePrice
            )
            addColumn(edtDebit, "buy")
        }
        edtPhone = MyEditText(
            activityRef, lytAll,
            hintDescText = getString(R.string.phone_number), inputType = MyEditText.typePhone
        )
        addColumn(edtPhone, "phone")

        edtAddress =
            MyEditText(
                activityRef, lytAll, hintDescText = getString(R.string.address),
                singleLine = false, max_line = 30, max_lenght = 5000
            )

        addColumn(edtAddress, "address")

        //--------------
        val ex = ExpandableLayout(this, lytAll, mString = getString(R.string.advanced_info))

        edtMoreInfo = MyEditText(
            activityRef, ex.lytBody,
            hintDescText = getString(R.string.more_info), max_line = 30, max_lenght = 1000
        )
        addColumn(edtMoreInfo, Person.infoColumn)

        edtCodePost = MyEditText(
            activityRef, ex.lytBody,
            hintDescText = getString(R.string.postal_code), inputType = MyEditText.typePlain, max_lenght = 20
        )
        addColumn(edtCodePost, "postal_code")

        edtBirthday = MyDateView(
            activityRef, ex.lytBody, hintDescText = getString(R.string.birthday),
            dataOrTime1 = MyDateView.typeDate
        )
        addColumn(edtBirthday, "birthday")

        edtCodeMeli = MyEditText(
            activityRef,
            ex.lytBody,
            hintDescText = getString(R.string.code_meli),
            inputType = MyEditText.typePhone
        )
        addColumn(edtCodeMeli, "code_shenase_meli")

        edtCodeEghtesadi = MyEditText(
            activityRef,
            ex.lytBody,
            hintDescText = getString(R.string.code_eghtesadi),
            inputType = MyEditText.typePhone
        )
        addColumn(edtCodeEghtesadi, "code_eghtesadi")
        //--------------
        edtLocation = MyEditText(activityRef, ex.lytBody, hintDescText = getString(R.string.location))
        // The location field is hidden but still registered, so its text, set by the location
        // picker or loaded from the row, is still saved.
        addColumn(edtLocation, "location")
        edtLocation.visibility = View.GONE

        edtLocation.addIcon(R.string.ic_lin_location) {
            pickLocation(it)
        }
        //--------------
        if (isBusy) {
            // Loading comes last because loadPersonData writes into every editor created above.
            loadPersonData()
        }
        edtName.editText.isFocusableInTouchMode = true
        edtName.editText.requestFocus()
    }

    fun refreshGroupText() {
        var text = ""
        for (groupId in person_group_array)
            // Each name is put in front, so [3, 7] shows as "name of 7 - name of 3 - ".
            text = "${PersonGroupTable.getNameById(groupId)} - $text"
        txtGroup.setText(text)
    }

    private fun pickGroup() {
        // The selector starts with the current ids ticked. Its result replaces the whole list
        // rather than adding to it.
        ActivitySelectList.startMultiSelect(activityRef, "person_group", initialIds = person_group_array) {

            person_group_array.clear()
            person_group_array.addAll(it)
            refreshGroupText()
        }
    }

    /**
     * Edit-mode save. It has the same name check and group encoding as onBeforeExit, but updates
     * the row matching personId instead of inserting one.
     */
    fun updatePerson() {
        if (edtName.string.isEmpty()) {
            AppUtils.showStringResToast(R.string.person_name_not_inserted)
            edtName.showErrorAnimated(getString(R.string.field_necessary))
            return
        }
        var person_group = ""
        // Prepending gives reversed order with a trailing "#": [3, 7] becomes "7#3#". This is the
        // form loadPersonData splits again.
        for (group_id in person_group_array) person_group = "$group_id#$person_group"

        val queryArray = java.util.ArrayList<KeyValuePair>()

        for (item in columnEntries) {
            val columnName = item.columnName
            val editText = item.editor

            val value = AppUtils.getInputText(editText)
            queryArray.add(KeyValuePair("$columnName", "$value"))
        }
        queryArray.add(KeyValuePair("person_group", person_group))

        DB.updateWhere("person", queryArray, KeyValuePair("person_id", "" + personId), true)

        // A bitmap exists only after a crop in this session, so an unchanged image leaves the
        // existing file alone.
        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap, "person_$personId.jpg")

        AppUtils.showStringResToast(R.string.person_edited)
        finish()
    }

    override fun onBeforeExit() {
        if (isBusy) {
            updatePerson()
            return
        }
        // The name is the only required field. Without it nothing is written and the screen stays
        // open.
        if (edtName.string.isEmpty()) {
            AppUtils.showStringResToast(R.string.person_name_not_inserted)
            edtName.showErrorAnimated(getString(R.string.field_necessary))
            return
        }
        var person_group = ""
        for (group_id in person_group_array) person_group = "$group_id#$person_group"

        //===================================================
        val queryArray = java.util.ArrayList<KeyValuePair>()
        for (item in columnEntries) {
            val columnName = item.columnName
            val editText = item.editor

            val value = AppUtils.getInputText(editText)
            queryArray.add(KeyValuePair("$columnName", value))
        }
        queryArray.add(KeyValuePair("person_group", person_group))

        // The group string is added after all registered columns, so it is written with the other
        // fields.
        DB.insert("person", queryArray, true)
        //===================================================
        newPersonId = Person.generateId()
        // Only a positive debt creates a payment row. 1500 is stored as amount "1500.0" because
        // the Double is turned into a string.
        if (edtDebit.double > 0) {
            val debitValue = edtDebit.double

            val insertArray = arrayListOf(
                KeyValuePair("receiver_id", "$newPersonId"),
                KeyValuePair("payer_id", "" + UserSession.deviceId),
                KeyValuePair("amount", "$debitValue"),
                KeyValuePair(PayReciveTable.dateTimeColumn, "" + AppUtils.getDateTimeString()),
                KeyValuePair(PayReciveTable.infoColumn, getString(R.string.person_last_debt))
            )
            DB.insert("pay_recive", insertArray, true)

            // Reports a change on the person table for the new id after the payment row is
            // written.
            BaseTable.notifyChanged("person", newPersonId)
        }
        if (bitmap != null) AppUtils.saveBitmapToFile(bitmap, "person_$newPersonId.jpg")

        AppUtils.showStringResToast(R.string.new_person_added)
        finish()
    }


}
