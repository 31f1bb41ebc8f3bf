/*
 * Shows one person's profile and signed account balance, and hosts the shared action menus for a
 * person. onCreate reads the person id from the intent and wires the bottom bar and
 * swipe-to-refresh. load rebuilds the whole screen from the database on every resume or refresh,
 * combining the person's stored totals with cheque amounts summed from a raw query. The companion
 * object holds entry points callable from any Activity: an action bottom sheet, return-product and
 * delete popups, and removal callbacks that either finish this screen or update an
 * ActivityListPerson's lists and adapter.
 */
package ir.zallemex.supermarket.person.person

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import app.adin.supermarket.R
import com.rey.material.app.BottomSheetDialog
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.report.report_all.ActivityChart
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.back_from_buy_sale.ActivityAddOrEditProductBack
import ir.zallemex.supermarket.invoice.ActivityInvoiceList
import ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import tools.AppUtils
import tools.AppUtils.dialNumber
import tools.AppUtils.sendSms
import tools.AppUtils.showStringResToast
import tools.AppUtils.sumDoubles
import tools.AppUtils.wrapRedFont
import tools.Animations
import tools.Benefit
import tools.CursorHelper
import tools.DB.DbRecords
import tools.ImageLoader
import tools.MoneyFormat.formatLocalized
import tools.PopUps
import tools.PopupDialogs
import tools.UserSession
import tools.activity.ActivityRoot
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory
import tools.custom_views.addIconButton
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.location_picker.DirectionActivity

/**
 * personId is set once in onCreate and read by every handler and by load; a value of 0 never
 * reaches load because onCreate finishes first.
 */
class ActivityViewPerson : ActivityRoot() {

    // UI
    lateinit var lytAll: LinearLayout

    // State
    private var personId = 0L
    /**
     * Refreshed from the person's updateTime on each load, so the bottom sheet opened from the bar
     * asks ImageLoader for the same image version the screen shows.
     */
    private var imageVersion = 0L
    /**
     * Changes saved on the edit screen show up here because onResume calls load again when this
     * activity returns to the front.
     */
    private fun openEditPerson(view: View) {
        startActivity(
            Intent(this, ActivityAddOrEditPerson::class.java)
                .putExtra("person_id", personId)
        )
    }
    /**
     * Passes arrayId 0 because this screen has no list row; the removal callbacks only index a
     * list when the activity is an ActivityListPerson, so the value goes unused from here.
     */
    private fun showBottomSheet(view: View) {
        showPersonBottomSheet(this, personId, 0, imageVersion)
    }
    private fun onRefresh() {
        // The swipe spinner is stopped at once and a separate wait animation covers the sync
        // instead.
        swipeLayout.isRefreshing = false
        showWaitAnimated()
        // The callback hides the wait animation whatever the result, but reloads only on success,
        // so a failed sync leaves the screen showing the local data loaded below.
        G.sync.startSync(this) { success ->
            hideWaitAnimated()
            if (success)
                load()
        }
        // Runs immediately, before the sync finishes, so the screen is rebuilt from local data
        // straight away; a successful sync then causes a second load.
        load()
    }
    private fun sendMessage(view: View) =
        PopupDialogs.showPersonDebtPopup(this, personId)
    private fun openReport(view: View) =
        startActivity(
            Intent(activityRef, ActivityReport::class.java)
                .putExtra("person_id", personId)
        )
    /**
     * Expects location as "lat,lon"; a value without a comma makes the second index throw, and
     * that or any error from openDirection is caught and shown as a generic error toast.
     */
    private fun openLocation(personRecord: DbRecords.Person2, view: View) {
        try {
            val lat = personRecord.location.split(",")[0]
            val lon = personRecord.location.split(",")[1]
            DirectionActivity.openDirection(lat, lon, activityRef)
        } catch (e: Exception) {
            AppUtils.showStringResToast(R.string.error)
        }
    }
    private fun callPerson(personRecord: DbRecords.Person2, view: View) =
        AppUtils.dialNumber(activityRef, personRecord.phone)

    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        // 0 is the default returned when the extra is missing, so 0 doubles as "no person given".
        personId = intent.getLongExtra("person_id", 0)

