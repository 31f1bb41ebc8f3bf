/*
 * Builds a summary screen of people, financial, inventory and benefit figures for a chosen time
 * range, with filters for persons, products and services. The time selector's handlers store the
 * range in the companion's fromMillis/toMillis and startDate/endDate, then call refreshReport.
 * refreshReport cancels any running task, re-wires the filter and calculate clicks, and shows the
 * filter controls that the chosen part needs. Tapping calculate runs a MyAsynTaskNew whose first
 * lambda calls the build methods for the selected part and whose second lambda adds their
 * containers to lytAll. Each build method zeroes its companion fields, calls the ReportBuilder,
 * FinanceReportBuilder, ReportRows or ProductReportRows loaders with this activity, then turns
 * those fields into rows through addReportRow. The row buttons open ActivityReportDetails,
 * ActivityChart or the export dialog, and onResume writes any pending excelArray out as PDF or
 * Excel.
 */
package ir.zallemex.supermarket.report.report_all

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager

import app.report.builder.ReportBuilder
import app.report.builder.FinanceReportBuilder
import app.report.builder.ReportRows
import app.report.builder.ProductReportRows

import tools.ArrayToPDF
import tools.AppUtils
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.PopUps
import tools.activity.ActivityNavigationParent
import tools.custom_views.MyDateView
import tools.custom_views.MyFlexView
import tools.custom_views.ViewFactory
import tools.custom_views.ExpandableLayout
import tools.custom_views.my_selector.MySelector
import tools.excel.xls.ExcelExporter
import tools.excel.xls.ExcelRow
import tools.my_selector.other.ActivitySelectList
import tools.my_selector.product.ActivityProductSelect

import java.util.ArrayList

class ActivityReportRoot : ActivityNavigationParent() {

    /**
     * Holds the from/to date fields. It is made visible only by selectCustomPeriod and hidden by
     * onCreate and every other period handler.
     */
    lateinit var lytDate: LinearLayout
    /**
     * Receives the built report sections. Each period handler, filter checkbox toggle, tag removal
     * and refresh empties it, so figures from the old settings are not left next to new ones.
     */
    lateinit var lytAll: LinearLayout
    /**
     * Background colors for alternating rows. addReportRow re-reads both from resources on every
     * call.
     */
    private var colorVeryLight = 0
    private var colorLight = 0
    lateinit var fromDateView: MyDateView
    lateinit var toDateView: MyDateView
    /**
     * Set by the export dialog's choice and read in onResume to pick PDF or Excel output.
     */
    private var exportAsPdf = false
    /**
     * The calculation started by the calculate button, if any. refreshReport and every period
     * handler cancel it before changing state.
     */
    private var reportTask: MyAsynTaskNew? = null
    /**
     * Items are added in onCreate in a fixed order, so indices 0 to 4 mean period, last month,
     * last week, today and all. refreshReport, the calculate listener and the chart info text in
     * addReportRow all rely on these indices.
     */
    lateinit var time_selector: MySelector
    /**
     * Indices 0 to 4 mean all, benefit, financial, products and persons. They decide which filters
     * refreshReport shows and which sections the calculate task builds.
     */
    lateinit var part_selector: MySelector
    /**
     * Read-only alias for part_selector.
     */
    val partSelector get() = part_selector
    /**
     * Title of the row whose export button was tapped last.
     */
    private var reportTitle: String = ""
    lateinit var btnCalculate: TextView

    /**
     * Tag areas that list the chosen persons, products and services. refreshReport wires their
     * clicks to the pickers, and addTagToFlex adds tags to them.
     */
    lateinit var flexPersons: MyFlexView
    lateinit var flexProducts: MyFlexView
    lateinit var flexServices: MyFlexView

