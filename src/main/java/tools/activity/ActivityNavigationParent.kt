/*
 * Base activity for the app's main screens: it sets the shared root layout with a left navigation
 * drawer, then fills a ViewStub with the report layout or the first-screen layout, chosen by
 * whether the subclass is ActivityReportRoot. onCreate binds the lateinit views and routes drawer
 * items to onClick, tab layouts to per-tab handlers that start the matching screen, and the FAB
 * card to a bottom sheet of quick-create actions. The subclass type also picks which tab is tinted
 * and which glyph the FAB shows. onResume refreshes the account header, premium badge,
 * unread-message badges and update popup, and sends a logged-out user to ActivityMustLogin. The
 * drawer's account section expands into the other saved accounts, and choosing one rewrites
 * Login's fields and recreates the activity.
 */
package tools.activity

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.rey.material.app.BottomSheetDialog

import app.adin.supermarket.R

import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.ActivityAddOrEditProductBack
import ir.zallemex.supermarket.cheque.ActivityAddOrEditCheque
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.product.product.invoice_cost.ActivityListInvoiceCost
import ir.zallemex.supermarket.product.product.service.ActivityListService
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot

import java.io.File

import tools.Animations
import tools.AppUtils
import tools.PopUps
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.activity.login.ActivityViewAccount
import tools.activity.login.Login
import tools.custom_views.ActionButton
import tools.custom_views.DotTextView
import tools.custom_views.MyImageView
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive

abstract class ActivityNavigationParent : ActivityRoot(), View.OnClickListener {
    lateinit var txtShopName: TextView
    lateinit var drawerLayout: DrawerLayout
    lateinit var stub: ViewStub
    lateinit var txtFab: TextView
    /**
     * Arrow beside the account header; onAccountsToggle rotates it to 180 degrees when the account
     * list opens and back to 0 when it closes, and onResume makes it visible only for a logged-in
     * user.
     */
    lateinit var txtExand: TextView
    /**
     * Menu glyph that toggles the drawer in onClick, and also carries the unread-message count
     * that onResume sets.
     */
    lateinit var txtBack: DotTextView
    lateinit var txtMessage: DotTextView
    /**
     * Filled from the default display's metrics in onCreate; they stay 0 until then.
     */
    open var screenWidth = 0
    open var screenHeight = 0
    /**
     * Stamped at the top of onCreate, before super.onCreate, so the time logged in
     * onWindowFocusChanged includes the whole creation.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    /**
     * Bottom tab layouts; each opens its own screen on click, and updateFabForScreen animates the
     * text of the current screen's tab.
     */
    lateinit var lytPersons: LinearLayout
    lateinit var lytInventory: LinearLayout
    lateinit var lytFinancial: LinearLayout
    lateinit var lytReport: LinearLayout
    /**
     * Bound only when the screen is not ActivityReportRoot, so reading the sync switchers or
     * lytSync, directly or through the getters below, on the report screen throws
     * UninitializedPropertyAccessException.
     */
    lateinit var txtScynWait: TextSwitcher
    lateinit var txtScynDesc: TextSwitcher
    lateinit var lytSync: LinearLayout
    val syncLayout: LinearLayout get() = lytSync
    val syncDescSwitcher: TextSwitcher get() = txtScynDesc
    val syncWaitSwitcher: TextSwitcher get() = txtScynWait
    lateinit var imgUser: MyImageView
    private var haveLoaded = false

    /**
     * Collapses the other-accounts list whenever the drawer finishes closing. The drawer view must
     * contain R.id.lytOtherAccounts, because the lookup result is assigned to a non-null View.
     */
    class HideAccountsDrawerListener : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        override fun onDrawerOpened(drawerView: View) {}
        override fun onDrawerClosed(drawerView: View) {
            val otherAccount: View = drawerView.findViewById(R.id.lytOtherAccounts)
            otherAccount.visibility = View.GONE
        }

