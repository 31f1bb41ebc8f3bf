/*
 * Shows the signed-in account. On each resume it posts the stored user name and password to the
 * account endpoint through Volley, then rebuilds the profile rows from the JSON reply and adds a
 * subscription row. buildViews recreates the StatusTextView fields inside lytAll, so
 * onAccountLoaded must call it before filling them: those lateinit fields are only assigned there.
 * The reply also refreshes Login's credentials, shop code and store name. A bottom sheet offers
 * account actions and log-out, and the floating button opens the editor through verifyPassword.
 */
package tools.activity.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import tools.AppUtils
import tools.CursorHelper
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.addIconView
import java.util.Locale

class ActivityViewAccount : ActivityRoot() {

    /**
     * The endpoint that loadAccount posts to. Every request from this screen sends the action
     * readMyAccount.
     */
    private val actionUrl                   = "https://www.shop-server.example/app/supermarket/login/action.php"

    lateinit var txtName							:StatusTextView
    lateinit var txtMobile							:StatusTextView
    lateinit var txtUserName						:StatusTextView
    lateinit var lytAll		                        :LinearLayout
    lateinit var imgUser                            : ImageView


    ///////////////////////////////////////////////// onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        // Guest sessions have no account to show, so the activity closes before any listener is
        // wired. The return keeps the rest of onCreate from running on a finishing activity.
        if (Login.isQuest) {
            finish()
            return
        }

        //////////////////////////////////
        titleText = getString(R.string.view_profile)
        // Only the icon of the floating button is set here. Its click listener is attached in
        // buildViews, so the button does nothing until an account reply has arrived.
        fabTextRes = R.string.ic_lin_edit
        lytAll = findViewById(R.id.lytAll)

        ///////////////////////////////// listeners
        findViewById<View>(R.id.txtRight).setOnClickListener(::onRightClick)
        swipeLayout.setOnRefreshListener(this::onRefresh)