    override fun onCreate(bundle: Bundle?) {
        // Runs before super.onCreate with 0 for both animations, so the screen opens without a
        // transition animation.
        overridePendingTransition(0, 0)
        super.onCreate(bundle)
        lytAll = findViewById(R.id.lytAll)
        lytDate = findViewById(R.id.lytDate)
        time_selector = findViewById(R.id.time_selector)
        part_selector = findViewById(R.id.part_selector)
        setToolbarTitle(getString(R.string.reports))
        // excelArray lives in the companion and could keep rows from an earlier instance. Emptying
        // it here stops onResume from exporting until rows are added again.
        excelArray = arrayListOf()
        lytDate.visibility = View.GONE
        findViewById<View>(R.id.fab).visibility = View.GONE
        findViewById<View>(R.id.lytBenefit).visibility = View.VISIBLE
        updateFabForScreen()
        btnCalculate = findViewById(R.id.btnCalculate)
        flexPersons = findViewById(R.id.flexPersons)
        flexProducts = findViewById(R.id.flexProducts)
        flexServices = findViewById(R.id.flexServices)
        chkPersons = findViewById(R.id.chkPersons)
        chkProducts = findViewById(R.id.chkProducts)
        chkServices = findViewById(R.id.chkServices)
        // Persons and products checkboxes start hidden. refreshReport shows the ones the selected
        // part uses.
        chkPersons.visibility = View.GONE
        chkProducts.visibility = View.GONE
        // Checking a box hides its tag area. Any toggle shows calculate again and drops the
        // current results, because they were computed with the old filter.
        chkPersons.setOnCheckedChangeListener { _, isChecked ->
            flexPersons.visibility = if (isChecked) View.GONE else View.VISIBLE
            btnCalculate.visibility = View.VISIBLE
            lytAll.removeAllViews()
        }
        chkProducts.setOnCheckedChangeListener { _, isChecked ->
            flexProducts.visibility = if (isChecked) View.GONE else View.VISIBLE
            btnCalculate.visibility = View.VISIBLE
            lytAll.removeAllViews()
        }
        chkServices.setOnCheckedChangeListener { _, isChecked ->
            flexServices.visibility = if (isChecked) View.GONE else View.VISIBLE
            btnCalculate.visibility = View.VISIBLE
            lytAll.removeAllViews()
        }
        btnCalculate.visibility = View.VISIBLE
        selectedProducts = arrayListOf()
        selectedPersons = arrayListOf()
        selectedServices = arrayListOf()
        // Each handler cancels the task, clears the results and sets the range. Every handler
        // except the custom period one then calls refreshReport.
        time_selector.addItem(getString(R.string.period)) { selectCustomPeriod() }
        time_selector.addItem(getString(R.string.last_mouth)) { selectLastMonth() }
        time_selector.addItem(getString(R.string.last_week)) { selectLastWeek() }
        time_selector.addItem(getString(R.string.today)) { selectToday() }
        time_selector.addItem(getString(R.string.all)) { selectAllPeriod() }
        time_selector.setDescText(getString(R.string.time))
        fromDateView = findViewById(R.id.from)
        fromDateView.setHintAndDescText(getString(R.string.from_date))
        fromDateView.setDataOrTime1(MyDateView.getDateMode())
        toDateView = findViewById(R.id.to)
        toDateView.setHintAndDescText(getString(R.string.toDate))
        toDateView.setDataOrTime1(MyDateView.getDateMode())
        // Every part item only calls refreshReport. That method reads currentSelectedItem to
        // choose the filters, and the calculate task reads it again to choose the sections.
        part_selector.addItem(getString(R.string.all)) { refreshReport() }
        part_selector.addItem(getString(R.string.benefit_and_sarmaye)) { refreshReport() }
        part_selector.addItem(getString(R.string.finantial)) { refreshReport() }
        part_selector.addItem(getString(R.string.products)) { refreshReport() }
        part_selector.addItem(getString(R.string.persons)) { refreshReport() }
        part_selector.setDescText(getString(R.string.part))
        time_selector.setSelectionLast(true)
        part_selector.setSelectionLast(true)
        part_selector.resetItemLayout()
        time_selector.resetItemLayout()
        // Wires the clicks for the initial selection. No figures are computed until calculate is
        // tapped.
        refreshReport()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume. Without the report permission the user is sent to
        // ActivityListProduct if G.peekActivity() is one, or to ActivityListPerson otherwise, and
        // this screen finishes.
        if (Permissions.isAccessRestricted(Permissions.viewReportPart, 0L)) {
            AppUtils.showStringResToast(R.string.no_permission)
            if (G.peekActivity() is ActivityListProduct) {
                startActivity(Intent(this, ActivityListProduct::class.java))
            } else {
                startActivity(Intent(this, ActivityListPerson::class.java))
            }
            finish()
        } else if (excelArray.size > 0) {
            if (exportAsPdf) {
                // The PDF path is G.docDir plus a timestamp name, and the title is
                // ActivityReportDetails.lastTitle. The completion callback empties excelArray, so
                // a later resume does not generate the PDF again.
                val address = G.docDir + AppUtils.getTimestampFileName() + ".pdf"
                ArrayToPDF.generate(this, excelArray, address, ActivityReportDetails.lastTitle, true) {
                    PopUps.showFileSavedPopup(this, address)
                    excelArray.clear()
                }
            } else {
                // Excel rows go through the column selection dialog under a name made of excel_
                // and a timestamp.
                ExcelExporter.showColumnSelectionDialog(this, excelArray, "excel_" + AppUtils.getTimestampFileName(), null)
            }
        }
    }

