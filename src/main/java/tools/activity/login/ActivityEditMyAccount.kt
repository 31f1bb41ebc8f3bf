/*
 * Loads the signed-in user's account from the server, lets the user edit name, password, mobile
 * and photo, and posts the changes back. onCreate builds the form inside lytAll and calls
 * loadAccount with the credentials held in Login. onAccountLoaded fills the fields and only then
 * attaches the save listener. submitForm validates the input, detaches the listener and sends an
 * EditAccountRequest; the response then either finishes with RESULT_OK or reattaches the listener.
 * A photo cropped with UCrop arrives through onActivityResult and reaches the server as base64
 * inside the edit request.
 */
package tools.activity.login

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.yalantis.ucrop.UCrop
import ir.zallemex.supermarket.G
import tools.AppUtils
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyEditText
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView

/**
 * Activity dedicated to let user edit his/her account information like name, password and mobile
 *
 */
class ActivityEditMyAccount : ActivityRoot(), View.OnClickListener {
    lateinit var txtUserName: StatusTextView
    lateinit var edtName: MyEditText
    lateinit var edtPass: MyEditText
    lateinit var edtMobile: MyEditText
    lateinit var imgUser: ImageView
    lateinit var lytAll: LinearLayout
    lateinit var btnSignIn: View
    /**
     * Copied from Login in onCreate. EditAccountRequest reads userName from here but takes the
     * current password straight from Login.
     */
    lateinit var userName: String
    lateinit var password: String
    /**
     * Loading dialog for the account read, kept so that both the success and the error callback
     * can dismiss it.
     */
    private var dialog: Dialog? = null
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful UCrop result is handled. A cancelled crop or any other request code
        // leaves the current image and bitmap unchanged.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            data ?: return
            val resultUri = UCrop.getOutput(data)
            photoSelected = true
            // The cropped bitmap is kept so the next edit request encodes it and a successful edit
            // saves it locally.
            bitmap = MediaStore.Images.Media.getBitmap(
                contentResolver, resultUri
            )
            imgUser.setImageBitmap(bitmap)
        }
    }

    private fun loadAccount(userName: String, password: String) {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showStringResToast(R.string.conection_error)
            return
        }
        dialog = AppUtils.showLoadingDialog(this)

        val loadAccountRequest = ReadAccountRequest(
            userName, password, accountUrl, { response: String -> onAccountLoaded(response) }
        ) { error -> onAccountLoadError(error) }
        // 10 s timeout, one retry and backoff multiplier 1, so the second attempt keeps the same
        // timeout.
        loadAccountRequest.retryPolicy = DefaultRetryPolicy(
            10000, 1, 1f
        )
        G.instance.addToQueue(loadAccountRequest, "")

    }

    private fun onAccountLoaded(response: String) {
        AppUtils.dismissSafely(dialog)
        val result = AppUtils.parseJsonObject(response)
        val name = result.getString("name")
        val userName = result.getString("userName")
        val password = result.getString("password")
        val mobile = result.getString("mobile")
        txtUserName.setText(userName)
        edtName.setText(name)
        edtPass.setText(password)
        edtMobile.setText(mobile)
        // The save listener is attached only after the account has loaded, so the form cannot be
        // submitted before the server answers.
        btnSignIn.setOnClickListener(this)
        Login.loadUserImage(
            this, imgUser, false
        )
    }

    private fun onAccountLoadError(volleyError: VolleyError) {
        AppUtils.dismissSafely(dialog)
        AppUtils.handleRequestError(volleyError)
    }

    private fun onEditResponse(newPass: String, newName: String, response: String?) {
        hideWaitAnimated()
        // The server answers with a plain status word rather than JSON. Any word other than the
        // three known ones is treated as a generic failure.
        when (response) {
            "editSuccessful" -> {
                // Login is updated with the new values so later requests authenticate with the new
                // password.
                Login.password = newPass
                Login.storeName = newName
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
                // The photo is written under the profile image name only after the server accepts
                // the edit.
                bitmap?.run {

                    val imageName = G.profileImageName
                    AppUtils.saveBitmapToFile(bitmap!!, G.imageDir + imageName)
                }
            }

            "userNotExist" -> {
                AppUtils.showStringResToast(R.string.error_user_name_not_found)
                // Each failure path reattaches the listener that submitForm removed, so the user
                // can try again.
                btnSignIn.setOnClickListener(this)
            }

            "errorInServer" -> {
                AppUtils.showMessage(getString(R.string.server_error))
                btnSignIn.setOnClickListener(this)
            }

            else -> {
                AppUtils.showStringResToast(R.string.error_try_again)
                btnSignIn.setOnClickListener(this)
            }
        }
    }

    private fun onEditError(volleyError: VolleyError) {
        hideWaitAnimated()
        AppUtils.handleRequestError(volleyError)
        btnSignIn.setOnClickListener(this)
    }

    class EditAccountRequest(
        private val name: String,
        private val account: ActivityEditMyAccount,
        private val pass: String,
        private val mobile: String,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): Map<String, String> {
            val result = AppUtils.getCommonParams()
            result["action"] = "edit"
            // The empty-string concatenations make each value a String for the parameter map.
            result["name"] = "" + name
            result["email"] = ""
            result["userName"] = "" + account.userName
            // The password currently stored in Login identifies the user, while pass carries the
            // new one from the form.
            result["password"] = "" + Login.password
            result["pass"] = "" + pass
            result["mobile"] = "" + mobile
            // Volley calls getParams while building the request body. The image timestamp is
            // therefore stored when the request is sent, whether or not the server then accepts
            // the edit.
            account.bitmap?.let { bitmap ->
                result["base64string"] = AppUtils.bitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 80)
                G.prefs.edit().putLong(
                    Login.userName + "imgEditTimeMilli", System.currentTimeMillis()
                ).apply()
            }
            return result
        }

    }

    class ReadAccountRequest(
        private val userName: String,
        private val password: String,
        url: String,
        listener: Response.Listener<String>,
        errorListener: Response.ErrorListener
    ) : StringRequest(Request.Method.POST, url, listener, errorListener) {
        override fun getParams(): Map<String, String> {

            val result = AppUtils.getCommonParams()
            result["action"] = "readMyAccount"
            result["userName"] = "" + userName
            result["password"] = "" + password
            return result
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)

        setTitleText(getString(R.string.profile_edit))
        setFabTextRes(R.string.ic_lin_save)
        btnSignIn = findViewById(R.id.fab)

        lytAll = findViewById(R.id.lytAll)
        val txtRight = findViewById<View>(R.id.txtRight)
        txtRight.visibility = View.INVISIBLE

        userName = Login.userName
        password = Login.password

        disableSwipe()
        imgUser = MyImageView(activityRef, lytAll, onClick = {
            PopUps.showImportImagePopup(this@ActivityEditMyAccount)
        }).img
        edtName =
            MyEditText(
                activityRef,
                lytAll,
                hintDescText = getString(R.string.shop_name),
                singleLine = true
            )
        txtUserName = StatusTextView(
            activityRef, lytAll, descText = getString(R.string.user_name)
        )
        txtUserName.mainTextView.tag = "en"
        edtPass = MyEditText(
            activityRef,
            lytAll,
            hintDescText = getString(R.string.password),
            singleLine = true,
        )
        edtPass.editText.tag = "en"
        edtPass.editText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        edtMobile = MyEditText(
            activityRef,
            lytAll,
            hintDescText = getString(R.string.phone_number),
            singleLine = true,
            inputType = MyEditText.TYPE_PHONE,
        )
        // The account is fetched every time the activity is created, and the fields stay empty
        // until the response arrives.
        loadAccount(userName, password)
        AppUtils.applyEdgeToEdge(window.decorView as ViewGroup)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.fab -> submitForm()
        }
    }

    fun submitForm() {
        var cancel = false
        val name = edtName.getString()
        val pass = edtPass.getString()
        val mobile = edtMobile.getString()
        // The checks form one else-if chain, so only the first problem is shown. For example, a
        // two-letter name reports the length error and the password is not checked at all. The
        // mobile number is not validated here.
        if (name.isEmpty()) {
            cancel = true
            edtName.showErrorAnimated(getString(R.string.name_empty))

        } else if (name.length < 3) {
            cancel = true
            edtName.showErrorRes(R.string.name_atlest_3_char)

        } else if (pass.isEmpty()) {
            cancel = true
            edtPass.showErrorRes(R.string.password_empty)
        } else if (pass.length < 5) {
            cancel = true
            edtPass.showErrorRes(R.string.password_atlest_5_char)
        }

        if (!cancel) {
            showWaitAnimated()
            // Detached so that repeated taps cannot queue a second edit while this one is pending.
            btnSignIn.setOnClickListener(null)
            if (!AppUtils.isNetworkConnected()) {
                AppUtils.showStringResToast(R.string.conection_error)
                btnSignIn.setOnClickListener(this)
                hideWaitAnimated()
                return
            }

            val editAccountRequest = EditAccountRequest(
                name, this, pass, mobile, accountUrl, { response: String ->
                    onEditResponse(
                        pass, name, response
                    )
                }
            ) { error -> onEditError(error) }
            // 15 s timeout, longer than the account read, with one retry and backoff multiplier 1.
            editAccountRequest.retryPolicy = DefaultRetryPolicy(
                15000, 1, 1f
            )
            G.instance.addToQueue(editAccountRequest, "")

        }
    }

    /**
     * Initialized at construction, so it is set before onCreate runs even though it is declared at
     * the end of the class.
     */
    private var accountUrl: String = "https://www.shop-backend.example/app/supermarket/login/action.php"
}
