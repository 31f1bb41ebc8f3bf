/*
 * Builds a login screen in code and sends three kinds of form POST to one server endpoint through
 * Volley: sign-in, password reset and removal of a user's other sessions, told apart by the
 * "action" field. onCreate builds the form, wires the login button to attemptSignIn and the
 * forgot-password link to requestPasswordReset, and a "login_to_many" sign-in reply offers
 * removeOtherSessions. Each request checks the user name locally first, shows a loading dialog and
 * closes it in both its success and error listeners. A successful sign-in stores the credentials,
 * shop data and token through Login, adds the account and finishes the activity.
 */
package tools.activity.login

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import ir.zallemex.supermarket.G
import org.json.JSONObject
import tools.AppUtils
import tools.CursorHelper
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.ActionButton
import tools.custom_views.MyEditText
import tools.custom_views.ViewFactory

/**
 * Extends ActivityRoot, from which bottomView, disableSwipe, setTitleText and getActivityRef come;
 * the two edit texts are lateinit and only exist once onCreate gets past the account-limit check.
 */
class ActivityLogIn : ActivityRoot() {
    lateinit var edtUserName: MyEditText
    lateinit var edtPassword: MyEditText
    /**
     * Loading dialog used only by attemptSignIn; each of its listener branches dismisses it.
     */
    private var loadingDialog: Dialog? = null
    private var created = false
    /**
     * True while a sign-in request is pending, so repeated taps on the login button return early;
     * cleared by the response listener, the error listener and the offline branch.
     */
    private var signingIn = false
    /**
     * Loading dialog shared by removeOtherSessions and requestPasswordReset; each new call
     * replaces the reference.
     */
    private var requestDialog: Dialog? = null
    /**
     * Single endpoint for every request in this class; the server picks the operation from the
     * "action" form field.
     */
    private val loginUrl = "https://www.store-server.example/app/supermarket/login/action.php"

    /** حذف بقیه نشست‌های کاربر در سرور با نام کاربری و رمز */
    fun removeOtherSessions() {
        // Shake animation played on the user-name field when a local check fails; it is loaded
        // again on each call.
        val shake = AnimationUtils.loadAnimation(this, R.anim.shake)
        val userNameCur = edtUserName.getString()

        if (userNameCur.isEmpty()) {
            AppUtils.showStringResToast(R.string.user_name_empty)
            edtUserName.startAnimation(shake)
            return
        }
        // String.matches needs the whole string to fit, so "ab_12" passes while "ab-12" fails;
        // this runs before the length test, so "a!" gets the character message rather than the
        // length one.
        if (!userNameCur.matches(Regex("[a-zA-Z0-9_]+"))) {
            edtUserName.startAnimation(shake)
            AppUtils.showStringResToast(R.string.user_name_must_contain_eng_and_num)
            return
        }
        if (userNameCur.length < 5) {
            AppUtils.showStringResToast(R.string.user_name_atlest_5_char)
            edtUserName.startAnimation(shake)
            return
        }

        // Shown before the request is queued and closed by whichever listener runs.
        requestDialog = AppUtils.createLoadingDialog(getActivityRef())

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            loginUrl,
            Response.Listener { responseStr ->
                AppUtils.dismissSafely(requestDialog)
                val json = AppUtils.parseJsonObject(responseStr)
                val result = CursorHelper.getJsonString(json, "result")
                val message = CursorHelper.getJsonString(json, "message")

                // Any server message longer than two characters is shown, so "ok" is skipped but
                // "Done" appears, and it pops up in addition to the result-specific popup below.
                if (message.length > 2) {
                    PopUps.showPopUpWithDefaults(this, getString(R.string.attention), message)
                }

                // Result values other than these three show nothing beyond the optional message.
                when (result) {
                    "user_pass_not_found" -> {
                        PopUps.showPopUpWithDefaults(
                            this,
                            getString(R.string.attention),
                            getString(R.string.user_name_or_pass_incorect)
                        )
                    }
                    "error" -> {
                        AppUtils.showMessage(getString(R.string.server_error))
                    }
                    "ok" -> {
                        // On "ok" the user is only told to log in again; no sign-in request is
                        // started from here.
                        PopUps.showPopUpWithDefaults(
                            this,
                            getString(R.string.attention),
                            getString(R.string.now_can_please_login)
                        )
                    }
                }
            },
            Response.ErrorListener { error ->
                AppUtils.dismissSafely(requestDialog)
                // Runs after the dialog is closed, so a failed request never leaves the loading
                // dialog on screen.
                AppUtils.handleRequestError(error)
            }
        ) {
            // Volley calls getParams when it builds the POST body, so both fields are read at send
            // time, not when the checks above ran.
            override fun getParams(): MutableMap<String, String> {
                val map = AppUtils.getCommonParams()
                map["action"] = "removeAllSessions"
                map["userName"] = "" + edtUserName.getString()
                map["password"] = "" + edtPassword.getString()
                return map
            }
        }