    fun refreshReport() {
        // a custom period without chosen dates has nothing to show yet
        if (time_selector.currentSelectedItem == 0 && startDate == 0L && endDate == 0L) {
            return
        }
        // Starting over here means a refresh never leaves results or a running task from the
        // previous settings.
        lytAll.removeAllViews()
        hideWait()
        btnCalculate.visibility = View.VISIBLE
        reportTask?.cancelTask()
        // Each picker receives the current selection list as its initial items. The product picker
        // passes each chosen id and prefixed string to addTagToFlex for flexProducts.
        flexProducts.setOnClickListener {
            ActivityProductSelect.start(activityRef, selectedItems = selectedProducts) { id, productSdkId ->
                addTagToFlex(flexProducts, id, productSdkId)
            }
        }
        flexServices.setOnClickListener {
            ActivitySelectList.startMultiSelect(activityRef, "service", initialIds = selectedServices, work = ActivityReportRootLoadUi2Callback(this))
        }
        flexPersons.setOnClickListener {
            ActivitySelectList.startMultiSelect(activityRef, "person", initialIds = selectedPersons, work = ActivityReportRootLoadUi3Callback(this))
        }
        // Shows the filters for the chosen part. Part 4 (persons) shows only the persons checkbox,
        // 3 (products) only the products one, 2 (financial) none, 1 (benefit) all three, and 0
        // (all) checks every box and hides everything. A checked box keeps its tag area hidden.
        val selectedItem = part_selector.currentSelectedItem
        if (selectedItem != 0) {
            if (selectedItem != 1) {
                if (selectedItem != 2) {
                    if (selectedItem != 3) {
                        if (selectedItem == 4) {
                            chkProducts.visibility = View.GONE
                            chkPersons.visibility = View.VISIBLE
                            if (!chkPersons.isChecked) {
                                flexPersons.visibility = View.VISIBLE
                            }
                            flexProducts.visibility = View.GONE
                            flexServices.visibility = View.GONE
                            chkServices.visibility = View.GONE
                        }
                    } else {
                        chkPersons.visibility = View.GONE
                        chkProducts.visibility = View.VISIBLE
                        if (!chkProducts.isChecked) {
                            flexProducts.visibility = View.VISIBLE
                        }
                        flexPersons.visibility = View.GONE
                        flexServices.visibility = View.GONE
                        chkServices.visibility = View.GONE
                    }
                } else {
                    flexPersons.visibility = View.GONE
                    flexProducts.visibility = View.GONE
                    chkPersons.visibility = View.GONE
                    chkProducts.visibility = View.GONE
                    flexServices.visibility = View.GONE
                    chkServices.visibility = View.GONE
                }
            } else {
                chkPersons.visibility = View.VISIBLE
                chkProducts.visibility = View.VISIBLE
                chkServices.visibility = View.VISIBLE
                if (!chkPersons.isChecked) {
                    flexPersons.visibility = View.VISIBLE
                }
                if (!chkProducts.isChecked) {
                    flexProducts.visibility = View.VISIBLE
                }
                if (!chkServices.isChecked) {
                    flexServices.visibility = View.VISIBLE
                }
            }
        } else {
            // When a box was unchecked, setting it fires the listener from onCreate, which also
            // hides its tag area, shows calculate and clears lytAll.
            chkPersons.isChecked = true
            chkProducts.isChecked = true
            chkServices.isChecked = true
            flexPersons.visibility = View.GONE
            flexServices.visibility = View.GONE
            flexProducts.visibility = View.GONE
            chkPersons.visibility = View.GONE
            chkProducts.visibility = View.GONE
            chkServices.visibility = View.GONE
        }
        btnCalculate.setOnClickListener {
            // With the custom period chosen, the dates typed into its fields are picked up before
            // the task. It also calls refreshReport, which re-wires this listener without
            // computing anything. The other periods keep the range their selector stored.
            if (time_selector.currentSelectedItem == 0) applyDateRange()
            if (time_selector.currentSelectedItem == 0 && endDate < startDate) return@setOnClickListener
            // After selectToday both millis are positive, so this is true. After selectAllPeriod
            // both are 0, so it is false, and the builders then add the all-time rows such as the
            // debt balance and stock totals.
            dateRangeSet = (toMillis > 0L) && (fromMillis > 0L)
            showWait()
            lytAll.removeAllViews()
            // Sections are kept in these locals and added only in the second lambda, in the order
            // people, financial, inventory, benefit. A section that was not built stays null and
            // is skipped.
            var peopleReport: ViewGroup? = null
            var financialReport: ViewGroup? = null
            var inventoryReport: ViewGroup? = null
            var benefitReport: ViewGroup? = null
            reportTask = MyAsynTaskNew({
                // The part index is read again when the task runs. Index 0 builds all four
                // sections, and each other index builds exactly one.
                val selectedPart = part_selector.currentSelectedItem
                if (selectedPart == 0 || selectedPart == 4) {
                    peopleReport = buildPeopleReport()
                }
                if (selectedPart == 0 || selectedPart == 2) {
                    financialReport = buildFinancialReport()
                }
                if (selectedPart == 0 || selectedPart == 3) {
                    inventoryReport = buildInventoryReport()
                }
                if (selectedPart == 0 || selectedPart == 1) {
                    benefitReport = buildBenefitReport()
                }
            }, {
                peopleReport?.let { lytAll.addView(it) }
                financialReport?.let { lytAll.addView(it) }
                inventoryReport?.let { lytAll.addView(it) }
                benefitReport?.let { lytAll.addView(it) }
                hideWait()
            })
        }
    }

    /**
     * Clears both range pairs and shows the date fields without refreshing. The results stay empty
     * until calculate applies the typed dates through applyDateRange.
     */
    fun selectCustomPeriod() {
        reportTask?.cancelTask()
        lytAll.removeAllViews()
        lytDate.visibility = View.VISIBLE
        fromMillis = 0L
        toMillis = 0L
        startDate = 0L
        endDate = 0L
    }

    /**
     * Keeps two forms of the range. fromMillis/toMillis come from AppUtils.jalaliDateToMillis plus
     * millisecond offsets, and startDate/endDate from AppUtils.getTodayDateLong and
     * parseDateToLong. Both pairs are later passed to ActivityReportDetails.
     */
    fun selectLastMonth() {
        reportTask?.cancelTask()
        lytAll.removeAllViews()
        lytDate.visibility = View.GONE
        // ends at the end of today (one day in milliseconds added) and spans 30 days back
        toMillis = AppUtils.jalaliDateToMillis(AppUtils.getTodayDate()) + 86400000
        // 2592000000 is 30 × 86400000. With T the start of today, fromMillis = T + 86400000 −
        // 2592000000, which is T minus 29 days.
        fromMillis = toMillis - 2592000000L
        endDate = AppUtils.getTodayDateLong()
        startDate = AppUtils.parseDateToLong(AppUtils.getDateBefore(AppUtils.getTodayDate(), 30))
        refreshReport()
    }

    fun selectLastWeek() {
        reportTask?.cancelTask()
        lytAll.removeAllViews()
        lytDate.visibility = View.GONE
        // ends at the end of today and spans 7 days back
        toMillis = AppUtils.jalaliDateToMillis(AppUtils.getTodayDate()) + 86400000
        // 604800000 is 7 × 86400000, so fromMillis = T + 86400000 − 604800000, which is T minus 6
        // days for T the start of today.
        fromMillis = toMillis - 604800000
        endDate = AppUtils.getTodayDateLong()
        startDate = AppUtils.parseDateToLong(AppUtils.getDateBefore(AppUtils.getTodayDate(), 7))
        refreshReport()
    }

    /**
     * Both date longs are today, and the millis cover exactly one day. For example, with T the
     * start of today, fromMillis is T and toMillis is T + 86400000.
     */
    fun selectToday() {
        reportTask?.cancelTask()
        lytAll.removeAllViews()
        lytDate.visibility = View.GONE
        fromMillis = AppUtils.jalaliDateToMillis(AppUtils.getTodayDate())
        toMillis = fromMillis + 86400000
        startDate = AppUtils.getTodayDateLong()
        endDate = AppUtils.getTodayDateLong()
        refreshReport()
    }

    /**
     * All zeros mean no range, so dateRangeSet turns false at the next calculation. Index 4 is not
     * caught by refreshReport's early return, because that return only applies to index 0.
     */
    fun selectAllPeriod() {
        reportTask?.cancelTask()
        lytAll.removeAllViews()
        lytDate.visibility = View.GONE
        fromMillis = 0L
        toMillis = 0L
        startDate = 0L
        endDate = 0L
        refreshReport()
    }

