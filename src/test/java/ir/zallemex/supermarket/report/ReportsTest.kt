package ir.zallemex.supermarket.report

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.ActivityLastChanges
import ir.zallemex.supermarket.ActivityLists
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.financial.ActivityFinancial
import ir.zallemex.supermarket.fund.Money
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.ProductSteps
import ir.zallemex.supermarket.product.input_output.ActivityAddOrEditInputOutput
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.report.report_all.ActivityChart
import ir.zallemex.supermarket.report.report_all.ActivityReportDetails
import ir.zallemex.supermarket.report.report_all.ActivityReportRoot
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import tools.AppUtils
import tools.custom_views.MyEditText
import tools.DB.DB
import tools.DB.KeyValuePair
import java.util.concurrent.TimeUnit

/** The report overview, its details and export, the chart, the per-entity report, financial tabs, lists and last changes. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {

    // Data goes in the way the add screens write it.
    private fun addPerson(name: String): Long {
        DB.insert("person", arrayListOf(KeyValuePair("name", name), KeyValuePair("person_group", "")), true)
        return Person.generateId()
    }

    /** A sale to the person, as the invoice screen writes it (the person is the buyer, this shop the seller). */
    private fun addSell(buyerId: Long, amount: Double) = DB.insert(
        "buy_sell", arrayListOf(
            KeyValuePair("name", Person.getPersonName(buyerId)), KeyValuePair("amount", "$amount"), KeyValuePair("pay", "0"),
            KeyValuePair("off", "0"), KeyValuePair("buyer_id", "$buyerId"), KeyValuePair("seller_id", "-1"),
            KeyValuePair("date_time", AppUtils.getDateTimeString())
        ), true
    )

    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    private fun shows(activity: Activity, part: String) = texts(activity.window.decorView).any { it.contains(part) }

    private fun clickContaining(view: View, part: String): Boolean {
        if (view is TextView && view.text.contains(part)) {
            var v: View? = view
            while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
            v!!.performClick()
            Ui.idle(2)
            return true
        }
        return view is ViewGroup && (0 until view.childCount).any { clickContaining(view.getChildAt(it), part) }
    }

    /** Idles until the screen's background work has shown its result (the machine may be slow). */
    private fun waitFor(done: () -> Boolean) {
        repeat(30) { if (!done()) Ui.idle(4) }
        assertTrue(done())
    }

    private fun home(): ActivityListPerson {
        // Robolectric keeps the companions' statics between tests: drop the last test's open database so this
        // test's fresh app opens its own, as a new process would.
        G.setDatabase(null)
        Ui.guest()
        return Ui.start(ActivityListPerson::class.java)
    }

    private var teaId = 0L

    /** Tea through the product screens: 5 in as its opening stock, then 2 out from its list row. */
    private fun teaFiveInTwoOut(home: ActivityListPerson): ActivityListProduct {
        home.findViewById<View>(R.id.lytInventory).performClick()
        val list = follow(home) as ActivityListProduct
        teaId = ProductSteps.addProduct(list, "Tea", "5")
        ProductSteps.drain()
        twoOut(list)
        return list
    }

    /** Takes 2 Tea out from its list row. */
    private fun twoOut(list: ActivityListProduct) {
        click(list, list.getString(R.string.new_output))
        val output = follow(list) as ActivityAddOrEditInputOutput
        output.countEdit.setText("2")
        output.bottomView.cardView.performClick()
        Ui.idle()
    }

    /** Opens the report overview from home, picks the part and the period (a custom one from and to the dates) and calculates. */
    private fun calculate(home: ActivityListPerson, period: Int, from: String = "", to: String = ""): ActivityReportRoot {
        home.findViewById<View>(R.id.lytReport).performClick()
        val report = follow(home) as ActivityReportRoot
        click(report.part_selector, report.getString(R.string.all))
        return recalculate(report, period, from, to)
    }

    /** Picks the period (typing the custom range's dates, when given, as its date fields take them) and calculates again. */
    private fun recalculate(report: ActivityReportRoot, period: Int, from: String = "", to: String = ""): ActivityReportRoot {
        click(report.time_selector, report.getString(period))
        if (from.isNotEmpty()) {
            report.fromDateView.setText(from)
            report.toDateView.setText(to)
        }
        report.btnCalculate.performClick()
        waitFor { report.lytAll.childCount > 0 }
        return report
    }

    /** The texts of the overview row with the title. */
    private fun row(report: ActivityReportRoot, title: Int): String =
        texts(Ui.viewWithText(report.lytAll, report.getString(title))!!.parent as ViewGroup).joinToString(" ")

    @Test
    fun reportOverviewTotalsDrillDownAndExport() {
        val home = home()
        val ali = addPerson("Ali")
        addSell(ali, 500.0)
        home.findViewById<View>(R.id.lytReport).performClick()
        val controller = Robolectric.buildActivity(ActivityReportRoot::class.java, Ui.nextIntent(home)).setup()
        val report = controller.get()
        Ui.idle()

        // Default: all time, persons part. Calculate fills the people table.
        report.btnCalculate.performClick()
        waitFor { report.lytAll.childCount > 0 }
        assertEquals(500.0, ActivityReportRoot.sumSell, 0.001)
        val row = Ui.viewWithText(report.lytAll, report.getString(R.string.sum_sell))!!.parent as ViewGroup
        assertTrue(texts(row).any { it.contains("500") })

        // Drill down: the sells behind the total.
        row.findViewById<View>(R.id.txtDetails).performClick()
        val details = follow(report) as ActivityReportDetails
        waitFor { shows(details, "Ali") }
        assertEquals(1, ActivityReportDetails.arrayAll.size)

        // Export the row to Excel: the details screen fills the rows and closes, the overview offers the columns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        row.findViewById<View>(R.id.txtExport).performClick()
        click(latestDialog(), report.getString(R.string.excel))
        val exporter = follow(report)
        waitFor { exporter.isFinishing }
        assertTrue(ActivityReportRoot.excelArray.size > 1)
        val exportPopup = latestDialog()
        controller.pause().resume()
        waitFor { latestDialog() != exportPopup && latestDialog().isShowing }
    }

    @Test
    fun mostInputAndMostOutputShowTheirOwnAmounts() {
        val home = home()
        teaFiveInTwoOut(home)
        val report = calculate(home, R.string.all)
        assertTrue(row(report, R.string.most_input).contains("5"))
        assertTrue(row(report, R.string.most_output).contains("2"))
    }

    @Test
    fun todaysNewPersonsAndProductsAreCounted() {
        val home = home()
        addPerson("Ali")
        addPerson("Sara")
        DB.insert("product", arrayListOf(KeyValuePair("name", "Milk")), true)
        val report = calculate(home, R.string.today)
        assertTrue(row(report, R.string.new_person_count).contains("2"))
        assertTrue(row(report, R.string.new_product_count).contains("1"))
    }

    @Test
    fun todayAfterACustomRangeCountsTodayOnly() {
        val home = home()
        addPerson("Ali")
        addPerson("Sara")
        DB.insert("person", arrayListOf(KeyValuePair("name", "Old"), KeyValuePair("person_group", ""),
            KeyValuePair(Person.insertTimeColumn, "${AppUtils.jalaliDateToMillis("1405/01/10")}")), true)
        val report = calculate(home, R.string.period, "1405/01/01", "1405/01/31")
        assertTrue(row(report, R.string.new_person_count).contains("1 "))
        recalculate(report, R.string.today)
        assertTrue(row(report, R.string.new_person_count).contains("2 "))
    }

    /** Taps the report in Tea's sheet on the product screen; returns that screen, which starts the report. */
    private fun askTeaReport(list: ActivityListProduct): ActivityViewProduct {
        click(list, "Tea")
        val view = follow(list) as ActivityViewProduct
        view.header.txtRight.performClick()
        click(latestDialog(), view.getString(R.string.product_report))
        return view
    }

    /** Opens Tea's report from its sheet on the product screen. */
    private fun teaReport(list: ActivityListProduct) = follow(askTeaReport(list)) as ActivityReport

    /** Types the date in the picker's year, month and day fields and taps Ok. */
    private fun pickDate(picker: Dialog, vararg date: String) {
        listOf(R.id.year, R.id.mounth, R.id.day).zip(date) { id, value -> picker.findViewById<MyEditText>(id).editText.setText(value) }
        Ui.tap(picker.findViewById(R.id.cardOk))
    }

    /** The texts of the report's list, while it is shown. */
    private fun listed(report: ActivityReport): List<String> = if (report.recyclerView.isShown) texts(report.recyclerView) else emptyList()

    /**
     * Picks the period on a product, person or fund report, and waits for its list to show again with the text.
     * The database is held while the screen draws, so the report loads after it, as on a busy phone.
     */
    private fun period(report: ActivityReport, period: Int, text: String) {
        G.database.beginTransaction()
        try {
            click(report.dateSelector, report.getString(period))
        } finally {
            G.database.endTransaction()
        }
        waitFor { listed(report).any { it.contains(text) } }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDatePickerShowsItsFieldsWholeAndOkSetsTheDate() {
        val home = home()
        home.findViewById<View>(R.id.lytReport).performClick()
        val report = follow(home) as ActivityReportRoot
        click(report.time_selector, report.getString(R.string.period))
        click(report.fromDateView, report.getString(R.string.from_date))
        val picker = latestDialog()
        val fields = listOf(R.id.year, R.id.mounth, R.id.day).map { picker.findViewById<MyEditText>(it).editText }
        val marks = listOf(R.id.txtYearUp, R.id.txtYearDn, R.id.txtMounthUp, R.id.txtMounthDn, R.id.txtDayUp, R.id.txtDayDn)
            .map { picker.findViewById<TextView>(it) }
        // Each value and each + and - has room for its text.
        for (text in fields + marks) assertTrue("'${text.text}' is cut to ${text.width} px", Ui.shownWhole(text))
        pickDate(picker, "1404", "2", "3")
        assertEquals("1404/02/03", report.fromDateView.getString())
    }

    @Test
    fun theProductReportShowsTheStockAfterEachMove() {
        val report = teaReport(teaFiveInTwoOut(home()))
        val inventory = report.getString(R.string.inventory) + " : "
        waitFor { shows(report, inventory + "5") && shows(report, inventory + "3") }
    }

    /** The report loads running now: the app's threads inside the report screen's work. */
    private fun loads() = Thread.getAllStackTraces().count { (thread, frames) ->
        thread !== Thread.currentThread() && frames.any { it.className.startsWith(ActivityReport::class.java.name) }
    }

    @Test
    fun aProductReportOpensWithEachMoveOnce() {
        val view = askTeaReport(teaFiveInTwoOut(home()))
        // The database is held while the screen opens, as on a busy phone: each load that the opening starts waits for it.
        G.database.beginTransaction()
        val report: ActivityReport
        val loadsAtOpening: Int
        try {
            report = Robolectric.buildActivity(ActivityReport::class.java, Ui.nextIntent(view)).setup().get()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            Thread.sleep(200)
            loadsAtOpening = loads()
        } finally {
            G.database.endTransaction()
        }
        assertEquals(1, loadsAtOpening)
        waitFor { listed(report).isNotEmpty() }
        assertEquals(2, report.selectedRows.size)
    }

    /**
     * A finger drags down the list from its top and lifts, as a pull to refresh; the spinner then
     * settles in place. Robolectric ends that animation without telling the spinner's view, which
     * a phone's last frame does: that is what hands the pull on, so it is told here.
     */
    private fun pull(swipe: ViewGroup) {
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, step: Int) =
            swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 16L, action, swipe.width / 2f, 10f + step * 40f, 0))
        touch(MotionEvent.ACTION_DOWN, 0)
        for (step in 1..20) touch(MotionEvent.ACTION_MOVE, step)
        touch(MotionEvent.ACTION_UP, 20)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val spinner = (0 until swipe.childCount).map(swipe::getChildAt).first { it.javaClass.simpleName == "CircleImageView" }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    @Test
    fun aPullReloadsTheReportAndStopsItsSpinner() {
        val list = teaFiveInTwoOut(home())
        val report = teaReport(list)
        waitFor { listed(report).isNotEmpty() }
        // 2 more out while the report is open: the pull lists them.
        twoOut(list)
        pull(report.swipeLayout)
        Ui.idle()
        assertEquals(3, report.selectedRows.size)
        assertFalse("the spinner still turns", report.swipeLayout.isRefreshing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedPeriodShowsBothDatesWhole() {
        val report = teaReport(teaFiveInTwoOut(home()))
        click(report.dateSelector, report.getString(R.string.period))
        for ((field, label, day) in listOf(Triple(report.edtFrom, R.string.fromDate, "01"), Triple(report.edtTo, R.string.toDate, "31"))) {
            click(field, report.getString(label))
            pickDate(latestDialog(), "1404", "5", day)
            Ui.idle(2)
            assertTrue("1404/05/$day is cut", Ui.shownWhole(Ui.viewWithText(field, "1404/05/$day") as TextView))
        }
    }

    @Test
    fun lastMonthShowsTheOpeningStockAndThatMonthsMovesOnly() {
        val list = teaFiveInTwoOut(home())
        val old = AppUtils.addDaysToDate(AppUtils.getShamsiDate(), 60)
        DB.insert("in_out", arrayListOf(KeyValuePair("product_id", "$teaId"), KeyValuePair("input", "4"),
            KeyValuePair("date_time", "$old - 10:00")), true)
        val report = teaReport(list)
        val inventory = report.getString(R.string.inventory) + " : "
        waitFor { shows(report, old) }
        // The move of two months ago is carried in the opening stock (4); this month's 5 in and 2 out follow it.
        period(report, R.string.last_mouth, inventory + "7")
        assertTrue(listed(report).any { it.contains(inventory + "9") })
        assertTrue(listed(report).any { it.contains(report.periodLabel) })
        assertFalse(listed(report).any { it.contains(old) })
        assertEquals(3, report.selectedRows.size)
    }

    @Test
    fun aFundReportWithAPeriodListsItsDeposits() {
        val fin = Money.financial(R.string.fund)
        val (fund, _) = Money.depositToTheFund(fin, "90")
        Money.back(fund)
        fund.bottomView.txtRight.performClick()
        Money.sheet(fund, fund.getString(R.string.deposit_withdrawal_report))
        period(follow(fund) as ActivityReport, R.string.last_week, "90")
    }

    @Test
    fun lowStockAlarmOpensTheDetailList() {
        val home = home()
        DB.insert("product", arrayListOf(KeyValuePair("name", "Milk"), KeyValuePair("min_inventory", "5")), true)
        home.findViewById<View>(R.id.lytInventory).performClick()
        val products = follow(home) as ActivityListProduct
        waitFor { ActivityReportRoot.productsLowInventoryCount == 1L }
        click(products, products.getString(R.string.ic_alarm))
        click(latestDialog(), products.getString(R.string.products_by_low_inventory))
        val details = follow(products) as ActivityReportDetails
        waitFor { shows(details, "Milk") }
    }

    @Test
    fun personSheetChartRanksPersons() {
        val home = home()
        val ali = addPerson("Ali")
        val sara = addPerson("Sara")
        addSell(ali, 100.0)
        addSell(sara, 300.0)
        ActivityViewPerson.showPersonBottomSheet(home, ali, 0, 0)
        click(latestDialog(), home.getString(R.string.person_chart))
        val chart = follow(home) as ActivityChart
        assertFalse(chart.isFinishing)
        waitFor { chart.itemsToShow.size == 2 }
        assertEquals(listOf("Sara", "Ali"), chart.itemsToShow.map { it.name })
        // Tapping a bar offers to hide it from the chart.
        clickContaining(chart.recyclerView, "Sara")
        click(latestDialog(), chart.getString(R.string.hide_from_chart))
        assertEquals(listOf("Ali"), chart.itemsToShow.map { it.name })
    }

    @Test
    fun personReportListsTheSellWithBalance() {
        home()
        addSell(addPerson("Ali"), 250.0)
        // Home as it shows after the sell: the person, then the sheet of the person's screen.
        val home = Ui.start(ActivityListPerson::class.java)
        click(home, "Ali")
        val view = follow(home) as ActivityViewPerson
        view.bottomView.txtRight.performClick()
        click(latestDialog(), view.getString(R.string.transaction_report))
        val report = follow(view) as ActivityReport
        assertFalse(report.isFinishing)
        waitFor { shows(report, "250") }
        period(report, R.string.last_mouth, "250")
        // The FAB exports the list: Excel asks which columns to write.
        report.findViewById<View>(R.id.fab).performClick()
        click(latestDialog(), report.getString(R.string.excel))
        assertTrue(latestDialog().isShowing)
    }

    @Test
    fun financialTabListsAndSearchesCosts() {
        val home = home()
        DB.insert("cost", arrayListOf(KeyValuePair("name", "Rent"), KeyValuePair("price", "300")), true)
        home.findViewById<View>(R.id.lytFinancial).performClick()
        val financial = follow(home) as ActivityFinancial
        // Opens on the costs tab.
        assertEquals(3, financial.mySelector.currentSelectedItem)
        waitFor { shows(financial, "Rent") }
        financial.edtSearch.setText("nothing-like-it")
        Ui.idle(2)
        assertEquals(0, financial.visibleItems.size)
        financial.edtSearch.setText("rent")
        Ui.idle(2)
        assertEquals(1, financial.visibleItems.size)
    }

    @Test
    fun drawerListShowsSells() {
        val home = home()
        val ali = addPerson("Ali")
        addSell(ali, 700.0)
        Ui.openDrawer(home)
        home.findViewById<View>(R.id.lytList).performClick()
        click(latestDialog(), home.getString(R.string.sells))
        val list = follow(home) as ActivityLists
        waitFor { shows(list, "Ali") }
        list.edtSearch.setText("nobody")
        Ui.idle(2)
        assertTrue(list.shownItems.isEmpty())
        list.edtSearch.setText("ali")
        Ui.idle(2)
        assertEquals(1, list.shownItems.size)
    }

    @Test
    fun lastChangesListsTheNewPerson() {
        val home = home()
        addPerson("Ali")
        Ui.openDrawer(home)
        home.findViewById<View>(R.id.lytList).performClick()
        click(latestDialog(), home.getString(R.string.last_changes))
        val changes = follow(home) as ActivityLastChanges
        waitFor { shows(changes, "Ali") }
    }
}
