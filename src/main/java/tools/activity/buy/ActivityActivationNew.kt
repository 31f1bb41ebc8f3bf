/*
 * An Android screen where a logged-in store owner picks a subscription plan ("silver", "gold" or
 * "vip") and optional paid modules, sees the total, and starts an online payment. It can also
 * apply a discount code, show bank card details, and redeem an activation code. onCreate checks
 * the network and login state, wires the cards, checkboxes and pickers, then calls requestPrices.
 * The prices response fills the price fields and then runs updateYearOptions, updatePriceText and
 * updateDescSwitcher, all of which read the shared plan, selectedCard and discountPercent state.
 * Payment runs in this order: tapping the price text opens showPaymentInfoDialog,
 * onPaymentInfoSubmitted saves the payer details under en_* preference keys, and startPayment
 * posts them with a SKU JSON and opens the returned link.
 */
package tools.activity.buy

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import ir.zallemex.supermarket.G

import org.json.JSONException
import org.json.JSONObject

import tools.Animations
import tools.AppUtils
import tools.CursorHelper
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.ActivityShowSubscriptionDifference
import tools.activity.login.Login
import tools.custom_views.MyEditText
import tools.custom_views.MyNumberPicker
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import tools.custom_views.my_selector.MySelector
import tools.my_selector.other.ActivitySelectList

/**
 * Serves as the View.OnClickListener only for the afghanestanChannel and trust views; every other
 * view gets its own lambda in onCreate or in the dialog builders.
 */
class ActivityActivationNew : ActivityRoot(), View.OnClickListener {

    /**
     * Holds "silver", "gold", "vip", or "" when no plan is chosen. updatePriceText,
     * updateDescLayout, updateDescSwitcher, onResume and the SKU built in startPayment all branch
     * on this exact string.
     */
    private var plan = ""

    /**
     * Both cards are assigned in onCreate only after the network and login checks pass. onResume
     * and the touch listener use them directly.
     */
    lateinit var cardSilver: CardView
    lateinit var cardGold: CardView
    /**
     * Both pickers are limited to 1..100 in onCreate. updatePriceText multiplies their values by
     * marketerPrice and extraStorePrice, and the SKU sends them as whole numbers.
     */
    lateinit var marketerNumberPicker: MyNumberPicker
    lateinit var storeNumberPicker: MyNumberPicker

    /**
     * A checkbox that is checked but disabled marks a module the account already has. Advanced
     * product and shipping control are charged and sent in the SKU only when they are both enabled
     * and checked. Marketer and multi-store count whenever they are checked.
     */
    lateinit var chkAdvancedProduct: CheckBox
    lateinit var chkMultiStore: CheckBox
    lateinit var chkShippingControl: CheckBox
    lateinit var chkMarketer: CheckBox
    private var payerPhoneEdit: MyEditText? = null
    private var payerNameEdit: MyEditText? = null

    /**
     * Item index 0 is the unlimited option and index 1 is one year. updatePriceText and the SKU in
     * startPayment both depend on that mapping.
     */
    lateinit var yearSelector: MySelector

    private var initialized = false

    /**
     * These point into the edit field of the discount-code dialog. showOffCodeDialog sets them,
     * and the "code_exist" response recolours them.
     */
    private var clearText: TextView? = null
    private var offDescText: TextView? = null
    /**
     * Looked up from R.id.txtDescGold in onCreate. updateDescSwitcher dereferences it with !!, so
     * it must run after onCreate.
     */
    private var descSwitcher: TextSwitcher? = null
    private var priceText: TextView? = null
    /**
     * One field is shared by every request on this screen. Each request overwrites it with a new
     * loading dialog, and the listeners dismiss whichever dialog is current when they run.
     */
    private var progressDialog: Dialog? = null
    private var username: String? = null
    /**
     * Holds a placeholder until the first updatePriceText call, which resets it to 0 and rebuilds
     * it. startPayment checks it and sends it as "amount".
     */
    private var totalPrice = 100000
    /**
     * Replaced by the server's "currency" value on every successful prices response. It is
     * appended to every displayed price.
     */
    private var currency = "تومان"

    /**
     * Filled by requestPrices. The "8" prices belong to the unlimited option (index 0) and the
     * Year prices to the one-year option (index 1). A price of 0 disables that option in
     * updateYearOptions.
     */
    private var goldYearPrice = 0; private var silverYearPrice = 0
    private var gold8Price = 0; private var silver8Price = 0
    private var vipPrice = 0
    private var advancedProductPrice = 0; private var extraStorePrice = 0
    private var marketerPrice = 0; private var shippingControlPrice = 0

    /**
     * Set to 15 once the server accepts a code, and set back to 0 on a rejected code or on every
     * requestPrices call.
     */
    private var discountPercent = 0
    /**
     * Set from the "onlyMaduals" intent extra, or forced on by isPremiumServerUnlimited. When
     * true, the plan cards are hidden, the plan's base price is dropped, and the SKU's
     * subscription is sent empty.
     */
    private var onlyModules = false
    /**
     * Comes from "haveTax" == 1 in the prices response. Its only effect is to show txtHaveTax.
     */
    private var haveTax = false

    /**
     * Nullable because requestPrices removes the card from the layout and sets this to null when
     * the server's vip price is negative. Every later use goes through ?. so it is skipped.
     */
    private var cardVip: CardView? = null
    /**
     * Expected as "cardNumber&details". The card2card button is shown only when the string has at
     * least 2 characters, and showCard2CardDialog returns at once while it is null.
     */
    private var card2CardInfo: String? = null
    /**
     * An "_"-separated server string. updateDescSwitcher reads part 2 for the unlimited option and
     * part 0 for the one-year option.
     */
    private var goldMarketerOffCode: String? = null

    /**
     * The time of the last accepted card touch, used by the 500 ms debounce in the touch listener.
     */
    private var lastClickTime: Long = 0
    /**
     * The card currently shown as selected. The touch listener and updateYearOptions compare it by
     * reference against the card fields.
     */
    private var selectedCard: View? = null
    /**
     * True from onCreate until the end of the first onResume. This lets the first onResume skip
     * restoring card state that onCreate has just set.
     */
    private var justCreated = false
    /**
     * The code accepted by the checkMoaref request. startPayment sends it as invent_code; it stays
     * empty when no code was accepted.
     */
    private var inventCode = ""

    /**
     * These getters are read inside startPayment's getParams through activity1 when the payment
     * request is sent.
     */
    fun getInventCode(): String = inventCode

    fun getPlanName(): String = plan

    fun isOnlyModules(): Boolean = onlyModules

    fun getTotalPrice(): Int = totalPrice

    fun getUsername(): String? = username

    /**
     * Checks connectivity first, then builds a popup holding one edit field limited to 15
     * characters. The cancel card is hidden, so the only action button submits the code to
     * onOffCodeSubmitClicked.
     */
    fun showOffCodeDialog() {

        // -- check internet
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(getString(R.string.noInternet))
            return
        }

        val view = layoutInflater.inflate(R.layout.popup, null)
        val dialog = PopUps.createDialog(this, view)
        if (!isFinishing) dialog.show()
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        view.findViewById<TextView>(R.id.txtTitle).setText(R.string.apply_off_code)
        view.findViewById<TextView>(R.id.txtDesc).setText(R.string.apply_off_code_desc)
        val txtYes = view.findViewById<TextView>(R.id.txtYes)
        val edtOffCode =
            MyEditText(this, lytAll, hintDescText = getString(R.string.code_moaref_or_off), max_lenght = 15)
        edtOffCode.editText.tag = "en"

        // Kept in fields so that the response handler can recolour and relabel them after the
        // server answers.
        offDescText = edtOffCode.findViewById(R.id.txtDesc)
        clearText = edtOffCode.findViewById(R.id.txtClear)