        AppUtils.applyFonts(window.decorView as ViewGroup)
    }

    ///////////////////////////////////////////////// onResume
    override fun onResume() {
        super.onResume()

        // This runs on every resume, just before the account reload below. Coming back from the
        // edit or purchase screens therefore refetches the account.
        PremiumManager.checkPremium(false, activityRef)

        //////////// call actions
        loadAccount()

    }///////////////////////////////////////////////// onResume


    private fun onFabClick(view: View) {

        // Marketer logins may not edit the account. They get a toast and are never asked for the
        // password.
        if (Login.isLogAsMarketer) {
            AppUtils.showStringResToast(R.string.no_permission)
            return
        }

        // The edit screen opens only from the callback handed to verifyPassword. The bottom-sheet
        // edit item takes the same path.
        verifyPassword {
            startActivity(Intent(activityRef, ActivityEditMyAccount::class.java))
        }


    }///////////////////////////////////////////////// onFabClick

    private fun onRightClick(view: View) {

        showBottomSheet()

    }///////////////////////////////////////////////// onRightClick

    private fun onRefresh() {
        loadAccount()
        // The pull spinner is cleared at once instead of when the reply arrives. Progress for the
        // request is shown by showWaitAnimated instead.
        swipeLayout.isRefreshing = false

    }///////////////////////////////////////////////// onRefresh

    private fun loadAccount(){
        // When offline, no request is sent and the rows from any earlier load stay as they were.
        if (!AppUtils.isNetworkConnected) {
            swipeLayout.isRefreshing = false
            AppUtils.showMessage(getString(R.string.noInternet))
            return
        }

        // The credentials are captured now, so the reply handler and getParams use the same pair
        // even if Login changes while the request is in flight.
        val userName: String               = Login.userName
        val password: String               = Login.password

        showWaitAnimated()

        val stringRequest = object : StringRequest(Request.Method.POST, actionUrl, Response.Listener<String> { result ->

            ///////////////// show account data
            onAccountLoaded(userName, password, result)

        }, Response.ErrorListener { error ->
            onLoadError(error)

        })
        { ///////////////////////////////////////// getParams
            // Volley calls this when it builds the POST body. The common parameters from AppUtils
            // are extended with the action name and the captured credentials.
            override fun getParams(): MutableMap<String, String> {
                val commonParams    = AppUtils.getCommonParams()
                commonParams["action"]          = "readMyAccount"
                commonParams["userName"]        ="" + userName
                commonParams["password"]        ="" + password

                return commonParams
            }
        } ///////////////////////////////////////// getParams

        // The first attempt times out after 10 000 ms and one retry is allowed. Volley grows the
        // timeout by timeout × 1.0 for the retry, giving 20 000 ms, before onLoadError is reached.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)

        //Adding request to request queue
        G.instance.addToQueue(stringRequest, "")

    }////////////////////////////////////////////////// loadAccount


    private fun onAccountLoaded(userName: String, password: String, result: String) {
        swipeLayout.isRefreshing = false
        // The rows are rebuilt before the reply is read, because txtName, txtMobile and
        // txtUserName are assigned only by buildViews and are filled further down.
        buildViews()

        val jsonObject                          = AppUtils.parseJsonObject(result)

        val json                                = CursorHelper
        val name                                = json.getJsonString                 (jsonObject, "name")
        val email                               = json.getJsonString                 (jsonObject, "email")
        val mobile                              = json.getJsonString                 (jsonObject, "mobile")
        val sku                                 = json.getJsonString                 (jsonObject, "sku")
        val shopCode                            = json.getJsonString                 (jsonObject, "shop_code")
        val dayEndLocal                         = json.getJsonInt                    (jsonObject, "day_end_local")
        val dayEndServer                        = json.getJsonInt                    (jsonObject, "day_end_server")
        val dayEndMarketer                      = json.getJsonInt                    (jsonObject, "day_end_marketer")
        val imgEditTimeMili                     = json.getJsonLong                   (jsonObject, "imgEditTimeMilli")

        // The image edit time is stored under the user name plus a fixed suffix, so each account
        // on the device keeps its own value.
        G.prefs.edit()
            .putLong(Login.userName + "imgEditTimeMilli", imgEditTimeMili)
            .apply()

        // Login is updated from this reply before G.resetDatabase is called with null.
        Login.userName = userName
        Login.password = password
        Login.setShopCode(shopCode)
        Login.setStoreName(name)
        G.resetDatabase(null)

        ////////////////////////////////// show data in views with desc
        ////////////////////////////////// mainTxt
        val matnView                    = StatusTextView(activityRef, lytAll)
        val viewDiamond                 = addIconView(matnView, R.string.ic_lin_diamond)
        {
            // the icon's own click does nothing; each subscription sets its listener below
        }
        val txtIcon                     = viewDiamond.findViewById<TextView>(R.id.txtIcon)

        txtUserName.text = userName
        txtName.text = name
        txtMobile.text = mobile
        // Only the first matching branch runs, and server days are checked first. For example,
        // dayEndServer 30 with dayEndLocal 5 shows the gold row with 30 days. If all three counts
        // are zero or below, the row is hidden.
        when {

                ////////////////////////////////////////////////// gold
                dayEndServer > 0 -> {
                    txtIcon.setTextColor(getColor3(R.color.colorAttention))
                    viewDiamond.setOnClickListener(::onGoldClick)


                    val premium1String                  = getString(R.string.gold_subscribe)
                    matnView.setDescText1(premium1String)
                    // The gold SKU is lower-cased with the default locale before it is compared,
                    // and a match shows the unlimited text instead of a day count. The silver
                    // branch compares the SKU unchanged.
                    if (sku.lowercase(Locale.getDefault()) == getString(R.string.sku_gold_unlimite)) matnView.setTextAsHtml(getString(R.string.active_until) + " " + AppUtils.formatHtmlText(getString(R.string.unlimited), true, true ) + " " + getString(R.string.after_dayes))
                    else                                                          matnView.setTextAsHtml(getString(R.string.active_until) + " " + AppUtils.formatHtmlText(MoneyFormat.format2(dayEndServer.toLong()), true, true) + " " + getString(R.string.after_dayes))


                }///////////////////////////////////////// gold

                dayEndLocal > 0 -> {//silver
                    viewDiamond.setOnClickListener(::onSilverClick)
                    txtIcon.setTextColor(ContextCompat.getColor(activityRef, R.color.silver))


                    val premium2String                  = getString(R.string.silver_subscribe)
                    matnView.setDescText1(premium2String)
                    if (sku == getString(R.string.sku_silver_unlimite)) matnView.setTextAsHtml(getString(R.string.active_until) + " " + AppUtils.formatHtmlText(getString(R.string.unlimited), true, true ) + " " + getString(R.string.after_dayes))
                    else                                                matnView.setTextAsHtml(getString(R.string.active_until) + " " + AppUtils.formatHtmlText(MoneyFormat.format2(dayEndLocal.toLong()), true, true) + " " + getString(R.string.after_dayes))


                }///////////////////////////////////////// silver


                // For marketer accounts the mobile row is hidden and the name row shows the store
                // name just saved into Login. The diamond glyph is replaced with the people icon.
                dayEndMarketer > 0 -> {//marketer
                    txtMobile.visibility = View.GONE
                    txtName.text = Login.getStoreName()

                    val isEmployeePersian                   = getString(R.string.employee)
                    matnView.setDescText1(isEmployeePersian)
                    viewDiamond.setOnClickListener(::onEmployeeClick)
                    matnView.setTextAsHtml(getString(R.string.active_until) + " " + AppUtils.formatHtmlText(MoneyFormat.format2(dayEndMarketer.toLong()), true, true) + " " + getString(R.string.after_dayes))

                    txtIcon.text = getString(R.string.ic_lin_peoples)

                }

                else                -> {//free

                    // Free accounts get no subscription row.
                    matnView.visibility = View.GONE

                }
        }///////////////////////////// when dayEnd

        // This ends the wait animation started in loadAccount.
        hideWaitAnimated()

        // Fonts are applied again because these rows were created after the pass in onCreate.
        AppUtils.applyFonts(window.decorView as ViewGroup)

    }///////////////////////////////////////////////// onAccountLoaded


    /**
     * Each subscription branch wires its icon to one of these three popups, which explain that
     * plan.
     */
    private fun onGoldClick(view: View?) =
        PopUps.showPopUpWithDefaults(activityRef, getString(R.string.gold_subscribe),
            getString(R.string.what_is_gold_version))

    private fun onSilverClick(view: View?) =
        PopUps.showPopUpWithDefaults(activityRef, getString(R.string.silver_subscribe),
            getString(R.string.what_is_silver_version))

    private fun onEmployeeClick(view: View?) =
        PopUps.showPopUpWithDefaults(this, getString(R.string.employee), getString(R.string.what_is_employee_version))



        ///////////////////////////////////////////////// onLoadError
    private fun onLoadError(error: VolleyError) {

        // On failure the wait animation is hidden and the error goes to AppUtils. Rows from any
        // earlier load stay on screen.
        hideWaitAnimated()
        AppUtils.handleRequestError(error)

    }///////////////////////////////////////////////// onLoadError

    fun confirmLogOut() {

        // Log-out goes ahead only through onOkClickListener. Closing the popup any other way keeps
        // the session.
        PopUps.showPopUpWithDefaults(this,
            getString(R.string.log_out),
            getString(R.string.are_you_sure_want_to_log_out),
            onOkClickListener = { onLogOutConfirmed() })

    }///////////////////////////////////////////////// confirmLogOut

    private fun onLogOutConfirmed() {

        // MyAsynTaskNew gets two lambdas. The first removes the session and clears Login; the
        // second hides the animation and closes the activity.
        MyAsynTaskNew({
            showWaitAnimated()
            // The session is removed before Login.logout runs, so Login.token still holds this
            // session's token.
            ActivitySessions.removeSession(Login.token) { }
            Login.logout(activityRef)

        }, {
            hideWaitAnimated()
            finish()

        })

    }///////////////////////////////////////////////// onLogOutConfirmed

    fun buildViews() {
        // Clearing lytAll first lets each reload rebuild the rows without duplicates. The new
        // views replace the lateinit fields.
        lytAll.removeAllViews()

        /////////////////////////////////////// imgUser
        imgUser                     = MyImageView(activityRef, lytAll,
            resText = R.string.ic_lin_person)
            .img

        // The account image is loaded into the freshly created image view, with true as the flag.
        // The bottom sheet loads the same image with false.
        Login.loadUserImage(activityRef, imgUser, true)

        /////////////////////////////////////// txtName
        txtName						= StatusTextView(activityRef, lytAll,
            descText = getString(R.string.shop_name))

        /////////////////////////////////////// txtUserName
        txtUserName						= StatusTextView(activityRef, lytAll,
            descText = getString(R.string.user_name))

        /////////////////////////////////////// txtMobile
        txtMobile						= StatusTextView(activityRef, lytAll,
            descText = getString(R.string.phone_number))


        ////////////////////////////////////// txtUserName
        txtUserName.descTextView.tag			= "en"


        //////////////////////////////////////// fab
        findViewById<View>(R.id.fab).setOnClickListener(::onFabClick)

        // The new rows need fonts applied as well.
        AppUtils.applyFonts(window.decorView as ViewGroup)

    }///////////////////////////////////////////////// buildViews


    //////////////////////////////////////////////// showBottomSheet
    fun showBottomSheet() {
        // A new dialog is built on every tap. Items go into the sheet's own lytAll, which hides
        // the activity field of the same name inside this method.
        val bs              = com.rey.material.app.BottomSheetDialog(this)
        val sheetView       = layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
        val imgFab          = sheetView.findViewById<CircleImageView>(R.id.imgFab)
        val txtFab          = sheetView.findViewById<TextView>(R.id.txtFab)

        txtFab.text = getText(R.string.ic_lin_person)
        Login.loadUserImage(activityRef, imgFab, false)

        // Marketer logins see none of the first three items. Admins also get the sessions item,
        // and the log-out item is added for everyone.
        val lytAll			= sheetView.findViewById<LinearLayout>(R.id.lytAll)
        /////////////////////////////// addBottomSheetItem
        if (!Login.isLogAsMarketer) AppUtils.addBottomSheetItem(activityRef, lytAll, getString(R.string.edit_account_user), getString(R.string.ic_lin_edit))
        {

            ////////////////// startActivity
            if (Login.isLogAsMarketer) {
                AppUtils.showStringResToast(R.string.no_permission)
                return@addBottomSheetItem
            }

            verifyPassword {
                startActivity(Intent(activityRef, ActivityEditMyAccount::class.java))
            }


        }////////////////// startActivity



        /////////////////////////////// addBottomSheetItem
        if (!Login.isLogAsMarketer) AppUtils.addBottomSheetItem(activityRef, lytAll, getString(R.string.buy_subscribe), getString(R.string.ic_lin_diamond))
        {//////////////// click
            // This item starts the purchase screen without dismissing the sheet, unlike the
            // sessions and log-out items.
            startActivity(Intent(activityRef, ActivityActivationNew::class.java))

        }////////////////////// click

        // sales cooperation: the account's referral code, commissions and withdraw
        if (!Login.isLogAsMarketer) AppUtils.addBottomSheetItem(activityRef, lytAll, "همکاری در فروش", getString(R.string.ic_lin_people))
        {
            startActivity(Intent(activityRef, ActivitySalesCooperation::class.java))
        }

        // marketer state is read here, no item depends on it
        Login.isLogAsMarketer

        // Permissions.isAdmin decides whether the active sessions item appears at all.
        if (Permissions.isAdmin())
            AppUtils.addBottomSheetItem(activityRef, lytAll, getString(R.string.active_sessions), getString(R.string.ic_lin_sessions))
            {//////////////// click
                startActivity(Intent(activityRef, ActivitySessions::class.java))
                // The sheet is dismissed only after the sessions screen has been started.
                bs.dismiss()

            }////////////////////// click




        ///////////////////// addBottomSheetItem
        AppUtils.addBottomSheetItem(activityRef, lytAll, getString(R.string.log_out), getString(R.string.ic_lin_logout))
        {//////////////// click
            // confirmLogOut only shows the confirmation popup. The actual log-out waits for its
            // OK, while the sheet closes right away.
            confirmLogOut()
            bs.dismiss()

        }////////////////////// click

                                ////////////////////////////////// bs
                                AppUtils.showBottomSheet(activityRef, bs, sheetView)

    }///////////////////////////////////////////////// showBottomSheet

}
