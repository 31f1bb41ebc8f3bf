/*
 * Builds a screen that creates a new marketer account or edits an existing one, including a set of
 * per-area permission selectors. onCreate lays out the basic-info fields, an admin selector, and
 * one selector per permission, grouped into add, view and edit sections; a positive marketer_id
 * extra switches the screen to edit mode. In edit mode, loadMarketer posts a readMarketer request,
 * and onMarketerLoaded fills the fields and then, through applyPermissions, the selectors. Saving
 * runs saveMarketer's field checks and then posts updateMarketer with the fields and
 * permissionsToJson's output; onSaveResponse turns the reply into a message.
 */
package ir.zallemex.supermarket.marketer

import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import ir.zallemex.supermarket.G
import org.json.JSONObject
import tools.AppUtils
import tools.CursorHelper as accessors
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.ActionButton
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyEditText
import tools.custom_views.my_selector.MySelector

/**
 * Every view is a lateinit field so that onMarketerLoaded, applyPermissions and permissionsToJson
 * can reach the views that onCreate builds. Reading any of them before onCreate has assigned it
 * throws UninitializedPropertyAccessException, so those methods must only run after onCreate has
 * finished building the form.
 */
class ActivityAddOrEditMarketer() : ActivityRoot() {

    /**
     * Add permissions, each a two-item selector built by initGrantSelector. The position of the
     * selected item is what gets stored, so item order is part of the saved format.
     */
    lateinit var addPerson:                 MySelector
    lateinit var addSell:                   MySelector
    lateinit var addBuy:                    MySelector
    lateinit var addPay:                    MySelector
    lateinit var addRecive:                 MySelector
    lateinit var addProduct:                MySelector
    lateinit var addInput:                  MySelector
    lateinit var addOutput:                 MySelector
    lateinit var addFund:                   MySelector
    lateinit var addAcc:                    MySelector
    lateinit var addStore:                  MySelector
    lateinit var addService:                MySelector
    lateinit var addDeposit:                MySelector
    lateinit var addWithdrawal:             MySelector
    lateinit var addCheque:                 MySelector
    lateinit var addCost:                   MySelector
    lateinit var addBackBuy:                MySelector
    lateinit var addBackSell:               MySelector

    /**
     * View permissions use the three-item scope selector, except viewReportPart, which uses the
     * two-item access selector. viewBuyPrice and viewInventory exist only in this group and have
     * no add or edit counterpart.
     */
    lateinit var viewPerson:                MySelector
    lateinit var viewSell:                  MySelector
    lateinit var viewBuy:                   MySelector
    lateinit var viewPay:                   MySelector
    lateinit var viewRecive:                MySelector
    lateinit var viewProduct:               MySelector
    lateinit var viewBuyPrice:              MySelector
    lateinit var viewInventory:             MySelector
    lateinit var viewInput:                 MySelector
    lateinit var viewOutput:                MySelector
    lateinit var viewFund:                  MySelector
    lateinit var viewAcc:                   MySelector
    lateinit var viewStore:                 MySelector
    lateinit var viewService:               MySelector
    lateinit var viewDeposit:               MySelector
    lateinit var viewWithdrawal:            MySelector
    lateinit var viewCheque:                MySelector
    lateinit var viewCost:                  MySelector
    lateinit var viewBackBuy:               MySelector
    lateinit var viewBackSell:              MySelector
    lateinit var viewReportPart:            MySelector

    /**
     * Edit permissions use the same three-item layout as the view group, built by
     * initRecordSelector.
     */
    lateinit var editPerson:                MySelector
    lateinit var editSell:                  MySelector
    lateinit var editBuy:                   MySelector
    lateinit var editPay:                   MySelector
    lateinit var editRecive:                MySelector
    lateinit var editProduct:               MySelector
    lateinit var editInput:                 MySelector
    lateinit var editOutput:                MySelector
    lateinit var editFund:                  MySelector
    lateinit var editAcc:                   MySelector
    lateinit var editStore:                 MySelector
    lateinit var editService:               MySelector
    lateinit var editDeposit:               MySelector
    lateinit var editWithdrawal:            MySelector
    lateinit var editCheque:                MySelector
    lateinit var editCost:                  MySelector
    lateinit var editBackBuy:               MySelector
    lateinit var editBackSell:              MySelector