        override fun onDrawerStateChanged(newState: Int) {}
    }

    /**
     * Updated by the drawer listener registered in onCreate; it is true only while the drawer is
     * settling and the start drawer is not reported open.
     */
    var settling = false

    /**
     * Uses the list's own visibility as the open/closed state. Opening rebuilds it from scratch on
     * every toggle: one row per saved account except the one whose userName equals Login.userName,
     * then an add-account button, then the layout style. Closing empties it, so no stale rows
     * survive between toggles.
     */
    private fun onAccountsToggle(lytOtherAccounts: LinearLayout, activityRoot: ActivityNavigationParent, view: View) {
        if (lytOtherAccounts.visibility == View.GONE) {
            Animations.rotate(txtExand, 0f, 180f)
            lytOtherAccounts.removeAllViews()

            val actUserName = Login.userName
            for (account in Login.accounts) {
                if (account.userName == actUserName) {
                    continue
                }
                // Inflated without a parent, then added to lytOtherAccounts at the end of the
                // loop; its click handler captures this row's account.
                val v = layoutInflater.inflate(R.layout.account_single, null)
                val imgImage = v.findViewById<MyImageView>(R.id.img)
                val txt = v.findViewById<TextView>(R.id.txt)
                txt.text = account.userName
                imgImage.setImgText(R.string.ic_lin_person, AppUtils.getDimensionDp(R.dimen._10sdp))
                Login.loadUserImage(activityRoot, imgImage.img, false, account.userName)
                v.setOnClickListener { onAccountSelected(activityRoot, account, lytOtherAccounts, it) }
                lytOtherAccounts.addView(v)
            }

            // The add-account button goes in after the account rows. Its click first hides the
            // list, then opens the login or sign-up popup.
            ActionButton(
                activityRoot, lytOtherAccounts, ActionButton.defaultType(),
                getString(R.string.add_account), 0, false,
                0, 0F, 0F, 0,
                activityRoot.getColor3(R.color.white), null
            ) {
                lytOtherAccounts.visibility = View.GONE
                PopUps.showLogInOrSignUpPopup(activityRoot)
            }
            // Runs after every row and the button are added, so the style reaches all of them.
            AppUtils.applyLayoutStyle(lytOtherAccounts)
            lytOtherAccounts.visibility = View.VISIBLE
        } else {
            Animations.rotate(txtExand, 180f, 0f)
            lytOtherAccounts.removeAllViews()
            lytOtherAccounts.visibility = View.GONE
        }
    }

    /**
     * When G.sync.isSyncing() reports true it only shows a popup and returns, so no Login field
     * changes. Otherwise it copies all of the chosen account's credentials into Login and resets
     * PremiumManager. Permissions are reset only for a marketer account. Then it calls
     * G.setDatabase(null), recreates this activity, creates the user directories if missing, hides
     * the list and opens ActivityViewAccount.
     */
    private fun onAccountSelected(
        activityRoot: ActivityNavigationParent, account: Login.Account,
        lytOtherAccounts: LinearLayout, view: View
    ) {
        if (G.sync.isSyncing()) {
            PopUps.showPopUpWithDefaults(
                activityRoot.activityRef,
                activityRoot.getString(R.string.attention),
                activityRoot.getString(R.string.system_doing_sync_prosecc)
            )
            return
        }
        Login.userName = "" + account.userName
        Login.password = "" + account.password
        Login.shopCode = "" + account.shopCode
        Login.token = "" + account.token
        Login.isLogAsMarketer = account.isMarketer
        PremiumManager.resetPremium()
        // A non-marketer switch leaves Permissions as they were.
        if (account.isMarketer) {
            Permissions.resetPermissions()
        }
        G.setDatabase(null)
        activityRoot.recreate()
        // The path is G.usersDir joined to the new userName with no separator added, so usersDir
        // must end with one: "/x/users/" plus "u1" gives "/x/users/u1".
        val dbFile = File(G.usersDir + Login.userName)
        if (!dbFile.exists()) {
            G.createUserDirs(Login.userName)
        }
        lytOtherAccounts.visibility = View.GONE
        activityRoot.startActivity(
            Intent(activityRoot.activityRef, ActivityViewAccount::class.java)
        )
    }

    /**
     * Does nothing when this activity is already the persons list. Otherwise it calls
     * G.setActivity first and starts the list with no transition animation, since
     * overridePendingTransition(0, 0) follows startActivity. The product, financial and report
     * handlers below follow the same pattern.
     */
    private fun onPersonsClick(activityRoot: ActivityNavigationParent, view: View) {
        if (activityRoot !is ActivityListPerson) {
            G.setActivity(activityRoot)
            activityRoot.startActivity(
                Intent(activityRoot, ActivityListPerson::class.java)
            )
            activityRoot.overridePendingTransition(0, 0)
        }
    }

    private fun onProductsClick(activityRoot: ActivityNavigationParent, view: View) {
        if (activityRoot !is ActivityListProduct) {
            G.setActivity(activityRoot)
            val imp = Intent(activityRoot, ActivityListProduct::class.java)
            activityRoot.startActivity(imp)
            activityRoot.overridePendingTransition(0, 0)
        }
    }

    private fun onFinancialClick(activityRoot: ActivityNavigationParent, view: View) {
        if (activityRoot !is ActivityFinancial) {
            G.setActivity(activityRoot)
            activityRoot.startActivity(Intent(activityRoot, ActivityFinancial::class.java))
            activityRoot.overridePendingTransition(0, 0)
        }
    }

    private fun onReportClick(activityRoot: ActivityNavigationParent, view: View) {
        if (activityRoot !is ActivityReportRoot) {
            G.setActivity(activityRoot)
            activityRoot.startActivity(Intent(activityRoot, ActivityReportRoot::class.java))
            activityRoot.overridePendingTransition(0, 0)
        }
    }

    /**
     * Reached from the bottom bar's card click registered at the end of onCreate.
     */
    private fun onFabClick(activityRoot: ActivityNavigationParent, view: View) {
        activityRoot.showAddBottomSheet()
    }

    // Fades the text color of every TextView child of the given tab layout to the highlight color.
    private fun tintTextViews(activityRoot: ActivityNavigationParent, lytParent: LinearLayout) {
        // Each TextView gets its own 200 ms animator from bgWhite to colorAttention, and its
        // listener writes each interpolated ARGB value into that same view.
        val startColor: Int = activityRoot.resources.getColor(R.color.bgWhite)
        val endColor: Int = activityRoot.resources.getColor(R.color.colorAttention)
        var i = 0
        val size = lytParent.childCount
        while (i <= size) {
            val view = lytParent.getChildAt(i)
            if (view is TextView) {
                val colorAnimator = ValueAnimator.ofObject(
                    ArgbEvaluator(),
                    startColor,
                    endColor
                )
                colorAnimator.duration = 200
                colorAnimator.addUpdateListener { animator ->
                    val textView: TextView = view
                    textView.setTextColor((animator.animatedValue as Int))
                }
                colorAnimator.start()
            }
            i++
        }
    }

    /**
     * Inflates one tile into tableRow. title is the label's string resource, newPayTitle is the
     * string resource shown as the icon glyph, and colorIcon colors the strip. The layout params
     * are read only after addView, because a TableRow gives a child added without params its own
     * TableRow.LayoutParams, and the cast depends on that. Weight 1 makes every tile in a row
     * share the leftover width equally.
     */
    private fun addSheetItem(
        activityRoot: ActivityNavigationParent, tableRow: TableRow, title: Int, colorIcon: Int,
        newPayTitle: Int, click: () -> Unit
    ) {
        val addActivity = activityRoot.layoutInflater.inflate(R.layout.first_bottom_sheet_single, null)
        val txtTitle: TextView = addActivity.findViewById(R.id.txtLable)
        val txtIcon: TextView = addActivity.findViewById(R.id.txtIcon)
        val txtColor: TextView = addActivity.findViewById(R.id.txtColor)
        txtTitle.text = activityRoot.getString(title)
        txtIcon.text = activityRoot.getString(newPayTitle)
        txtColor.setBackgroundColor(activityRoot.getColor3(colorIcon))
        tableRow.addView(addActivity)
        addActivity.setOnClickListener { click() }
        val layout: TableRow.LayoutParams =
            addActivity.layoutParams as TableRow.LayoutParams
        layout.weight = 1f
    }

    /**
     * Fades in btnFab when the layout has one, then sets the FAB glyph and tints the tab that
     * matches the subclass. ActivityReportRoot tints its tab but keeps the FAB text unchanged. Any
     * other subclass gets neither. It must run after onCreate has bound txtFab and the tab
     * layouts.
     */
    fun updateFabForScreen() {
        if (findViewById<View>(R.id.btnFab) != null) {
            val anim: Animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_by_alpha)
            findViewById<View>(R.id.btnFab).startAnimation(anim)
        }
        if (this is ActivityListPerson) {
            txtFab.text = getText(R.string.ic_lin_add_person)
            tintTextViews(this, lytPersons)
        } else if (this is ActivityListProduct) {
            txtFab.text = getText(R.string.ic_lin_add_squre)
            tintTextViews(this, lytInventory)
        } else if (this is ActivityFinancial) {
            tintTextViews(this, lytFinancial)
            txtFab.text = getText(R.string.ic_lin_plus)
        } else if (this is ActivityReportRoot) {
            tintTextViews(this, lytReport)
        }
    }

    // Dispatches normally but always reports the event as consumed.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        super.dispatchTouchEvent(ev)
        return true
    }

    /**
     * Builds a fresh sheet on each call, as a three-row TableLayout: payment, purchase, receipt
     * and sale; paid cheque, purchase return, received cheque and sale return; then invoice costs
     * and services. Paired entries open the same activity and differ only in which extra key
     * carries 0L (receiver_id or payer_id, seller_id or buyer_id).
     */
    fun showAddBottomSheet() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val sheetView =
            layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
        val txtFab = sheetView.findViewById<TextView>(R.id.txtFab)
        txtFab.text = getString(R.string.ic_lin_menu2)
        val lytAll = sheetView.findViewById<LinearLayout>(R.id.lytAll)

        // Created in code inside lytAll; each row is added to it only after all of that row's
        // tiles are in place.
        val tblLayout = TableLayout(this)
        lytAll.addView(tblLayout)

        val tableRow = TableRow(this)
        addSheetItem(
            this,
            tableRow,
            R.string.new_pay,
            R.color.pay_color,
            R.string.ic_lin_bankcard
        ) {
            startActivity(
                Intent(this, ActivityAddOrEditPayRecive::class.java)
                    .putExtra("receiver_id", 0L)
            )
        }


        addSheetItem(
            this,
            tableRow,
            R.string.new_buy,
            R.color.buy_color, R.string.ic_lin_buy
        ) {
            startActivity(
                Intent(this, ActivityAddOrEditBuySell::class.java)
                    .putExtra("seller_id", 0L)
            )
        }


        addSheetItem(
            this,
            tableRow,
            R.string.new_recive,
            R.color.recive_color, R.string.ic_lin_bankcard
        ) {
            startActivity(
                Intent(this, ActivityAddOrEditPayRecive::class.java)
                    .putExtra("payer_id", 0L)
            )
        }


        addSheetItem(
            this,
            tableRow,
            R.string.new_sell,
            R.color.sell_color, R.string.ic_lin_cart
        ) {
            startActivity(
                Intent(this, ActivityAddOrEditBuySell::class.java)
                    .putExtra("buyer_id", 0L)
            )
        }

        tblLayout.addView(tableRow)
        val tableRow2 = TableRow(this)
        addSheetItem(
            this,
            tableRow2,
            R.string.payed_cheque,
            R.color.pay_color, R.string.ic_lin_cheque
        ) {
            startActivity(
                Intent(this, ActivityAddOrEditCheque::class.java)
                    .putExtra("receiver_id", 0L)
            )
        }


        addSheetItem(
            this,
            tableRow2,
            R.string.back_from_buy,
            R.color.back_from_buy_color, R.string.ic_product_back
        ) {
            startActivity(
                Intent(this, ActivityAddOrEditProductBack::class.java)
                    .putExtra("seller_id", 0L)
            )
        }


        addSheetItem(
            this,
            tableRow2,
            R.string.recived_cheque,
            R.color.recive_color, R.string.ic_lin_cheque
        ) {
            startActivity(
                Intent(this, ActivityAddOrEditCheque::class.java)
                    .putExtra("payer_id", 0L)
            )
        }


        addSheetItem(
            this,
            tableRow2,
            R.string.back_from_sell,
            R.color.back_from_sell_color, R.string.ic_product_back
        ) {
            startActivity(
                Intent(this, ActivityAddOrEditProductBack::class.java)
                    .putExtra("buyer_id", 0L)
            )
        }


        tblLayout.addView(tableRow2)

        val tableRow3 = TableRow(this)
        // Tiles in this row use a transparent strip and open list screens without extras.
        addSheetItem(
            this,
            tableRow3,
            R.string.invoice_cost,
            R.color.transparent, R.string.ic_cost
        ) {
            startActivity(
                Intent(this, ActivityListInvoiceCost::class.java)
            )
        }

        addSheetItem(
            this,
            tableRow3,
            R.string.services,
            R.color.transparent, R.string.ic_service
        ) {
            startActivity(
                Intent(this, ActivityListService::class.java)
            )
        }
        tblLayout.addView(tableRow3)
        // Shown only after all three rows are attached to sheetView.
        AppUtils.showBottomSheet(activityRef, bottomSheetDialog, sheetView)
    }

    /**
     * Set on the first back press that reaches the alert and never reset, so from then on back
     * always leaves.
     */
    private var backPressed = false
    /**
     * An open drawer is closed and nothing else happens. The first press past the drawer shows the
     * backup alert. For PremiumManager.isPremiumLocal users it stops there, but other users fall
     * through and leave in that same press. Leaving calls super and then finishAffinity, which
     * finishes every activity below this one in the task.
     */
    override fun onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT)
            return
        }
        if (!backPressed) {
            PopUps.showBackUpAlert(this)
            backPressed = true
            if (PremiumManager.isPremiumLocal) {
                return
            }
        }

        super.onBackPressed()
        finishAffinity()
    }

    override fun onClick(v: View) {
        // Routes the drawer and header items registered in onCreate by view id. Both
        // R.id.lytViewSite and R.id.lytHeart call AppUtils.fetchAndOpenLink.
        when (v.id) {
            // A logged-out user gets the login popup. A logged-in user with no network gets a
            // message and the account screen is not opened.
            R.id.imgUser, R.id.lytLogIn -> {
                if (!Login.isLoggedIn) {
                    PopUps.showLogInOrSignUpPopup(this)
                } else {
                    if (!AppUtils.isNetworkConnected) {
                        AppUtils.showMessage(getString(R.string.noInternet))
                        return
                    }
                    startActivity(
                        Intent(this, ActivityViewAccount::class.java)
                    )
                }
            }
            R.id.lytSetting -> startActivity(Intent(this, ActivitySetting::class.java))
            R.id.lytbuy -> {
                // Users with Login.isQuest set get a popup instead of the activation screen.
                if (Login.isQuest) {
                    PopUps.showQuestUserPopup(this)
                } else {
                    startActivity(Intent(activityRef, ActivityActivationNew::class.java))
                }
            }
            R.id.lytContact -> PopUps.openContactUs(this)
            R.id.lytViewSite -> AppUtils.fetchAndOpenLink(this)
            R.id.txtMessage -> startActivity(Intent(this, ActivityMessageBox::class.java))
            R.id.lytHelp -> startActivity(Intent(this, ActivityHelpVideo::class.java))
            R.id.lytMessageCenter -> PopUps.showMessageCenterPopup(this)
            R.id.lytList -> PopUps.showListPopup(this)
            R.id.lytShare -> AppUtils.shareText(this, getString(R.string.share_app_desc))
            R.id.lytHeart -> AppUtils.fetchAndOpenLink(this)
            // Toggles the left drawer, the same gravity that onBackPressed checks and onCreate
            // assigns.
            R.id.txtBack -> {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT)
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so this screen opens with no transition, matching the tab
        // handlers.
        overridePendingTransition(0, 0)
        startTime = System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        setBindEnabled(false)

        // The root layout must be set before the stub and drawer are looked up. The stub's
        // layoutResource must be set before inflate(), and the tab, FAB and header views are
        // looked up only after inflate().
        setContentView(R.layout.root)
        stub = findViewById(R.id.layout_stub)
        drawerLayout = findViewById(R.id.drawerLayout)

        // The only switch between the two inflated layouts; it also decides below whether the sync
        // views exist.
        val report = this is ActivityReportRoot

        stub.layoutResource =
            if (report) R.layout.activity_report_all
            else R.layout.activity_first

        stub.inflate()
        lytPersons = findViewById(R.id.lytPersons)
        lytInventory = findViewById(R.id.lytInventory)
        lytFinancial = findViewById(R.id.lytFinancial)
        lytReport = findViewById(R.id.lytReport)
        txtFab = findViewById(R.id.txtFab)
        txtBack = findViewById(R.id.txtBack)
        txtBack.text = getString(R.string.ic_lin_menu)
        txtShopName = findViewById(R.id.txtShopName)
        txtExand = findViewById(R.id.txtExand)
        txtMessage = findViewById(R.id.txtMessage)
        // The drawer panel's gravity is forced to LEFT in code, which matches the Gravity.LEFT
        // checks in onBackPressed and onClick.
        val params = findViewById<LinearLayout>(R.id.lyt_sliding_menu)
            .layoutParams as DrawerLayout.LayoutParams
        params.gravity = Gravity.LEFT
        txtShopName.gravity = Gravity.LEFT
        // The sync views exist only in activity_first, so they are bound only when the screen is
        // not the report screen.
        if (!report) {
            lytSync = findViewById(R.id.lytSync)
            txtScynWait = findViewById(R.id.txtScynWait)
            txtScynDesc = findViewById(R.id.txtScynDesc)
            txtScynDesc.setInAnimation(this, R.anim.slide_in_down)
            txtScynWait.setInAnimation(this, R.anim.slide_in_down)
            // One turn about the view's centre every 400 ms, repeated without end, behind the
            // loading glyph.
            val rotate = RotateAnimation(
                0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
            )
            rotate.repeatCount = Animation.INFINITE
            rotate.duration = 400
            txtScynWait.startAnimation(rotate)
            txtScynWait.setText(getString(R.string.ic_lin_loading))
        }
        txtBack.setOnClickListener(this)
        findViewById<View>(R.id.lytLogIn).setOnClickListener(this)
        findViewById<View>(R.id.imgUser).setOnClickListener(this)
        findViewById<View>(R.id.lytSetting).setOnClickListener(this)
        findViewById<View>(R.id.lytbuy).setOnClickListener(this)
        findViewById<View>(R.id.lytContact).setOnClickListener(this)
        findViewById<View>(R.id.lytViewSite).setOnClickListener(this)
        findViewById<View>(R.id.lytMessageCenter).setOnClickListener(this)
        findViewById<View>(R.id.lytHelp).setOnClickListener(this)
        findViewById<View>(R.id.lytList).setOnClickListener(this)
        findViewById<View>(R.id.txtMessage).setOnClickListener(this)
        findViewById<View>(R.id.lytShare).setOnClickListener(this)
        findViewById<View>(R.id.lytHeart).setOnClickListener(this)

        imgUser = findViewById<MyImageView>(R.id.imgUser)
        imgUser.setImgText(R.string.ic_lin_person, AppUtils.getDimensionDp(R.dimen._14sdp))
        // With at least one saved account but no logged-in user, Login.logout runs. With no saved
        // accounts it is skipped.
        if (Login.accounts.size > 0) {
            if (!Login.isLoggedIn) {
                Login.logout(this)
            }
        }
        // Looked up once and captured by the toggle lambda, so every toggle works on the same list
        // view.
        val lytOtherAccounts = findViewById<LinearLayout>(R.id.lytOtherAccounts)
        txtExand.setOnClickListener { onAccountsToggle(lytOtherAccounts, this, it) }
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        screenWidth = displayMetrics.widthPixels
        screenHeight = displayMetrics.heightPixels
        // Two listeners work side by side: one collapses the account list on close, the other
        // keeps the settling field current on every state change.
        drawerLayout.addDrawerListener(HideAccountsDrawerListener())
        drawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) {
                settling = (newState == DrawerLayout.STATE_SETTLING
                        && !drawerLayout.isDrawerOpen(Gravity.START))
            }
        })
        lytPersons.setOnClickListener { onPersonsClick(this, it) }
        lytInventory.setOnClickListener { onProductsClick(this, it) }
        lytFinancial.setOnClickListener { onFinancialClick(this, it) }
        lytReport.setOnClickListener { onReportClick(this, it) }
        findViewById<View>(R.id.lytLogIn).setOnClickListener(this)
        // Shows the version resource, " : ", then G.versionName.
        val txtVersionCode = findViewById<TextView>(R.id.txtVersionCode)
        txtVersionCode.text =
            getString(R.string.version) + " : " + G.versionName + " "
        // Not every layout has an action bar, so the elevation is set only when one is found.
        if (findViewById<View>(R.id.actionBar) != null) {
            ViewCompat.setElevation(findViewById(R.id.actionBar), 6f)
        }
        val pulse = AnimationUtils.loadAnimation(activityRef, R.anim.pulse)
        findViewById<View>(R.id.txtHeart).startAnimation(pulse)
        // Runs last, after txtFab and all four tab layouts are bound, because it reads them.
        updateFabForScreen()
        bottomView.cardView.setOnClickListener { onFabClick(this, it) }
    }

    override fun onResume() {
        // Runs on every return to the screen, so account switches, premium changes and new
        // messages show without recreating the activity.
        super.onResume()

        val accountType: TextView = findViewById(R.id.txtPremiumIcon)

        if (Login.isLoggedIn) {
            // The <br> puts the store name and the user name on two lines.
            txtShopName.text = Html.fromHtml(Login.storeName + "<br>" + Login.userName)
            txtExand.visibility = View.VISIBLE
            // The old image is cleared before Login.loadUserImage, so the previous picture is not
            // left showing while the new one loads.
            imgUser.img.setImageDrawable(null)

            Login.loadUserImage(this, imgUser.img, false)

            // Badge precedence: a marketer login shows the peoples glyph, then server premium
            // shows a diamond in the attention color, then local premium shows a silver diamond.
            // Otherwise the badge is hidden.
            if (Login.isLogAsMarketer) {
                accountType.text = getText(R.string.ic_lin_peoples)
                accountType.setTextColor(getColor3(R.color.textLight))
                accountType.visibility = View.VISIBLE
            } else if (PremiumManager.isPremiumServer) {
                accountType.text = getText(R.string.ic_lin_diamond)
                accountType.setTextColor(getColor3(R.color.colorAttention))
                accountType.visibility = View.VISIBLE
            } else if (PremiumManager.isPremiumLocal) {
                accountType.text = getText(R.string.ic_lin_diamond)
                accountType.setTextColor(getColor3(R.color.silver))
                accountType.visibility = View.VISIBLE
            } else {
                accountType.visibility = View.GONE
            }
        } else {
            // A logged-out user is sent to ActivityMustLogin and this task is finished.
            startActivity(Intent(activityRef, ActivityMustLogin::class.java))
            finishAffinity()
            finish()
        }

        // The count is stored per user under userName followed by "have_new_message", so user "u1"
        // reads "u1have_new_message". A count of 3 puts "3" on both the menu button and the drawer
        // message item, and 0 or a missing key clears both.
        val newMessage =
            G.prefs.getInt(Login.userName + "have_new_message", 0)
        if (newMessage > 0) {
            txtBack.setValueToShow("" + newMessage)
            txtMessage.setValueToShow("" + newMessage)
        } else {
            txtBack.setValueToShow("")
            txtMessage.setValueToShow("")
        }
        // The popup appears only when the stored lastAppVersion is greater than G.versionCode. The
        // default 0 never triggers it.
        val newVersionCode = G.prefs.getInt("lastAppVersion", 0)
        if (newVersionCode > G.versionCode) {
            PopUps.showUpdatePopup(this)
        }
        // Restyles the whole window tree on each resume, after the texts and badges above are set.
        AppUtils.applyLayoutStyle(window.decorView as ViewGroup)
    }

    // Logs the time from onCreate until the window first gets focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Runs on every focus change, gained or lost, so each log shows the time since the last
        // onCreate, not only the first focus.
        super.onWindowFocusChanged(hasFocus)
        endTime = System.currentTimeMillis()
        Log.i("weffwefwefwef", "load time = " + (endTime - startTime))
        haveLoaded = true
    }
}
