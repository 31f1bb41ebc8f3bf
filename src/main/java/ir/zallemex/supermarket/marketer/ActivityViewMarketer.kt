/*
 * Shows one marketer's login details and stored permission levels as read-only selectors, loaded
 * from the server and refreshed whenever the screen resumes or is swiped. onCreate builds every
 * view in a fixed order and gives each permission selector its option list; onResume then calls
 * loadMarketer, which posts a readMarketer request. onMarketerLoaded fills the text fields, keeps
 * the real password aside for the reveal toggle, and passes the nested permissions object to
 * applyPermissions, which sets each selector from its own key. The companion's bottom sheet opens
 * the marketer's related screens and is also reachable from other activities.
 */
package ir.zallemex.supermarket.marketer

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.rey.material.app.BottomSheetDialog as a_2
import ir.zallemex.supermarket.ActivityLastChanges
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import org.json.JSONObject
import tools.CursorHelper.Companion.getJsonInt
import tools.CursorHelper.Companion.getJsonLong
import tools.CursorHelper.Companion.getJsonString
import tools.AppUtils as Utils
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.ExpandableLayout
import tools.custom_views.StatusTextView
import tools.custom_views.addIconButton
import tools.custom_views.my_selector.MySelector
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive

/**
 * Needs a "marketer_id" long extra; a missing extra leaves marketerId at 0, and that 0 is still
 * sent to the server as-is.
 */
class ActivityViewMarketer : ActivityRoot() {
    /**
     * Every server call on this screen posts to this single endpoint, and the "action" parameter
     * picks the operation.
     */
    private val actionsUrl = "https://www.market-api.example/app/supermarket/actions.php"

    // Special access
    lateinit var admin: MySelector

    // Add permissions
    lateinit var addPerson: MySelector
    lateinit var addSell: MySelector
    lateinit var addBuy: MySelector
    lateinit var addPay: MySelector
    lateinit var addRecive: MySelector
    lateinit var addProduct: MySelector
    lateinit var addInput: MySelector
    lateinit var addOutput: MySelector
    lateinit var addStore: MySelector
    lateinit var addService: MySelector
    lateinit var addFund: MySelector
    lateinit var addAcc: MySelector
    lateinit var addDeposit: MySelector
    lateinit var addWithdrawal: MySelector
    lateinit var addCheque: MySelector
    lateinit var addCost: MySelector
    lateinit var addBackBuy: MySelector
    lateinit var addBackSell: MySelector

    // View permissions
    lateinit var viewPerson: MySelector
    lateinit var viewSell: MySelector
    lateinit var viewBuy: MySelector
    lateinit var viewPay: MySelector
    lateinit var viewRecive: MySelector
    lateinit var viewProduct: MySelector
    lateinit var viewBuyPrice: MySelector
    lateinit var viewInventory: MySelector
    lateinit var viewInput: MySelector
    lateinit var viewOutput: MySelector
    lateinit var viewStore: MySelector
    lateinit var viewService: MySelector
    lateinit var viewFund: MySelector
    lateinit var viewAcc: MySelector
    lateinit var viewDeposit: MySelector
    lateinit var viewWithdrawal: MySelector
    lateinit var viewCheque: MySelector
    lateinit var viewCost: MySelector
    lateinit var viewBackBuy: MySelector
    lateinit var viewBackSell: MySelector
    lateinit var viewReportPart: MySelector

    // Edit Permissions - Modify existing data
    lateinit var editPerson: MySelector
    lateinit var editSell: MySelector
    lateinit var editBuy: MySelector
    lateinit var editPay: MySelector
    lateinit var editRecive: MySelector
    lateinit var editProduct: MySelector
    lateinit var editInput: MySelector
    lateinit var editOutput: MySelector
    lateinit var editStore: MySelector
    lateinit var editService: MySelector
    lateinit var editFund: MySelector
    lateinit var editAcc: MySelector
    lateinit var editDeposit: MySelector
    lateinit var editWithdrawal: MySelector
    lateinit var editCheque: MySelector
    lateinit var editCost: MySelector
    lateinit var editBackBuy: MySelector
    lateinit var editBackSell: MySelector

