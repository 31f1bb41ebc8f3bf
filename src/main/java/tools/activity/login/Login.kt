/*
 * Keeps the signed-in user's user name, password, shop code, store name, token and marketer flag
 * in the preferences from PremiumManager, plus a Gson JSON list of saved accounts under
 * "LogedAccounts". The property accessors call the same getter and setter functions, so both forms
 * read and write the same keys. logout removes the current user from the saved list, clears every
 * credential key, and resets permissions, premium and the database. It then either restores the
 * first remaining account and opens ActivityViewAccount, or finishes the activity and opens
 * ActivityMustLogin. loadUserImage either downloads a newer profile image or shows the cached
 * file.
 */
package tools.activity.login

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView

import app.adin.supermarket.R

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions

import java.io.File

import tools.AppUtils
import tools.MyAsynTaskNew
import tools.DB.DatabaseManager
import tools.activity.ActivityMustLogin
import tools.activity.ActivityRoot
import tools.activity.ActivityShowImage
import tools.activity.buy.PremiumManager

object Login {

    // Property forms of the getters/setters below (callers use both forms).
    var userName: String
        @JvmName("userNameValue") get() = getUserName()
        @JvmName("userNameAssign") set(value) = setUserName(value)
    var password: String
        @JvmName("passwordValue") get() = getPassword()
        @JvmName("passwordAssign") set(value) = setPassword(value)
    var shopCode: String
        @JvmName("shopCodeValue") get() = getShopCode()
        @JvmName("shopCodeAssign") set(value) = setShopCode(value)
    var token: String
        @JvmName("tokenValue") get() = getToken()
        @JvmName("tokenAssign") set(value) = setToken(value)
    var storeName: String
        @JvmName("storeNameValue") get() = getStoreName()
        @JvmName("storeNameAssign") set(value) = setStoreName(value)
    /**
     * logAsMarketer and isLogAsMarketer are two names for the same "log_as_marketer" flag.
     */
    var logAsMarketer: Boolean
        get() = isLogAsMarketer()
        @JvmName("logAsMarketerAssign") set(value) = setLogAsMarketer(value)
    var isLogAsMarketer: Boolean
        @JvmName("isLogAsMarketerValue") get() = isLogAsMarketer()
        @JvmName("isLogAsMarketerAssign") set(value) = setLogAsMarketer(value)
    val accounts: ArrayList<Account>
        @JvmName("accountsValue") get() = getAccounts()
    val accountCount: Int
        @JvmName("accountCountValue") get() = getAccountCount()
    val isLoggedIn: Boolean
        @JvmName("isLoggedInValue") get() = isLoggedIn()
    val isQuest: Boolean
        @JvmName("isQuestValue") get() = isQuest()
    /**
     * This is the stored user name, so it stays empty after logout until another account is
     * restored.
     */
    val currentUserKey: String
        get() = getUserName()

    fun addAccount(
        userName: String?,
        pass: String,
        shop_code: String,
        token: String,
        marketer: Boolean
    ) {
        // A null name is dropped without saving anything.
        if (userName == null) return

        // The new account goes first, ahead of the saved ones, and duplicates are not checked.
        // Example: saved [b, c], add a gives [a, b, c]; adding b again gives [b, b, c]. The first
        // entry is the one logout falls back to.
        val accounts = arrayListOf<Account>()
        accounts.add(Account(userName, pass, shop_code, token, marketer))
        accounts.addAll(getAccounts())

        saveAccounts(accounts)
    }

    fun getAccounts(): ArrayList<Account> {

        // Prepending "" makes the result a String; a key that was never written gives the empty
        // default, so the else branch returns a new empty list.
        val accountsJson: String = "" + PremiumManager.getPrefs().getPrefString(
            "LogedAccounts",
            ""
        )

        if (accountsJson.isNotEmpty()) {
            // The TypeToken carries the generic element type, so Gson builds Account objects
            // instead of untyped maps.
            val type = object : TypeToken<ArrayList<Account>>() {}.type
            val accounts: List<Account> = GsonBuilder().create().fromJson(accountsJson, type)

            return accounts as ArrayList<Account>
        } else {
            return arrayListOf()
        }

    }

    /**
     * Each getter returns the empty string when its key was never written or was cleared by
     * logout.
     */
    fun getPassword(): String {
        return "" + PremiumManager.getPrefs().getPrefString(
            "LogedPassword",
            ""
        )
    }