    /**
     * These are the three section containers that the admin selector's item callbacks show or hide
     * as a group.
     */
    lateinit var addPermissionExpand:   ExpandableLayout
    lateinit var editPermissionExpand:  ExpandableLayout
    lateinit var viewPermissionExpand:  ExpandableLayout

    /**
     * Admin selector. Its "granted" item hides the three permission sections, and its "not
     * granted" item shows them again.
     */
    lateinit var admin:        MySelector

    /**
     * In edit mode the username is locked twice: in onCreate, and again in onMarketerLoaded once
     * the loaded value is in place.
     */
    lateinit var edtUserName:               MyEditText
    lateinit var edtName:          MyEditText
    lateinit var edtPhone:         MyEditText

    /**
     * onMarketerLoaded fills this field from the response key "pass", but saveMarketer sends it
     * back under "marketer_pass".
     */
    lateinit var edtPass:                   MyEditText
    lateinit var edtInfo:                   MyEditText

    /**
     * This root container holds every section and button. loadMarketer hides it while a load is
     * running, and only onMarketerLoaded makes it visible again.
     */
    lateinit var lytAll:                    LinearLayout

    /**
     * The value comes from the intent in onCreate and stays 0 when no marketer is passed in. The
     * same value is sent as marketer_id by both readMarketer and updateMarketer.
     */
    var marketerId: Long = 0
        private set

    /**
     * Both requests post to this one endpoint, and the "action" parameter picks the operation.
     */
    private val ACTIONS_URL: String = "https://www.market-api.example/app/supermarket/actions.php"

    // Two options: not granted / granted
    private fun initGrantSelector(marketer: ActivityAddOrEditMarketer, selector: MySelector){

        // Index 0 is "not granted" and index 1 is "granted", so a stored 1 means granted.
        selector.addItem(marketer.getString(R.string.not_granted))
        selector.addItem(marketer.getString(R.string.granted))

        // In edit mode the default selection is skipped because applyPermissions will set the
        // loaded values after the response arrives. When adding, every selector starts at index 0.
        if (!marketer.isBusy) selector.applySelection(0,false,false)

    }
    /**
     * This builds the same two items in the same order as initGrantSelector. In this code it is
     * used only for viewReportPart.
     */
    private fun initAccessSelector(marketer: ActivityAddOrEditMarketer, selector: MySelector){

        selector.addItem(marketer.getString(R.string.not_granted))
        selector.addItem(marketer.getString(R.string.granted))

        if (!marketer.isBusy) selector.applySelection(0,false,false)

    }
    // Three options: none / only records inserted by the marketer / all
    private fun initScopeSelector(marketer: ActivityAddOrEditMarketer, selector: MySelector){

        // Index 0 is none, 1 is only records inserted by the marketer, and 2 is all. For example,
        // a stored 2 for a view key selects "all".
        selector.addItem(marketer.getString(R.string.none))
        selector.addItem(marketer.getString(R.string.only_insert_by_marketer))
        selector.addItem(marketer.getString(R.string.all))

        if (!marketer.isBusy) selector.applySelection(0,false,false)

    }
    /**
     * This builds the same three items in the same order as initScopeSelector and is used for the
     * edit group. The indexes therefore mean the same thing in both groups.
     */
    private fun initRecordSelector(marketer: ActivityAddOrEditMarketer, selector: MySelector){

        selector.addItem(marketer.getString(R.string.none))
        selector.addItem(marketer.getString(R.string.only_insert_by_marketer))
        selector.addItem(marketer.getString(R.string.all))

        if (!marketer.isBusy) selector.applySelection(0,false,false)

    }