        // The return stops the rest of onCreate, so no listeners are wired for a screen that is
        // already finishing.
        if (personId == 0L) {
            AppUtils.showStringResToast(R.string.not_found)
            finish()
            return
        }

        if (Permissions.isAccessRestricted(Permissions.viewPerson, personId))
            denyPermission()

        titleText = getString(R.string.person_info)

        lytAll = findViewById(R.id.lytAll)

        // The card opens the edit screen and the right-hand text opens the person's action sheet.
        bottomView.cardView.setOnClickListener { openEditPerson(it) }
        bottomView.txtRight.setOnClickListener { showBottomSheet(it) }

        // Pull-to-refresh triggers a sync plus reload rather than just a reload.
        swipeLayout.setOnRefreshListener { onRefresh() }
    }
    override fun onResume() {
        super.onResume()
        load()
    }

    /**
     * Called from onResume, after a sync and on refresh; each call rebuilds every view from
     * scratch.
     */
    fun load() {
        // Runs before findPerson so the record read below reflects whatever refreshPerson updates.
        Person.refreshPerson(personId)
        // Clearing first keeps repeated calls from stacking duplicate copies of the layout.
        lytAll.removeAllViews()
        val p = DbRecords.findPerson(personId)

        imageVersion = p.updateTime
        img = MyImageView(activityRef, lytAll, null, R.string.ic_lin_person).img
        // The cache key combines the person id with imageVersion, so an edited person gets a fresh
        // load.
        ImageLoader().loadImage(this, "person_$personId", img, imageVersion)

        // Calculate persons cheque pay & recive
        val chequeIncomeOutGoing = run {
            var pay = 0.0
            var recive = 0.0
            // Matches cheques where the person is payer, receiver or transfer target; removed
            // cheques are excluded in SQL, and rows whose is_passed is 3 are skipped in the loop.
            val cursor = G.database.rawQuery(
                "SELECT * FROM cheque WHERE (payer_id = $personId OR receiver_id = $personId OR transfer_to_id = $personId) AND remove = 0", null
            )
            while (cursor.moveToNext()) {
                if (CursorHelper.getIntOrZero(cursor, "is_passed") == 3)
                    continue

                val cheque = CursorHelper.getDouble(cursor, "amount")
                val payer = CursorHelper.getLongOrZero(cursor, "payer_id")
                val rec = CursorHelper.getLongOrZero(cursor, "receiver_id")
                val transfer = CursorHelper.getLongOrZero(cursor, "transfer_to_id")
                // The first matching rule wins: transferred to this person, or paid by the store's
                // own person, counts as pay; received by the store's person counts as receive.
                // Example: a 500 cheque from this person to the store adds 500 to recive; a cheque
                // matching no rule adds nothing.
                if (transfer == personId)
                    pay = sumDoubles(pay, cheque)
                else if (payer == UserSession.storePersonId)
                    pay = sumDoubles(pay, cheque)
                else if (rec == UserSession.storePersonId)
                    recive = sumDoubles(recive, cheque)
            }
            // Closed only after the loop finishes, so an exception while reading rows would leave
            // the cursor open.
            cursor.close()
            // first holds cheque pay, second holds cheque receive; both feed the balance and the
            // two cheque rows below.
            Pair(pay, recive)
        }

        // Adds up buy and receive as negative and pay, sell and return-from-buy as positive, with
        // return-from-sell negative. Example: buy 100, pay 40, sell 30, all else 0 gives -30,
        // which is shown below as the person's request of 30 in red.
        val totalCredit = sumDoubles(
            -p.buy, p.pay, p.sell, -p.receive, p.backFromBuy, -p.backFromSell,
            chequeIncomeOutGoing.first, -chequeIncomeOutGoing.second,
        )
        StatusTextView(activityRef, lytAll, p.name, descText = getString(R.string.name))
        StatusTextView(activityRef, lytAll, p.phone, descText = getString(R.string.call_number)).apply {
            // Call and message buttons are added only when a phone number exists, so an empty
            // number shows no actions.
            if (p.phone.isNotEmpty()) {
                addIconButton(R.string.ic_lin_phone) { callPerson(p, it) }
                addIconButton(R.string.ic_email) { sendMessage(it) }
            }
        }
        StatusTextView(activityRef, lytAll, p.address, false, descText = getString(R.string.address))

        // Transactions summary
        ExpandableLayout(
            this,
            viewWrapper = lytAll,
            mString = getString(R.string.transactions_summary),
        ).apply {
            // Given viewWrapper, this section is attached to lytAll by ExpandableLayout, unlike
            // the advanced section below which is added by hand.
            val summary = TableLayout(this@ActivityViewPerson).also {
                lytBody.addView(it)
            }

            ViewFactory.createTableRow(
                activityRef,
                summary,
                getString(R.string.all_buy_from_person),
                formatLocalized(p.buy) + " " + G.currency
            )
            ViewFactory.createTableRow(
                activityRef,
                summary,
                getString(R.string.all_sell_to_person),
                formatLocalized(p.sell) + " " + G.currency
            )
            ViewFactory.createTableRow(
                activityRef,
                summary,
                getString(R.string.all_pay_to_person),
                formatLocalized(p.pay) + " " + G.currency
            )
            ViewFactory.createTableRow(
                activityRef,
                summary,
                getString(R.string.all_recive_from_person),
                formatLocalized(p.receive) + " " + G.currency
            )
            ViewFactory.createTableRow(
                activityRef,
                summary,
                getString(R.string.payed_cheque),
                formatLocalized(chequeIncomeOutGoing.first) + " " + G.currency
            )
            ViewFactory.createTableRow(
                activityRef,
                summary,
                getString(R.string.recived_cheque),
                formatLocalized(chequeIncomeOutGoing.second) + " " + G.currency
            )
            ViewFactory.createTableRow(
                activityRef,
                summary,
                getString(R.string.back_from_buy),
                formatLocalized(p.backFromBuy) + " " + G.currency
            )
            ViewFactory.createTableRow(
                activityRef,
                summary,
                getString(R.string.back_from_sell),
                formatLocalized(p.backFromSell) + " " + G.currency
            )
            // The benefit row is only built for admins, and it sits between the cheque/return rows
            // and the balance row.
            if (Permissions.isAdmin) {
                val benefitText =
                    ViewFactory.createTableRow(
                        activityRef,
                        summary,
                        getString(R.string.sell_benefit),
                        formatLocalized(
                            chequeIncomeOutGoing.second) + " " + G.currency)
                        .findViewById<TextView>(R.id.txtDesc)
                // The value cell shows a loading animation until Benefit reports back; the
                // callback replaces the placeholder text, stops the animation, clears the tag and
                // fades the table in.
                Animations.showLoading(activityRef, benefitText)
                Benefit().loadBenefit(this@ActivityViewPerson, personId) { benefit ->
                    benefitText.text =
                        Html.fromHtml(formatLocalized(benefit) + " " + G.currency)
                    benefitText.clearAnimation()
                    benefitText.tag = ""
                    AppUtils.fadeOutView(summary)
                }
            }
            // Zero or above shows as debt; below zero shows the absolute value as the person's
            // request, wrapped in red. Example: -30 shows 30 under person_request.
            if (totalCredit >= 0)
                ViewFactory.createTableRow(
                    activityRef,
                    summary,
                    getString(R.string.all_debt),
                    formatLocalized(totalCredit) + " " + G.currency)
            else
                ViewFactory.createTableRow(
                    activityRef,
                    summary,
                    getString(R.string.person_request),
                    wrapRedFont(formatLocalized(-totalCredit)) + " " + G.currency
                )

            // Applied after the rows are added so the striping covers every row present at this
            // point, including the benefit row.
            ViewFactory.applyStripedBackground(activityRef, summary)

            ViewFactory.createTextView(activityRef, lytBody, "\n" + getString(R.string.for_view_report_click_me), gravity = Gravity.CENTER)
            // The listener is on the whole body, so tapping anywhere in the summary opens the
            // person's report.
            lytBody.setOnClickListener { openReport(it) }
        }

        // Advanced info
        val advancedInfo = ExpandableLayout(
            this,
            mString = getString(R.string.advanced_info),
        ).apply {
            // This section gets no viewWrapper and is added to lytAll only after the bottom bar
            // text is set, which keeps it below the summary.
            StatusTextView(activityRef, lytBody, p.info, false, descText = getString(R.string.more_info))
            StatusTextView(activityRef, lytBody, p.postalCode, descText = getString(R.string.code_post))
            StatusTextView(activityRef, lytBody, p.birthday, descText = getString(R.string.birthday))
            StatusTextView(activityRef, lytBody, p.nationalCode, descText = getString(R.string.code_meli))
            StatusTextView(activityRef, lytBody, p.economicCode, descText = getString(R.string.code_eghtesadi))
            StatusTextView(activityRef, lytBody, p.location, descText = getString(R.string.location)).apply {
                visibility = View.GONE
                addIconButton(R.string.ic_lin_location) { openLocation(p, it) }
            }
        }

        // Uses the same sign rule as the summary's last row, so the bar and the table always show
        // the same figure.
        if (totalCredit >= 0)
            bottomView.txtTitleBottom.text = Html.fromHtml(getString(R.string.all_debt) + " " + formatLocalized(totalCredit) + " " + G.currency)
        else
            bottomView.txtTitleBottom.text = Html.fromHtml(getString(R.string.person_request) + " " + wrapRedFont(formatLocalized(-totalCredit)) + " " + G.currency)

        // Extra fields are added after the advanced section, so they appear at the bottom of the
        // page.
        lytAll.addView(advancedInfo)
        Person.addExtraFields(this, lytAll, "person", personId)
        // Fades in the whole window, after every section has been built.
        AppUtils.fadeOutView(window.decorView as ViewGroup)
        // Also stops the spinner when load is reached from onResume or after a sync.
        swipeLayout.isRefreshing = false
    }

    companion object {

        // Return product launchers
        private fun openAddSellerBackProduct(activity: Activity, personId: Long) {
            // seller_id marks the return as coming from a purchase made from this person.
            activity.startActivity(Intent(activity, ActivityAddOrEditProductBack::class.java).putExtra("seller_id", personId))
        }
        private fun openAddBuyerBackProduct(activity: Activity, personId: Long) {
            // buyer_id marks the return as coming from a sale made to this person.
            activity.startActivity(Intent(activity, ActivityAddOrEditProductBack::class.java).putExtra("buyer_id", personId))
        }

        // Removal callbacks
        private fun removePersonAfterDelete(personId: Long, activity: Activity, arrayId: Int) {
            // Used by the delete_person_and_transactions menu entry via confirmDeletePerson; the
            // true flag is passed to Person.removeWithTransactions as is.
            Person.removeWithTransactions(personId, true)
            showStringResToast(R.string.person_removed)
            // On this screen the record no longer exists, so the screen closes; in the list the
            // row is removed in place instead of reloading.
            if (activity is ActivityViewPerson)
                activity.finish()
            else if (activity is ActivityListPerson) {
                activity.run {
                    // arrayId indexes getFilteredPersons(), so it must be the row's position in that list;
                    // the cast fails if the entry there is not a PersonItem.
                    val personItem = getFilteredPersons()[arrayId] as ActivityListPerson.PersonItem
                    // The adapter is told about the removal at the item's position before the item
                    // leaves either list, so the position is still valid.
                    adapter.notifyItemRemoved(getFilteredPersons().indexOf(personItem))
                    getPersons().remove(personItem)
                    getFilteredPersons().remove(personItem)
                    updateInfoBar()
                }
            }
        }
        private fun removePersonHistoryAfterDelete(personId: Long, activity: Activity) {
            // Only the history is removed, so the person stays and the list is reloaded in full
            // rather than one row being dropped.
            Person.removeHistory(personId)
            if (activity is ActivityListPerson)
                activity.reloadPersons()
        }
        private fun removePersonAndTransactionsAfterDelete(
            personId: Long, activity: Activity, arrayId: Int
        ) {
            // Reached from the delete_person menu entry via confirmRemovePerson; it ends with the
            // same screen updates as removePersonAfterDelete.
            Person.removePerson(personId, true)
            showStringResToast(R.string.person_removed)
            if (activity is ActivityViewPerson)
                activity.finish()
            else if (activity is ActivityListPerson) {
                activity.run {
                    val personItem = getFilteredPersons()[arrayId] as ActivityListPerson.PersonItem
                    adapter.notifyItemRemoved(getFilteredPersons().indexOf(personItem))
                    getPersons().remove(personItem)
                    getFilteredPersons().remove(personItem)
                    updateInfoBar()
                }
            }
        }

        // Popup dialogs
        fun showBackProductPopup(activity: Activity, personId: Long) {
            // The two return types are passed with back_from_sell as the first label and
            // back_from_buy as the second; the seller launcher goes in positionally and the buyer
            // launcher as bnt2Fun.
            val title = activity.getString(R.string.back_product)
            val description = activity.getString(R.string.please_select)
            val optionTitle1 = activity.getString(R.string.back_from_buy)
            val optionTitle2 = activity.getString(R.string.back_from_sell)
            PopUps.showPopUpWithDefaults(
                activity,
                title,
                description,
                optionTitle2,
                optionTitle1,
                { openAddSellerBackProduct(activity, personId) },
                bnt2Fun = { openAddBuyerBackProduct(activity, personId) }
            )
        }
        fun confirmDeletePerson(activity: Activity, personId: Long, arrayId: Int) {
            // Non-admins get a toast and no dialog; the removal only runs from the popup's bnt2Fun
            // callback.
            if (!Permissions.isAdmin) {
                showStringResToast(R.string.no_permission)
                return
            }
            val title = activity.getString(R.string.delet_person_title)
            val personName = Person.getName(personId)
            val popTitle = wrapRedFont(title) + " : " + personName
            val description = activity.getString(R.string.delet_person_desc)
            // The person's name is read when the dialog is built, so the title shows the name as
            // it is at that moment.
            PopUps.showPopUpWithDefaults(activity, popTitle, description, bnt2Fun = { removePersonAfterDelete(personId, activity, arrayId) })
        }
        fun confirmDeleteHistory(activity: Activity, personId: Long) {
            // Same admin check as the other deletes; confirming leaves the person and removes only
            // the history.
            if (!Permissions.isAdmin) {
                showStringResToast(R.string.no_permission)
                return
            }
            val title = activity.getString(R.string.delet_person_history_title)
            val personName = Person.getName(personId)
            val popTitle = wrapRedFont(title) + " : " + personName
            val description = activity.getString(R.string.delet_person_history_desc)
            PopUps.showPopUpWithDefaults(activity, popTitle, description, bnt2Fun = { removePersonHistoryAfterDelete(personId, activity) })
        }
        fun confirmRemovePerson(activity: Activity, personId: Long, arrayId: Int) {
            // Unlike the other two confirms, this checks the person-specific edit permission
            // rather than admin status.
            if (Permissions.isAccessRestricted(Permissions.editPerson, personId)) {
                showStringResToast(R.string.no_permission)
                return
            }
            val title = activity.getString(R.string.delet_person_title)
            val personName = Person.getName(personId)
            val popTitle = wrapRedFont(title) + " : " + personName
            val description = activity.getString(R.string.are_you_sure_for_remove)
            PopUps.showPopUpWithDefaults(activity, popTitle, description, bnt2Fun = {removePersonAndTransactionsAfterDelete(personId, activity, arrayId)})
        }
        fun showDeleteOptions(activity: Activity, personId: Long, arrayId: Int) {
            // Admins only; each option then runs its own permission check again in the confirm
            // method it opens.
            if (!Permissions.isAdmin) {
                showStringResToast(R.string.no_permission)
                return
            }
            val params = intArrayOf(
                R.string.delete_person, R.string.delet_person_history_title, R.string.delete_person_and_transactions
            )
            // The dialog is shown before its items are added, and only while the activity is not
            // finishing.
            activity.layoutInflater.inflate(R.layout.popup_sort_empty, null).also {
                val customDialog = PopUps.createDialog(activity, it)
                if (!activity.isFinishing)
                    customDialog.show()
                it.findViewById<TextView>(R.id.txtFab).text = activity.getString(R.string.ic_lin_recycle)
                val container = it.findViewById<LinearLayout>(R.id.lytAll)
                // The first entry (delete_person) leads to confirmRemovePerson, the second to
                // history removal, and the third (delete_person_and_transactions) to
                // confirmDeletePerson; each closes this dialog once its confirm popup is
                // requested.
                AppUtils.createBottomSheetItem(activity, container, activity.getString(params[0]), activity.getString(R.string.ic_lin_recycle)) {
                    confirmRemovePerson(activity, personId, arrayId)
                    customDialog.dismiss()
                }
                AppUtils.createBottomSheetItem(activity, container, activity.getString(params[1]), activity.getString(R.string.ic_lin_recycle)) {
                    confirmDeleteHistory(activity, personId)
                    customDialog.dismiss()
                }
                AppUtils.createBottomSheetItem(activity, container, activity.getString(params[2]), activity.getString(R.string.ic_lin_recycle)) {
                    confirmDeletePerson(activity, personId, arrayId)
                    customDialog.dismiss()
                }
                AppUtils.fadeOutView(it as ViewGroup)
            }
        }

        // Bottom sheet
        fun start(activity: Activity, personId: Long, arrayId: Int, imageVersion: Long) = showPersonBottomSheet(activity, personId, arrayId, imageVersion)
        /**
         * Can be called from any Activity; arrayId is only passed on to the delete options, and
         * imageVersion only to the image loader.
         */
        fun showPersonBottomSheet(activity: Activity, personId: Long, arrayId: Int, imageVersion: Long) {
            // A new sheet is built on each call; the items below capture it so some of them can
            // dismiss it.
            val bottomSheetDialog = BottomSheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)

            val img = view.findViewById<CircleImageView>(R.id.imgFab)
            val txtFab = view.findViewById<TextView>(R.id.txtFab)
            txtFab.text = activity.getString(R.string.ic_lin_person)
            ImageLoader().loadImage(activity, "person_$personId", img, imageVersion)
            val container = view.findViewById<LinearLayout>(R.id.lytAll)
            // A new sale sets this person as buyer_id, while the new purchase below sets them as
            // seller_id.
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.new_sell), activity.getString(R.string.ic_lin_buy), R.color.sell_color) {
                activity.startActivity(Intent(activity, ActivityAddOrEditBuySell::class.java).putExtra("buyer_id", personId))
            }
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.new_buy), activity.getString(R.string.ic_lin_buy), R.color.buy_color) {
                activity.startActivity(Intent(activity, ActivityAddOrEditBuySell::class.java).putExtra("seller_id", personId))
            }
            // Receiving money sets the person as payer_id; paying them below sets them as
            // receiver_id.
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.new_recive), activity.getString(R.string.ic_lin_bankcard), R.color.recive_color) {
                activity.startActivity(Intent(activity, ActivityAddOrEditPayRecive::class.java).putExtra("payer_id", personId))
            }
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.new_pay), activity.getString(R.string.ic_lin_bankcard), R.color.pay_color) {
                activity.startActivity(Intent(activity, ActivityAddOrEditPayRecive::class.java).putExtra("receiver_id", personId))
            }
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.transaction_report), activity.getString(R.string.ic_lin_report)) {
                activity.startActivity(Intent(activity, ActivityReport::class.java).putExtra("person_id", personId))
            }
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.call), activity.getString(R.string.ic_lin_phone)) {
                // The phone is read from Person at tap time rather than passed in, so it reflects
                // any edit made while the sheet was open.
                dialNumber(activity, Person.getPhone(personId))
            }
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.message), activity.getString(R.string.ic_email)) {
                // The labels are sms then send_debt; the positional callback opens the debt popup
                // and bnt2Fun opens the SMS app with an empty body.
                PopUps.showPopUpWithDefaults(
                    activity,
                    activity.getString(R.string.send_by),
                    "",
                    activity.getString(R.string.sms),
                    activity.getString(R.string.send_debt),
                    { PopupDialogs.showPersonDebtPopup(activity, personId) },
                    bnt2Fun = { sendSms(activity, Person.getPhone(personId), "") },
                )
            }
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.preinvoice), activity.getString(R.string.ic_invoice)) {
                // The labels are new_preinvoice then person_preinvoice; the positional callback
                // opens the invoice list and bnt2Fun opens the pre-invoice maker, both filtered by
                // this person.
                PopUps.showPopUpWithDefaults(
                    activity,
                    activity.getString(R.string.preinvoice),
                    activity.getString(R.string.please_select),
                    activity.getString(R.string.new_preinvoice),
                    activity.getString(R.string.person_preinvoice),
                    { activity.startActivity(Intent(activity, ActivityInvoiceList::class.java).putExtra("person_id", personId)) },
                    bnt2Fun = { activity.startActivity(Intent(activity, ActivityPreInvoiceMaker::class.java).putExtra("person_id", personId)) }
                )
                // From this item on, each action also dismisses the sheet; the items above leave
                // it open.
                bottomSheetDialog.dismiss()
            }
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.edit), activity.getString(R.string.ic_lin_edit)) {
                activity.startActivity(Intent(activity, ActivityAddOrEditPerson::class.java).putExtra("person_id", personId))
                bottomSheetDialog.dismiss()
            }
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.person_chart), activity.getString(R.string.ic_lin_chart)) {
                // The chart opens with the person id and the mostSell report name as extras.
                activity.startActivity(Intent(activity, ActivityChart::class.java).putExtra("person_id", personId).putExtra("reportName", ir.zallemex.supermarket.report.report_all.ReportTableNames.mostSell))
                bottomSheetDialog.dismiss()
            }
            AppUtils.createBottomSheetItem(activity, container, activity.getString(R.string.return_product), activity.getString(R.string.ic_lin_return)) {
                showBackProductPopup(activity, personId)
                bottomSheetDialog.dismiss()
            }
            AppUtils.createBottomSheetItem(
                activity, container, activity.getString(R.string.delet_person_group), activity.getString(R.string.ic_lin_recycle)
            ) {
                // The delete options receive arrayId unchanged, so the list index from the caller
                // reaches the removal callbacks.
                showDeleteOptions(activity, personId, arrayId)
                bottomSheetDialog.dismiss()
            }
            // Shown only after every item has been added to the container.
            AppUtils.showBottomSheet(activity, bottomSheetDialog, view)
        }
    }
}