    fun getShopCode(): String {
        return "" + PremiumManager.getPrefs().getPrefString(
            "LogedShopCode",
            ""
        )
    }

    fun getStoreName(): String {
        return "" + PremiumManager.getPrefs().getPrefString(
            "LogedStoreName",
            ""
        )
    }

    fun getUserName(): String {
        return "" + PremiumManager.getPrefs().getPrefString(
            "LogedUserName",
            ""
        )
    }

    fun getToken(): String {
        return PremiumManager.getPrefs().getPrefString(
            "LogedToken",
            ""
        )
    }


    /**
     * True only for the exact name "Quest", the name loginAsQuest writes.
     */
    fun isQuest(): Boolean {
        return getUserName() == "Quest"
    }


    /**
     * Both name and password must be non-empty; loginAsQuest sets both, so the "Quest" user also
     * counts as logged in.
     */
    fun isLoggedIn(): Boolean {
        return getUserName().isNotEmpty() &&
                getPassword().isNotEmpty()
    }


    fun isLogAsMarketer(): Boolean {
        return PremiumManager.getPrefs().getPrefBoolean(
            "log_as_marketer",
            false
        )
    }


    /**
     * Each setter writes the single key that the matching getter reads.
     */
    fun setUserName(username: String) {
        PremiumManager.getPrefs().getPrefEditor().putString(
            "LogedUserName", username
        ).apply()
    }

    fun setPassword(password: String) {
        PremiumManager.getPrefs().getPrefEditor().putString(
            "LogedPassword", password
        ).apply()
    }


    fun setShopCode(store_code: String) {
        PremiumManager.getPrefs().getPrefEditor().putString(
            "LogedShopCode", store_code
        ).apply()
    }


    fun setStoreName(storeName: String) {
        PremiumManager.getPrefs().getPrefEditor().putString(
            "LogedStoreName", storeName
        ).apply()
    }

    fun setToken(token: String) {
        PremiumManager.getPrefs().getPrefEditor().putString(
            "LogedToken", token
        ).apply()
    }


    fun setLogAsMarketer(logAsMarketer: Boolean) {
        PremiumManager.getPrefs().getPrefEditor().putBoolean(
            "log_as_marketer", logAsMarketer
        ).apply()
    }


    /**
     * Deserializes the whole stored list on every call.
     */
    fun getAccountCount(): Int {
        return getAccounts().size

    }

    /**
     * Exact, case-sensitive match on user name; returns on the first hit.
     */
    fun hasAccount(userName: String): Boolean {
        getAccounts().forEach {
            if (it.userName == userName) {
                return true
            }

        }
        return false
    }


    /**
     * Writes the fixed "Quest" name and password, so both isQuest and isLoggedIn become true. The
     * store name comes from a string resource through ActivityRoot.currentActivity, which must be
     * set by then. Shop code and token are left as they were.
     */
    fun loginAsQuest() {

        setUserName("Quest")
        setPassword("Quest")
        setStoreName(ActivityRoot.currentActivity.getString(R.string.quest_user))
        setLogAsMarketer(false)
        PremiumManager.resetPremium()

    }

    fun logout(activity: Activity) {
        // Sync is stopped before the current user's credentials are cleared.
        G.getSync().stop()

        //----remove old user from accounts list-----
        val oldUser = getUserName()
        val oldAccounts = getAccounts()
        // Only the first entry with the current name is removed; the break ends the loop right
        // after the removal.
        for (account in oldAccounts) {
            if (account.userName == oldUser) {
                oldAccounts.remove(account)
                break
            }
        }
        saveAccounts(oldAccounts)

        // The user name is cleared through G.getPrefs() here and again through setUserName below.
        G.getPrefs()
            .edit()
            .putString(
                "LogedUserName",
                ""
            )
            .apply()

        setStoreName("")
        setUserName("")
        setPassword("")
        setShopCode("")
        setStoreName("")
        setToken("")
        setLogAsMarketer(false)
        Permissions.resetPermissions()
        PremiumManager.resetPremium()

        // Clears the database that G holds.
        G.setDatabase(null)

        // Example: saved [a, b]; logging out a leaves [b], so b's credentials are restored and
        // ActivityViewAccount opens. If a was the only account, the list is empty and the
        // must-login screen opens. The store name is not restored and stays empty.
        if (getAccountCount() > 0) {

            setUserName(getAccounts()[0].userName)
            setPassword(getAccounts()[0].pass)
            setShopCode(getAccounts()[0].shop_code)

            setToken(getAccounts()[0].token)

            // The flag is only written when true, because it was already reset to false above.
            if (getAccounts()[0].marketer) {
                Permissions.resetPermissions()
                setLogAsMarketer(true)
            }

            if (!File(G.getUsersDir() + getUserName()).exists()) {
                G.createUserDirs(getUserName())
            }

            activity.startActivity(
                Intent(activity, ActivityViewAccount::class.java)
            )
        } else {
            activity.finish()
            activity.startActivity(
                Intent(
                    activity,
                    ActivityMustLogin::class.java
                )
            )
        }


    }//logout