    /**
     * Set only from the launching intent in onCreate; other classes can read it but not change it.
     */
    var marketerId = 0L
        private set
    lateinit var lytAll: LinearLayout
    lateinit var edtUserName: StatusTextView
    lateinit var edtName: StatusTextView
    lateinit var edtPhone: StatusTextView
    lateinit var edtPass: StatusTextView
    lateinit var edtInfo: StatusTextView
    /**
     * Holds the real password from the last load, while edtPass shows a mask.
     * togglePasswordVisibility compares against it.
     */
    private var marketerPassword: String = ""
    /**
     * Replaced on each loadMarketer call, so only the dialog from the most recent request is
     * dismissed by the callbacks.
     */
    private var loadingDialog: Dialog? = null

    /**
     * The on-screen text decides the next state. If it matches the stored password, the field is
     * masked; otherwise the password is shown. Example: after a load the field reads "*****" and
     * marketerPassword is "abc". The first tap shows "abc", and the second shows nine asterisks.
     * The mask after a toggle is longer than the five-star mask set on load, but either mask leads
     * to a reveal on the next tap.
     */
    private fun togglePasswordVisibility(v: View) {
        if (edtPass.string == marketerPassword) {
            edtPass.setText("*********")
        } else {
            edtPass.setText(marketerPassword)
        }
    }

    lateinit var addPermissionExpand: ExpandableLayout
    lateinit var editPermissionExpand: ExpandableLayout
    lateinit var viewPermissionExpand: ExpandableLayout