    /**
     * If either date field holds fewer than 5 characters, the method returns without touching the
     * range. The to-date gets one day in milliseconds added so its whole day is covered. A
     * reversed range is rejected with a toast and no refresh, and the calculate listener then
     * stops on the same comparison.
     */
    fun applyDateRange() {
        lytAll.removeAllViews()
        if (fromDateView.getString().length < 5) {
            return
        }
        if (toDateView.getString().length < 5) {
            return
        }
        fromMillis = AppUtils.jalaliDateToMillis(fromDateView.getString())
        toMillis = AppUtils.jalaliDateToMillis(toDateView.getString()) + 86400000
        startDate = AppUtils.parseDateToLong(fromDateView.getString())
        endDate = AppUtils.parseDateToLong(toDateView.getString())
        if (endDate < startDate) {
            AppUtils.showStringResToast(R.string.start_date_befor_end_date_alert)
            return
        }
        refreshReport()
    }

    /**
     * Returns at once when AppUtils.isConnectionAllowed refuses. Both choices open
     * ActivityReportDetails with exportExcel, the row key and both range pairs, and differ only in
     * exportAsPdf. onResume reads that flag when the rows come back. The choice that sets it true
     * first rejects devices below API 19 with a toast.
     */
    fun showExportDialog(reportName: String?) {
        if (!AppUtils.isConnectionAllowed(activityRef)) {
            return
        }
        PopUps.showPopUpWithDefaults(activityRef, getString(R.string.attention), getString(R.string.please_select_format),
            getString(R.string.pdf), getString(R.string.excel),
            Runnable {
                exportAsPdf = false
                startActivity(
                    Intent(this, ActivityReportDetails::class.java)
                        .putExtra("exportExcel", true)
                        .putExtra("reportName", reportName)
                        .putExtra("startDate", startDate)
                        .putExtra("endDate", endDate)
                        .putExtra("fromMillis", fromMillis)
                        .putExtra("toMillis", toMillis)
                )
            },
            null,
            Runnable {
                if (Build.VERSION.SDK_INT < 19) {
                    AppUtils.showStringResToast(R.string.device_is_old)
                    return@Runnable
                }
                exportAsPdf = true
                startActivity(
                    Intent(this, ActivityReportDetails::class.java)
                        .putExtra("exportExcel", true)
                        .putExtra("reportName", reportName)
                        .putExtra("startDate", startDate)
                        .putExtra("endDate", endDate)
                        .putExtra("fromMillis", fromMillis)
                        .putExtra("toMillis", toMillis)
                )
            })
    }

    /**
     * Zeroes the people fields, runs the ReportRows loaders with this activity, then reads the
     * fields into rows. The person count row and the most-* rows also need chkPersons checked.
     */
    fun buildPeopleReport(): ViewGroup {
        val reportContainer = ExpandableLayout(activityRef, mString = getString(R.string.people_report))
        val tableBody = TableLayout(activityRef)
        reportContainer.lytBody.addView(tableBody)
        mostBuyAmount = 0.0
        mostPayAmount = 0.0
        mostSellAmount = 0.0
        mostReceiveAmount = 0.0
        mostBuyName = ""
        mostBuyId = 0L
        mostPayName = ""
        mostPayId = 0L
        mostSellName = ""
        mostSellId = 0L
        mostReceiveName = ""
        mostReceiveId = 0L
        personCountByDebt = 0
        personCountByRequest = 0
        newPersonCount = 0
        sumBuy = 0.0
        sumSell = 0.0
        debtsRequest = 0.0
        sumPays = 0.0
        sumReceives = 0.0
        // Recomputed here so the label choices below follow the current range even when this
        // section is built alone.
        dateRangeSet = (toMillis > 0L) && (fromMillis > 0L)
        val checked = chkPersons.isChecked
        if (checked) {
            ReportRows.loadPersonReport(this)
            if (dateRangeSet) {
                // With a range the count is labelled as new persons, and without one as the total
                // person count.
                addReportRow(tableBody, getString(R.string.new_person_count), MoneyFormat.formatLocalized(newPersonCount) + " " + getString(R.string.person) + " ", ReportTableNames.personList)
            } else {
                addReportRow(tableBody, getString(R.string.person_count), MoneyFormat.formatLocalized(newPersonCount) + " " + getString(R.string.person) + " ", ReportTableNames.personList)
            }
        }
        ReportRows.loadBuySellReport(this)
        ReportRows.loadPayReciveReport(this)
        addReportRow(tableBody, getString(R.string.sum_buyes), MoneyFormat.formatSigned(sumBuy) + " " + G.currency, ReportTableNames.buy)
        addReportRow(tableBody, getString(R.string.sum_sell), MoneyFormat.formatSigned(sumSell) + " " + G.currency, ReportTableNames.sell)
        addReportRow(tableBody, getString(R.string.sum_payes), MoneyFormat.formatSigned(sumPays) + " " + G.currency, ReportTableNames.pay)
        addReportRow(tableBody, getString(R.string.sum_recives), MoneyFormat.formatSigned(sumReceives) + " " + G.currency, ReportTableNames.receive)
        if (!dateRangeSet) {
            // Shown only without a range: −sumBuy + sumPays − sumReceives + sumSell. For example,
            // buys 100, pays 40, receives 30 and sells 200 give 110. Its empty key leaves the row
            // without details or export buttons.
            debtsRequest = AppUtils.sumDoubles(-sumBuy, sumPays, -sumReceives, sumSell)
            addReportRow(tableBody, getString(R.string.sum_debts_request), MoneyFormat.formatSigned(debtsRequest) + " " + G.currency, "")
        }
        // loadDebtReport runs after the balance row, before the debt and request counts are read
        // below.
        ReportRows.loadDebtReport(this)
        // The most-* rows need a positive mostBuyAmount as well as the checkbox. Their keys carry
        // the person id after @, and addReportRow keeps only the part before @ when it opens the
        // chart.
        if (checked && mostBuyAmount > 0.0) {
            if (!dateRangeSet) {
                addReportRow(tableBody, getString(R.string.person_count_by_debt), MoneyFormat.formatSigned(personCountByDebt.toDouble()) + " " + getString(R.string.person) + " ", ReportTableNames.personByDebt)
                addReportRow(tableBody, getString(R.string.person_count_by_request), MoneyFormat.formatSigned(personCountByRequest.toDouble()) + " " + getString(R.string.person) + " ", ReportTableNames.personByRequest)
            }
            addReportRow(tableBody, getString(R.string.most_buy_without_offs), MoneyFormat.formatSigned(mostBuyAmount) + " " + G.currency + "<br>" + getString(R.string.by) + " : " + mostBuyName, ReportTableNames.mostBuy + "@" + mostBuyId)
            addReportRow(tableBody, getString(R.string.most_pay), MoneyFormat.formatSigned(mostPayAmount) + " " + G.currency + "<br>" + getString(R.string.by) + " : " + mostPayName, ReportTableNames.mostPay + "@" + mostPayId)
            addReportRow(tableBody, getString(R.string.most_sell), MoneyFormat.formatSigned(mostSellAmount) + " " + G.currency + "<br>" + getString(R.string.by) + " : " + mostSellName, ReportTableNames.mostSell + "@" + mostSellId)
            addReportRow(tableBody, getString(R.string.most_recive), MoneyFormat.formatSigned(mostReceiveAmount) + " " + G.currency + "<br>" + getString(R.string.by) + " : " + mostReceiveName, ReportTableNames.mostReceive + "@" + mostReceiveId)
        }
        return reportContainer
    }