        view.findViewById<View>(R.id.cardNo).visibility = View.GONE
        txtYes.text = getText(R.string.apply)
        txtYes.setOnClickListener { onOffCodeSubmitClicked(edtOffCode, view, dialog, it) }
        AppUtils.applyFontsToViews(view as ViewGroup)

    }

    /**
     * Posts action "checkMoaref" with the typed code and the username; the server replies with a
     * plain string. "code_exist" stores the code, applies 15 percent and closes the dialog.
     * "code_not_exist" and "your_code" clear the field and reset the discount, and "error" only
     * resets it. Any other reply changes nothing except stopping the refresh spinner and closing
     * the loading dialog.
     */
    private fun onOffCodeSubmitClicked(edtOffCode: MyEditText, popupView: View, dialog: Dialog, v: View) {

        progressDialog = AppUtils.createLoadingDialog(activityRef)

        val listener = Response.Listener<String> { response ->
            when (response) {
                "code_not_exist" -> {
                    AppUtils.showMessage(getString(R.string.invent_code_not_exist))
                    discountPercent = 0
                    edtOffCode.setText("")
                }
                "code_exist" -> {
                    // Hides the entry point so a second code cannot be applied. requestPrices
                    // shows it again and resets the discount.
                    findViewById<View>(R.id.txtMoaref).visibility = View.GONE
                    inventCode = edtOffCode.string
                    // The percentage is fixed here. updatePriceText applies it and rounds the
                    // result down to hundreds.
                    discountPercent = 15
                    updatePriceText()
                    clearText?.setOnClickListener(null)
                    edtOffCode.editText.setTextColor(getColor3(R.color.green_light))
                    clearText?.setTextColor(ContextCompat.getColor(activityRef, R.color.green_light))
                    offDescText?.setTextColor(ContextCompat.getColor(activityRef, R.color.green_light))
                    offDescText?.text = getString(R.string.invent_code_accsept)
                    clearText?.setText(R.string.ic_lin_tick)
                    popupView.findViewById<View>(R.id.cardYes).visibility = View.VISIBLE
                    AppUtils.showStringResToast(R.string.code_apply)
                    dialog.dismiss()
                }
                "error" -> {
                    AppUtils.showMessage(getString(R.string.error_string))
                    discountPercent = 0
                }
                "your_code" -> {
                    AppUtils.showMessage(getString(R.string.invent_code_is_yours))
                    discountPercent = 0
                    edtOffCode.setText("")
                }
            }

            // Every known or unknown reply reaches these two lines, so the spinner and loading
            // dialog always close after a response.
            swipeLayout.isRefreshing = false
            AppUtils.dismissSafely(progressDialog)
        }

        val errorListener = Response.ErrorListener {
            AppUtils.handleRequestError(it)
            AppUtils.dismissSafely(progressDialog)
            swipeLayout.isRefreshing = false
        }

        val request: Request<String> = object : StringRequest(
            Request.Method.POST,
            "https://www.market.example/app/supermarket/buy/actions.php",
            listener,
            errorListener
        ) {
            // Volley calls this while building the POST body, so the code is read from the edit
            // field at send time, not when the listener was created.
            override fun getParams(): Map<String, String> {
                val params = AppUtils.getCommonParams()
                params["action"] = "checkMoaref"
                params["id"] = edtOffCode.string
                params["username"] = "" + Login.userName
                return params
            }
        }
        // 35 second timeout and one retry. A backoff multiplier of 1 keeps the same timeout on the
        // retry.
        request.retryPolicy = DefaultRetryPolicy(35000, 1, 1f)
        G.instance.addToRequestQueue(request, "")
    }

    /**
     * Builds the same popup layout as the discount dialog, but the submit button goes to
     * onActivationSubmitClicked. Unlike showOffCodeDialog there is no network check here;
     * submitActivationCode makes that check when the code is sent.
     */
    fun showActivationCodeDialog() {

        val view = layoutInflater.inflate(R.layout.popup, null)
        val dialog = PopUps.createDialog(this, view)
        if (!isFinishing) dialog.show()
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        view.findViewById<View>(R.id.cardNo).visibility = View.GONE
        view.findViewById<TextView>(R.id.txtTitle).setText(R.string.active_by_code_title)
        view.findViewById<TextView>(R.id.txtDesc).setText(R.string.active_by_code_desc)
        view.findViewById<TextView>(R.id.txtYes).setText(R.string.apply)
        val activationCode =
            MyEditText(this, lytAll, hintDescText = getString(R.string.code_moaref_or_off), max_lenght = 15)
        activationCode.setHintDesc(getString(R.string.activation_code))
        activationCode.max_lenght = 15
        activationCode.editText.tag = "en"
        view.findViewById<TextView>(R.id.txtYes)
            .setOnClickListener { onActivationSubmitClicked(activationCode, it) }
        AppUtils.applyFontsToViews(view as ViewGroup)

    }

    /**
     * Replacing selectedCard from outside changes which card the touch listener treats as already
     * selected and which options updateYearOptions builds.
     */
    fun setLastSelectedView(v: View?) {
        selectedCard = v
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure. Text fields show an
     * animated error; the email is also format-checked; the country, being a selector, is reported
     * with a toast. Only when all pass are the eight values saved and startPayment called, so the
     * saved details are in place before the request reads them.
     */
    private fun onPaymentInfoSubmitted(
        edtName: MyEditText, edtFamily: MyEditText, edtEmail: MyEditText,
        edtPhone: MyEditText, txtCountry: StatusTextView, edtCity: MyEditText,
        edtAddress: MyEditText, edtPostCode: MyEditText, v: View,
    ) {

        val necessary = getString(R.string.field_necessary)
        if (edtName.string.isEmpty()) {
            edtName.showErrorAnimated(necessary)
            return
        }

        if (edtFamily.string.isEmpty()) {
            edtFamily.showErrorAnimated(necessary)
            return
        }

        if (edtEmail.string.isEmpty()) {
            edtEmail.showErrorAnimated(necessary)
            return
        }

        if (!AppUtils.isValidEmail(edtEmail.string)) {
            edtEmail.showErrorAnimated(getString(R.string.email_not_valid))
            AppUtils.showStringResToast(R.string.email_not_valid)
            return
        }

        if (edtPhone.string.isEmpty()) {
            edtPhone.showErrorAnimated(necessary)
            return
        }

        if (txtCountry.string.isEmpty()) {
            AppUtils.showStringResToast(R.string.please_select_country)
            return
        }

        if (edtCity.string.isEmpty()) {
            edtCity.showErrorAnimated(necessary)
            return
        }

        if (edtAddress.string.isEmpty()) {
            edtAddress.showErrorAnimated(necessary)
            return
        }

        if (edtPostCode.string.isEmpty()) {
            edtPostCode.showErrorAnimated(necessary)
            return
        }

        // These keys, including the spellings en_poastal_code and en_contry, must match those read
        // in showPaymentInfoDialog and in startPayment's getParams.
        G.prefs.edit().putString("en_name", edtName.string).apply()
        G.prefs.edit().putString("en_last_name", edtFamily.string).apply()
        G.prefs.edit().putString("en_phone", edtPhone.string).apply()
        G.prefs.edit().putString("en_email", edtEmail.string).apply()
        G.prefs.edit().putString("en_address", edtAddress.string).apply()
        G.prefs.edit().putString("en_poastal_code", edtPostCode.string).apply()
        G.prefs.edit().putString("en_city", edtCity.string).apply()
        G.prefs.edit().putString("en_contry", txtCountry.string).apply()

        startPayment()
    }

    /**
     * Starts a 1 second text colour pulse on txtShine that reverses and repeats forever, on every
     * resume. On resumes after the first, it also rebuilds the card highlight from the plan.
     */
    override fun onResume() {

        super.onResume()

        val txtShine = findViewById<TextView>(R.id.txtShine)
        val colorAnimation = ObjectAnimator.ofObject(
            txtShine,
            "textColor",
            ArgbEvaluator(),
            getColor3(R.color.colorAttentionDark),
            getColor3(R.color.gold)
        )
        colorAnimation.duration = 1000 // milliseconds

        colorAnimation.repeatCount = ObjectAnimator.INFINITE
        colorAnimation.repeatMode = ObjectAnimator.REVERSE
        colorAnimation.start()

        // restore the selected card state when coming back to the screen
        if (!justCreated) {
            // First puts every card back to the unselected look (light background, arrow turned to
            // 180, half alpha), so the branch below only has to highlight one card.
            cardSilver.setCardBackgroundColor(getColor3(R.color.bgVeryLight))
            cardGold.setCardBackgroundColor(getColor3(R.color.bgVeryLight))
            cardSilver.findViewById<View>(R.id.txtArrow).clearAnimation()
            cardGold.findViewById<View>(R.id.txtArrow).clearAnimation()
            Animations.rotate(cardSilver.findViewById(R.id.txtArrow), 0f, 180f)
            Animations.rotate(cardGold.findViewById(R.id.txtArrow), 0f, 180f)
            cardVip?.setCardBackgroundColor(getColor3(R.color.bgVeryLight))
            cardVip?.findViewById<View>(R.id.txtArrow)?.clearAnimation()
            cardVip?.let { Animations.rotate(it.findViewById(R.id.txtArrow), 0f, 180f) }
            cardVip?.findViewById<View>(R.id.txtArrow)?.alpha = 0.5f
            cardSilver.findViewById<View>(R.id.txtArrow).alpha = 0.5f
            cardGold.findViewById<View>(R.id.txtArrow).alpha = 0.5f
            updateDescLayout()

            // Any plan other than "silver" or "gold", including the "" used for premium accounts,
            // takes the last branch. When cardVip is null that branch only shrinks the other two
            // cards and sets selectedCard to null.
            when (plan) {
                "silver" -> {
                    Animations.scale(cardGold, 1f, 0.8f)
                    cardVip?.let { Animations.scale(it, 1f, 0.8f) }
                    cardSilver.setCardBackgroundColor(getColor3(R.color.colorAttention))
                    Animations.rotate(cardSilver.findViewById(R.id.txtArrow), 180f, 0f)
                    cardSilver.findViewById<View>(R.id.txtArrow).alpha = 1f
                    selectedCard = cardSilver
                }
                "gold" -> {
                    Animations.scale(cardSilver, 1f, 0.8f)
                    cardVip?.let { Animations.scale(it, 1f, 0.8f) }
                    cardGold.setCardBackgroundColor(getColor3(R.color.colorAttention))
                    Animations.rotate(cardGold.findViewById(R.id.txtArrow), 180f, 0f)
                    cardGold.findViewById<View>(R.id.txtArrow).alpha = 1f
                    selectedCard = cardGold
                }
                else -> {
                    Animations.scale(cardSilver, 1f, 0.8f)
                    Animations.scale(cardGold, 1f, 0.8f)
                    cardVip?.setCardBackgroundColor(getColor3(R.color.colorAttention))
                    cardVip?.let { Animations.rotate(it.findViewById(R.id.txtArrow), 180f, 0f) }
                    cardVip?.findViewById<View>(R.id.txtArrow)?.alpha = 1f
                    selectedCard = cardVip
                }
            }

            // Reprices because the plan and the selector may have changed while the screen was
            // away.
            updatePriceText()
        }
        // Cleared after the check, so every later resume runs the restore block.
        justCreated = false
    }

    /**
     * The order matters. The screen finishes and returns when offline, not logged in, or logged in
     * as a marketer, before any card, picker or checkbox is looked up. After the views are wired
     * it fetches prices; payClickListener is assigned afterwards, before the asynchronous response
     * can call updatePriceText.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation_new)
        titleText = getString(R.string.buy_subscribe)

        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showStringResToast(R.string.noInternet)
            finish()
            return
        }

        if (!Login.isLoggedIn || Login.isLogAsMarketer) {
            AppUtils.showMessage(getString(R.string.login_first))
            finish()
            return
        }

        // -- init views
        val lytSubscribes = findViewById<LinearLayout>(R.id.lytSubscribes)
        findViewById<View>(R.id.afghanestanChannel).setOnClickListener(this)
        findViewById<View>(R.id.activeByCode).setOnClickListener { onActivationCodeClicked(it) }
        findViewById<View>(R.id.card2card).setOnClickListener { onCard2CardClicked(it) }
        findViewById<View>(R.id.txtMoaref).setOnClickListener { onOffCodeClicked(it) }
        findViewById<View>(R.id.otherProperty).setOnClickListener { onSubscribesDiffClicked(it) }
        // The card-to-card button stays hidden until requestPrices finds card info. The
        // add-marketer row stays hidden until gold is chosen, or until modules-only mode runs on a
        // server premium account.
        findViewById<View>(R.id.card2card).visibility = View.GONE
        findViewById<View>(R.id.lytAddMarketer).visibility = View.GONE

        // -- get args
        onlyModules = intent.getBooleanExtra("onlyMaduals", false)

        // Accounts with an unlimited server subscription can only buy modules, so modules-only
        // mode is forced regardless of the intent extra.
        if (PremiumManager.isPremiumServerUnlimited) onlyModules = true

        // -- only modules can be bought, hide the subscription plans
        if (onlyModules) {
            lytSubscribes.visibility = View.GONE
            findViewById<View>(R.id.lytAttributes).visibility = View.GONE
            findViewById<View>(R.id.cardSelectTime).visibility = View.GONE
            findViewById<View>(R.id.txtTop).visibility = View.GONE
            // In modules-only mode, marketers can be added only when the account has a server
            // premium.
            if (PremiumManager.isPremiumServer)
                findViewById<View>(R.id.lytAddMarketer).visibility = View.VISIBLE
        }

        yearSelector = findViewById(R.id.yearSelector)
        descSwitcher = findViewById(R.id.txtDescGold)
        descSwitcher?.visibility = View.GONE
        // Silver is the default plan. updateDescLayout fills the description rows for it right
        // away.
        plan = "silver"
        updateDescLayout()

        findViewById<View>(R.id.viewSubscribesDifrents).setOnClickListener { onOtherPropertyClicked(it) }

        // mark as newly-created to skip re-init in onResume
        justCreated = true

        cardSilver = findViewById(R.id.cardSilver)
        cardGold = findViewById(R.id.cardGold)
        cardVip = findViewById(R.id.cardVIP)
        storeNumberPicker = findViewById(R.id.storeNumberPicker)
        marketerNumberPicker = findViewById(R.id.marketerNumberPicker)
        priceText = findViewById(R.id.txtPrice)

        // The number is set before the range, so both pickers start at 1 inside the 1..100 range.
        storeNumberPicker.number = 1.0
        storeNumberPicker.setRange(1.0, 100.0)
        marketerNumberPicker.number = 1.0
        marketerNumberPicker.setRange(1.0, 100.0)

        chkAdvancedProduct = findViewById(R.id.chkAdvancedProduct)
        chkMarketer = findViewById(R.id.chkMarketer)

        // Every input that feeds the total reprices on change. The marketer and multi-store
        // checkboxes also show or hide their pickers.
        chkAdvancedProduct.setOnCheckedChangeListener { _, _ -> updatePriceText() }
        chkMarketer.setOnCheckedChangeListener { _, checked ->
            marketerNumberPicker.visibility = if (checked) View.VISIBLE else View.GONE
            updatePriceText()
        }

        chkShippingControl = findViewById(R.id.chkShippingControl)
        chkMultiStore = findViewById(R.id.chkMultiStore)

        // A shipping control module the account already owns is checked, disabled and gets no
        // listener, so it never adds to the price. Advanced product keeps its listener, but its
        // disabled state keeps it out of the total.
        if (PremiumManager.isShippingControl()) {
            chkShippingControl.isChecked = true
            chkShippingControl.isEnabled = false
        } else
            chkShippingControl.setOnCheckedChangeListener { _, _ -> updatePriceText() }
        if (PremiumManager.isAdvancedProduct) {
            chkAdvancedProduct.isChecked = true
            chkAdvancedProduct.isEnabled = false
        }

        chkMultiStore.setOnCheckedChangeListener { _, checked ->
            storeNumberPicker.visibility = if (checked) View.VISIBLE else View.GONE
            updatePriceText()
        }
        storeNumberPicker.setUpWork1 { updatePriceText() }
        storeNumberPicker.setDownWork1 { updatePriceText() }
        marketerNumberPicker.setUpWork1 { updatePriceText() }
        marketerNumberPicker.setDownWork1 { updatePriceText() }

        // -- default silver selected
        selectedCard = cardSilver
        // Shrinks the vip and gold cards to 0.8 and turns their arrows, so only silver looks
        // selected at start.
        cardVip?.let { Animations.scale(it, 1f, 0.8f) }
        cardVip?.let { Animations.rotate(it.findViewById(R.id.txtArrow), 0f, 180f) }
        Animations.scale(cardGold, 1f, 0.8f)
        Animations.rotate(cardGold.findViewById(R.id.txtArrow), 0f, 180f)

        // Premium accounts start with no plan selected. Silver is shrunk as well, and the
        // attribute and duration sections stay hidden until a card is touched.
        if (PremiumManager.isPremiumLocal || PremiumManager.isPremiumServer) {
            Animations.scale(cardSilver, 1f, 0.8f)
            Animations.rotate(cardSilver.findViewById(R.id.txtArrow), 0f, 180f)
            cardSilver.setCardBackgroundColor(getColor3(R.color.bgVeryLight))
            plan = ""
            selectedCard = null
            findViewById<View>(R.id.lytAttributes).visibility = View.GONE
            findViewById<View>(R.id.cardSelectTime).visibility = View.GONE
        }

        // Acts only on ACTION_UP and returns false at the end, so normal touch handling continues.
        // It returns true early for a debounced touch or for the card that is already selected. A
        // valid touch reveals the colour from the touch point, sets the plan, animates the new and
        // old cards, then refreshes the description and the duration options.
        val onTouchListener = View.OnTouchListener { v, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {

                findViewById<View>(R.id.lytAttributes).visibility = View.VISIBLE
                findViewById<View>(R.id.cardSelectTime).visibility = View.VISIBLE

                // Example: a touch at 10,000 ms after one accepted at 9,700 ms gives 9,500 <
                // 9,700, so it is consumed and ignored.
                val time = System.currentTimeMillis()
                // prevent from non-stop clicking
                if (time - 500 < lastClickTime) return@OnTouchListener true
                lastClickTime = time

                if (selectedCard == v) return@OnTouchListener true

                val card = v as CardView
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Using the card's diagonal as the final radius lets the reveal cover the
                    // whole card from any touch point; a 300 by 400 card gives 500.
                    val finalRadius = Math.hypot(v.width.toDouble(), v.height.toDouble()).toInt()
                    val anim = ViewAnimationUtils.createCircularReveal(
                        v, motionEvent.x.toInt(), motionEvent.y.toInt(), 10f, finalRadius.toFloat()
                    )
                    anim.duration = 400
                    card.setCardBackgroundColor(getColor3(R.color.colorAttention))
                    anim.start()
                } else {
                    card.setCardBackgroundColor(getColor3(R.color.colorAttention))
                }

                when (card) {
                    cardSilver -> {
                        plan = "silver"
                        findViewById<View>(R.id.lytAddMarketer).visibility = View.GONE
                        // Unchecking the marketer box fires its listener, which hides the marketer
                        // picker and reprices, so silver never carries marketers.
                        chkMarketer.isChecked = false
                    }
                    cardGold -> {
                        plan = "gold"
                        findViewById<View>(R.id.lytAddMarketer).visibility = View.VISIBLE
                    }
                    cardVip -> plan = "vip"
                }

                // Casts every child of lytSubscribes to CardView. Only the touched card and the
                // previously selected card are animated; the others are left as they are.
                for (i in 0 until lytSubscribes.childCount) {
                    val crd = lytSubscribes.getChildAt(i) as CardView
                    val arrow = crd.findViewById<View>(R.id.txtArrow)
                    if (crd == v) {
                        Animations.scale(crd, 0.8f, 1f)
                        Animations.rotate(arrow, 180f, 0f)
                        arrow.alpha = 1f
                    } else if (selectedCard == crd) {
                        Animations.scale(crd, 1f, 0.8f)
                        ObjectAnimator.ofObject(
                            crd,
                            "cardBackgroundColor",
                            ArgbEvaluator(),
                            getColor3(R.color.colorAttention),
                            getColor3(R.color.bgVeryLight)
                        ).setDuration(400).start()
                        Animations.rotate(arrow, 0f, 180f)
                        arrow.alpha = 0.5f
                    }
                }

                // Assigned after the loop because the loop uses the old value to find the card to
                // deselect.
                selectedCard = v
                updateDescLayout()
                updateYearOptions()
            }
            return@OnTouchListener false
        }

        cardSilver.setOnTouchListener(onTouchListener)
        cardGold.setOnTouchListener(onTouchListener)
        cardVip?.setOnTouchListener(onTouchListener)

        // The prices request is asynchronous. The prices, selector options and total shown here
        // are filled in by its response.
        initialized = true
        requestPrices()
        yearSelector.setSelectionLast(true)

        payerNameEdit = findViewById(R.id.edtName)
        payerNameEdit?.setHintDesc(getString(R.string.payer_name))
        payerNameEdit?.setText(Login.storeName)
        payerNameEdit?.tag = "en"

        payerPhoneEdit = findViewById(R.id.edtMobile)
        payerPhoneEdit?.setHintDesc(getString(R.string.payer_phone_number))
        payerPhoneEdit?.setInputType1(InputType.TYPE_CLASS_PHONE)
        payerPhoneEdit?.tag = "en"
        // Captured once here. startPayment sends it with !! as the username.
        username = Login.userName

        // -- handle security button clicks
        findViewById<View>(R.id.trust).setOnClickListener(this)

        // updatePriceText attaches this listener to the price text whenever the total is above
        // zero, so tapping the price opens the payment details dialog.
        payClickListener = View.OnClickListener { onPaymentInfoClicked(it) }
        swipeLayout.setOnRefreshListener { onRefresh() }

        // The channel button is shown only when the country code is exactly "af".
        if (AppUtils.getCountryCode(this) == "af") {
            findViewById<View>(R.id.afghanestanChannel).visibility = View.VISIBLE
        } else findViewById<View>(R.id.afghanestanChannel).visibility = View.GONE

    }


    private var payClickListener: View.OnClickListener? = null

    /**
     * A pull to refresh reloads every price. requestPrices also resets the discount and shows the
     * code entry again.
     */
    private fun onRefresh() {
        // -- request prices
        requestPrices()
    }

    private fun onCard2CardClicked(v: View) {

        showCard2CardDialog()
    }

    /**
     * Returns quietly until a prices response has set the card info. The info is split on "&": the
     * first part is the card number and the second the details, shown on two lines through <br>.
     * Tapping the text copies only the card number, and the popup has no yes or no buttons.
     */
    fun showCard2CardDialog() {
        val info = card2CardInfo ?: return
        val view = layoutInflater.inflate(R.layout.popup, null)
        val dialog = PopUps.createDialog(this, view)
        if (!isFinishing) dialog.show()
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        val parts = info.split("&")
        val cardNum = parts[0]
        val cardDetails = parts[1]
        view.findViewById<TextView>(R.id.txtTitle).setText(R.string.active_by_card2card_title)
        view.findViewById<TextView>(R.id.txtDesc).setText(R.string.active_by_ccard2card)
        val txtCard2Card = StatusTextView(
            activityRef,
            lytAll,
            "$cardNum<br>$cardDetails",
            descText = getString(R.string.bank_car_information),
            max_line = 2
        )
        view.findViewById<View>(R.id.cardNo).visibility = View.GONE
        view.findViewById<View>(R.id.cardYes).visibility = View.GONE
        txtCard2Card.setOnClickListener { onCard2CardCopyClicked(cardNum, it) }
        txtCard2Card.addActionButton(R.string.ic_lin_copy) { onCopyClicked(txtCard2Card, it) }
        txtCard2Card.mainTextView.tag = "en"
        AppUtils.applyFontsToViews(view as ViewGroup)

    }

    /**
     * Forwards to the text view's own click handler, so the copy button and a tap on the text both
     * end in onCard2CardCopyClicked.
     */
    private fun onCopyClicked(txtCard2Card: StatusTextView, view: View) {
        txtCard2Card.callOnClick()
    }

    private fun onCard2CardCopyClicked(cardNumber: String, v: View) {
        AppUtils.copyToClipboard(activityRef, cardNumber)
        AppUtils.showMessage(getString(R.string.copied))
    }

    private fun onOffCodeClicked(v: View) {
        showOffCodeDialog()
    }

    /**
     * Builds the total in steps: the plan's base price for the selected duration, zeroed in
     * modules-only mode; plus enabled and checked modules; plus picker count times unit price for
     * marketers and stores; then the discount. It then shows the result, or a dash when it is not
     * positive, and wires the pay click.
     */
    fun updatePriceText() {

        // -- discount amount
        var profitPrice = 0
        totalPrice = 0

        // Index 0 takes the "8" price and index 1 the yearly price. A vip or empty plan, or any
        // other index, leaves the base at 0.
        when (yearSelector.currentSelectedItem) {
            0 -> {
                if (plan == "silver")
                    totalPrice = silver8Price
                else if (plan == "gold")
                    totalPrice = gold8Price
            }
            1 -> {
                if (plan == "silver")
                    totalPrice = silverYearPrice
                else if (plan == "gold")
                    totalPrice = goldYearPrice
            }
        }

        // Modules-only purchases drop the plan price but keep the module additions below.
        if (onlyModules) {
            totalPrice = 0
        }

        if (chkAdvancedProduct.isEnabled && chkAdvancedProduct.isChecked)
            totalPrice += advancedProductPrice
        if (chkShippingControl.isEnabled && chkShippingControl.isChecked)
            totalPrice += shippingControlPrice

        // Picker values are doubles, so each sum is truncated to Int. Example: 50,000 plus 3
        // marketers at 20,000 gives 110,000.
        if (chkMarketer.isChecked)
            totalPrice = (totalPrice + marketerNumberPicker.double * marketerPrice).toInt()
        if (chkMultiStore.isChecked)
            totalPrice = (totalPrice + storeNumberPicker.double * extraStorePrice).toInt()

        // -- discount, rounded down to hundreds
        if (discountPercent > 0) {
            // Example with 15 percent of 123,456: 15*123456/100 = 18,518 in integer division, so
            // endPrice = 104,938. Removing 38 gives a total of 104,900 and a saving of 18,556.
            // When endPrice is 1,000 or less, no discount is applied and the saving stays 0.
            val fullPrice = totalPrice
            val endPrice = fullPrice - (discountPercent * fullPrice / 100)
            if (endPrice > 1000) {
                val some = endPrice % 100
                totalPrice = endPrice - some
                profitPrice = fullPrice - endPrice + some
            }
        }

        val anim = AnimationUtils.loadAnimation(this, R.anim.fade_in_fast)

        // Only a positive total gets the pay click listener. A zero total shows a bold dash and
        // removes the listener, so payment cannot start from this text.
        if (totalPrice > 0) {
            var priceContent =
                "${getString(R.string.pay)}  ${
                    MoneyFormat.formatLocalized(totalPrice.toLong())
                }  $currency"
            // -- discount
            if (profitPrice > 0) {
                priceContent = "${getString(R.string.pay)} " +
                        "${MoneyFormat.formatLocalized(totalPrice.toLong())} $currency" +
                        AppUtils.wrapSmall("  (${MoneyFormat.format2(profitPrice.toLong())} $currency)")
            }

            priceText!!.text = Html.fromHtml(priceContent)
            priceText!!.setOnClickListener(payClickListener)

        } else {
            priceText!!.text =
                Html.fromHtml(AppUtils.wrapBold("-"))
            priceText!!.setOnClickListener(null)
        }

        priceText!!.startAnimation(anim)
    }

    /**
     * Prefills eight fields from the en_* values saved by an earlier submit. The dialog cannot be
     * closed by touching outside it, and the layout is right-to-left. "Continue" passes every
     * field to onPaymentInfoSubmitted, which validates, saves and starts payment.
     */
    fun showPaymentInfoDialog() {

        val edtName = "" + G.prefs.getString("en_name", "")
        val edtFamily = "" + G.prefs.getString("en_last_name", "")
        val edtEmail = "" + G.prefs.getString("en_email", "")
        val edtPhone = "" + G.prefs.getString("en_phone", "")
        val edtCity = "" + G.prefs.getString("en_city", "")
        val edtAddress = "" + G.prefs.getString("en_address", "")
        val edtPostCode = "" + G.prefs.getString("en_poastal_code", "")
        val txtCountry = "" + G.prefs.getString("en_contry", "")

        val view = layoutInflater.inflate(R.layout.popup, null)
        val dialog = PopUps.createDialog(this, view)
        if (!isFinishing) dialog.show()
        dialog.setCanceledOnTouchOutside(false)
        view.findViewById<View>(R.id.cardNo).visibility = View.GONE
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        val txtDesc = view.findViewById<TextView>(R.id.txtDesc)
        val txtYes = view.findViewById<TextView>(R.id.txtYes)
        txtYes.text = getString(R.string.continu)
        txtTitle.text = getString(R.string.payment_information)
        txtDesc.text = getString(R.string.please_inser_information)
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        // The layout is right-to-left, so the first view in each pair below is placed on the
        // right.
        lytAll.layoutDirection = View.LAYOUT_DIRECTION_RTL
        val edtName0 = MyEditText(this, mString = edtName, hintDescText = getString(R.string.name))
        val edtFamily0 = MyEditText(this, mString = edtFamily, hintDescText = getString(R.string.last_name))
        val edtEmail0 = MyEditText(this, mString = edtEmail, hintDescText = getString(R.string.email))
        val edtPhone0 =
            MyEditText(this, mString = edtPhone, hintDescText = getString(R.string.phone), inputType = MyEditText.typePlain)
        val txtCountry0 =
            StatusTextView(this, mString = txtCountry, showHintText = true, descText = getString(R.string.country))
        val edtPostCode0 =
            MyEditText(this, mString = edtPostCode, hintDescText = getString(R.string.postal_code), inputType = MyEditText.typePlain)
        val edtCity0 = MyEditText(this, mString = edtCity, hintDescText = getString(R.string.city))
        val edtAddress0 = MyEditText(this, mString = edtAddress, hintDescText = getString(R.string.address))
        // The email field's input type is replaced with the email variation after construction.
        edtEmail0.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        ViewFactory.createPairRow(this, lytAll, edtFamily0, edtName0)//lastName,Name
        ViewFactory.createPairRow(this, lytAll, edtEmail0, edtPhone0)//email phone
        ViewFactory.createPairRow(this, lytAll, edtPostCode0, edtCity0)//postalCode city
        ViewFactory.createPairRow(this, lytAll, edtAddress0, txtCountry0)//address country
        AppUtils.applyFontsToViews(view as ViewGroup)
        txtCountry0.setOnClickListener { onCountryClicked(txtCountry0, it) }
        txtYes.setOnClickListener {
            onPaymentInfoSubmitted(
                edtName0, edtFamily0, edtEmail0, edtPhone0, txtCountry0, edtCity0, edtAddress0,
                edtPostCode0, it
            )
        }
    }

    /**
     * Opens a single-select list of countries and gets back an index. It walks the keys of the
     * countries JSON in iteration order and writes the value at that position into the field. The
     * code relies on that key order matching the order of the list.
     */
    private fun onCountryClicked(txtCountry0: StatusTextView, v: View) {

        ActivitySelectList.starter.let {
            it.startSingleSelect(this, it.countryTable) { index ->
                val json = AppUtils.loadCountriesJson()
                var count = 0L
                // the selected index is the position of the country key
                json.keys().forEach { key ->
                    if (count == index) {
                        val countryName = json.getString(key)
                        txtCountry0.setText(countryName)
                    }
                    count++
                }
            }
        }
    }

    private fun onPaymentInfoClicked(v: View) {

        showPaymentInfoDialog()

    }

    /**
     * When offline, it stops the refresh spinner and returns without touching anything. Otherwise
     * it hides the scroll view until the response arrives, shows the discount-code entry again,
     * resets the discount and posts action "prices_api2" with the device country code.
     */
    fun requestPrices() {

        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(getString(R.string.noInternet))
            swipeLayout.isRefreshing = false
            return
        }

        // -- hide views before loading
        findViewById<View>(R.id.scrollView).visibility = View.GONE
        findViewById<View>(R.id.txtMoaref).visibility = View.VISIBLE
        yearSelector.setSelectionLast(true)
        discountPercent = 0

        progressDialog = AppUtils.createLoadingDialog(this)

        val activity1 = this
        val listener = Response.Listener<String> {


            Log.i("wqefrdqf3f3", "string = $it")
            // The content is shown and the loading dialog dismissed before parsing, so a parse
            // failure leaves the screen visible with the previous values.
            findViewById<View>(R.id.scrollView).visibility = View.VISIBLE

            yearSelector.setSelectionLast(true)
            swipeLayout.isRefreshing = false
            AppUtils.dismissSafely(progressDialog)

            try {

                val jsonIn = JSONObject(it)
                currency = AppUtils.getJsonString(jsonIn, "currency")
                silverYearPrice = AppUtils.getIntFromJson(jsonIn, "silver1")
                goldYearPrice = AppUtils.getIntFromJson(jsonIn, "gold1")
                silver8Price = AppUtils.getIntFromJson(jsonIn, "silver8")
                gold8Price = AppUtils.getIntFromJson(jsonIn, "gold8")
                vipPrice = AppUtils.getIntFromJson(jsonIn, "vip")
                haveTax = AppUtils.getIntFromJson(jsonIn, "haveTax") == 1
                advancedProductPrice = AppUtils.getIntFromJson(jsonIn, "advancedProduct")
                extraStorePrice = AppUtils.getIntFromJson(jsonIn, "extraStore")
                marketerPrice = AppUtils.getIntFromJson(jsonIn, "marketer")

                // The snake_case keys are read after the camelCase ones, so their values are the
                // ones that remain in these fields.
                advancedProductPrice = AppUtils.getIntFromJson(jsonIn, "advanced_product")
                extraStorePrice = AppUtils.getIntFromJson(jsonIn, "extra_store")
                shippingControlPrice = AppUtils.getIntFromJson(jsonIn, "shipping_control")

                // Each module checkbox label shows its name, then the description and unit price
                // in small text in the server currency.
                chkAdvancedProduct.text = Html.fromHtml(
                    getString(R.string.module_add_advanced_product) + "<br>" +
                            AppUtils.wrapSmall(
                                getString(R.string.module_add_advanced_product_desc) +
                                        " (${MoneyFormat.formatFull(advancedProductPrice)} $currency)"
                            )
                )

                chkMultiStore.text = Html.fromHtml(
                    getString(R.string.extra_store) + "<br>" +
                            AppUtils.wrapSmall(
                                getString(R.string.extra_store_desc) +
                                        " (${MoneyFormat.formatFull(extraStorePrice)} $currency)"
                            )
                )
                chkMarketer.text = Html.fromHtml(
                    getString(R.string.add_marketer) + "<br>" +
                            AppUtils.wrapSmall(
                                getString(R.string.add_marketer_desc) +
                                        " (${MoneyFormat.formatFull(marketerPrice)} $currency)"
                            )
                )
                chkShippingControl.text = Html.fromHtml(
                    getString(R.string.shipping_control) + "<br>" +
                            AppUtils.wrapSmall(
                                getString(R.string.shipping_control_desc) +
                                        " (${MoneyFormat.formatFull(shippingControlPrice)} $currency)"
                            )
                )
                if (haveTax)
                    findViewById<View>(R.id.txtHaveTax).visibility = View.VISIBLE

                // -- a negative vip price removes the vip card
                if (vipPrice < 0) {
                    findViewById<LinearLayout>(R.id.lytSubscribes).removeView(cardVip)
                    cardVip = null
                } else if (vipPrice == 0) cardVip?.visibility = View.VISIBLE
                else cardVip?.visibility = View.VISIBLE

                findViewById<TextView>(R.id.txtSilverPrice).text =
                    "${MoneyFormat.format2(silverYearPrice.toLong())} $currency" + "\n" +
                            getString(R.string.yearly)
                findViewById<TextView>(R.id.txtGoldPrice).text =
                    "${MoneyFormat.format2(goldYearPrice.toLong())} $currency" + "\n" +
                            getString(R.string.yearly)
                if (cardVip != null && vipPrice > 0)
                    findViewById<TextView>(R.id.txtVIPPrice).text =
                        "${MoneyFormat.format2(vipPrice.toLong())} $currency" + "\n "
                // getString throws JSONException when either key is missing. That jumps to the
                // catch, so the selector, total and description updates below do not run.
                card2CardInfo = jsonIn.getString("card2card")
                goldMarketerOffCode = jsonIn.getString("gold_marketer_off")
                // -- hide card2card if no info
                if ((card2CardInfo?.length ?: 0) < 2)
                    findViewById<View>(R.id.card2card).visibility = View.GONE
                else findViewById<View>(R.id.card2card).visibility = View.VISIBLE
                // -- year selector
                updateYearOptions()
                // -- update price
                updatePriceText()
                // -- update desc
                updateDescSwitcher()

            } catch (e: JSONException) {
                // Parse failures only show a toast. The price fields keep whatever was assigned
                // before the failing key.
                AppUtils.showStringResToast(R.string.error_try_again)
                AppUtils.dismissSafely(progressDialog)
            }
        }

        val errorListener = Response.ErrorListener {
            AppUtils.handleRequestError(it)
            AppUtils.dismissSafely(progressDialog)
            swipeLayout.isRefreshing = false
        }

        val request: Request<String> = object : StringRequest(
            Request.Method.POST,
            "https://www.market.example/app/supermarket/actions.php",
            listener,
            errorListener
        ) {
            override fun getParams(): Map<String, String> {
                val params = AppUtils.getCommonParams()
                params["action"] = "prices_api2"
                params["country"] = "" + AppUtils.getCountryCode(activity1)
                return params
            }
        }
        // 15 second timeout with one retry at the same timeout.
        request.retryPolicy = DefaultRetryPolicy(15000, 1, 1f)
        G.instance.addToRequestQueue(request, "")
    }

    /**
     * Updates the year/duration selector options based on the selected plan type.
     */
    fun updateYearOptions() {

        // The options are rebuilt from scratch each time. Both items reprice and refresh the gold
        // description when picked.
        yearSelector.clearItems()

        yearSelector.setDescText(getString(R.string.duration) + " : ")

        // Only gold and silver get options. For vip, or when no card is selected, the selector
        // stays empty.
        if (selectedCard == cardGold) {
            val item0 = yearSelector.addItem(getString(R.string.unlimited)) {
                updatePriceText()
                updateDescSwitcher()
            }
            val item1 = yearSelector.addItem(getString(R.string.one_year)) {
                updatePriceText()
                updateDescSwitcher()
            }
            // A server price of 0 disables that duration, so a plan with no unlimited or yearly
            // price cannot be bought for it.
            if (gold8Price == 0) item0.setEnable(false)
            if (goldYearPrice == 0) item1.setEnable(false)

        } else if (selectedCard == cardSilver) {

            val item0 = yearSelector.addItem(getString(R.string.unlimited)) {
                updatePriceText()
                updateDescSwitcher()
            }
            val item1 = yearSelector.addItem(getString(R.string.one_year)) {
                updatePriceText()
                updateDescSwitcher()
            }

            if (silver8Price == 0) item0.setEnable(false)
            if (silverYearPrice == 0) item1.setEnable(false)
        }
        yearSelector.setSelectionLast(true)
        updateDescSwitcher()
    }

    /**
     * Checks connectivity, opens a loading dialog and sends the code through ActivationRequest.
     * The reply is JSON with a "result" field. For "code_use_for_you", the "message" value chooses
     * one of seven confirmation popups, and only in that case is the passed dialog dismissed. Each
     * error result shows its own popup, and an unknown result shows nothing.
     */
    fun submitActivationCode(dialog: Dialog?, code: String) {

        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showStringResToast(R.string.noInternet)
            return
        }

        progressDialog = AppUtils.createLoadingDialog(this)

        val activity1 = this
        val listener = Response.Listener<String> {

            val map = AppUtils.parseJsonObject(it)

            val result = CursorHelper.getJsonString(map, "result")
            when (result) {
                "code_use_for_you" -> {

                    val msg = CursorHelper.getJsonString(map, "message")
                    // A message value outside the listed ones shows no popup, but the passed
                    // dialog is still dismissed below.
                    when (msg) {
                        "1" -> PopUps.showPopUp(
                            activity1,
                            getString(R.string.activation),
                            getString(R.string.active_silver_1_desc)
                        )
                        "2" -> PopUps.showPopUp(
                            activity1,
                            getString(R.string.activation),
                            getString(R.string.active_silver_2_desc)
                        )
                        "3" -> PopUps.showPopUp(
                            activity1,
                            getString(R.string.activation),
                            getString(R.string.active_silver_3_desc)
                        )
                        "4" -> PopUps.showPopUp(
                            activity1,
                            getString(R.string.activation),
                            getString(R.string.active_gold_1_desc)
                        )
                        "5" -> PopUps.showPopUp(
                            activity1,
                            getString(R.string.activation),
                            getString(R.string.active_gold_2_desc)
                        )
                        "6" -> PopUps.showPopUp(
                            activity1,
                            getString(R.string.activation),
                            getString(R.string.active_gold_3_desc)
                        )
                        "77" -> PopUps.showPopUp(
                            activity1,
                            getString(R.string.activation),
                            getString(R.string.active_free_test)
                        )
                    }
                    AppUtils.dismissSafely(dialog)
                }
                "code_not_exist" -> {
                    PopUps.showPopUp(
                        activity1,
                        getString(R.string.error_string),
                        getString(R.string.activation_code_not_exist)
                    )
                }
                "user_not_found" -> {
                    PopUps.showPopUp(
                        activity1,
                        getString(R.string.error_string),
                        getString(R.string.account_error)
                    )
                }
                "error" -> {
                    PopUps.showPopUp(
                        activity1,
                        getString(R.string.error_string),
                        getString(R.string.error_string)
                    )
                }
                "code_used" -> {
                    PopUps.showPopUp(
                        activity1,
                        getString(R.string.error_string),
                        getString(R.string.activation_code_is_used)
                    )
                }
            }

            // Reached for every result, so the spinner and loading dialog always close after a
            // reply.
            swipeLayout.isRefreshing = false
            AppUtils.dismissSafely(progressDialog)
        }

        val errorListener = Response.ErrorListener {
            AppUtils.handleRequestError(it)
            AppUtils.dismissSafely(progressDialog)
            swipeLayout.isRefreshing = false
        }

        val request: Request<String> = ActivationRequest(
            code,
            "https://www.market.example/app/supermarket/buy/actions.php",
            listener,
            errorListener
        )

        // 10 second timeout with one retry.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        G.instance.addToRequestQueue(request, "")
    }

    /**
     * Refuses to start when offline, when a server premium account chooses the silver plan, or
     * when modules-only mode totals under 100. Otherwise it posts action "startPayment" and
     * expects JSON with result, message and link. "successful" falls through to open the link in a
     * browser, "error" shows the server message or a generic one, and any other result shows a
     * contact-support message.
     */
    fun startPayment() {

        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(getString(R.string.noInternet))
            return
        }

        // -- check subscribe mode
        if (!onlyModules && PremiumManager.isPremiumServer && plan == "silver") {
            PopUps.showPopUp(
                activityRef,
                getString(R.string.attention),
                "\u0628\u0627 \u062a\u0648\u062c\u0647 \u0628\u0647 \u0627\u06cc\u0646\u06a9\u0647 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0641\u0639\u0644\u06cc \u0634\u0645\u0627 \u0637\u0644\u0627\u06cc\u06cc \u0645\u06cc\u0628\u0627\u0634\u062f\u060c \u062a\u0647\u06cc\u0647 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0646\u0642\u0631\u0647 \u0627\u06cc \u0645\u0645\u06a9\u0646 \u0646\u06cc\u0633\u062a."
            )
            return
        }

        // -- check choose plan
        if (onlyModules && totalPrice < 100) {
            PopUps.showPopUp(
                activityRef,
                getString(R.string.attention),
                getString(R.string.please_select_modual)
            )
            return
        }

        progressDialog = AppUtils.createLoadingDialog(this)
        val activity1 = this
        val listener = Response.Listener<String> {

            val json: JSONObject
            try {

                Log.i("wqefwerfrdqf3f3", "string = $it")

                json = JSONObject(it)
                val result = AppUtils.getJsonString(json, "result")
                val msg = AppUtils.getJsonString(json, "message")
                AppUtils.dismissSafely(progressDialog)
                when (result) {
                    "error" -> {
                        // Uses the server's message only when it is longer than two characters;
                        // shorter or empty messages fall back to the generic retry text.
                        if (msg.length > 2) AppUtils.showMessage("" + msg)
                        else AppUtils.showMessage(getString(R.string.error_try_again))
                        return@Listener
                    }
                    "successful" -> {

                    }
                    else -> {
                        AppUtils.showMessage(getString(R.string.error_in_save_authorty_please_contact_by_suport))
                        return@Listener
                    }
                }
            } catch (e: JSONException) {
                AppUtils.showMessage(getString(R.string.error_try_again))
                AppUtils.dismissSafely(progressDialog)
                return@Listener
            }
            // -- open the payment link
            try {
                val link = Uri.parse(AppUtils.getJsonString(json, "link"))
                startActivity(Intent(Intent.ACTION_VIEW, link))
            } catch (e: Exception) {
                AppUtils.showStringResToast(R.string.match_browser_not_found)
            }
        }

        val errorListener = Response.ErrorListener {
            AppUtils.handleRequestError(it)
            AppUtils.dismissSafely(progressDialog)
        }

        val request: Request<String> = object : StringRequest(
            Request.Method.POST,
            "https://www.market.example/app/supermarket/buy/actions.php",
            listener,
            errorListener
        ) {
            // Runs at send time. The amount is the already discounted total, the payer fields are
            // the ones just saved by onPaymentInfoSubmitted, and SKU is a JSON string describing
            // the plan, duration and modules.
            override fun getParams(): Map<String, String> {
                val params = AppUtils.getCommonParams()
                params["action"] = "startPayment"
                params["username"] = activity1.getUsername()!!
                params["shop_code"] = Login.shopCode
                // -- for accounting
                params["amount"] = "" + activity1.getTotalPrice()
                params["invent_code"] = "" + activity1.getInventCode()
                params["name"] = "" + G.prefs.getString("en_name", "")
                params["last_name"] = "" + G.prefs.getString("en_last_name", "")
                params["email"] = "" + G.prefs.getString("en_email", "")
                params["phone"] = "" + G.prefs.getString("en_phone", "")
                params["address"] = "" + G.prefs.getString("en_address", "")
                params["postal_code"] = "" + G.prefs.getString("en_poastal_code", "")
                params["country"] = "" + G.prefs.getString("en_contry", "")
                params["city"] = "" + G.prefs.getString("en_city", "")
                params["country_code"] = "" + AppUtils.getCountryCode(activity1)

                // -- SKU: duration 8 is unlimited, 1 is one year
                val sub = when (activity1.yearSelector.currentSelectedItem) {
                    0 -> 8
                    1 -> 1
                    else -> 0
                }
                // Modules-only purchases send duration 0 and an empty subscription name, whatever
                // the selector shows.
                val useType = if (activity1.isOnlyModules()) 0 else sub

                params["SKU"] = "" + JSONObject()
                    .put("subscription", if (activity1.isOnlyModules()) "" else activity1.getPlanName())
                    .put("subscription_duration", "" + useType)
                    .put("marketer_count", if (activity1.chkMarketer.isChecked) "" + activity1.marketerNumberPicker.int else "0")
                    .put("store_count", if (activity1.chkMultiStore.isChecked) "" + activity1.storeNumberPicker.int else "0")
                    .put("advanced_product", if (activity1.chkAdvancedProduct.isEnabled && activity1.chkAdvancedProduct.isChecked) "1" else "0")
                    .put("shipping_control", if (activity1.chkShippingControl.isEnabled && activity1.chkShippingControl.isChecked) "1" else "0")

                return params
            }
        }
        request.retryPolicy = DefaultRetryPolicy(15000, 1, 1f)
        G.instance.addToRequestQueue(request, "")
    }

    /**
     * Rejects an empty code or any length other than exactly 15 before any network call is made.
     */
    private fun onActivationSubmitClicked(edtActivationCode: MyEditText, v: View) {
        val string = edtActivationCode.string
        if (string.isEmpty()) {
            AppUtils.showMessage(getString(R.string.please_enter_activation_code))
            return
        }

        if (string.length != 15) {
            AppUtils.showMessage(getString(R.string.activation_code_not_correct))
            return
        }

        submitActivationCode(progressDialog, string)
    }

    /**
     * Builds description text only for the gold plan. Index 0 adds the unlimited line and the
     * marketer count from part 2 of goldMarketerOffCode, and index 1 adds the yearly line with
     * part 0. A note is appended for local-only premium accounts.
     */
    fun updateDescSwitcher() {

        var desc: String
        if (plan == "gold") {

            descSwitcher!!.visibility = View.VISIBLE
            descSwitcher!!.setInAnimation(this, R.anim.slide_in_down)
            descSwitcher!!.setOutAnimation(this, R.anim.slide_out_down)

            desc = when (yearSelector.currentSelectedItem) {
                0 -> {
                    var extra = " * \u0627\u0634\u062a\u0631\u0627\u06a9 \u0637\u0644\u0627\u06cc\u06cc \u0628\u062f\u0648\u0646 \u0645\u062d\u062f\u0648\u062f\u06cc\u062a \u0632\u0645\u0627\u0646\u06cc\n"
                    if (goldMarketerOffCode != null) {
                        val offs = goldMarketerOffCode!!.split(Regex("_")).toTypedArray()
                        extra += " * \u0627\u0645\u06a9\u0627\u0646 \u062b\u0628\u062a " + offs[2] + " \u06a9\u0627\u0631\u0645\u0646\u062f \u0628\u0635\u0648\u0631\u062a \u0631\u0627\u06cc\u06af\u0627\u0646 "
                    }
                    extra
                }
                1 -> {
                    var extra = " * \u0627\u0634\u062a\u0631\u0627\u06a9 \u0637\u0644\u0627\u06cc\u06cc \u06cc\u06a9\u0633\u0627\u0644\u0647\n"
                    if (goldMarketerOffCode != null) {
                        val offs = goldMarketerOffCode!!.split(Regex("_")).toTypedArray()
                        extra += " * \u0627\u0645\u06a9\u0627\u0646 \u062b\u0628\u062a " + offs[0] + " \u06a9\u0627\u0631\u0645\u0646\u062f \u0628\u0635\u0648\u0631\u062a \u0631\u0627\u06cc\u06af\u0627\u0646 "
                    }
                    extra
                }
                else -> ""
            }

            // -- if exist
            if (desc.isNotEmpty()) {

                if (PremiumManager.isPremiumLocal && !PremiumManager.isPremiumServer)
                    desc += "\n * \u062a\u0648\u062c\u0647: \u0627\u0639\u062a\u0628\u0627\u0631 \u0627\u0634\u062a\u0631\u0627\u06a9 \u0642\u0628\u0644\u06cc \u0628\u0647 \u0627\u0634\u062a\u0631\u0627\u06a9 \u062e\u0631\u06cc\u062f\u0627\u0631\u06cc \u0634\u062f\u0647 \u0627\u0636\u0627\u0641\u0647 \u0645\u06cc\u06af\u0631\u062f\u062f."

                // Sets the text only when it differs from what is shown, or when nothing is shown
                // yet, so the slide animation plays only on a real change.
                val currentDesc = (descSwitcher!!.currentView as TextView).text.toString()
                if (currentDesc.isNotEmpty()) {
                    if (currentDesc != desc) descSwitcher!!.setText(desc)
                } else descSwitcher!!.setText(desc)

            } else descSwitcher!!.visibility = View.GONE

        } else
            descSwitcher!!.visibility = View.GONE

        descSwitcher!!.visibility = View.GONE
        findViewById<View>(R.id.trust).visibility = View.GONE
    }

    /**
     * Clears the rows and rebuilds one row per "#"-separated line of the plan's description
     * string, trimmed. An empty or unknown plan leaves the list empty.
     */
    fun updateDescLayout() {

        val lytDescItems = findViewById<LinearLayout>(R.id.lytDesc)
        lytDescItems.removeAllViews()

        // -- one row per "#"-separated line of the plan description
        when (plan) {
            "silver" -> {
                for (line in getString(R.string.silver_subscribe_desc).split(Regex("#")).toTypedArray()) {
                    val item = layoutInflater.inflate(R.layout.single_subscribe_desc, null)
                    item.findViewById<View>(R.id.txt).let { (it as TextView).text = line.trim() }
                    lytDescItems.addView(item)
                }
            }
            "gold" -> {
                for (line in getString(R.string.gold_subscribe_desc).split(Regex("#")).toTypedArray()) {
                    val item = layoutInflater.inflate(R.layout.single_subscribe_desc, null)
                    item.findViewById<View>(R.id.txt).let { (it as TextView).text = line.trim() }
                    lytDescItems.addView(item)
                }
            }
            "vip" -> {
                for (line in getString(R.string.vip_subscribe_desc).split(Regex("#")).toTypedArray()) {
                    val item = layoutInflater.inflate(R.layout.single_subscribe_desc, null)
                    item.findViewById<View>(R.id.txt).let { (it as TextView).text = line.trim() }
                    lytDescItems.addView(item)
                }
            }
        }

        AppUtils.applyFontsToViews(lytDescItems)

    }

    /**
     * Opens the same comparison screen as onSubscribesDiffClicked.
     */
    private fun onOtherPropertyClicked(v: View) {
        val intent = Intent(activityRef, ActivityShowSubscriptionDifference::class.java)
        startActivity(intent)
    }

    private fun onSubscribesDiffClicked(v: View) {

        val intent = Intent(activityRef, ActivityShowSubscriptionDifference::class.java)
        startActivity(intent)
    }

    private fun onActivationCodeClicked(v: View) {

        showActivationCodeDialog()
    }

    /**
     * Only the channel and trust views route here. The channel name is handed to AppUtils, and
     * trust opens a link from resources in a web view.
     */
    override fun onClick(v: View) {

        when (v.id) {
            R.id.afghanestanChannel -> AppUtils.fetchAndOpenTelegram(this, "afganestan")
            R.id.trust -> AppUtils.openInWebView(
                this,
                getString(R.string.zarinpal_trust_link)
            )
        }
    }

}
