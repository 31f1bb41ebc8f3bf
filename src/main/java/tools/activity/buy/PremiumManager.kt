package tools.activity.buy

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import app.adin.supermarket.R

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions

import org.json.JSONObject

import tools.AppUtils
import tools.activity.login.Login

/**
 * Subscription state of the logged-in account. It is never decided on the device: checkPremium
 * reads the account data the server sends for readMyAccount (day_end_local, day_end_server,
 * day_end_marketer, sku and the bought modules) and keeps it in these prefs. Until the server has
 * answered, and after resetPremium, every check answers "not paid".
 * The same prefs hold the Login session fields, the marketer permissions and the PIN "loginpass".
 */
object PremiumManager {

    private const val actionUrl = "https://www.shop-server.example/app/supermarket/login/action.php"

    private const val DAY_END_LOCAL = "premium_day_end_local"
    private const val DAY_END_SERVER = "premium_day_end_server"
    private const val DAY_END_MARKETER = "premium_day_end_marketer"
    private const val SKU = "premium_sku"
    private const val STORE_COUNT = "premium_store_count"
    private const val ADVANCED_PRODUCT = "premium_advanced_product"
    private const val SHIPPING_CONTROL = "premium_shipping_control"
    private const val LAST_CHECK = "premium_last_check"

    /** A check that is not forced is skipped when the last answer is younger than this. */
    private const val CHECK_INTERVAL_MILLI = 10 * 60 * 1000L

    /** SharedPreferences with the short reads Login uses. */
    class Prefs(private val prefs: SharedPreferences) : SharedPreferences by prefs {
        fun getPrefString(key: String, defValue: String): String = prefs.getString(key, defValue) ?: defValue
        fun getPrefBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)
        fun getPrefEditor(): SharedPreferences.Editor = prefs.edit()
    }

    private var prefs: Prefs? = null
    private var prefsApp: G? = null

    /** Kept per application object, so a new one (each test starts one) never reads an old one's prefs. */
    fun getPrefs(): Prefs {
        if (prefs == null || prefsApp !== G.getApp()) {
            prefsApp = G.getApp()
            prefs = Prefs(G.getAppContext().getSharedPreferences("premium_prefs", Context.MODE_PRIVATE))
        }
        return prefs!!
    }

    private fun dayEndLocal(): Int = getPrefs().getInt(DAY_END_LOCAL, 0)
    private fun dayEndServer(): Int = getPrefs().getInt(DAY_END_SERVER, 0)
    private fun dayEndMarketer(): Int = getPrefs().getInt(DAY_END_MARKETER, 0)

    /** The sku the server reported last ("" when unpaid). */
    fun getPremiumStatus(): String = getPrefs().getPrefString(SKU, "")

    /** Gold: data kept on the server. */
    fun isPremiumServer(): Boolean = dayEndServer() > 0
    val isPremiumServer: Boolean
        @JvmName("isPremiumServerValue") get() = isPremiumServer()

    /** Silver: data kept on the device. */
    fun isPremiumLocal(): Boolean = dayEndLocal() > 0
    val isPremiumLocal: Boolean
        @JvmName("isPremiumLocalValue") get() = isPremiumLocal()

    val isPremiumServerUnlimited: Boolean
        get() = isPremiumServer() &&
                getPremiumStatus().lowercase() == G.getAppContext().getString(R.string.sku_gold_unlimite)

    fun isPremiumLocalUnlimited(): Boolean =
        isPremiumLocal() && getPremiumStatus() == G.getAppContext().getString(R.string.sku_silver_unlimite)

    fun isPremium(): Boolean = isPremiumLocal() || isPremiumServer()

    fun isUnlimited(): Boolean = isPremiumServerUnlimited || isPremiumLocalUnlimited()

    /** Any paid row of the account: gold, silver or an active marketer (employee) login. */
    fun isSubscribed(): Boolean = isPremium() || dayEndMarketer() > 0

    fun isShippingControl(): Boolean = getPrefs().getInt(SHIPPING_CONTROL, 0) == 1

    val isAdvancedProduct: Boolean
        get() = getPrefs().getInt(ADVANCED_PRODUCT, 0) == 1

    /** Stores allowed: the main store plus the extra stores bought. */
    fun getMaxStore(): Int = 1 + getPrefs().getInt(STORE_COUNT, 0)

    fun isMultiStore(): Boolean = getPrefs().getInt(STORE_COUNT, 0) > 0
    val isMultiStore: Boolean
        @JvmName("isMultiStoreValue") get() = isMultiStore()

    fun isMultiStoreEnabled(): Boolean = isMultiStore()

    /** Forgets the stored state: every check answers "not paid" until the server answers again. */
    fun resetPremium() {
        getPrefs().getPrefEditor()
            .remove(DAY_END_LOCAL)
            .remove(DAY_END_SERVER)
            .remove(DAY_END_MARKETER)
            .remove(SKU)
            .remove(STORE_COUNT)
            .remove(ADVANCED_PRODUCT)
            .remove(SHIPPING_CONTROL)
            .remove(LAST_CHECK)
            .apply()
    }

    /**
     * Asks the server for the account data and stores the subscription part of it. A marketer
     * login also gets its permissions. onChecked runs after a stored answer was updated.
     */
    fun checkPremium(force: Boolean, activity: Activity, onChecked: (() -> Unit)? = null) {
        if (!Login.isLoggedIn() || Login.isQuest()) return
        if (!AppUtils.isNetworkConnected()) return
        if (!force && System.currentTimeMillis() - getPrefs().getLong(LAST_CHECK, 0) < CHECK_INTERVAL_MILLI) return

        val userName = Login.getUserName()
        val password = Login.getPassword()

        val request = object : StringRequest(Request.Method.POST, actionUrl, Response.Listener<String> { result ->
            // The answer belongs to the account that asked; drop it if the user switched meanwhile.
            if (userName != Login.getUserName()) return@Listener
            val json = try { JSONObject(result) } catch (e: Exception) { return@Listener }
            getPrefs().getPrefEditor()
                .putInt(DAY_END_LOCAL, json.optInt("day_end_local", 0))
                .putInt(DAY_END_SERVER, json.optInt("day_end_server", 0))
                .putInt(DAY_END_MARKETER, json.optInt("day_end_marketer", 0))
                .putString(SKU, json.optString("sku", ""))
                .putInt(STORE_COUNT, json.optInt("store_count", 0))
                .putInt(ADVANCED_PRODUCT, json.optInt("advanced_product", 0))
                .putInt(SHIPPING_CONTROL, json.optInt("shipping_control", 0))
                .putLong(LAST_CHECK, System.currentTimeMillis())
                .apply()
            if (Login.isLogAsMarketer()) {
                val permissions = json.optJSONObject("permitions")
                if (permissions != null) Permissions.loadPermissions(permissions)
            }
            if (!activity.isFinishing) onChecked?.invoke()
        }, Response.ErrorListener { }) {
            override fun getParams(): MutableMap<String, String> {
                val params = AppUtils.getCommonParams()
                params["action"] = "readMyAccount"
                params["userName"] = "" + userName
                params["password"] = "" + password
                return params
            }
        }
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        G.getApp().addToQueue(request, "")
    }
}