    /**
     * Zeroes the three benefit fields. The sell benefit row is read right after
     * ReportBuilder.loadOutputs, and the two sarmaye rows after the product and inventory loaders.
     * These rows use literal keys rather than ReportTableNames constants.
     */
    fun buildBenefitReport(): ViewGroup {
        val reportContainer = ExpandableLayout(activityRef, mString = getString(R.string.benefit))
        val tableBody = TableLayout(activityRef)
        reportContainer.lytBody.addView(tableBody)
        dateRangeSet = (toMillis > 0L) && (fromMillis > 0L)
        sellBenefit = 0.0
        sarmayeSell = 0.0
        sarmayeBuy = 0.0
        ReportBuilder.loadOutputs(this)
        addReportRow(tableBody, getString(R.string.sell_benefit), MoneyFormat.formatSigned(sellBenefit) + " " + G.currency, "Benefit")
        ReportBuilder.loadProductBenefits(this)
        ReportBuilder.loadInventoryBenefits(this)
        addReportRow(tableBody, getString(R.string.inventory_fund_buy_price), MoneyFormat.formatSigned(sarmayeBuy) + " " + G.currency, "sarmayeBuy")
        addReportRow(tableBody, getString(R.string.inventory_fund_by_sell_price), MoneyFormat.formatSigned(sarmayeSell) + " " + G.currency, "sarmayeSell")
        return reportContainer
    }

    /**
     * Zeroes every financial field and runs all six FinanceReportBuilder loaders before adding any
     * row, then adds eleven rows. Counts go through formatSigned as doubles. The two cheque amount
     * rows have empty keys, so they get no details or export buttons.
     */
    fun buildFinancialReport(): ViewGroup {
        val reportContainer = ExpandableLayout(activityRef, mString = getString(R.string.finantial_reposrt))
        val tableBody = TableLayout(activityRef)
        reportContainer.lytBody.addView(tableBody)
        fundCount = 0L
        accountCount = 0L
        depositToFund = 0.0
        depositToAcc = 0.0
        withdrawalFund = 0.0
        withdrawalAcc = 0.0
        costs = 0.0
        receivedChequeCount = 0
        payedChequeCount = 0
        receivedChequeAmount = 0.0
        payedChequeAmount = 0.0
        dateRangeSet = (toMillis > 0L) && (fromMillis > 0L)
        FinanceReportBuilder.loadFundAccountsTypeM(this)
        FinanceReportBuilder.loadFundAccountsTypeL(this)
        FinanceReportBuilder.loadDeposits(this)
        FinanceReportBuilder.loadWithdrawals(this)
        FinanceReportBuilder.loadCosts(this)
        FinanceReportBuilder.loadCheques(this)
        addReportRow(tableBody, getString(R.string.fund_count), MoneyFormat.formatSigned(fundCount.toDouble()) + " " + getString(R.string.number) + " ", ReportTableNames.fundList)
        addReportRow(tableBody, getString(R.string.account_count), MoneyFormat.formatSigned(accountCount.toDouble()) + " " + getString(R.string.number) + " ", ReportTableNames.accList)
        addReportRow(tableBody, getString(R.string.amount_deposit_to_fund), MoneyFormat.formatSigned(depositToFund) + " " + G.currency, ReportTableNames.depositToFund)
        addReportRow(tableBody, getString(R.string.amount_deposit_to_acc), MoneyFormat.formatSigned(depositToAcc) + " " + G.currency, ReportTableNames.depositToAcc)
        addReportRow(tableBody, getString(R.string.amount_withdrawal_fund), MoneyFormat.formatSigned(withdrawalFund) + " " + G.currency, ReportTableNames.withdrawalFromFund)
        addReportRow(tableBody, getString(R.string.amount_withdrawal_acc), MoneyFormat.formatSigned(withdrawalAcc) + " " + G.currency, ReportTableNames.withdrawalFromAcc)
        addReportRow(tableBody, getString(R.string.costs), MoneyFormat.formatSigned(costs) + " " + G.currency, "cost")
        addReportRow(tableBody, getString(R.string.number_of_recived_cheques), MoneyFormat.formatSigned(receivedChequeCount.toDouble()) + " " + getString(R.string.item) + " ", ReportTableNames.receivedCheque)
        addReportRow(tableBody, getString(R.string.number_of_payed_cheques), MoneyFormat.formatSigned(payedChequeCount.toDouble()) + " " + getString(R.string.item) + " ", ReportTableNames.payedCheque)
        addReportRow(tableBody, getString(R.string.amount_recived_cheques), MoneyFormat.formatSigned(receivedChequeAmount) + " " + G.currency, "")
        addReportRow(tableBody, getString(R.string.amount_payed_cheques), MoneyFormat.formatSigned(payedChequeAmount) + " " + G.currency, "")
        return reportContainer
    }