    /**
     * This is the save button's click handler. The view argument is not used; all the checking and
     * sending happens in saveMarketer.
     */
    private fun onSaveClicked(marketer: ActivityAddOrEditMarketer, v: View) {
        marketer.saveMarketer()
    }
    /**
     * This runs when readMarketer succeeds. It restores the form, copies the marketer's text
     * fields from the top-level JSON, and then hands the nested permissions object to
     * applyPermissions.
     */
    private fun onMarketerLoaded(marketer: ActivityAddOrEditMarketer,  response: String) {

        // This undoes the hiding of lytAll that loadMarketer did before sending the request.
        marketer.lytAll.visibility = View.VISIBLE

        marketer.hideWaitAnimated()

        val marketerJSONObject = AppUtils.parseJsonObject(response)

        marketer.edtUserName.setText(accessors.getJsonString(marketerJSONObject,"marketer_username"))
        marketer.edtName.setText(accessors.getJsonString(marketerJSONObject,"marketer_name"))
        marketer.edtPhone.setText(accessors.getJsonString(marketerJSONObject,"marketer_phone"))
        marketer.edtPass.setText(accessors.getJsonString(marketerJSONObject,"pass"))
        marketer.edtInfo.setText(accessors.getJsonString(marketerJSONObject,"info"))

        // The username cannot be changed after creation here, and it is sent back unchanged by
        // saveMarketer.
        marketer.edtUserName.setEnabled(false)

        // The "permitions" value is itself a JSON string inside the response, matching how
        // saveMarketer sends permissionsToJson's string. org.json's JSONObject constructor throws
        // JSONException if that string does not parse as an object.
        val permitionsJSONObject = JSONObject(accessors.getJsonString(marketerJSONObject,"permitions"))

        marketer.applyPermissions(permitionsJSONObject)

    }
    /**
     * On a load failure only the wait animation is removed; lytAll, hidden by loadMarketer, stays
     * hidden. AppUtils.handleRequestError receives the Volley error.
     */
    private fun onLoadError(marketer: ActivityAddOrEditMarketer, error: VolleyError) {
        marketer.hideWaitAnimated()
        AppUtils.handleRequestError(error)
    }


    /**
     * The reply body is compared against exact strings. Only "ok" closes the screen.
     * "userNameExist" and "max" show their own messages and leave the form open so the user can
     * change it and save again.
     */
    private fun onSaveResponse(marketer: ActivityAddOrEditMarketer,  response: String?) {
        marketer.hideWaitAnimated()

        // A null body, or any text other than the three known replies, falls through to the
        // generic retry message at the end.
        if(response != null && response == "ok"){
            AppUtils.showMessage(marketer.getString(R.string.data_send_succesful))
            marketer.finish()
        }
        else if(response != null && response == "userNameExist"){
            AppUtils.showMessage(marketer.getString(R.string.user_name_is_taken))
        }
        else if(response != null && response == "max"){
            AppUtils.showMessage(marketer.getString(R.string.max_marketer))
        }
        else
            AppUtils.showMessage(marketer.getString(R.string.error_retry))

    }
    /**
     * This mirrors onLoadError for the save request. Because lytAll was never hidden during save,
     * the form stays usable after an error.
     */
    private fun onSaveError(marketer: ActivityAddOrEditMarketer, error: VolleyError) {
        marketer.hideWaitAnimated()
        AppUtils.handleRequestError(error)
    }


