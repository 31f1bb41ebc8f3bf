/*
 * Builds the settings screen. onCreate reads saved values from G.prefs, SettingTable and
 * PremiumManager prefs into views and attaches listeners that write each change straight back, so
 * most settings need no separate save step. The exceptions are the currency and decimal-digit
 * fields, whose save buttons appear only after an edit. Destructive actions run as a fixed chain:
 * verifyPassword, then a confirmation popup, then a cancellable countdown on a worker thread, then
 * either local deletion or a Volley request whose plain-text reply decides what the countdown
 * dialog shows. The price increase, the database check and both server removals report through the
 * shared loadingDialog; the companion object holds the file-picker request code and a scan-type
 * popup for other activities.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import app.adin.supermarket.R
import fundacc.FundAccTable
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.rey.material.widget.CheckBox
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.invoice.utils.ActivityInvoiceSettings
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.attributes.ActivityAttributeList
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import inventory.InventoryRepository
import tools.AppUtils
import tools.BackgroundTask
import tools.CursorHelper
import tools.DB.BaseTable
import tools.DB.DatabaseManager
import tools.ExporterZIP
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.SettingTable
import tools.activity.ActivityIncorrectDB
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.Login
import tools.custom_views.MyEditText
import tools.custom_views.MyNumberPicker
import tools.custom_views.MySpinner
import tools.custom_views.ViewFactory
import tools.excel.ActivityImportPersonFromExel
import tools.excel.ActivityImportProductsFromExel
import migration.LegacyDbImporter

/**
 * Implements View.OnClickListener only for the two help texts, which are registered with this;
 * every other view gets its own lambda.
 */
class ActivitySetting : ActivityRoot(), View.OnClickListener {

    lateinit var spinViewAppTheme: MySpinner
    lateinit var edtCurency: MyEditText
    /**
     * Copy of G.currency taken in onCreate, used only to fill edtCurency; the save button reads
     * the field's current text instead.
     */
    private var curency: String = ""
    private var txtAlert: String = ""
    /**
     * Wait dialog of the current long action. Each action assigns a new one, and its completion
     * callback dismisses whatever this field holds at that moment.
     */
    private var loadingDialog: Dialog? = null
    /**
     * Result of clearLocalData, written inside the background block of removeAllHistoryOnServer
     * and read in the completion callback that runs after it.
     */
    private var isLocalDataRMoved: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        setTitleText(getString(R.string.settings))

        //بکاپ و بازگردانی
        val txtTransfer = findViewById<View>(R.id.transfer_previos_version)
        val cardView_transfer = findViewById<View>(R.id.cardview_transfer)

        // Runs the legacy database import on a worker through MyAsynTaskNew and closes the
        // non-cancellable wait dialog when it ends.
        txtTransfer.setOnClickListener { v: View? ->
            val pd = AppUtils.createWaitDialog(activityRef, false)
            MyAsynTaskNew({
                LegacyDbImporter.importData(this)
            }, {
                try {
                    // dismiss can throw when the activity's window is already gone, for example if
                    // the screen closed during the import; that case is ignored.
                    pd.dismiss()
                } catch (e: Exception) {
                }
            })
        }
        // The transfer card and the Persian-digits checkbox are hidden, although the checkbox
        // still gets its stored value and listener further down.
        cardView_transfer.visibility = View.GONE
        findViewById<View>(R.id.chkFaNumbers).visibility = View.GONE

        //invoice_settings
        findViewById<View>(R.id.invoice_settings).setOnClickListener { v: View? ->
            startActivity(
                Intent(
                    activityRef,
                    ActivityInvoiceSettings::class.java
                )
            )
        }

        // SKU attributes list
        findViewById<View>(R.id.sku_attr_setting).setOnClickListener { v: View? ->
            startActivity(Intent(activityRef, ActivityAttributeList::class.java))
        }