    /**
     * The count, inventory and maxima loaders always run. The in/out loader runs only with
     * chkProducts checked, and the expiring and low-stock loaders only when the box is checked and
     * no range is set.
     */
    fun buildInventoryReport(): ViewGroup {
        val reportContainer = ExpandableLayout(activityRef, mString = getString(R.string.inventory_report))
        val tableBody = TableLayout(activityRef)
        reportContainer.lytBody.addView(tableBody)
        dateRangeSet = (toMillis > 0L) && (fromMillis > 0L)
        val checked = chkProducts.isChecked
        mostInputAmount = 0.0
        mostInputProductId = 0L
        mostOutputAmount = 0.0
        mostOutputProductId = 0L
        totalInventory = 0.0
        productCountByInventory = 0
        productCountNoInventory = 0
        productCountByType = 0L
        inputAmount = 0.0
        allPayedMoneyBuy = 0.0
        outputAmount = 0.0
        allReceivedMoneySell = 0.0
        productsExpireSoonCount = 0L
        productsLowInventoryCount = 0L
        if (checked) {
            ProductReportRows.reportInOut(this)
        }
        ProductReportRows.reportProductCount(this)
        ProductReportRows.reportInventory(this)
        ProductReportRows.updateMaxima(this)
        // Without a range the product count is labelled by type, and with one as new products.
        if (!dateRangeSet) {
            addReportRow(tableBody, getString(R.string.product_count_by_type), MoneyFormat.formatSigned(productCountByType.toDouble()) + " " + getString(R.string.unit) + " ", ReportTableNames.productList)
        } else {
            addReportRow(tableBody, getString(R.string.new_product_count), MoneyFormat.formatSigned(productCountByType.toDouble()) + " " + getString(R.string.unit) + " ", ReportTableNames.productList)
        }
        addReportRow(tableBody, getString(R.string.input_amount), MoneyFormat.formatSigned(inputAmount) + " " + getString(R.string.unit) + " ", ReportTableNames.input)
        addReportRow(tableBody, getString(R.string.output_amount), MoneyFormat.formatSigned(outputAmount) + " " + getString(R.string.unit) + " ", ReportTableNames.output)
        // The stock total and the with/without stock counts appear only when no range is set.
        if (!dateRangeSet) {
            addReportRow(tableBody, getString(R.string.sum_all_inventory_whitout_kasri), MoneyFormat.formatSigned(totalInventory) + " " + getString(R.string.unit) + " ", "")
            addReportRow(tableBody, getString(R.string.product_count_by_inventory), MoneyFormat.formatSigned(productCountByInventory.toDouble()) + " " + getString(R.string.unit) + " ", ReportTableNames.goodsByInventory)
            addReportRow(tableBody, getString(R.string.product_count_no_inventory), MoneyFormat.formatSigned(productCountNoInventory.toDouble()) + " " + getString(R.string.unit) + " ", ReportTableNames.goodsByNoInventory)
        }
        addReportRow(tableBody, getString(R.string.all_payed_money_buy_product_no_offs), MoneyFormat.formatSigned(allPayedMoneyBuy) + " " + G.currency, "")
        addReportRow(tableBody, getString(R.string.all_recived_money_sell_product_no_offs), MoneyFormat.formatSigned(allReceivedMoneySell) + " " + G.currency, "")
        // The most-input and most-output rows name the product and its unit through
        // Product.getName and Product.getUnit on the stored id. These keys have no @ suffix but
        // still get the chart button in addReportRow.
        if (checked && mostInputAmount > 0.0) {
            addReportRow(tableBody, getString(R.string.most_input), MoneyFormat.formatSigned(mostInputAmount) + " " + Product.getUnit(mostInputProductId) + "<br> " + getString(R.string.forr) + " : " + Product.getName(mostInputProductId), ReportTableNames.mostInput)
        }
        if (checked && mostOutputAmount > 0.0) {
            addReportRow(tableBody, getString(R.string.most_output), MoneyFormat.formatSigned(mostOutputAmount) + " " + Product.getUnit(mostOutputProductId) + "<br> " + getString(R.string.forr) + " : " + Product.getName(mostOutputProductId), ReportTableNames.mostOutput)
        }
        if (checked && !dateRangeSet) {
            ProductReportRows.reportExpiring(this)
            ProductReportRows.reportLowStock(this)
            addReportRow(tableBody, getString(R.string.product_by_expire_soon), MoneyFormat.formatSigned(productsExpireSoonCount.toDouble()) + " " + getString(R.string.product), "product_by_expire_soon")
            addReportRow(tableBody, getString(R.string.products_by_low_inventory), MoneyFormat.formatSigned(productsLowInventoryCount.toDouble()) + " " + getString(R.string.product), "product_by_low_inventory")
        }
        return reportContainer
    }