    /**
     * Adds not_granted then granted, so every add selector has the same two positions in the same
     * order. setEnaible(false) is called because this screen only displays values and never edits
     * them.
     */
    private fun setGrantedStatusOptions(selector: MySelector) {
        selector.addItem(getString(R.string.not_granted))
        selector.addItem(getString(R.string.granted))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    /**
     * Builds the same two-item list as setGrantedStatusOptions. In this file its only caller is
     * viewReportPart, the one view selector that has no three-level choice.
     */
    private fun setGrantedFlagOptions(selector: MySelector) {
        selector.addItem(getString(R.string.not_granted))
        selector.addItem(getString(R.string.granted))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    /**
     * Adds three levels in a fixed order: none, only_insert_by_marketer, all. Every view selector
     * except viewReportPart gets this list, so one stored level number lines up the same way
     * across all of them.
     */
    private fun setAccessLevelOptions(selector: MySelector) {
        selector.addItem(getString(R.string.none))
        selector.addItem(getString(R.string.only_insert_by_marketer))
        selector.addItem(getString(R.string.all))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    /**
     * Builds the same three-level list as setAccessLevelOptions, for the edit selectors.
     */
    private fun setAccessModeOptions(selector: MySelector) {
        selector.addItem(getString(R.string.none))
        selector.addItem(getString(R.string.only_insert_by_marketer))
        selector.addItem(getString(R.string.all))
        selector.setSelectionLast(false)
        selector.setEnaible(false)
    }

    /**
     * Used by the swipe-to-refresh listener; it reloads everything through the same path as
     * onResume.
     */
    private fun refreshMarketerData() {
        loadMarketer()
    }

    /**
     * Opens the add-or-edit screen for this marketer. When that screen closes, onResume reloads
     * this one, so any changes show up.
     */
    private fun openEditMarketer(v: View) {
        startActivity(
            Intent(activityRef, ActivityAddOrEditMarketer::class.java).putExtra(
                "marketer_id", marketerId
            )
        )
    }

    /**
     * The loading dialog and the swipe spinner are stopped first, so the UI is released before
     * parsing. Any exception thrown by the parsing below would come after that point.
     */
    private fun onMarketerLoaded(response: String) {
        Utils.dismissSafely(loadingDialog)
        swipeLayout.isRefreshing = false

        val json = Utils.jsonObject(response)
        // Read once here and captured by the bottom-bar listener below, so the sheet uses the id
        // the server returned rather than marketerId.
        val id = json.getJsonLong("marketer_id")

        edtUserName.setText(json.getJsonString("marketer_username"))
        edtName.setText(json.getJsonString("marketer_name"))
        edtPhone.setText(json.getJsonString("marketer_phone"))
        // The field always shows a fixed mask after a load, even if the password was revealed
        // before the refresh; the real value only goes into marketerPassword.
        edtPass.setText("*****")
        edtInfo.setText(json.getJsonString("info"))

        // Only the username field is turned off here; the other fields are left as they are.
        edtUserName.setEnabled(false)

        marketerPassword = json.getJsonString("pass")

        // "permitions" holds a JSON object encoded as a string inside the response, so it is
        // parsed a second time before applyPermissions reads its integer keys.
        val permitionsJSONObject = Utils.jsonObject(json.getJsonString("permitions"))
        applyPermissions(permitionsJSONObject)

        // The listener is replaced on every load, so the sheet always gets the username and name
        // from the latest response. The bottom bar's right text does nothing until the first load
        // succeeds.
        bottomView.txtRight.setOnClickListener { v ->
            val username: String = json.getJsonString("marketer_username")
            val name: String = json.getJsonString("marketer_name")
            showBottomSheetForMarketer(activityRef, id, username, name)
        }
    }

    /**
     * Stops the same two progress indicators as the success path, then passes the Volley error to
     * the shared handler. The fields keep whatever the previous successful load put there.
     */
    private fun onMarketerLoadFailed(error: VolleyError) {
        swipeLayout.isRefreshing = false
        Utils.dismissSafely(loadingDialog)
        Utils.handleRequestError(error)
    }

    /**
     * Each selector takes the integer stored under its own Permissions key, with false as the
     * second argument. The field names and key names do not always match; for example, addRecive
     * reads Permissions.addReceive and addAcc reads Permissions.addAccount. Renaming either side
     * means updating the pair here. Every selector used here must already be built by onCreate, or
     * the lateinit access throws.
     */
    fun applyPermissions(permitionsJSONObject: JSONObject) {
        // Special Access
        admin.applySelection(permitionsJSONObject.getJsonInt(Permissions.admin), false)

        // Sales/Purchase Operations (Create)
        addPerson.applySelection(permitionsJSONObject.getJsonInt(Permissions.addPerson), false)
        addSell.applySelection(permitionsJSONObject.getJsonInt(Permissions.addSell), false)
        addBuy.applySelection(permitionsJSONObject.getJsonInt(Permissions.addBuy), false)
        addPay.applySelection(permitionsJSONObject.getJsonInt(Permissions.addPay), false)
        addRecive.applySelection(permitionsJSONObject.getJsonInt(Permissions.addReceive), false)
        addProduct.applySelection(permitionsJSONObject.getJsonInt(Permissions.addProduct), false)

        // Inventory Operations (Create)
        addInput.applySelection(permitionsJSONObject.getJsonInt(Permissions.addInput), false)
        addOutput.applySelection(permitionsJSONObject.getJsonInt(Permissions.addOutput), false)

        // Store Operations (Create)
        addStore.applySelection(permitionsJSONObject.getJsonInt(Permissions.addStore), false)

        // Service Operations (Create)
        addService.applySelection(permitionsJSONObject.getJsonInt(Permissions.addService), false)

        // Financial Operations (Create)
        addFund.applySelection(permitionsJSONObject.getJsonInt(Permissions.addFund), false)
        addAcc.applySelection(permitionsJSONObject.getJsonInt(Permissions.addAccount), false)
        addDeposit.applySelection(permitionsJSONObject.getJsonInt(Permissions.addDeposit), false)
        addWithdrawal.applySelection(permitionsJSONObject.getJsonInt(Permissions.addWithdrawal), false)
        addCheque.applySelection(permitionsJSONObject.getJsonInt(Permissions.addCheque), false)
        addCost.applySelection(permitionsJSONObject.getJsonInt(Permissions.addCost), false)

        // Return Operations (Create)
        addBackBuy.applySelection(permitionsJSONObject.getJsonInt(Permissions.addBackBuy), false)
        addBackSell.applySelection(permitionsJSONObject.getJsonInt(Permissions.addBackSell), false)

        // Display Permissions (Select)
        viewPerson.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewPerson), false)
        viewSell.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewSell), false)
        viewBuy.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewBuy), false)
        viewPay.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewPay), false)
        viewRecive.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewReceive), false)
        viewProduct.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewProduct), false)

        // Inventory Permissions (Select)
        viewBuyPrice.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewBuyPrice), false)
        viewInventory.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewInventory), false)
        viewInput.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewInput), false)
        viewOutput.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewOutput), false)

        // Store Permissions (Select)
        viewStore.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewStore), false)

        // Service Permissions (Select)
        viewService.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewService), false)

        // Financial Permissions (Select)
        viewFund.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewFund), false)
        viewAcc.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewAccount), false)
        viewDeposit.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewDeposit), false)
        viewWithdrawal.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewWithdrawal), false)
        viewCheque.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewCheque), false)
        viewCost.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewCost), false)

        // Return Permissions (Select)
        viewBackBuy.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewBackBuy), false)
        viewBackSell.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewBackSell), false)

        // Report Permissions (Select)
        viewReportPart.applySelection(permitionsJSONObject.getJsonInt(Permissions.viewReportPart), false)

        // Edit Permissions (Select)
        editPerson.applySelection(permitionsJSONObject.getJsonInt(Permissions.editPerson), false)
        editSell.applySelection(permitionsJSONObject.getJsonInt(Permissions.editSell), false)
        editBuy.applySelection(permitionsJSONObject.getJsonInt(Permissions.editBuy), false)
        editPay.applySelection(permitionsJSONObject.getJsonInt(Permissions.editPay), false)
        editRecive.applySelection(permitionsJSONObject.getJsonInt(Permissions.editRecive), false)
        editProduct.applySelection(permitionsJSONObject.getJsonInt(Permissions.editProduct), false)
        editInput.applySelection(permitionsJSONObject.getJsonInt(Permissions.editInput), false)
        editOutput.applySelection(permitionsJSONObject.getJsonInt(Permissions.editOutput), false)
        editStore.applySelection(permitionsJSONObject.getJsonInt(Permissions.editStore), false)
        editService.applySelection(permitionsJSONObject.getJsonInt(Permissions.editService), false)
        editFund.applySelection(permitionsJSONObject.getJsonInt(Permissions.editFund), false)
        editAcc.applySelection(permitionsJSONObject.getJsonInt(Permissions.editAccount), false)
        editDeposit.applySelection(permitionsJSONObject.getJsonInt(Permissions.editDeposit), false)
        editWithdrawal.applySelection(permitionsJSONObject.getJsonInt(Permissions.editWithdrawal), false)
        editCheque.applySelection(permitionsJSONObject.getJsonInt(Permissions.editCheque), false)
        editCost.applySelection(permitionsJSONObject.getJsonInt(Permissions.editCost), false)
        editBackBuy.applySelection(permitionsJSONObject.getJsonInt(Permissions.editBackBuy), false)
        editBackSell.applySelection(permitionsJSONObject.getJsonInt(Permissions.editBackSell), false)

        // Admin status is applied once more after all other selections
        admin.applySelection(permitionsJSONObject.getJsonInt(Permissions.admin), false)
    }

    /**
     * Called from onResume and from swipe-to-refresh. When offline it shows a message and closes
     * the activity, and no request is queued in that case.
     */
    fun loadMarketer() {
        if (!Utils.isNetworkConnected()) {
            Utils.showMessage(getString(R.string.noInternet))
            finish()
            return
        }

        loadingDialog = Utils.createLoadingDialog(this)

        // The local copy only renames actionsUrl; the request sends to the same endpoint.
        val url = actionsUrl

        // Both callbacks go back into this activity: the response string to onMarketerLoaded and
        // any Volley error to onMarketerLoadFailed.
        val stringRequest: StringRequest =
            object : StringRequest(Request.Method.POST, url,
                { response ->
                    onMarketerLoaded(response)
                }, { error ->
                    onMarketerLoadFailed(error)
                }) {
                // Starts from the app's shared parameters and adds the action, the marketer id and
                // the logged-in user's credentials. The `+ ""` turns each value into a String for
                // Volley's map of strings. getParams is called when the request is sent, so it
                // reads marketerId and the Login values at that moment.
                override fun getParams(): Map<String, String> {
                    val params = Utils.getCommonParams()
                    params["action"] = "readMarketer"
                    params["marketer_id"] = marketerId.toString() + ""
                    params["userName"] = Login.userName + ""
                    params["password"] = Login.getPassword() + ""
                    return params
                }
            }

        // Uses Volley's (timeout, retries, multiplier) order: a 35-second first attempt and one
        // retry. With the default multiplier of 1 the retry's timeout grows to 35000 + 35000 × 1 =
        // 70000 ms, so a dead connection can take about 105 seconds before onMarketerLoadFailed
        // runs.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                35000, 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )

        // The empty tag puts this request under the same tag as any other request queued with "".
        G.instance.addToQueue(stringRequest, "")
    }


    /**
     * Builds every view but loads no data; the first fetch comes from onResume, which runs after
     * onCreate. Because each ExpandableLayout and selector is attached to its parent as it is
     * created, the order of the calls below is the order on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // The key "marketer_id" must match the one put in by openEditMarketer's target and by the
        // callers of this screen.
        marketerId = intent.getLongExtra("marketer_id", 0L)

        lytAll = findViewById(R.id.lytAll)
        setTitleText(getString(R.string.view_marketer_info))
        // The permission check runs after the content view and title are set. Building the screen
        // below does not depend on the result of denyPermission.
        if (!Permissions.isAdmin()) {
            denyPermission()
        }

        val expandLogin = ExpandableLayout(
            activityRef, lytAll,
            mString = getString(R.string.marketer_info_login)
        )
        edtName = StatusTextView(activityRef, expandLogin.lytBody, descText = getString(R.string.name))
        edtPhone = StatusTextView(activityRef, expandLogin.lytBody, descText = getString(R.string.phone))
        edtInfo = StatusTextView(activityRef, expandLogin.lytBody, descText = getString(R.string.more_info))
        edtUserName = StatusTextView(activityRef, expandLogin.lytBody, descText = getString(R.string.user_name))
        // Starts with the same five-star mask that onMarketerLoaded writes, so the field looks the
        // same before and after the first load.
        edtPass = StatusTextView(activityRef, expandLogin.lytBody, "*****", descText = getString(R.string.password))
        edtUserName.mainTextView.tag = "en"
        edtPass.mainTextView.tag = "en"

        // The icon button's view is passed on, but togglePasswordVisibility only uses the text and
        // the stored password.
        edtPass.addIconButton(R.string.ic_lin_view) { togglePasswordVisibility(it) }

        val expandSpecialAccess = ExpandableLayout(
            activityRef, lytAll,
            mString = getString(R.string.special_access)
        )
        admin = MySelector(activityRef, expandSpecialAccess.lytBody, descText = getString(R.string.admin))

        // Picking not_granted shows all three permission groups, and picking granted hides them.
        // These callbacks read lateinit fields that are only assigned further down, so they must
        // not run before those assignments.
        admin.addItem(getString(R.string.not_granted)) {
            addPermissionExpand.visibility = View.VISIBLE
            editPermissionExpand.visibility = View.VISIBLE
            viewPermissionExpand.visibility = View.VISIBLE
        }
        admin.addItem(getString(R.string.granted)) {
            addPermissionExpand.visibility = View.GONE
            editPermissionExpand.visibility = View.GONE
            viewPermissionExpand.visibility = View.GONE
        }
        // Admin is built by hand instead of with a helper because its two items carry callbacks.
        // Like the other selectors, it is turned off with setEnaible(false).
        admin.setEnaible(false)


        // This section must exist before admin's callbacks first run, because they set its
        // visibility directly.
        addPermissionExpand = ExpandableLayout(
            activityRef, lytAll,
            mString = getString(R.string.add_permissions)
        )
        // The creation order here sets the on-screen order, which differs from the order of the
        // field declarations; for example, Cheque comes right after Pay.
        addPerson = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_person))
        addSell = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_sell))
        addBuy = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_buy))
        addRecive = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_recive))
        addPay = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_pay))
        addCheque = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_cheque))
        addProduct = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_product))
        addInput = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_input))
        addOutput = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_output))
        addStore = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_store))
        addService = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_service))
        addFund = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_fund))
        addAcc = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_acc))
        addDeposit = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_deposit))
        addWithdrawal = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_withdrawal))
        addCost = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_cost))
        addBackBuy = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_back_buy))
        addBackSell = MySelector(activityRef, addPermissionExpand.lytBody, descText = getString(R.string.add_back_sell))


        // Each add selector gets the two-item granted list. This must happen before
        // applyPermissions sets a selection, because the items have to exist first.
        setGrantedStatusOptions(addPerson)
        setGrantedStatusOptions(addSell)
        setGrantedStatusOptions(addBuy)
        setGrantedStatusOptions(addRecive)
        setGrantedStatusOptions(addPay)
        setGrantedStatusOptions(addCheque)
        setGrantedStatusOptions(addProduct)
        setGrantedStatusOptions(addInput)
        setGrantedStatusOptions(addOutput)
        setGrantedStatusOptions(addStore)
        setGrantedStatusOptions(addService)
        setGrantedStatusOptions(addFund)
        setGrantedStatusOptions(addAcc)
        setGrantedStatusOptions(addDeposit)
        setGrantedStatusOptions(addWithdrawal)
        setGrantedStatusOptions(addCost)
        setGrantedStatusOptions(addBackBuy)
        setGrantedStatusOptions(addBackSell)


        // Created before the edit section, so view permissions appear above edit permissions even
        // though applyPermissions handles add, view and edit in that order.
        viewPermissionExpand = ExpandableLayout(
            activityRef, lytAll,
            mString = getString(R.string.view_permissions)
        )
        viewPerson =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_person))
        viewSell = MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_sell))
        viewBuy = MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_buy))
        viewRecive =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_recive))
        viewPay = MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_pay))
        viewCheque =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_cheque))
        viewProduct =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_product))
        viewBuyPrice =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_buy_price))
        viewInventory =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_inventory))
        viewInput =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_input))
        viewOutput =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_output))
        viewStore =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_store))
        viewService =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_service))
        viewFund = MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_fund))
        viewAcc = MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_acc))
        viewDeposit =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_deposit))
        viewWithdrawal = MySelector(
            activityRef,
            viewPermissionExpand.lytBody,
            descText = getString(R.string.view_withdrawal)
        )
        viewCost = MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_cost))
        viewBackBuy =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_back_buy))
        viewBackSell =
            MySelector(activityRef, viewPermissionExpand.lytBody, descText = getString(R.string.view_back_sell))
        viewReportPart = MySelector(
            activityRef,
            viewPermissionExpand.lytBody,
            descText = getString(R.string.view_report_part)
        )

        setAccessLevelOptions(viewPerson)
        setAccessLevelOptions(viewSell)
        setAccessLevelOptions(viewBuy)
        setAccessLevelOptions(viewRecive)
        setAccessLevelOptions(viewPay)
        setAccessLevelOptions(viewCheque)
        setAccessLevelOptions(viewProduct)
        setAccessLevelOptions(viewBuyPrice)
        setAccessLevelOptions(viewInventory)
        setAccessLevelOptions(viewInput)
        setAccessLevelOptions(viewOutput)
        setAccessLevelOptions(viewStore)
        setAccessLevelOptions(viewService)
        setAccessLevelOptions(viewFund)
        setAccessLevelOptions(viewAcc)
        setAccessLevelOptions(viewDeposit)
        setAccessLevelOptions(viewWithdrawal)
        setAccessLevelOptions(viewCost)
        setAccessLevelOptions(viewBackBuy)
        setAccessLevelOptions(viewBackSell)
        // viewReportPart gets the two-item list while its neighbours get three levels, so the
        // number stored for it only has two valid positions.
        setGrantedFlagOptions(viewReportPart)

        // Built last; once this assignment runs, all three sections that admin's callbacks touch
        // are in place.
        editPermissionExpand = ExpandableLayout(
            activityRef, lytAll,
            mString = getString(R.string.edit_permissions)
        )
        editPerson =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_person))
        editSell = MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_sell))
        editBuy = MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_buy))
        editRecive =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_recive))
        editPay = MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_pay))
        editCheque =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_cheque))
        editProduct =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_product))
        editInput =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_input))
        editOutput =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_output))
        editStore =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_store))
        editService =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_service))
        editFund = MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_fund))
        editAcc = MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_acc))
        editDeposit =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_deposit))
        editWithdrawal = MySelector(
            activityRef,
            editPermissionExpand.lytBody,
            descText = getString(R.string.edit_withdrawal)
        )
        editCost = MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_cost))
        editBackBuy =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_back_buy))
        editBackSell =
            MySelector(activityRef, editPermissionExpand.lytBody, descText = getString(R.string.edit_back_sell))

        // Uses the same three-level order as the view selectors, so one stored number means the
        // same level in both groups.
        setAccessModeOptions(editPerson)
        setAccessModeOptions(editSell)
        setAccessModeOptions(editBuy)
        setAccessModeOptions(editRecive)
        setAccessModeOptions(editPay)
        setAccessModeOptions(editCheque)
        setAccessModeOptions(editProduct)
        setAccessModeOptions(editInput)
        setAccessModeOptions(editOutput)
        setAccessModeOptions(editStore)
        setAccessModeOptions(editService)
        setAccessModeOptions(editFund)
        setAccessModeOptions(editAcc)
        setAccessModeOptions(editDeposit)
        setAccessModeOptions(editWithdrawal)
        setAccessModeOptions(editCost)
        setAccessModeOptions(editBackBuy)
        setAccessModeOptions(editBackSell)

        // Pulling down reloads from the server; the spinner is stopped in either callback of that
        // request.
        swipeLayout.setOnRefreshListener { refreshMarketerData() }

        // Tapping the bottom card opens the edit screen. The right text of the bottom bar is wired
        // separately, after each load.
        bottomView.cardView.setOnClickListener { v ->
            openEditMarketer(v)
        }

    }

    /**
     * Reloads every time the screen comes back, including on first display and after returning
     * from the edit screen. Each call makes a new request and a new loading dialog.
     */
    override fun onResume() {
        super.onResume()
        loadMarketer()
    }

    /**
     * Kept in the companion so any Activity can open the marketer's action sheet with only an id,
     * username and name, without creating this screen.
     */
    companion object {
        /**
         * Builds a sheet from the empty_bottom_sheet layout with four entries, added in the order
         * they appear: transactions report, activity list, new payment, and payments list. Each
         * entry starts its activity from the given Activity, not from this class.
         */
        fun showBottomSheetForMarketer(activity: Activity, id: Long, username: String, name: String) {
            val bottomSheetDialog = a_2(activity)
            val view: View = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val textView = view.findViewById<TextView>(R.id.txtFab)
            // The header text is set from an icon string resource, the same way as the item icons
            // below.
            textView.setText(activity.getString(R.string.ic_lin_person))
            val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)

            Utils.createBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.marketer_transactions),
                activity.getString(R.string.ic_lin_list)
            ) {
                // The report screen gets username, name and marketer_id together. The other
                // targets use a different subset of these extras, so each key must match what its
                // own screen reads.
                activity.startActivity(
                    Intent(activity, ActivityReport::class.java)
                        .putExtra("username", username)
                        .putExtra("name", name)
                        .putExtra("marketer_id", id)
                )
            }

            Utils.createBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.view_marketer_activity),
                activity.getString(R.string.ic_lin_list)
            ) {
                // Only the username is passed, and under its own key "marketer_user_name" rather
                // than "username".
                activity.startActivity(
                    Intent(activity, ActivityViewMarketerWorks::class.java)
                        .putExtra("marketer_user_name", username)
                )
            }

            Utils.createBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.pay),
                activity.getString(R.string.ic_lin_bankcard)
            ) {
                // A payment for this marketer is added through the shared pay/receive screen,
                // which is identified here by marketer_id and name.
                activity.startActivity(
                    Intent(activity, ActivityAddOrEditPayRecive::class.java)
                        .putExtra("marketer_id", id)
                        .putExtra("name", name)
                )
            }


            Utils.createBottomSheetItem(
                activity,
                lytAll,
                activity.getString(R.string.payes_list),
                activity.getString(R.string.ic_lin_list)
            ) {
                // Gets the same marketer_id and name extras as the payment entry above.
                activity.startActivity(
                    Intent(activity, ActivityMarketerPayes::class.java)
                        .putExtra("marketer_id", id)
                        .putExtra("name", name)
                )
            }


            // The dialog is created at the top but only shown here, once all entries have been
            // added to its view.
            Utils.showBottomSheet(activity, bottomSheetDialog, view)
        }
    }
}
