/*
 * Registers a new shop account. The screen first checks that fewer than ten accounts are stored,
 * then builds a form with an optional logo image, name, user name, two password fields and a phone
 * number. attemptSignUp checks the fields in a fixed order and stops at the first failure. It then
 * posts a SignUpRequest, which reads this activity's bitmap when Volley builds the body. On the
 * signInSuccessful reply, the handler sets up the new user's directories, resets premium and the
 * database, stores the credentials in Login and closes the screen.
 */
package tools.activity.login

import android.graphics.Bitmap
import android.os.Bundle
import android.widget.LinearLayout
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import ir.zallemex.supermarket.G
import tools.Animations
import tools.AppUtils
import tools.CursorHelper
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.custom_views.ActionButton
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView

class ActivitySignUp : ActivityRoot() {
    lateinit var lytAll: LinearLayout
    lateinit var edtUserName: MyEditText
    lateinit var edtPass1: MyEditText
    lateinit var edtPass2: MyEditText
    lateinit var edtName: MyEditText
    lateinit var edtMobile: MyEditText

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_view)
        titleText = getString(R.string.sign_up)
        fab(R.string.ic_lin_diamond)
        disableSwipe()

        // Exact match on 10 accounts; the success handler repeats a similar check with >= before
        // adding the new account.
        if (Login.accountCount == 10) {
            AppUtils.showStringResToast(R.string.max_account_login)
            finish()
            return
        }

        lytAll = findViewById(R.id.lytAll)
        disableSwipe()
        bottomView.hide()

        // The image picker popup fills the inherited bitmap that SignUpRequest later encodes;
        // leaving it empty sends no image.
        img=MyImageView(activityRef,lytAll,onClick={
            PopUps.showImportImagePopup( this)
        }).img

        edtName = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.shop_name), singleLine = true, max_lenght = 30)
        edtUserName = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.user_name), singleLine = true, max_lenght = 20)
        edtPass1 = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.password), singleLine = true, max_lenght = 20)
        edtPass2 = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.repeat_password), singleLine = true, max_lenght = 20)
        edtMobile = MyEditText(activityRef, lytAll, hintDescText = getString(R.string.phone_number), singleLine = true, inputType =  MyEditText.TYPE_PHONE,max_lenght = 50)

        ActionButton(
            mContext = this,
            wrapLayout = lytAll,
            mString = getString(R.string.sign_up),
            marginTop = AppUtils.getDimensionPx(R.dimen._20sdp),
            marginBottom = AppUtils.getDimensionPx(R.dimen._20sdp),
            click = { attemptSignUp() })
        edtName.requestFocus()
    }

    fun attemptSignUp() {
        // Checked before validation, so the user never sees field errors while offline.
        if (!AppUtils.isNetworkConnected()) {
            bottomView.showCenterTextAsync()
            bottomView.setError(getString(R.string.conection_error))
            AppUtils.showStringResToast(R.string.noInternet)
            return
        }

        val name = edtName.getString()
        val userName = edtUserName.getString()
        val pass1 = edtPass1.getString()
        val pass2 = edtPass2.getString()
        val mobile = edtMobile.getString()

        if (name.length < 1) {
            edtName.showErrorRes(R.string.store_name_empty)
            return
        }
        // Any name of length one or two reaches this check, for example "ab" gives the
        // three-character error.
        if (name.length < 3) {
            edtName.showErrorRes(R.string.name_lentgh_up_3)
            return
        }
        if (userName.length < 1) {
            edtUserName.showErrorRes(R.string.user_name_empty)
            return
        }
        // Tested before the regex so a space gets its own message instead of the general
        // character-set one.
        if (userName.contains(" ")) {
            edtUserName.showErrorRes(R.string.username_no_space)
            return
        }
        // Only ASCII letters, digits and underscore are allowed; "ab_c" passes this check but
        // fails the five-character minimum below.
        if (!userName.matches("[a-zA-Z0-9_]+".toRegex())) {
            edtUserName.showErrorRes(R.string.username_only_eng_alphabet_and_number)
            return
        }
        if (userName.length < 5) {
            edtUserName.showErrorRes(R.string.username_up_5)
            return
        }
        if (pass1.length < 1) {
            edtPass1.showErrorRes(R.string.password_empty)
            return
        }
        if  (!pass1.matches("[a-zA-Z0-9_]+".toRegex())) {
            edtPass1.showErrorRes(R.string.password_only_eng_and_number)
            return
        }
        if (pass1.length < 5) {
            edtPass1.showErrorRes(R.string.password_uo_5)
            return
        }
        // Only the first password is checked for content; the repeat only has to equal it exactly.
        // The mobile number is sent without any check.
        if (pass1 != pass2) {
            edtPass2.showErrorRes(R.string.passwords_not_same)
            return
        }

        showWaitAnimated()

        val stringRequest = SignUpRequest(
            "https://api.store.example/app/supermarket/login/action.php",
            name,
            userName,
            pass1,
            mobile,
            this,
            { response -> handleSignUpResponse(userName, pass1, name, response) },
            { error -> handleSignUpError(error) }
        )
        // Volley retry policy: 10 second first timeout, one retry, doubling to 20 seconds because
        // the multiplier is 1.0.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        G.app.addToQueue(stringRequest, "")
    }

    /**
     * Builds the add_user POST body from the form values. The email field is always sent empty,
     * and the device name comes from AppUtils.
     */
    class SignUpRequest(
        url: String,
        private val name: String,
        private val userName: String,
        private val pass: String,
        private val mobile: String,
        private val activity: ActivitySignUp,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Method.POST, url, listener, errorListener) {
        override fun getParams(): MutableMap<String, String> {
            val params = AppUtils.getCommonParams()
            params["action"] = "add_user"
            params["name"] = "$name"
            params["email"] = ""
            params["userName"] = "$userName"
            params["pass"] = "$pass"
            params["mobile"] = "$mobile"
            params["device_model"] = "${AppUtils.getDeviceName()}"
            // The logo is sent only if one was picked, as a base64 JPEG at quality 80.
            if (activity.bitmap != null) {
                params["base64string"] = AppUtils.bitmapToBase64(activity.bitmap!!, Bitmap.CompressFormat.JPEG,80)
            }
            return params
        }
    }

    private fun handleSignUpResponse(userName: String, pass1: String, name: String, response: String) {
        hideWaitAnimated()
        val json = AppUtils.parseJsonObject(response)
        // The server's status is read from the key "massage" as spelled; any status not listed
        // below, including a missing key, falls to the generic retry message.
        when (CursorHelper.getJsonString(json, "massage")) {
            "signInSuccessful" -> {
                // Guards the stored-account limit again, in case accounts were added while the
                // request was in flight.
                if (Login.isLoggedIn() && Login.accountCount >= 10) {
                    AppUtils.showStringResToast(R.string.max_account_login)
                    finish()
                    return
                }
                // The isQuest session is logged out before the new account takes over.
                if (Login.isQuest()) Login.logout(activityRef)
                Login.logAsMarketer = false

                val instance = G
                // The new user's directories are created and premium state and the database are
                // reset before the Login fields switch to this user, so nothing from the previous
                // account carries over.
                instance.createUserDirs(userName)
                PremiumManager.resetPremium()
                instance.setDatabase(null)

                val shopCode = CursorHelper.getJsonString(json, "shop_code")
                val token = CursorHelper.getJsonString(json, "token")

                Login.userName = userName
                Login.password = pass1
                Login.shopCode = shopCode
                Login.token = token
                Login.storeName = name
                // The final argument is false here, matching logAsMarketer being cleared above.
                Login.addAccount(userName, pass1, shopCode, token, false)

                val setTable = SettingTable.instance
                // The user name setting is written only when it is still empty, so an existing
                // value is kept.
                if (setTable.getStringOr("user_name", "").isEmpty()) {
                    setTable.putString("user_name", Login.userName)
                }
                finish()
            }
            "userNameExist" -> {
                // The user name field is shaken and marked, and the rest of the form is kept so
                // only the name needs changing.
                Animations.shake(activityRef, edtUserName)
                edtUserName.showErrorRes(R.string.user_name_taken)
                bottomView.showCenterTextAsync()
            }
            "errorInServer" -> {
                AppUtils.showMessage(getString(R.string.server_error))
                bottomView.showCenterTextAsync()
            }
            else -> {
                AppUtils.showMessage(getString(R.string.error_try_again))
                bottomView.showCenterTextAsync()
            }
        }
    }

    private fun handleSignUpError(error: VolleyError) {
        hideWaitAnimated()
        AppUtils.handleRequestError(error)
        bottomView.showCenterTextAsync()
    }
}