    /**
     * Inflates one row and shows desc as HTML, so the <br> in the most-* values breaks the line.
     * Non-empty keys get details and export buttons, and empty keys keep the buttons invisible but
     * still laid out. Keys matching a most-* name swap export for a chart button.
     */
    fun addReportRow(tb: TableLayout, title: String, desc: String, exportTable: String?) {
        val reportRow = layoutInflater.inflate(R.layout.single_report_row, null) as TableRow
        reportRow.findViewById<TextView>(R.id.txtTitle).text = title
        val txtDetails = reportRow.findViewById<TextView>(R.id.txtDetails)
        val txtExport = reportRow.findViewById<TextView>(R.id.txtExport)
        val txtDesc = reportRow.findViewById<TextView>(R.id.txtDesc)
        txtDesc.text = Html.fromHtml(desc)
        colorLight = ContextCompat.getColor(this, R.color.bgLight)
        colorVeryLight = ContextCompat.getColor(this, R.color.bgVeryLight)
        var previousRowColor = 0
        var last_row: View? = null
        // The color is taken from the last row's ColorDrawable. The first row, or a row whose
        // background is not a ColorDrawable, counts as 0 and gets colorVeryLight, so rows run
        // veryLight, light, veryLight.
        if (tb.childCount > 0) {
            last_row = tb.getChildAt(tb.childCount - 1)
        }

        if (last_row != null) {
            previousRowColor = (last_row.background as? ColorDrawable)?.color ?: 0
        }

        // rows alternate between the two background colors
        if (previousRowColor == colorVeryLight) {
            reportRow.setBackgroundColor(colorLight)
        } else {
            reportRow.setBackgroundColor(colorVeryLight)
        }
        // Copies the raw desc with any HTML tags. Returning false leaves the long click
        // unconsumed.
        reportRow.setOnLongClickListener {
            AppUtils.copyToClipboard(this@ActivityReportRoot, "$title : $desc")
            AppUtils.showStringResToast(R.string.item_copied)
            false
        }
        if (exportTable != null && exportTable.length >= 1) {
            txtExport.visibility = View.VISIBLE
            txtDetails.visibility = View.VISIBLE
            // Opens the detail list for this key with both range pairs.
            txtDetails.setOnClickListener {
                startActivity(
                    Intent(this, ActivityReportDetails::class.java)
                        .putExtra("reportName", exportTable)
                        .putExtra("startDate", startDate)
                        .putExtra("endDate", endDate)
                        .putExtra("toMillis", toMillis)
                        .putExtra("fromMillis", fromMillis)
                )
            }
            txtExport.setOnClickListener {
                // Stores the row title before the export dialog opens.
                reportTitle = title
                showExportDialog(exportTable)
            }
        } else {
            txtDetails.visibility = View.INVISIBLE
            txtExport.visibility = View.INVISIBLE
        }
        // Matching uses contains, so keys with an @id suffix from buildPeopleReport match too.
        if ((exportTable!!.contains(ReportTableNames.mostBuy) || exportTable.contains(ReportTableNames.mostPay) || exportTable.contains(ReportTableNames.mostSell) || exportTable.contains(ReportTableNames.mostReceive) || exportTable.contains(ReportTableNames.mostInput) || exportTable.contains(ReportTableNames.mostOutput))) {
            txtDetails.visibility = View.GONE
            txtExport.text = getString(R.string.ic_lin_chart)
            txtExport.setOnClickListener {
                // describes the selected time period for the chart screen
                val info = when (time_selector.currentSelectedItem) {
                    // Index 0 describes the text now in the date fields, which may differ from the
                    // range last applied.
                    0 -> getString(R.string.fromDate) + "  " + AppUtils.toDisplayDate(fromDateView.getString()) + "  " +
                            getString(R.string.to) + "  " + AppUtils.toDisplayDate(toDateView.getString())
                    1 -> {
                        // The last month and last week texts count 30 and 7 days back from today,
                        // as startDate does in their handlers.
                        val monthStart = "" + AppUtils.getDateBefore(AppUtils.getTodayDate(), 30)
                        getString(R.string.fromDate) + "  " + AppUtils.toDisplayDate(monthStart) + "  " +
                                getString(R.string.to) + "  " + AppUtils.toDisplayDate(AppUtils.getTodayDate())
                    }
                    2 -> {
                        val weekStart = "" + AppUtils.getDateBefore(AppUtils.getTodayDate(), 7)
                        getString(R.string.fromDate) + "  " + AppUtils.toDisplayDate(weekStart) + "  " +
                                getString(R.string.to) + "  " + AppUtils.toDisplayDate(AppUtils.getTodayDate())
                    }
                    3 -> getString(R.string.fromDate) + "   " + AppUtils.toDisplayDate(AppUtils.getTodayDate()) + "   " +
                            getString(R.string.to) + "   " + AppUtils.toDisplayDate(AppUtils.getTodayDate())
                    4 -> getString(R.string.all)
                    else -> ""
                }
                val it = Intent(this, ActivityChart::class.java)
                // Only the text before @ is sent as reportName. For a key such as
                // ReportTableNames.mostBuy followed by @12, the chart gets the part before @ plus
                // the date longs and the info text.
                val splitList =
                    """@""".toRegex().split(exportTable, 0).toTypedArray()
                startActivity(
                    it.putExtra("reportName", splitList[0])
                        .putExtra("startDate", startDate)
                        .putExtra("endDate", endDate)
                        .putExtra("info", info)
                )
            }
        }
        tb.addView(reportRow)
    }