    /**
     * The order of steps matters here. The three expandable sections must be assigned before any
     * admin callback runs, and every selector must exist before loadMarketer can lead to
     * applyPermissions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view)

        lytAll = findViewById(R.id.lytAll)

        disableSwipe()

        // A missing extra gives 0, which means add mode. Any value above 0 means edit mode.
        marketerId              = intent.getLongExtra("marketer_id",0)

        // In this activity isBusy serves as the edit-mode flag. It controls the title, the
        // username lock, whether selectors get a default selection, and whether loadMarketer runs.
        isBusy = marketerId > 0

        titleText = if(isBusy) getString(R.string.edit_marketer) else getString(R.string.add_new_marketer)

        // The basic-info section holds five text fields, added in display order: name, phone,
        // info, username, password.
        val expBasicInfo = ExpandableLayout(activityRef,lytAll,mString = getString(R.string.marketer_info_login))

        edtName          = MyEditText(activityRef,expBasicInfo.lytBody,hintDescText = getString(R.string.name))

        edtPhone         = MyEditText(activityRef,expBasicInfo.lytBody,hintDescText = getString(R.string.phone),inputType = MyEditText.TYPE_NUMBER)

        edtInfo          = MyEditText(activityRef,expBasicInfo.lytBody,hintDescText = getString(R.string.more_info))

        edtUserName     = MyEditText(activityRef,expBasicInfo.lytBody,hintDescText = getString(R.string.user_name))
        edtPass         = MyEditText(activityRef,expBasicInfo.lytBody,hintDescText = getString(R.string.password))

        // Both fields get the same tag and input type. The tag value is used by code outside this
        // file.
        edtUserName.getEditText().tag = "en"
        edtPass.getEditText().tag = "en"

        edtUserName.getEditText().inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        edtPass.getEditText().inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS

        // In edit mode the username field is made read-only before any data arrives, so it cannot
        // be typed into while the load is still running.
        if(isBusy){
            edtUserName.setEditable(false)
            edtUserName.getEditText().isEnabled = false
        }

        // This gray ActionButton is given no click handler and serves as a heading above the
        // permission sections.
        ActionButton(activityRef,lytAll,ActionButton.grayType,getString(R.string.set_permissions_from_blew),
            marginTop = AppUtils.getDimensionPx(R.dimen._4sdp), marginBottom = AppUtils.getDimensionPx(R.dimen._4sdp))

        val expSpecialAccess = ExpandableLayout(activityRef,lytAll,mString = getString(R.string.special_access))

        // Items are added in the same order as initGrantSelector, so admin's stored value uses the
        // same 0/1 meaning.
        admin = MySelector(activityRef,expSpecialAccess.lytBody,descText = getString(R.string.admin))
        // Choosing "not granted" shows all three permission sections so that individual
        // permissions can be set. Choosing "granted" hides them, but their selections are still
        // sent by permissionsToJson.
        admin.addItem(getString(R.string.not_granted)) {
            addPermissionExpand.visibility = View.VISIBLE
            editPermissionExpand.visibility = View.VISIBLE
            viewPermissionExpand.visibility = View.VISIBLE
            addPermissionExpand.invalidate()
        }
        admin.addItem(getString(R.string.granted)) {
            addPermissionExpand.visibility = View.GONE
            editPermissionExpand.visibility = View.GONE
            viewPermissionExpand.visibility = View.GONE
        }
        // Unlike the other selectors, admin gets this default even in edit mode; applyPermissions
        // overwrites it once data loads. At this point the three sections have not been assigned
        // yet.
        admin.applySelection(0,false,false)

        // The display order of the selectors in this section differs from the order in which their
        // fields are declared. Only the key pairing in applyPermissions and permissionsToJson
        // matters for saving.
        addPermissionExpand = ExpandableLayout(activityRef,lytAll,mString = getString(R.string.add_permissions))

        addPerson           = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_person))
        addSell             = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_sell))
        addBuy              = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_buy))
        addRecive           = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_recive))
        addPay              = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_pay))
        addCheque           = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_cheque))
        addProduct          = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_product))
        addInput            = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_input))
        addOutput           = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_output))
        addStore            = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_store))
        addService          = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_service))
        addFund             = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_fund))
        addAcc              = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_acc))
        addDeposit          = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_deposit))
        addWithdrawal       = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_withdrawal))
        addCost             = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_cost))
        addBackBuy          = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_back_buy))
        addBackSell         = MySelector(activityRef,addPermissionExpand.lytBody,descText = getString(R.string.add_back_sell))

        // Each of the 18 add selectors gets the two grant items. This must happen before
        // applyPermissions selects loaded indexes on them.
        initGrantSelector(this,addPerson)
        initGrantSelector(this,addSell)
        initGrantSelector(this,addBuy)
        initGrantSelector(this,addRecive)
        initGrantSelector(this,addPay)
        initGrantSelector(this,addCheque)
        initGrantSelector(this,addProduct)
        initGrantSelector(this,addInput)
        initGrantSelector(this,addOutput)
        initGrantSelector(this,addStore)
        initGrantSelector(this,addService)
        initGrantSelector(this,addFund)
        initGrantSelector(this,addAcc)
        initGrantSelector(this,addDeposit)
        initGrantSelector(this,addWithdrawal)
        initGrantSelector(this,addCost)
        initGrantSelector(this,addBackBuy)
        initGrantSelector(this,addBackSell)

        // The view section holds 21 selectors and an alert label placed after the last selector.
        viewPermissionExpand = ExpandableLayout(activityRef,lytAll,mString = getString(R.string.view_permissions))

        viewPerson           = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_person))
        viewSell             = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_sell))
        viewBuy              = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_buy))
        viewRecive           = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_recive))
        viewPay              = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_pay))
        viewCheque           = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_cheque))
        viewProduct          = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_product))
        viewBuyPrice         = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_buy_price))
        viewInventory        = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_inventory))
        viewInput            = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_input))
        viewOutput           = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_output))
        viewStore            = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_store))
        viewService          = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_service))
        viewFund             = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_fund))
        viewAcc              = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_acc))
        viewDeposit          = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_deposit))
        viewWithdrawal       = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_withdrawal))
        viewCost             = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_cost))
        viewBackBuy          = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_back_buy))
        viewBackSell         = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_back_sell))
        // viewReportPart gets only two items, from initAccessSelector, unlike the three-item
        // selectors above it.
        viewReportPart       = MySelector(activityRef,viewPermissionExpand.lytBody,descText = getString(R.string.view_report_part))

        // The alert text is built with AppUtils.wrapRedFont and a <br> tag, so ActionButton
        // receives markup, not plain text.
        val txtAlert = AppUtils.wrapRedFont("${getString(R.string.attention)} : ") + "<br>" + getString(R.string.report_permission_alert)
        ActionButton(activityRef,viewPermissionExpand.lytBody,ActionButton.grayType,txtAlert,
            marginTop = AppUtils.getDimensionPx(R.dimen._4sdp), marginBottom = AppUtils.getDimensionPx(R.dimen._4sdp))

        initScopeSelector(this,viewPerson)
        initScopeSelector(this,viewSell)
        initScopeSelector(this,viewBuy)
        initScopeSelector(this,viewRecive)
        initScopeSelector(this,viewPay)
        initScopeSelector(this,viewCheque)
        initScopeSelector(this,viewProduct)
        initScopeSelector(this,viewBuyPrice)
        initScopeSelector(this,viewInventory)
        initScopeSelector(this,viewInput)
        initScopeSelector(this,viewOutput)
        initScopeSelector(this,viewStore)
        initScopeSelector(this,viewService)
        initScopeSelector(this,viewFund)
        initScopeSelector(this,viewAcc)
        initScopeSelector(this,viewDeposit)
        initScopeSelector(this,viewWithdrawal)
        initScopeSelector(this,viewCost)
        initScopeSelector(this,viewBackBuy)
        initScopeSelector(this,viewBackSell)
        // A stored value for viewReportPart can only be 0 or 1, because this selector has two
        // items.
        initAccessSelector(this,viewReportPart)

        // The edit section mirrors the add section's 18 areas but uses the three-item record
        // selector.
        editPermissionExpand = ExpandableLayout(activityRef,lytAll,mString = getString(R.string.edit_permissions))


        editPerson           = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_person))
        editSell             = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_sell))
        editBuy              = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_buy))
        editRecive           = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_recive))
        editPay              = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_pay))
        editCheque           = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_cheque))
        editProduct          = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_product))
        editInput            = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_input))
        editOutput           = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_output))
        editStore            = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_store))
        editService          = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_service))
        editFund             = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_fund))
        editAcc              = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_acc))
        editDeposit          = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_deposit))
        editWithdrawal       = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_withdrawal))
        editCost             = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_cost))
        editBackBuy          = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_back_buy))
        editBackSell         = MySelector(activityRef,editPermissionExpand.lytBody,descText = getString(R.string.edit_back_sell))

        // Each of the 18 edit selectors is set up with the three items, in the same order as the
        // view group.
        initRecordSelector(this,editPerson)
        initRecordSelector(this,editSell)
        initRecordSelector(this,editBuy)
        initRecordSelector(this,editRecive)
        initRecordSelector(this,editPay)
        initRecordSelector(this,editCheque)
        initRecordSelector(this,editProduct)
        initRecordSelector(this,editInput)
        initRecordSelector(this,editOutput)
        initRecordSelector(this,editStore)
        initRecordSelector(this,editService)
        initRecordSelector(this,editFund)
        initRecordSelector(this,editAcc)
        initRecordSelector(this,editDeposit)
        initRecordSelector(this,editWithdrawal)
        initRecordSelector(this,editCost)
        initRecordSelector(this,editBackBuy)
        initRecordSelector(this,editBackSell)

        // The bottom card acts as the save button. Every tap runs the full validation and sends a
        // new request if the checks pass.
        bottomView.cardView.setOnClickListener { v ->  onSaveClicked(this,v)  }

        // This runs last, because the response path writes into every selector and text field
        // created above.
        if (isBusy){
            loadMarketer()
        }

    }

    /**
     * Copies each stored permission value into the matching selector as a selection index. The
     * keys come from the Permissions getters, and they pair up one-to-one with the ones
     * permissionsToJson writes, so a save followed by a load reproduces the same selections.
     */
    fun applyPermissions(permitionsJSONObject: JSONObject) {

        // For example, a stored value of 1 under the add-person key selects "granted" on
        // addPerson. What happens for an absent key depends on accessors.getJsonInt.
        addPerson.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddPerson()),false)
        addSell.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddSell()),false)
        addBuy.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddBuy()),false)
        addPay.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddPay()),false)
        addRecive.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddReceive()),false)
        addProduct.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddProduct()),false)
        addInput.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddInput()),false)
        addOutput.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddOutput()),false)
        addStore.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddStore()),false)
        addService.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddService()),false)
        addFund.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddFund()),false)
        addAcc.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddAccount()),false)
        addDeposit.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddDeposit()),false)
        addWithdrawal.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddWithdrawal()),false)
        addCheque.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddCheque()),false)
        addCost.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddCost()),false)
        addBackBuy.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddBackBuy()),false)
        addBackSell.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAddBackSell()),false)

        // View values should lie in 0..2, because these selectors have three items.
        viewPerson.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewPerson()),false)
        viewSell.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewSell()),false)
        viewBuy.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewBuy()),false)
        viewPay.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewPay()),false)
        viewRecive.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewReceive()),false)
        viewProduct.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewProduct()),false)
        viewBuyPrice.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewBuyPrice()),false)
        viewInventory.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewInventory()),false)
        viewInput.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewInput()),false)
        viewOutput.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewOutput()),false)
        viewStore.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewStore()),false)
        viewService.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewService()),false)
        viewFund.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewFund()),false)
        viewAcc.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewAccount()),false)
        viewDeposit.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewDeposit()),false)
        viewWithdrawal.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewWithdrawal()),false)
        viewCheque.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewCheque()),false)
        viewCost.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewCost()),false)
        viewBackBuy.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewBackBuy()),false)
        viewBackSell.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewBackSell()),false)
        // viewReportPart has only two items, so its stored value should be 0 or 1.
        viewReportPart.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getViewReportPart()),false)

        editPerson.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditPerson()),false)
        editSell.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditSell()),false)
        editBuy.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditBuy()),false)
        editPay.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditPay()),false)
        editRecive.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditReceive()),false)
        editProduct.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditProduct()),false)
        editInput.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditInput()),false)
        editOutput.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditOutput()),false)
        editStore.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditStore()),false)
        editService.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditService()),false)
        editFund.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditFund()),false)
        editAcc.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditAccount()),false)
        editDeposit.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditDeposit()),false)
        editWithdrawal.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditWithdrawal()),false)
        editCheque.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditCheque()),false)
        editCost.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditCost()),false)
        editBackBuy.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditBackBuy()),false)
        editBackSell.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getEditBackSell()),false)

        // Admin is applied last, after all three groups. Whether this selection also runs admin's
        // show/hide callbacks depends on MySelector, since it is called with only the value and
        // false.
        admin.applySelection(accessors.getJsonInt(permitionsJSONObject,Permissions.getAdmin()),false)

    }

    /**
     * Fetches the marketer given by marketerId. The form stays hidden and the wait animation runs
     * until either onMarketerLoaded or onLoadError handles the result.
     */
    fun loadMarketer(){

        val marketer = this

        // With no network the screen closes immediately, instead of showing an empty edit form.
        if(! (AppUtils.isNetworkConnected())) {
            AppUtils.showMessage(getString(R.string.noInternet))
            finish()
            return
        }

        // The form is hidden first so that unfilled fields and default selections are not shown
        // while the load runs.
        lytAll.visibility = View.GONE
        showWaitAnimated()

        // This POST request sends its fields as form parameters built in getParams. The success
        // and error listeners pass the body or error, together with the activity, to the handlers
        // above.
        val request: StringRequest = object :
            StringRequest(Method.POST, ACTIONS_URL, Response.Listener { response ->
               onMarketerLoaded(marketer,response)
            }, Response.ErrorListener { error -> onLoadError(marketer,error) }
            ) {
            // The request starts from AppUtils.getCommonParams and adds the action, the target id,
            // and the logged-in user's credentials from Login.
            protected override fun getParams(): Map<String, String?> {
                val params: MutableMap<String, String> = AppUtils.getCommonParams()
                params["action"]        = "readMarketer"
                params["marketer_id"]   = "$marketerId"
                params["userName"]      = "${Login.userName}"
                params["password"]      = "${Login.password}"
                return params
            }
        }

        // With Volley's DefaultRetryPolicy, the first attempt times out after 15000 ms, and there
        // is one retry. With a multiplier of 1, the retry's timeout grows to 15000 + 15000 = 30000
        // ms, so the error callback can arrive about 45 s after sending.
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1f))

        G.instance.addToQueue(request,"")

    }
    /**
     * Validates the text fields in a fixed order and stops at the first failure, showing that
     * field's error. Only when all checks pass does it send updateMarketer. Phone and info are
     * sent without any checks.
     */
    fun saveMarketer(){

        val marketer = this

        // As in loadMarketer, being offline closes the screen rather than keeping the form open.
        if(! (AppUtils.isNetworkConnected())) {
            AppUtils.showMessage(this.getString(R.string.noInternet))
            finish()
            return
        }

        // A name must have at least 3 characters. An empty name gets its own message, so "" shows
        // name_empty and "ab" shows the length message.
        if(edtName.string.length < 1){
            edtName.showErrorRes(R.string.name_empty)
            return
        }
        if(edtName.string.length <3){
            edtName.showErrorRes(R.string.name_lentgh_up_3)
            return
        }

        // Username checks run in this order: not empty, no space, only ASCII letters, digits or
        // underscore, and at least 5 characters.
        if(edtUserName.string.length < 1){
            edtUserName.showErrorRes(R.string.user_name_empty)
            return
        }
        // The regex below would also reject a space; checking for it first just picks a clearer
        // message. For example, "ab c" shows username_no_space, not the alphabet message.
        if (edtUserName.string.contains(" ")){
            edtUserName.showErrorRes(R.string.username_no_space)
            return
        }
        // matches requires the whole string to fit the pattern. For example, "ali-1" fails here
        // because of the dash, while "ali_1" passes and goes on to the length check.
        if (!edtUserName.string.matches("[a-zA-Z0-9_]+".toRegex())) {
            edtUserName.showErrorRes(R.string.username_only_eng_alphabet_and_number)
            return
        }
        // For example, "abc" passes the character checks but fails here with 3 characters, while
        // "abc12" passes.
        if(edtUserName.string.length <5){
            edtUserName.showErrorRes(R.string.username_up_5)
            return
        }

        // The password has no character-set rule, only a non-empty check and a minimum length of 5
        // characters.
        if(edtPass.string.length < 1){
            edtPass.showErrorRes(R.string.password_empty)
            return
        }
        if(edtPass.string.length <5){
            edtPass.showErrorRes(R.string.password_uo_5)
            return
        }
        // The wait animation is shown only after validation, so a failed check never leaves it
        // running.
        showWaitAnimated()

        val request: StringRequest = object :
            StringRequest(Method.POST, ACTIONS_URL, Response.Listener { response ->
                onSaveResponse(marketer,response)
            }, Response.ErrorListener { error -> onSaveError(marketer,error) }
            ) {
            protected override fun getParams(): Map<String, String?> {
                val params: MutableMap<String, String> = AppUtils.getCommonParams()
                // The same action is used for adding and editing. The two cases differ only in
                // marketer_id, which is 0 when adding.
                params["action"]                = "updateMarketer"
                params["marketer_id"]           = "$marketerId"
                params["marketer_name"]         = "${edtName.string}"
                params["marketer_username"]     = "${edtUserName.string}"
                params["marketer_phone"]        = "${edtPhone.string}"
                params["marketer_pass"]         = "${edtPass.string}"
                params["info"]                  = "${edtInfo.string}"
                // The whole permission set goes as one JSON string in a single form field, and
                // onMarketerLoaded parses that same shape back.
                params["permitions"]            = "${permissionsToJson()}"
                params["userName"]              = "${Login.userName}"
                params["password"]              = "${Login.password}"
                return params
            }
        }

        // This uses the same 15000 ms, one-retry policy as loadMarketer.
        request.setRetryPolicy(DefaultRetryPolicy(15000, 1, 1f))

        G.instance.addToQueue(request,"")

    }

    /**
     * Builds one JSON object that maps each Permissions key to its selector's current selection,
     * using the same keys that applyPermissions reads. It writes every selector, including those
     * in sections hidden because admin is granted.
     */
    fun permissionsToJson(): String{

        val jsnoPermission = JSONObject()

        // For example, if admin is granted and everything else is left at its default, admin's key
        // holds 1 and every other key holds 0.
        jsnoPermission.put(Permissions.getAdmin(),admin.currentSelectedItem)

        jsnoPermission.put(Permissions.getAddPerson(),addPerson.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddSell(),addSell.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddBuy(),addBuy.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddPay(),addPay.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddReceive(),addRecive.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddProduct(),addProduct.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddInput(),addInput.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddOutput(),addOutput.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddStore(),addStore.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddService(),addService.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddFund(),addFund.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddAccount(),addAcc.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddDeposit(),addDeposit.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddWithdrawal(),addWithdrawal.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddCheque(),addCheque.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddCost(),addCost.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddBackBuy(),addBackBuy.currentSelectedItem)
        jsnoPermission.put(Permissions.getAddBackSell(),addBackSell.currentSelectedItem)

        // The 21 view keys include viewBuyPrice and viewInventory, which have no add or edit
        // entry.
        jsnoPermission.put(Permissions.getViewPerson(),viewPerson.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewSell(),viewSell.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewBuy(),viewBuy.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewPay(),viewPay.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewReceive(),viewRecive.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewProduct(),viewProduct.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewBuyPrice(),viewBuyPrice.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewInventory(),viewInventory.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewInput(),viewInput.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewOutput(),viewOutput.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewStore(),viewStore.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewService(),viewService.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewFund(),viewFund.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewAccount(),viewAcc.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewDeposit(),viewDeposit.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewWithdrawal(),viewWithdrawal.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewCheque(),viewCheque.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewCost(),viewCost.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewBackBuy(),viewBackBuy.currentSelectedItem)
        jsnoPermission.put(Permissions.getViewBackSell(),viewBackSell.currentSelectedItem)
        // viewReportPart's value is either 0 or 1, since its selector has two items.
        jsnoPermission.put(Permissions.getViewReportPart(),viewReportPart.currentSelectedItem)


        // The edit keys hold 0, 1 or 2 under the three-item order.
        jsnoPermission.put(Permissions.getEditPerson(),editPerson.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditSell(),editSell.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditBuy(),editBuy.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditPay(),editPay.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditReceive(),editRecive.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditProduct(),editProduct.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditInput(),editInput.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditOutput(),editOutput.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditStore(),editStore.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditService(),editService.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditFund(),editFund.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditAccount(),editAcc.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditDeposit(),editDeposit.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditWithdrawal(),editWithdrawal.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditCheque(),editCheque.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditCost(),editCost.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditBackBuy(),editBackBuy.currentSelectedItem)
        jsnoPermission.put(Permissions.getEditBackSell(),editBackSell.currentSelectedItem)

        // The result is returned as a string, not a JSONObject, because saveMarketer puts it into
        // a form parameter.
        return jsnoPermission.toString()

    }

}