        spinViewAppTheme = findViewById(R.id.spinViewAppTheme)
        spinViewAppTheme.setHintAndDescText(getString(R.string.app_theme))
        spinViewAppTheme.setArray(MySpinner.themeItems())
        // Position and stored value are the same number: 0 day, 1 night, 2 follow system. The
        // value read back below selects the spinner item, so the order of MySpinner.themeItems
        // must match. Changing the night mode can recreate the activity, which goes through the
        // overridden recreate.
        spinViewAppTheme.setOnItemClick { position: Int ->
            when (position) {
                0 ->                            //روز موقع باز کردن برنامه
                {
                    G.prefs.edit().putInt("app_theme", 0).apply()
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }

                1 ->                            //شب موقع باز کردن برنامه
                {
                    G.prefs.edit().putInt("app_theme", 1).apply()
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                2 ->                            //هماهنگ با ساعت گوشی
                {
                    G.prefs.edit().putInt("app_theme", 2).apply()
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
            }
        }

        // With nothing stored, 0 selects the day theme.
        spinViewAppTheme.setItemToShow(G.prefs.getInt("app_theme", 0))

        findViewById<View>(R.id.txtExportHelp).setOnClickListener(this)

        findViewById<View>(R.id.txtImportHelp).setOnClickListener(this)
        // The remove-all-history card needs a login; the admin check below can hide it again.
        if (Login.isLoggedIn()) {
            findViewById<View>(R.id.cardRemoveAllHistory).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.cardRemoveAllHistory).visibility = View.GONE
        }


        val txtLocal: TextView = findViewById(R.id.txtRemoveLocalDate)
        val txtServer: TextView = findViewById(R.id.txtRemoveServerDate)
        if (PremiumManager.isPremiumServer()) {
            txtServer.visibility = View.VISIBLE
        } else {
            txtServer.visibility = View.GONE
        }

        // Non-admins lose both removal texts and the remove-all-history card, overriding the login
        // and premium checks above.
        if (!Permissions.isAdmin()) {
            txtServer.visibility = View.GONE
            txtLocal.visibility = View.GONE
            findViewById<View>(R.id.cardRemoveAllHistory).visibility = View.GONE
        }

        // Each removal first passes verifyPassword, then a confirmation popup, then a countdown
        // dialog that can still be cancelled.
        txtLocal.setOnClickListener { v: View? ->
            verifyPassword {
                confirmRemoveLocalData()
            }
        }

        txtServer.setOnClickListener { v: View? ->
            verifyPassword {
                confirmRemoveLocalAndServer()
            }
        }

        // With a login the removal card's title names the account; without one the whole card is
        // hidden.
        if (Login.isLoggedIn()) {
            val txtTItle: TextView = findViewById(R.id.txtRemoveTitle)
            txtTItle.text = (getText(R.string.remove_data_for_account).toString() + " : "
                    + Login.userName)
        } else {
            findViewById<View>(R.id.cardRemoveData).visibility = View.GONE
        }

        // Runs after the first admin check, so a non-admin ends up seeing the local-removal text
        // while the server text stays hidden.
        if (!Permissions.isAdmin()) {
            txtLocal.visibility = View.VISIBLE
            txtServer.visibility = View.GONE
        }

        // txtTitle and txtBack may be missing from the layout, hence the null checks before use.
        val txtTitle = findViewById<TextView?>(R.id.txtTitle)
        if (txtTitle != null) {
            txtTitle.setText(R.string.settings)
        }

        if (findViewById<View?>(R.id.txtBack) != null) {
            val txtBack = findViewById<TextView>(R.id.txtBack)
            txtBack.setText(getText(R.string.ic_lin_back))
            findViewById<View>(R.id.txtBack).setOnClickListener { v: View? ->
                finish()
            }
        }
        findViewById<View>(R.id.lytImportProdductExcel).setOnClickListener { v: View? ->
            startActivity(
                Intent(
                    this,
                    ActivityImportProductsFromExel::class.java
                )
            )
        }
        findViewById<View>(R.id.lytImportCustomerExcel).setOnClickListener { v: View? ->
            startActivity(
                Intent(
                    this,
                    ActivityImportPersonFromExel::class.java
                )
            )
        }

        curency = G.currency

        edtCurency = findViewById(R.id.edtCurency)
        edtCurency.setHintDesc(getString(R.string.currency))
        edtCurency.setText(curency)

        // The save button exists only after addActionButton returns, so its own click lambda
        // reaches it through this var, which is set before any click can happen.
        var btnRef: View? = null
        val btn = edtCurency.addActionButton(
            getString(R.string.save),
            R.string.ic_lin_save,
            View.OnClickListener { v: View? ->
                val currency: String = edtCurency.getString()
                // An empty currency is rejected. Otherwise it is stored under the user name plus
                // "currency", e.g. user u1 gives key "u1currency", so each account keeps its own
                // value.
                if (currency.isEmpty()) AppUtils.showStringResToast(R.string.lenght_zero)
                else {
                    G.prefs.edit().putString(Login.userName + "currency", currency)
                        .apply()
                    AppUtils.showStringResToast(R.string.saved)
                    btnRef!!.visibility = View.GONE
                }
            })
        btnRef = btn
        // Hidden until the text changes, so the save button shows only when there is an edit to
        // save.
        btn.visibility = View.GONE
        edtCurency.addTextChangedCallback {
            btnRef?.visibility = View.VISIBLE
        }

        findViewById<View>(R.id.ltrIncreaseProductPrice).setOnClickListener { v: View? ->
            showIncreasePriceDialog()
        }

        // Number of decimal digits used for money, stored in SettingTable as text and defaulting
        // to 2 here; increasePrices reads the same key.
        var btn1Ref: View? = null
        val txtMonetaryNumber: String =
            getString(R.string.monetary_number_showable)
        val edtMonetary = findViewById<MyEditText>(R.id.edtMaxMonetary)
        edtMonetary.setInputType1(MyEditText.numberInputType())
        edtMonetary.setMaxLenght(1)
        edtMonetary.editText.setSingleLine(true)
        edtMonetary.setHintDesc(txtMonetaryNumber)
        edtMonetary.setText("" + SettingTable.getIntOr("max_monetary", 2))
        val btn1 = edtMonetary.addActionButton(
            getString(R.string.save),
            R.string.ic_lin_save,
            View.OnClickListener { v: View? ->
                if (edtMonetary.getInt() > 9)
                    AppUtils.showStringResToast(R.string.number_cant_abouv_9)
                else {
                    SettingTable.putString("max_monetary", "" + edtMonetary.getInt())
                    AppUtils.showStringResToast(R.string.saved)
                    btn1Ref!!.visibility = View.GONE
                }
            })
        btn1Ref = btn1
        // Same show-on-edit pattern as the currency button: hidden now, shown by the text-changed
        // callback.
        btn1!!.visibility = View.GONE
        edtMonetary.addTextChangedCallback {
            btn1Ref?.visibility = View.VISIBLE
        }

        val cardGroup = findViewById<CheckBox>(R.id.chkShowGroup)
        val cardInventory = findViewById<CheckBox>(R.id.chkShowInventory)
        val cardBuyPrice = findViewById<CheckBox>(R.id.chkShowBuyPrice)
        val cardSellPrice = findViewById<CheckBox>(R.id.chkShowSellPrice)
        val cardExpireDate = findViewById<CheckBox>(R.id.chkShowExpireDate)

        // Defaults differ per flag: group and inventory start checked, buy price, sell price and
        // expire date start unchecked.
        cardGroup.isChecked = G.prefs.getBoolean("chkShowGroup", true)
        cardInventory.isChecked = G.prefs.getBoolean("chkShowInventory", true)
        cardBuyPrice.isChecked = G.prefs.getBoolean("chkShowBuyPrice", false)
        cardSellPrice.isChecked = G.prefs.getBoolean("chkShowSellPrice", false)
        cardExpireDate.isChecked = G.prefs.getBoolean("chkShowExpireDate", false)

        // Each checkbox writes its own key on every change, without a separate save.
        cardGroup.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            G.prefs.edit().putBoolean("chkShowGroup", isChecked).apply()
        }
        cardInventory.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            G.prefs.edit().putBoolean("chkShowInventory", isChecked).apply()
        }
        cardBuyPrice.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            G.prefs.edit().putBoolean("chkShowBuyPrice", isChecked).apply()
        }
        cardSellPrice.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            G.prefs.edit().putBoolean("chkShowSellPrice", isChecked).apply()
        }
        cardExpireDate.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            G.prefs.edit().putBoolean("chkShowExpireDate", isChecked).apply()
        }

        // Checks run in order: admin permission first, then login, and only then the backup file
        // picker; onActivityResult handles a result under importRequestCode.
        findViewById<View>(R.id.lytImport).setOnClickListener { v: View? ->
            if (!Permissions.isAdmin()) {
                AppUtils.showStringResToast(R.string.no_permission)
                return@setOnClickListener
            }
            if (!Login.isLoggedIn()) {
                PopUps.showPopUpWithDefaults(
                    this,
                    getString(R.string.attention),
                    getString(R.string.first_log_ig_try_again),
                    getString(R.string.ok),
                    getString(R.string.cansel2),
                    onYes = { PopUps.openSignUp(this) }
                )
                return@setOnClickListener
            }
            ExporterZIP.pickBackupFile(this)
        }

        // Export needs only admin permission, with no login check, unlike import.
        findViewById<View>(R.id.lytExport).setOnClickListener { v1: View? ->
            if (!Permissions.isAdmin()) {
                AppUtils.showStringResToast(R.string.no_permission)
                return@setOnClickListener
            }
            ExporterZIP.startExport(this)
        }

        val checkServerBeforSaveList = findViewById<CheckBox>(R.id.chkCheckServerBeforSaveList)
        checkServerBeforSaveList.isChecked = G.prefs.getBoolean(
            "checkServerBeforSaveList",
            false
        )
        // Stores isChecked as is; both branches write the same key.
        checkServerBeforSaveList.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            if (isChecked) G.prefs.edit()
                .putBoolean("checkServerBeforSaveList", true).apply()
            else G.prefs.edit()
                .putBoolean("checkServerBeforSaveList", false).apply()
        }
        // For non-premium users the checkbox's grandparent row is hidden, which depends on the
        // checkbox sitting exactly two levels inside that row.
        if (!PremiumManager.isPremiumServer()) {
            val linear = checkServerBeforSaveList.parent.parent as View
            linear.visibility = View.GONE
        }

        //textSIze
        val textSize: Float = G.prefs.getFloat("textSize", 100f)
        val txtSample = findViewById<TextView>(R.id.txtSample)
        val numberPicker = findViewById<MyNumberPicker>(R.id.numberPicker)
        numberPicker.setRange(65.0, 150.0)
        // The dimension is in pixels; dividing by scaledDensity turns it into sp, the unit the
        // textSize setter expects. Example: a base of 12 sp at 110 percent gives 12 × 1.1 = 13.2
        // sp for the sample.
        val baseTextSize: Float = resources.getDimension(R.dimen._12sdp) /
                resources.displayMetrics.scaledDensity
        // The down and up callbacks do the same thing: scale the sample to the picker value and
        // persist that value as the new percent.
        numberPicker.setDownWork1 { oldValue: Double ->
            txtSample.textSize = (baseTextSize * (oldValue / 100)).toFloat()
            G.prefs.edit().putFloat("textSize", oldValue.toFloat()).apply()
        }
        numberPicker.setUpWork1 { newValue: Double ->
            txtSample.textSize = (baseTextSize * (newValue / 100))
                .toFloat()
            G.prefs.edit().putFloat("textSize", newValue.toFloat()).apply()
        }
        // The stored float passes through MoneyFormat.format, so the picker receives it as
        // formatted text.
        numberPicker.setValue(MoneyFormat.format(textSize.toDouble()))

        //faNumbers
        val chkFaNumber = findViewById<CheckBox>(R.id.chkFaNumbers)


        // Persian digits default to on when nothing is stored.
        chkFaNumber.isChecked = G.prefs.getBoolean("faNumbersInApp", true)
        chkFaNumber.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p1: CompoundButton?, p2: Boolean) {
                G.prefs.edit().putBoolean("faNumbersInApp", p2).apply()
            }
        })

        //pass btn set
        findViewById<View>(R.id.pass_set).setOnClickListener { v: View? ->
            showChangePasswordDialog()
        }

        //asPassChecbox
        val switchAskPass = findViewById<SwitchCompat>(R.id.switchAskPass)

        switchAskPass.isChecked = G.prefs.getBoolean("isAskPassOnOpenApp", false)
        // Either direction needs a stored password of exactly 4 characters. Without one the switch
        // is set back off and nothing is saved; with one, the new state is written only inside
        // verifyPassword's callback.
        switchAskPass.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            val txtPass: String = PremiumManager.getPrefs().getPrefString("loginpass", "")
            if (txtPass.length != 4) {
                switchAskPass.isChecked = false
                AppUtils.showStringResToast(R.string.pass_not_set)
            } else {
                verifyPassword {
                    G.prefs.edit().putBoolean("isAskPassOnOpenApp", isChecked).apply()
                }
            }
        }

        // Resetting the sync date applies only to premium server users, so the row is hidden for
        // others.
        if (!PremiumManager.isPremiumServer()) {
            findViewById<View>(R.id.lytResetServerSyncDate).visibility = View.GONE
        }
        // saveLastSyncDate runs before startSync, and the done toast comes from startSync's
        // completion callback.
        findViewById<View>(R.id.txtResetServerSyncDate).setOnClickListener { v: View? ->
            G.sync.saveLastSyncDate()
            G.sync.startSync(
                activityRef
            ) { AppUtils.showStringResToast(R.string.done) }
        }
        // isDbCorrect is set in the background block and read in the completion lambda that runs
        // after it. Whatever the check returns, the buy_sell table check and the recalculation of
        // person balances, stock and fund balances still run. A failed check opens
        // ActivityIncorrectDB instead of showing the done toast.
        findViewById<View>(R.id.lytCheckDB).setOnClickListener { v6: View? ->
            loadingDialog = AppUtils.createWaitDialog(activityRef)
            var isDbCorrect = true
            BackgroundTask({
                isDbCorrect = DatabaseManager.checkDatabase(activityRef)
                BuySellRepository.checkTable()
                Person.updateBalances()
                InventoryRepository.updateStock()
                FundAccTable.updateBalance()
            }, activityRef).start {
                AppUtils.dismissSafely(loadingDialog)
                if (!isDbCorrect) startActivity(Intent(activityRef, ActivityIncorrectDB::class.java))
                else AppUtils.showStringResToast(R.string.done)
            }
        }
        // This alert flag is kept in SettingTable, while the neighbouring checkboxes use G.prefs.
        val chkShowProductAlerts = findViewById<CheckBox>(R.id.chkShowProductAlerts)
        chkShowProductAlerts.setCheckedImmediately(
            SettingTable.getBoolean("show_product_inventory_expire_alarm")
        )
        chkShowProductAlerts.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p1: CompoundButton?, p2: Boolean) {
                SettingTable.putBoolean("show_product_inventory_expire_alarm", p2)
            }
        })
        val chkShowStatusBar = findViewById<CheckBox>(R.id.chkShowStatucBar)
        chkShowStatusBar.setCheckedImmediately(
            G.prefs.getBoolean("showStatusBar", true)
        )
        chkShowStatusBar.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            G.prefs.edit().putBoolean("showStatusBar", isChecked).apply()
        }
        val chkFastMode = findViewById<CheckBox>(R.id.chkFastMode)
        chkFastMode.setCheckedImmediately(G.prefs.getBoolean("isFastMode", false))
        chkFastMode.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(p1: CompoundButton?, p2: Boolean) {
                G.prefs.edit().putBoolean("isFastMode", p2).apply()
            }
        })

        val chkRunAnimations = findViewById<CheckBox>(R.id.chkRunAnimations)
        chkRunAnimations.setCheckedImmediately(G.prefs.getBoolean("RunAnimations", true))
        // Besides the preference, G is told at once, so the change applies without reopening the
        // app.
        chkRunAnimations.setOnCheckedChangeListener { button: CompoundButton?, isChecked: Boolean ->
            G.prefs.edit().putBoolean("RunAnimations", isChecked).apply()
            G.setRunAnimations(isChecked)
        }

        // Same chain as the other removals: password, then a warning popup, then
        // countdownRemoveAllHistory.
        findViewById<View>(R.id.txtRemoveAllHistory).setOnClickListener { v1: View? ->
            verifyPassword {
                PopUps.showPopUpWithDefaults(
                    activityRef,
                    getString(R.string.attention),
                    getString(R.string.remove_all_history_popup_desc),
                    getString(R.string.conttinue),
                    getString(R.string.cansel),
                    onYes = { countdownRemoveAllHistory() }
                )
            }
        }

        // Runs last, after every listener and value is in place on the inflated layout.
        AppUtils.applyFontsToViews(window.decorView as ViewGroup)
    }

    /**
     * Replaces the default in-place recreate with finish, a fresh start of the same intent and a
     * fade, so a theme change reloads this screen with that animation.
     */
    override fun recreate() {
        finish()
        startActivity(getIntent())
        overridePendingTransition(R.anim.fade_in_by_alpha, R.anim.fade_out)
    }

    // Counts down and then removes all history on the server and locally
    fun countdownRemoveAllHistory() {
        // Reuses the generic popup layout: the description and the no card are hidden, and txtYes
        // becomes the only button, labelled cancel.
        val view: View = layoutInflater.inflate(R.layout.popup, null)
        val dialog: Dialog = PopUps.createDialog(this, view)
        if (!isFinishing()) dialog.show()

        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        txtTitle.tag = ""
        view.findViewById<View>(R.id.txtDesc).visibility = View.GONE
        view.findViewById<View>(R.id.cardNo).visibility = View.GONE
        val txtYes: TextView = view.findViewById(R.id.txtYes)
        txtYes.setText(R.string.cansel2)
        txtTitle.setText(R.string.remove_after_time)
        val isCanselLocalCountDown = AtomicBoolean(false)
        // countdown and isCanselLocalCountDown are local to this dialog, so another countdown
        // cannot reset or cancel them.
        var countdown = 10
        // Below API 23 a note asks the user to reopen the app, which matches the System.exit after
        // success on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val txtDesc: TextView = view.findViewById(R.id.txtDesc)
            txtDesc.setText(R.string.after_prosec_end_open_app_again)
            txtDesc.visibility = View.VISIBLE
        }
        txtTitle.gravity = Gravity.CENTER
        // Counts from 10 down to 1, one tick per second, on a worker thread, posting each title
        // change through runOnUiThread. Values 4 and above are shown with wrapWithB, 3 to 1 with
        // formatHtmlText. The flag is checked at the start of each tick and again after the loop,
        // so a cancel during the last sleep still prevents the removal.
        Thread {
            try {
                do {
                    if (isCanselLocalCountDown.get()) return@Thread
                    if (countdown < 4) runOnUiThread {
                        txtTitle.text = Html.fromHtml(
                            getString(R.string.remove_after_time) + " :   "
                                    + AppUtils.formatHtmlText("" + countdown, true, true)
                                    + "   " + getString(R.string.secound)
                        )
                    }
                    else runOnUiThread {
                        txtTitle.text = Html.fromHtml(
                            getString(R.string.remove_after_time) + " :   "
                                    + AppUtils.wrapWithB("" + countdown)
                                    + "   " + getString(R.string.secound)
                        )
                    }
                    Thread.sleep(1000)
                    countdown--
                } while (countdown > 0)
                if (!isCanselLocalCountDown.get()) runOnUiThread {
                    // The dialog's root view is handed on so the server reply can rewrite the same
                    // dialog's title and button.
                    removeAllHistoryOnServer(view as ViewGroup)
                }
            } catch (e: InterruptedException) {
            }
        }.start()

        // Cancel closes the dialog and sets the flag; the worker sees it at its next check, up to
        // one second later.
        txtYes.setOnClickListener {
            dialog.dismiss()
            isCanselLocalCountDown.set(true)
        }
        AppUtils.applyFontsToViews(view as ViewGroup)
    }

    /**
     * Posts a RemoveAllHistoryRequest and acts on the reply text. On "successful" the local
     * transaction tables are cleared in the background; "error" and "user_not_found" only change
     * the dialog's title and button.
     */
    fun removeAllHistoryOnServer(viewGroup: ViewGroup) {
        loadingDialog = AppUtils.createWaitDialog(this)
        val stringRequest = RemoveAllHistoryRequest(
            "https://api.shopapp.example/app/supermarket/add_to_server.php",
            Response.Listener<String> { response ->
                AppUtils.dismissSafely(loadingDialog)
                // A reply other than these three only closes the wait dialog, leaving the
                // countdown dialog unchanged.
                when (response) {
                    "successful" -> {
                        loadingDialog = AppUtils.createWaitDialog(activityRef)
                        BackgroundTask({
                            // The server side is already cleared at this point; the local tables
                            // are emptied off the main thread.
                            isLocalDataRMoved = clearLocalData()
                        }, activityRef).start {
                            G.sync.saveLastSyncDate()
                            AppUtils.dismissSafely(loadingDialog)
                            val txtTitle: TextView = viewGroup.findViewById(R.id.txtTitle)
                            txtTitle.text = getString(R.string.prosess_succsess)
                            val txtYes: TextView = viewGroup.findViewById(R.id.txtYes)
                            txtYes.setText(R.string.ok)
                            G.setDatabase(null)
                            // When the local part did not report success, an extra note is added
                            // under the success title.
                            if (!isLocalDataRMoved) {
                                txtTitle.append(
                                    ("\n    \n    "
                                            + getString(R.string.remove_all_history_from_local_error)
                                            + "\n    ").trimIndent()
                                )
                            }
                            // Below API 23 the process exits after success, as the note in the
                            // countdown dialog told the user.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                finish()
                                System.exit(0)
                            }
                        }
                    }

                    "error" -> {
                        val txtTitle: TextView = viewGroup.findViewById(R.id.txtTitle)
                        txtTitle.text = getString(R.string.error_retry)
                        val txtYes: TextView = viewGroup.findViewById(R.id.txtYes)
                        txtYes.setText(R.string.ok)
                    }

                    "user_not_found" -> {
                        val txtTitle: TextView = viewGroup.findViewById(R.id.txtTitle)
                        txtTitle.text = getString(R.string.account_not_found)
                        val txtYes: TextView = viewGroup.findViewById(R.id.txtYes)
                        txtYes.setText(R.string.ok)
                    }
                }
            },
            Response.ErrorListener { error ->
                AppUtils.handleRequestError(error)
                AppUtils.dismissSafely(loadingDialog)
            }
        )
        // A 35 second timeout with one retry. With multiplier 1.0, Volley doubles the timeout for
        // the retry, so the second attempt waits up to 70 seconds.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            35000,
            1,
            1.0f
        )
        // Adds the request to the app's shared queue with an empty tag.
        G.app.addToQueue(stringRequest, "")
    }

    /**
     * Local-only removal: the same countdown as the server flows, but starting at 6. It deletes
     * the user's local data through G.deleteUser without contacting the server.
     */
    fun countdownRemoveLocal() {
        val view: View = layoutInflater.inflate(R.layout.popup, null)
        val dialog: Dialog = PopUps.createDialog(this, view)
        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        if (!isFinishing()) dialog.show()

        view.findViewById<View>(R.id.txtDesc).visibility = View.GONE
        view.findViewById<View>(R.id.cardNo).visibility = View.GONE
        val txtYes = view.findViewById<TextView>(R.id.txtYes)
        txtYes.setText(R.string.cansel2)
        txtTitle.setText(R.string.remove_after_time)
        val isCanselLocalCountDown = AtomicBoolean(false)
        // Six ticks of one second: 6, 5 and 4 in bold, then 3, 2 and 1 highlighted.
        var countdown = 6
        txtTitle.gravity = Gravity.CENTER
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val txtDesc: TextView = view.findViewById(R.id.txtDesc)
            txtDesc.setText(R.string.after_prosec_end_open_app_again)
            txtDesc.visibility = View.VISIBLE
        }
        Thread {
            try {
                do {
                    if (isCanselLocalCountDown.get()) return@Thread
                    if (countdown < 4) runOnUiThread {
                        txtTitle.text = Html.fromHtml(
                            getString(R.string.remove_after_time) + " :   "
                                    + AppUtils.formatHtmlText("" + countdown, true, true)
                                    + "   " + getString(R.string.secound)
                        )
                    }
                    else runOnUiThread {
                        txtTitle.text = Html.fromHtml(
                            getString(R.string.remove_after_time) + " :   "
                                    + AppUtils.wrapWithB("" + countdown)
                                    + "   " + getString(R.string.secound)
                        )
                    }
                    Thread.sleep(1000)
                    countdown--
                } while (countdown > 0)
                // The flag is checked again after the last sleep, so cancelling at the final
                // second still stops the deletion.
                if (!isCanselLocalCountDown.get()) runOnUiThread {
                    // The user's folder is deleted only if it exists; the success text is shown
                    // either way.
                    if (File(G.usersDir + Login.userName).exists()) G.deleteUser(Login.userName)
                    G.sync.saveLastSyncDate()
                    txtTitle.text = getString(R.string.prosess_succsess)
                    val txtYes2: TextView = view.findViewById(R.id.txtYes)
                    txtYes2.setText(R.string.ok)
                    G.setDatabase(null)
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        finish()
                        System.exit(0)
                    }
                }
            } catch (e: InterruptedException) {
            }
        }.start()

        view.findViewById<View>(R.id.txtYes).setOnClickListener { v: View? ->
            dialog.dismiss()
            isCanselLocalCountDown.set(true)
        }
        AppUtils.applyFontsToViews(view as ViewGroup)
    }

    //متن حذف سوابق از گوشی
    fun confirmRemoveLocalData() {
        // Uses the popup defaults for the button texts; only confirming starts the countdown.
        PopUps.showPopUpWithDefaults(
            this,
            getString(R.string.attention),
            getString(R.string.alert_remove_local_data),
            onYes = { countdownRemoveLocal() }
        )
    }

    /**
     * Empties the transaction tables but leaves the product and person tables alone. It then
     * recalculates person balances, stock and fund balances so they match the empty history, and
     * clears BaseTable's cache so rows read earlier are not served again. It returns true when it
     * finishes; a failing statement throws instead of returning false.
     */
    fun clearLocalData(): Boolean {
        G.database.execSQL("Delete From buy_sell")
        G.database.execSQL("Delete From pay_recive")
        G.database.execSQL("Delete From in_out")
        G.database.execSQL("Delete From cost")
        G.database.execSQL("Delete From cheque")
        G.database.execSQL("Delete From deposit")
        G.database.execSQL("Delete From withdrawal")
        G.database.execSQL("Delete From back_buy_sell")
        Person.updateBalances()
        InventoryRepository.updateStock()
        FundAccTable.updateBalance()
        BaseTable.clearCache()
        return true
    }

    /**
     * Posts a RemoveAllDataRequest. On success the whole local user is removed, both its folder
     * and its remembered login, not only the tables. The retry policy and reply handling are the
     * same as for the history removal.
     */
    fun removeAllDataOnServer(viewGroup: ViewGroup) {
        loadingDialog = AppUtils.createWaitDialog(this)
        val stringRequest = RemoveAllDataRequest(
            "https://api.shopapp.example/app/supermarket/add_to_server.php",
            Response.Listener<String> { response ->
                AppUtils.dismissSafely(loadingDialog)
                when (response) {
                    "successful" -> {
                        // The database reference is cleared before the user's folder is deleted.
                        G.setDatabase(null)
                        // Deleting and forgetting the user happen only when the user's folder
                        // exists.
                        if (File(G.usersDir + Login.userName).exists()) {
                            G.deleteUser(Login.userName)
                            G.forgetUser(Login.userName)
                        }
                        G.sync.saveLastSyncDate()
                        val txtTitle: TextView = viewGroup.findViewById(R.id.txtTitle)
                        txtTitle.text = getString(R.string.prosess_succsess)
                        val txtYes: TextView = viewGroup.findViewById(R.id.txtYes)
                        txtYes.setText(R.string.ok)
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            finish()
                            System.exit(0)
                        }
                    }

                    "error" -> {
                        val txtTitle: TextView = viewGroup.findViewById(R.id.txtTitle)
                        txtTitle.text = getString(R.string.error_retry)
                        val txtYes: TextView = viewGroup.findViewById(R.id.txtYes)
                        txtYes.setText(R.string.ok)
                    }

                    "user_not_found" -> {
                        val txtTitle: TextView = viewGroup.findViewById(R.id.txtTitle)
                        txtTitle.text = getString(R.string.account_not_found)
                        val txtYes: TextView = viewGroup.findViewById(R.id.txtYes)
                        txtYes.setText(R.string.ok)
                    }
                }
            },
            Response.ErrorListener { error ->
                AppUtils.handleRequestError(error)
                AppUtils.dismissSafely(loadingDialog)
            }
        )
        stringRequest.retryPolicy = DefaultRetryPolicy(
            35000,
            1,
            1.0f
        )
        G.app.addToQueue(stringRequest, "")
    }

    // Counts down and then removes all data of the account on the server and locally
    fun showRemoveServerCountdownDialog() {
        val view: View = layoutInflater.inflate(R.layout.popup, null)
        val dialog: Dialog = PopUps.createDialog(this, view)
        if (!isFinishing()) dialog.show()

        val txtTitle = view.findViewById<TextView>(R.id.txtTitle)
        txtTitle.tag = ""
        view.findViewById<View>(R.id.txtDesc).visibility = View.GONE
        view.findViewById<View>(R.id.cardNo).visibility = View.GONE
        val txtYes = view.findViewById<TextView>(R.id.txtYes)
        txtYes.setText(R.string.cansel2)
        txtTitle.setText(R.string.remove_after_time)
        var isCansled = false
        var timerInt = 10


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val txtDesc: TextView = view.findViewById(R.id.txtDesc)
            txtDesc.setText(R.string.after_prosec_end_open_app_again)
            txtDesc.visibility = View.VISIBLE
        }
        txtTitle.gravity = Gravity.CENTER

        // Same tick and display rules as the other countdowns; isCansled is read at each tick and
        // once more after the loop.
        Thread {
            try {
                do {
                    if (isCansled) return@Thread
                    if (timerInt < 4) runOnUiThread {
                        txtTitle.text = Html.fromHtml(
                            getString(R.string.remove_after_time) + " :   "
                                    + AppUtils.formatHtmlText("" + timerInt, true, true)
                                    + "   " + getString(R.string.secound)
                        )
                    }
                    else runOnUiThread {
                        txtTitle.text = Html.fromHtml(
                            getString(R.string.remove_after_time) + " :   "
                                    + AppUtils.wrapWithB("" + timerInt)
                                    + "   " + getString(R.string.secound)
                        )
                    }
                    Thread.sleep(1000)
                    timerInt--
                } while (timerInt > 0)
                if (!isCansled) runOnUiThread {
                    removeAllDataOnServer(view as ViewGroup)
                }
            } catch (e: InterruptedException) {
            }
        }.start()

        view.findViewById<View>(R.id.txtYes).setOnClickListener { v: View? ->
            dialog.dismiss()
            isCansled = true
        }

        AppUtils.applyFontsToViews(view as ViewGroup)
    }

    /**
     * Uses the alert title rather than attention; confirming starts the ten-second countdown for
     * server removal.
     */
    fun confirmRemoveLocalAndServer() {
        PopUps.showPopUpWithDefaults(
            this, getString(R.string.alert),
            getString(R.string.alert_remove_local_server_data),
            onYes = { showRemoveServerCountdownDialog() })
    }

    /**
     * Only the two help texts are registered with this listener; any other id does nothing.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.txtExportHelp -> PopUps.showPopUpWithDefaults(
                this,
                getString(R.string.help_backup),
                getString(R.string.export_help)
            )

            R.id.txtImportHelp -> PopUps.showPopUpWithDefaults(
                this,
                getString(R.string.help_import),
                getString(R.string.import_help)
            )
        }
    }

    /**
     * Admin only, checked before any dialog is built.
     */
    fun showIncreasePriceDialog() {
        if (!Permissions.isAdmin()) {
            AppUtils.showStringResToast(R.string.no_permission)
            return
        }
        val view: View = layoutInflater.inflate(R.layout.popup, null)
        val dialog = PopUps.createDialog(this, view)
        if (!isFinishing()) dialog.show()

        val lytAll: LinearLayout = view.findViewById(R.id.lytAll)
        val txtTItle = (view.findViewById<TextView>(R.id.txtTitle))
        val txtDest: TextView = view.findViewById(R.id.txtDesc)
        txtTItle.setText(R.string.increase_product_price)
        txtDest.setText(R.string.increase_product_price_desc_minify)
        // Percent field up to 5 characters; round field up to 2, giving the number of trailing
        // digits set to zero.
        val percet = MyEditText(
            activityRef, lytAll, hintDescText = getString(R.string.price_increase_percent),
            inputType = MyEditText.numberInputType(), max_lenght = 5
        )
        val round = MyEditText(
            activityRef, lytAll, hintDescText = getString(R.string.number_of_round),
            inputType = MyEditText.numberInputType(), max_lenght = 2
        )
        val btnYes: TextView = view.findViewById(R.id.txtYes)
        btnYes.setText(R.string.submit)
        val btnNo: TextView = view.findViewById(R.id.txtNo)
        btnNo.setText(R.string.cansel)
        ViewFactory.createTextView(
            this,
            lytAll,
            getString(R.string.help),
            R.color.textAlwaysWhite
        ).setOnClickListener { v: View? ->
            PopUps.showPopUpWithDefaults(
                this, getString(R.string.increase_product_price),
                getString(R.string.increase_product_price_desc)
            )
        }
        // The percent must stay within -500 to 500. Both values being zero is refused, and the
        // percent is truncated for that test, so 0.4 percent with round 0 counts as zero and is
        // refused.
        view.findViewById<View>(R.id.txtYes).setOnClickListener { v: View? ->
            val increaseValue: Double = percet.getDouble()
            val roundCount: Long = round.getLong()
            if (increaseValue > 500 || increaseValue < -500) AppUtils.showStringResToast(R.string.percent_under_500)
            else {
                if (roundCount == 0L && increaseValue.toLong() == 0L) {
                    AppUtils.showStringResToast(R.string.please_enter_values)
                    return@setOnClickListener
                }
                loadingDialog = AppUtils.createWaitDialog(this)
                // The update runs on a worker thread; the input dialog closes only after it
                // finishes.
                BackgroundTask({
                    increasePrices(increaseValue, roundCount)
                }, this).start {
                    AppUtils.dismissSafely(loadingDialog)
                    dialog.dismiss()
                    PopUps.showPopUpWithDefaults(
                        this,
                        getString(R.string.process_finish),
                        getString(R.string.process_finish_desc)
                    )
                }
            }
        }
        AppUtils.applyFontsToViews(view as ViewGroup)
    }

    /**
     * Walks every product not marked removed and skips those whose sell price is 0. New price =
     * old + old × percent / 100, e.g. 12340 at 10 percent gives 13574. When round is above 0, the
     * price is turned into digit text, padded to the max_monetary decimals, and its last round
     * characters are set to zero.
     */
    fun increasePrices(increaseValue: Double, round: Long) {
        val cursor: Cursor = G.database
            .rawQuery("SELECT * FROM product WHERE remove = 0 ", null)
        while (cursor.moveToNext()) {
            val id: Long = AppUtils.getLongFromCursor(cursor, "product_id")
            val main_price: Double = CursorHelper.getDouble(cursor, "sell_price")
            if (main_price != 0.0) {
                var newPrice: Double = AppUtils.sumDoubles(
                    main_price,
                    (main_price * increaseValue) / 100
                )
                if (round > 0) {
                    val strNumber: String =
                        MoneyFormat.format(newPrice)
                    // The grouping commas of the formatted number are removed so only digits and
                    // an optional point remain.
                    var str = "" + strNumber.replace(",", "")
                    val maxMoneyNumber: Int = SettingTable.getIntOr(
                        "max_monetary", 0
                    )

                    //set float value
                    if (maxMoneyNumber > 0) {
                        if (!str.contains(".")) str += "."

                        val startFloat =
                            str.indexOf(".") + 1
                        if (maxMoneyNumber > str.length - startFloat) {
                            for (i_1 in 1..maxMoneyNumber - str.length + startFloat)
                                str += "0"
                        }
                    }
                    // replace the last `round` digits with zeros
                    if (str.replace(".", "").length - round > 0) {
                        var i = 0L
                        while (i < round) {
                            val txtChar: String =
                                str.get((str.length - i - 1).toInt()).toString()
                            if (txtChar != ".") {
                                str = str.replaceRange((str.length - i - 1).toInt(), (str.length - i).toInt(), "0")
                            }
                            i++
                        }
                        // A trailing point left after rounding is removed before parsing.
                        if (str.endsWith(".")) {
                            str = str.replace(".", "")
                        }
                        newPrice = AppUtils.parseDouble(str)
                    }
                }
                // Along with the price, the row's update-date column is set to the current time
                // and its sync-status column to 0; both column names come from Product.
                G.database.execSQL(
                    ("UPDATE product SET sell_price = " + newPrice + " , " + Product.updateDateColumn()
                            + " = " + System.currentTimeMillis() + " , "
                            + Product.syncStatusColumn() + " = 0 WHERE product_id = " + id)
                )
                G.setDatabase(null)
            }
        }
        // Reached only if no statement threw during the loop.
        cursor.close()
    }

    /**
     * Handles only the backup-picker result with RESULT_OK; the chosen Uri is passed both as a
     * File built from its path and as the Uri itself.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == importRequestCode && resultCode == RESULT_OK) {
            val inputFile: Uri? = data!!.data
            if (inputFile != null) ExporterZIP.importBackUp(
                activityRef,
                File(inputFile.path),
                inputFile
            )
            else AppUtils.showStringResToast(R.string.error_import_file)
        }
    }

    /**
     * The password is a string under loginpass in PremiumManager prefs. The current-password field
     * is hidden unless a 4-character one is stored, and the title reads change or set depending on
     * whether any password exists.
     */
    fun showChangePasswordDialog() {
        val view: View = layoutInflater.inflate(R.layout.popup, null)
        val dialog = PopUps.createDialog(this, view)
        if (!isFinishing()) dialog.show()
        view.findViewById<View>(R.id.cardNo).visibility = View.GONE
        view.findViewById<View>(R.id.txtDesc).visibility = View.GONE
        (view.findViewById<TextView>(R.id.txtYes)).text = getString(R.string.save)
        val lytAll: LinearLayout = view.findViewById(R.id.lytAll)
        val txtPass: String = PremiumManager.getPrefs().getPrefString("loginpass", "")
        val old_pass: MyEditText
        val newPass1: MyEditText
        val newPass2: MyEditText

        old_pass = MyEditText(
            activityRef, lytAll, hintDescText = getString(R.string.current_password),
            inputType = MyEditText.numberInputType(), max_lenght = 4
        )
        newPass1 = MyEditText(
            activityRef, lytAll, hintDescText = getString(R.string.new_password),
            inputType = MyEditText.numberInputType(), max_lenght = 4
        )
        newPass2 = MyEditText(
            activityRef, lytAll, hintDescText = getString(R.string.repeat_new_password),
            inputType = MyEditText.numberInputType(), max_lenght = 4
        )
        old_pass.editText.tag = "en"
        newPass1.editText.tag = "en"
        newPass2.editText.tag = "en"
        if (txtPass.length != 4) old_pass.visibility = View.GONE
        val txtTitle: TextView = view.findViewById(R.id.txtTitle)
        if (!txtPass.isEmpty()) txtTitle.setText(R.string.change_password)
        else txtTitle.setText(R.string.set_new_password)
        view.findViewById<TextView>(R.id.txtYes).setOnClickListener { v: View? ->
            val oldPass: String = old_pass.getString()
            val p1: String = newPass1.getString()
            val p2: String = newPass2.getString()
            // Checks run in order: the old password must match when one exists, the two new
            // entries must match, and the new value must be empty or exactly 4 characters. Saving
            // two empty entries stores an empty password, which the ask-on-open switch treats as
            // not set.
            if (!txtPass.isEmpty() && oldPass != txtPass) AppUtils.showStringResToast(R.string.previos_password_incorrect)
            else if (p1 != p2) AppUtils.showStringResToast(R.string.repeat_password_incorrect)
            else if (p2.length != 0 && p2.length != 4) AppUtils.showStringResToast(R.string.password_must_be_4_char)
            else {
                PremiumManager.getPrefs().edit().putString("loginpass", p1).apply()
                dialog.dismiss()
                if (!txtPass.isEmpty()) AppUtils.showStringResToast(R.string.password_changed_sucsesful)
                else AppUtils.showStringResToast(R.string.new_password_saved)
            }
        }
        AppUtils.applyFontsToViews(view as ViewGroup)
    }

    companion object {
        /**
         * A mutable request code; SELECT_FILE_REQUEST_CODE and getSelectFileRequestCode both read
         * it, so changing it changes what all three return.
         */
        var importRequestCode: Int = 63
        val SELECT_FILE_REQUEST_CODE: Int get() = importRequestCode

        fun getSelectFileRequestCode(): Int {
            return importRequestCode
        }

        /**
         * Scan-mode popup opened from other screens. Positions 1 and 2 are the two items added
         * below, volume key and delay; the stored flag selects 1 or 2 when the popup opens.
         */
        fun showSettings(activity: Activity) {
            val view = activity.layoutInflater.inflate(R.layout.popup, null)
            val dialog = PopUps.createDialog(activity, view)
            if (!activity.isFinishing()) dialog.show()

            val lytSellect = view.findViewById<LinearLayout>(R.id.lytSellect)
            lytSellect.visibility = View.GONE
            val txtTItle = view.findViewById<TextView>(R.id.txtTitle)
            val txtDest = view.findViewById<TextView>(R.id.txtDesc)
            txtTItle.setText(R.string.scan_type)
            txtDest.setText(R.string.select_scan_type)
            val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
            // The spinner takes its colour from lytAll, which shows the popup's dark body.
            lytAll.setBackgroundResource(R.color.bgDark)
            val mySpinner = MySpinner(activity, lytAll) { position: Int ->
                when (position) {
                    1 ->           //scan by volume key
                    {
                        G.prefs.edit()
                            .putBoolean("isScanByKeyVolumeDown", true).apply()
                        // Only these two activities get their scanner switched, and their
                        // listMaker.scanner is expected to be set. Any caller still has the
                        // preference saved and needs a txtScanerDesc view for the text change.
                        if (activity is ActivityAddOrEditBuySell) {
                            activity.listMaker.scanner!!.setConsecutiveType1(true)
                        }
                        if (activity is ActivityPreInvoiceMaker) {
                            activity.listMaker.scanner!!.setConsecutiveType1(true)
                        }
                        (activity.findViewById<TextView>(R.id.txtScanerDesc))
                            .setText(R.string.click_volume_down_for_scan)
                    }

                    2 ->           //scan by delay
                    {
                        G.prefs.edit()
                            .putBoolean("isScanByKeyVolumeDown", false).apply()
                        if (activity is ActivityAddOrEditBuySell) {
                            activity.listMaker.scanner!!.setConsecutiveType1(false)
                            // Delay mode also resumes the camera preview so scanning continues
                            // without a key press.
                            activity.listMaker.scanner!!.resumePreview()
                        }
                        if (activity is ActivityPreInvoiceMaker) {
                            activity.listMaker.scanner!!.setConsecutiveType1(false)
                            activity.listMaker.scanner!!.resumePreview()
                        }
                        (activity.findViewById<TextView>(R.id.txtScanerDesc))
                            .setText(R.string.keep_camera_on_barcode_for_scan_by_delay)
                    }
                }
            }
            mySpinner.addItemAtEnd(activity.getString(R.string.scan_by_volume_key))
            mySpinner.addItemAtEnd(activity.getString(R.string.scan_by_delay))
            mySpinner.setHintAndDescText(activity.getString(R.string.scan_type))
            if (G.prefs
                    .getBoolean("isScanByKeyVolumeDown", false)
            ) mySpinner.setItemToShow(1)
            else mySpinner.setItemToShow(2)
            AppUtils.applyFontsToViews(view as ViewGroup)
        }
    }
}