        // First timeout is 35000 ms with DEFAULT_MAX_RETRIES (one retry) and multiplier 1, so the
        // retry's timeout grows to 35000 + 35000 × 1 = 70000 ms.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                35000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // Nothing is sent before this call; the loading dialog is already showing.
        G.getApp().addToQueue(stringRequest, "")
    }

    /** ارسال درخواست فراموشی رمز به سرور */
    fun requestPasswordReset() {
        val shake = AnimationUtils.loadAnimation(this, R.anim.shake)
        val userNameCur = edtUserName.getString()

        if (userNameCur.isEmpty()) {
            AppUtils.showStringResToast(R.string.user_name_empty)
            edtUserName.startAnimation(shake)
            return
        }
        // Same three user-name checks as removeOtherSessions, in the same order; only the user
        // name is needed for a reset.
        if (!userNameCur.matches(Regex("[a-zA-Z0-9_]+"))) {
            edtUserName.startAnimation(shake)
            AppUtils.showStringResToast(R.string.user_name_must_contain_eng_and_num)
            return
        }
        if (userNameCur.length < 5) {
            AppUtils.showStringResToast(R.string.user_name_atlest_5_char)
            edtUserName.startAnimation(shake)
            return
        }

        requestDialog = AppUtils.createLoadingDialog(getActivityRef())

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            loginUrl,
            Response.Listener { responseStr ->
                try {
                    // Dismissed first inside the try, so the dialog closes even when the body is
                    // not JSON or lacks "result", which makes JSONObject or getString throw and
                    // ends the handler with nothing shown.
                    AppUtils.dismissSafely(requestDialog)
                    val json = JSONObject(responseStr)
                    val result = json.getString("result")
                    val message = AppUtils.readJsonString(json, "message")

                    when (result) {
                        "user_not_found" -> AppUtils.showStringResToast(R.string.user_name_incorect)
                        "pass_send" -> {
                            // "pass_send" prefers the server text when it is longer than two
                            // characters and falls back to a local toast otherwise; "email_sent"
                            // below has no fallback.
                            if (message.length > 2) {
                                PopUps.showPopUpWithDefaults(this, getString(R.string.email_sent), message)
                            } else {
                                AppUtils.showStringResToast(R.string.your_password_send_to_your_email)
                            }
                        }
                        "email_not_found" -> {
                            if (message.length > 2) {
                                PopUps.showPopUpWithDefaults(this, getString(R.string.email_not_found), message)
                            } else {
                                AppUtils.showStringResToast(R.string.email_not_found)
                            }
                        }
                        "error" -> AppUtils.showMessage(getString(R.string.server_error))
                        "email_sent" -> {
                            if (message.length > 2) {
                                PopUps.showPopUpWithDefaults(this, getString(R.string.email_sent), message)
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            },
            Response.ErrorListener { error ->
                AppUtils.dismissSafely(requestDialog)
                AppUtils.handleRequestError(error)
            }
        ) {
            // userNameCur was captured when the checks ran, so later edits to the field do not
            // change what is sent.
            override fun getParams(): MutableMap<String, String> {
                val map = AppUtils.getCommonParams()
                map["action"] = "resetPasword"
                map["userName"] = "" + userNameCur
                return map
            }
        }

        // Same retry settings as removeOtherSessions: 35000 ms, then 70000 ms for the single
        // retry.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                35000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        G.getApp().addToQueue(stringRequest, "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        bottomView.hide()
        disableSwipe()

        // Every view below is appended to lytAll in order, so the order of the calls is the order
        // on screen.
        val container = findViewById<LinearLayout>(R.id.lytAll)
        container.gravity = Gravity.CENTER
        val title = getString(R.string.login)
        setTitleText(title)

        val imageView = ImageView(this)
        imageView.setImageResource(R.drawable.login)
        container.addView(imageView)
        val imgParams = imageView.layoutParams as LinearLayout.LayoutParams
        // Reads back the LayoutParams that addView assigned and sets the image height from the
        // _170sdp dimension; the cast relies on the container being a LinearLayout.
        imgParams.height = AppUtils.getDimensionPx(R.dimen._170sdp).toInt()

        // With exactly ten stored accounts the screen closes before the edit texts are built, so
        // nothing else may touch edtUserName or edtPassword after this return.
        if (Login.getAccountCount() == 10) {
            AppUtils.showStringResToast(R.string.max_account_login)
            finish()
            return
        }

        val userNameHint = getString(R.string.user_name)

        edtUserName = MyEditText(
            this, container,
            hintDescText = userNameHint
        )
        edtUserName.requestFocus()
        edtUserName.editText.tag = "en"

        val passwordHint = getString(R.string.password)
        edtPassword = MyEditText(
            this, container,
            hintDescText = passwordHint
        )
        edtPassword.editText.tag = "en"

        val loginText = getString(R.string.login)
        val paddSide = AppUtils.getDimensionPx(R.dimen._20sdp)
        val paddVer = AppUtils.getDimensionPx(R.dimen._20sdp)

        // The button only calls attemptSignIn; all validation happens there.
        ActionButton(
            this, container,
            mString = loginText,
            click = { attemptSignIn() }
        ).setPadding(paddSide.toInt(), paddVer.toInt(), paddSide.toInt(), paddVer.toInt())

        val txtNoAccount = getString(R.string.dont_have_account_sign_up)
        ViewFactory.createTextView(this, container, mString = txtNoAccount, gravity = Gravity.CENTER) {
            // Sign-up is started and this screen is finished, so going back from sign-up does not
            // return to login.
            val intent = Intent(this, ActivitySignUp::class.java)
            startActivity(intent)
            finish()
        }

        // Empty text view placed between the sign-up and forgot-password links.
        ViewFactory.createTextView(this, container, mString = "")

        val txtForgetPass = getString(R.string.forget_password)
        ViewFactory.createTextView(this, container, mString = txtForgetPass, gravity = Gravity.CENTER) {
            requestPasswordReset()
        }

        created = true
        // Fonts are applied last, once every view is in the window's view tree.
        AppUtils.applyFontToViews(window.decorView as ViewGroup)
    }

    /** ورود: ارسال signIn → جواب شامل massage، shop_code، shop_name، token */
    fun attemptSignIn() {
        val userName = edtUserName.getString()
        val password = edtPassword.getString()

        // A user name already stored through Login is rejected before anything else, even while a
        // request is pending.
        if (Login.hasAccount(userName)) {
            AppUtils.showStringResToast(R.string.loged_befor)
            return
        }

        // Blocks a second tap while signingIn is true.
        if (signingIn) return

        if (Login.hasAccount(userName)) {
            AppUtils.showStringResToast(R.string.loged_befor)
            return
        }

        if (userName.isEmpty()) {
            edtUserName.showErrorAnimated(getString(R.string.name_empty))
            return
        }
        // Spaces get their own message before the regex, so "ali reza" reports the space rule
        // although the regex would reject it too.
        if (userName.contains(" ")) {
            edtUserName.showErrorRes(R.string.user_name_cant_space)
            return
        }
        if (!userName.matches(Regex("[a-zA-Z0-9_]+"))) {
            edtUserName.showErrorRes(R.string.user_name_must_contain_eng_and_num)
            return
        }
        if (userName.length < 5) {
            edtUserName.showErrorRes(R.string.user_name_atlest_5_char)
            return
        }
        // The password only needs to be non-empty and at least five characters: "1234" fails,
        // "12345" passes.
        if (password.isEmpty()) {
            edtPassword.showErrorRes(R.string.password_empty)
            return
        }
        if (password.length < 5) {
            edtPassword.showErrorRes(R.string.password_atlest_5_char)
            return
        }

        // Set before the network check, so the offline branch has to clear it again or every later
        // tap would stop at the guard.
        signingIn = true
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showStringResToast(R.string.conection_error)
            signingIn = false
            return
        }
        loadingDialog = AppUtils.createLoadingDialog(this)

        val stringRequest = object : StringRequest(
            Request.Method.POST,
            loginUrl,
            Response.Listener { responseStr ->
                signingIn = false
                // Keys are read as the server names them, including "massage" and
                // "massage_to_show"; shop_code, token and shop_name are used only by the two
                // successful branches.
                val json = AppUtils.parseJsonObject(responseStr)
                val massage = AppUtils.readJsonString(json, "massage")
                val shopCode = CursorHelper.getJsonString(json, "shop_code")
                val refreshToken = CursorHelper.getJsonString(json, "token")
                val shopName = CursorHelper.getJsonString(json, "shop_name")

                when (massage) {
                    "logInError" -> {
                        AppUtils.dismissSafely(loadingDialog)
                        AppUtils.showStringResToast(R.string.user_name_or_pass_incorect)
                    }
                    "log_as_marketer" -> {
                        AppUtils.dismissSafely(loadingDialog)
                        // Marketer login stores the credentials, shop data and token, adds the
                        // account with the marketer flag true, resets sync and database state,
                        // creates the user's directories and forces a premium check before
                        // closing; the account-limit, duplicate and guest steps of the success
                        // branch are not run here.
                        Login.setLogAsMarketer(true)
                        Login.setUserName(userName)
                        Login.setPassword(password)
                        Login.setShopCode(shopCode)
                        Login.setStoreName(shopName)
                        Login.setToken(refreshToken)
                        Login.addAccount(userName, password, shopCode, refreshToken, true)
                        G.getSync().reset()
                        G.setDatabase(null)
                        G.createUserDirs(userName)
                        PremiumManager.resetPremium()
                        PremiumManager.checkPremium(true, this)
                        finish()
                    }
                    "logInSuccessful" -> {
                        AppUtils.dismissSafely(loadingDialog)
                        // When an account is already signed in, the reply is checked against the
                        // ten-account limit and for a duplicate name; with ten accounts stored the
                        // screen closes without saving the new one, while a duplicate keeps the
                        // screen open.
                        if (Login.isLoggedIn()) {
                            if (Login.getAccountCount() >= 10) {
                                AppUtils.showStringResToast(R.string.max_account_login)
                                finish()
                                return@Listener
                            }
                            if (Login.hasAccount(userName)) {
                                AppUtils.showStringResToast(R.string.loged_befor)
                                return@Listener
                            }
                        }

                        G.setDatabase(null)
                        // A guest session is logged out before the new credentials are written, so
                        // the new account takes its place.
                        if (Login.isQuest()) {
                            Login.logout(getActivityRef())
                        }
                        Login.setUserName(userName)
                        Login.setPassword(password)
                        Login.setShopCode(shopCode)
                        Login.setStoreName(shopName)

                        G.getSync().reset()

                        Login.setLogAsMarketer(false)
                        // The account is stored with the marketer flag false, matching
                        // setLogAsMarketer(false) just above.
                        Login.addAccount(userName, password, shopCode, refreshToken, false)
                        G.createUserDirs(userName)
                        AppUtils.dismissSafely(loadingDialog)
                        Login.setToken(refreshToken)
                        PremiumManager.resetPremium()
                        PremiumManager.checkPremium(true, this)

                        // Only the first account to sign in writes "user_name" to SettingTable;
                        // later sign-ins leave it unchanged.
                        if (SettingTable.getStringOr("user_name", "").isEmpty()) {
                            SettingTable.putString("user_name", Login.getUserName())
                        }
                        finish()
                    }
                    "errorInServer" -> {
                        AppUtils.dismissSafely(loadingDialog)
                        AppUtils.showMessage(getString(R.string.error_server_try_again))
                    }
                    "login_to_many" -> {
                        AppUtils.dismissSafely(loadingDialog)
                        // Asks whether to remove the other sessions; the trailing lambda calls
                        // removeOtherSessions, which sends the typed user name and password with
                        // action removeAllSessions.
                        PopUps.showPopUpWithDefaults(
                            getActivityRef(),
                            getString(R.string.attention),
                            getString(R.string.to_many_login_are_you_want_remove_other),
                            getString(R.string.yes),
                            getString(R.string.no)
                        ) { removeOtherSessions() }
                        // A non-empty massage_to_show appears as a second popup next to the
                        // question.
                        val msg = AppUtils.readJsonString(json, "massage_to_show")
                        if (msg.isNotEmpty()) {
                            PopUps.showPopUpWithDefaults(getActivityRef(), getString(R.string.login_error), msg)
                        }
                    }
                    "app_version_old" -> {
                        AppUtils.dismissSafely(loadingDialog)
                        PopUps.showPopUpWithDefaults(
                            getActivityRef(),
                            getString(R.string.app_vertion_old),
                            getString(R.string.app_vertion_old_desc)
                        )
                    }
                    else -> {
                        // Any other massage value only shows massage_to_show when the server sends
                        // one.
                        AppUtils.dismissSafely(loadingDialog)
                        val msg = AppUtils.readJsonString(json, "massage_to_show")
                        if (msg.isNotEmpty()) {
                            PopUps.showPopUpWithDefaults(getActivityRef(), getString(R.string.login_error), msg)
                        }
                    }
                }
            },
            Response.ErrorListener { error ->
                signingIn = false
                AppUtils.dismissSafely(loadingDialog)
                AppUtils.handleRequestError(error)
            }
        ) {
            // userName and password were captured when the checks ran; device_model comes from
            // AppUtils.getDeviceName.
            override fun getParams(): MutableMap<String, String> {
                val map = AppUtils.getCommonParams()
                map["action"] = "signIn"
                map["userName"] = "" + userName
                map["password"] = "" + password
                map["device_model"] = "" + AppUtils.getDeviceName()
                return map
            }
        }

        // Sign-in uses a shorter 20000 ms first timeout; with one default retry and multiplier 1,
        // the retry waits 40000 ms.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        G.getApp().addToQueue(stringRequest, "")
    }
}