    /**
     * Replaces the whole stored list; an empty list is stored as "[]", which getAccounts reads
     * back as empty.
     */
    fun saveAccounts(accounts: ArrayList<Account>) {

        val gson = Gson()
        val json = gson.toJson(accounts)

        PremiumManager.getPrefs()
            .getPrefEditor()
            .putString("LogedAccounts", json)
            .apply()
    }

    /**
     * The constructor field names are the ones Gson stores; password, shopCode and isMarketer are
     * read-only aliases for them.
     */
    class Account(
        val userName: String,
        val pass: String,
        val shop_code: String,
        val token: String,
        val marketer: Boolean
    ) {
        val password: String get() = pass
        val shopCode: String get() = shop_code
        val isMarketer: Boolean get() = marketer
    }


    /**
     * Set by the download block in loadUserImage and read by its completion block, so it holds the
     * most recent download result.
     */
    var cacheDir: File? = null

    fun loadUserImage(
        activity: Activity,
        img: ImageView,
        clickable: Boolean, username: String = ""
    ) {
        // Marketers get no image at all; the no-media step at the end is skipped too.
        if (isLogAsMarketer()) return
        var userName = username
        if (userName.isEmpty()) {
            userName = getUserName()
        }
        // Both timestamps are keyed by user name and default to 0, so a user with no record takes
        // the cached-file branch.
        val lastEditTimeMilli =
            G.getPrefs().getLong(
                userName + "imgEditTimeMilli",
                0
            )

        val lastSyncTimeMilli =
            G.getPrefs().getLong(
                userName + "lastSyncProfileImage",
                0
            )

        // the image was edited after the last sync: fetch it again
        if (lastEditTimeMilli > lastSyncTimeMilli) {

            // Example: edit time 5000, sync time 3000, so the image is downloaded. Afterward the
            // sync time becomes the current time, so the next call uses the cached file.
            val url =
                "http://www.store-host.example/app/supermarket/login/userImages/" + userName + ".jpg"
            // The first block downloads the file; the second then records the sync time and copies
            // the file.
            MyAsynTaskNew({
                cacheDir = AppUtils.downloadFile(activity, url)
            }) {
                // The sync time is recorded even when the download returned null.
                G.getPrefs()
                    .edit()
                    .putLong(
                        userName + "lastSyncProfileImage", System.currentTimeMillis()
                    )
                    .apply()
                if (null != cacheDir) {
                    // The current user's image is copied into the image directory under the
                    // profile image name, and any other user's into their own users folder. The
                    // ImageView is not updated on this path.
                    AppUtils.copyFile(
                        cacheDir!!, if (userName == getUserName()) File(
                            G.getImageDir() + "/" + G.getProfileImageName()
                        ) else File(G.getUsersDir() + userName + "/image/profile.jpg")
                    )
                }
            }
        } else {

            val usrImgFile = File(G.getUsersDir() + userName + "/image/profile.jpg")

            if (usrImgFile.exists()) {
                img.setImageBitmap(BitmapFactory.decodeFile(usrImgFile.absolutePath))
                // The click handler is attached only when the file exists and clickable is true.
                if (clickable) {
                    img.setOnClickListener { view ->
                        openProfileImage(activity, view)
                    }
                }

            }
        }
        // Runs after either branch, but never for marketers because of the early return.
        DatabaseManager.createNoMediaFile(activity, G.getUserDir())


    }

    private fun openProfileImage(
        activity: Activity,
        view: View
    ) {


        // Opens the viewer on the shared image directory rather than on the per-user path loaded
        // above.
        ActivityShowImage.start(
            activity, G.getImageDir(),
            "profile",
            100000
        )
    }
}

// Login