    /**
     * Adds a removable tag to whichever of the three tag areas flex is, and does nothing for any
     * other value. Removing a tag takes its entry out of the matching selection list and clears
     * lytAll, so the results must be recalculated.
     */
    fun addTagToFlex(flex: MyFlexView?, id: Long, product_sdk_id: String) {
        if ((flex == flexProducts)) {
            var pId = 0L
            var skuId = 0L
            // Product ids arrive as strings with a product or sku prefix. For example, product12
            // gives pId 12, and sku5 leaves pId 0 and gives skuId 5, so that tag is built for the
            // sku.
            if (product_sdk_id.contains("product")) {
                pId = product_sdk_id.replace("product", "").toLong()
            }
            if (product_sdk_id.contains("sku")) {
                skuId = product_sdk_id.replace("sku", "").toLong()
            }
            if (pId > 0) {
                val tagView: View =
                    ViewFactory.createTagView(this, Product.getName(pId)) {
                        Product.openViewProduct(activityRef, pId)
                    }
                flex.addTag(tagView)
                tagView.findViewById<View>(R.id.txtIcon).setOnClickListener {
                    flex.removeTag(tagView)
                    // Removes the same prefixed string that was passed in.
                    selectedProducts.remove(product_sdk_id)
                    lytAll.removeAllViews()
                }
            } else {
                val tagView: View =
                    ViewFactory.createTagView(this, SkuManager.getName(skuId)) {
                        SkuManager.viewSku(activityRef, skuId)
                    }
                flex.addTag(tagView)
                tagView.findViewById<View>(R.id.txtIcon).setOnClickListener {
                    flex.removeTag(tagView)
                    selectedProducts.remove(product_sdk_id)
                    lytAll.removeAllViews()
                }
            }
        } else if ((flex == flexPersons)) {
            val tagView: View =
                ViewFactory.createTagView(this, Person.getPersonName(id)) {
                    Person.openPerson(activityRef, id)
                }
            flex.addTag(tagView)
            tagView.findViewById<View>(R.id.txtIcon).setOnClickListener {
                flex.removeTag(tagView)
                // With a Long argument, Kotlin's MutableList.remove removes by value, not by
                // index.
                selectedPersons.remove(id)
                lytAll.removeAllViews()
            }
        } else if ((flex == flexServices)) {
            val tagView: View =
                ViewFactory.createTagView(this, ServiceTable.getServiceName(id)) {
                    ServiceTable.openService(activityRef, id)
                }
            flex.addTag(tagView)
            tagView.findViewById<View>(R.id.txtIcon).setOnClickListener {
                flex.removeTag(tagView)
                selectedServices.remove(id)
                lytAll.removeAllViews()
            }
        }
    }

    /**
     * These fields belong to the class rather than the instance, so they persist across activity
     * instances. Each build method zeroes its own group before its loaders run and reads it into
     * rows afterwards.
     */
    companion object {
        /**
         * The lateinit lists are assigned in onCreate. Reading them before that throws
         * UninitializedPropertyAccessException.
         */
        lateinit var selectedServices: ArrayList<Long>
        var sarmayeSell = 0.0
        var dateRangeSet = false
        var sarmayeBuy = 0.0
        /**
         * Range in two forms: milliseconds, with toMillis one day past the last day, and the
         * AppUtils date longs. All zeros mean the whole period, and dateRangeSet is true only when
         * both millis are positive.
         */
        var fromMillis = 0L
        var toMillis = 0L
        var startDate = 0L
        var endDate = 0L
        var mostInputAmount = 0.toDouble()
        var mostInputProductId = 0L
        var mostOutputAmount = 0.toDouble()
        var mostOutputProductId = 0L
        var totalInventory = 0.toDouble()
        var productCountByInventory = 0
        var productCountNoInventory = 0
        var productCountByType = 0L
        var productsExpireSoonCount = 0L
        var productsLowInventoryCount = 0L
        var inputAmount = 0.toDouble()
        var allPayedMoneyBuy = 0.toDouble()
        var outputAmount = 0.toDouble()
        var allReceivedMoneySell = 0.toDouble()
        var mostBuyAmount = 0.toDouble()
        var mostPayAmount = 0.toDouble()
        var mostSellAmount = 0.toDouble()
        var mostReceiveAmount = 0.toDouble()
        var mostBuyName = ""
        var mostBuyId = 0L
        var mostPayName = ""
        var mostPayId = 0L
        var mostSellName = ""
        var mostSellId = 0L
        var mostReceiveName = ""
        var mostReceiveId = 0L
        var personCountByDebt = 0
        var personCountByRequest = 0
        var newPersonCount = 0
        var sumBuy = 0.toDouble()
        var sumSell = 0.toDouble()
        /**
         * Set only in buildPeopleReport, and only when no range is set.
         */
        private var debtsRequest = 0.toDouble()
        var sumPays = 0.toDouble()
        var sumReceives = 0.toDouble()
        var fundCount = 0L
        var accountCount = 0L
        var depositToFund = 0.toDouble()
        var depositToAcc = 0.toDouble()
        var withdrawalFund = 0.toDouble()
        var withdrawalAcc = 0.toDouble()
        var costs = 0.toDouble()
        var receivedChequeCount = 0
        var payedChequeCount = 0
        var receivedChequeAmount = 0.toDouble()
        var payedChequeAmount = 0.toDouble()
        var sellBenefit = 0.toDouble()
        /**
         * The export reads these rows in onResume, and onCreate and the PDF callback empty the
         * list.
         */
        lateinit var excelArray: ArrayList<ExcelRow>
        /**
         * Set in onCreate. refreshReport and the build methods read their checked state.
         */
        lateinit var chkPersons: CheckBox
        lateinit var chkProducts: CheckBox
        lateinit var chkServices: CheckBox
        lateinit var selectedPersons: ArrayList<Long>
        lateinit var selectedProducts: ArrayList<String>
        // The builders and ExcelExporter read this shared state as ActivityReportRoot.state and
        // under the names below.
        val state get() = this
        fun getExcelRows() = excelArray
        /**
         * A property named isDateRangeSet would get the JVM setter setDateRangeSet, the same name
         * dateRangeSet's setter has. The JvmName gives it a distinct name.
         */
        @set:JvmName("assignIsDateRangeSet")
        var isDateRangeSet: Boolean get() = dateRangeSet; set(v) { dateRangeSet = v }
        /**
         * These aliases read and write through to the shorter-named fields, so code using either
         * name sees the same value.
         */
        var productsWithInventoryCount: Int get() = productCountByInventory; set(v) { productCountByInventory = v }
        var productsWithoutInventoryCount: Int get() = productCountNoInventory; set(v) { productCountNoInventory = v }
        var allInventoryAmount: Double get() = totalInventory; set(v) { totalInventory = v }
    }
}
