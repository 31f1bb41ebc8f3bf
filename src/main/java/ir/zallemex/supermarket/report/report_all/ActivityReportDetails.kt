/*
 * Shows one report as a scrolling list of rows and hands its title back to the caller when the
 * screen closes. onCreate reads the report name, date range and export flag from the launching
 * intent, derives reportKey from the name, and shows a loading dialog. It then runs loadReport
 * through MyAsynTaskNew; loadReport clears the shared static list and passes this activity to the
 * builder method that matches the key. The second block of the task dismisses the dialog,
 * refreshes the adapter and reveals the layout. The adapter reads rows straight from the same
 * companion list, and a row click opens that row's target screen.
 */
package ir.zallemex.supermarket.report.report_all

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adin.supermarket.R
import ir.zallemex.supermarket.report.report_all.ReportTableNames as ReportKeys
import app.report.builder.ReportBuilder
import app.report.builder.FinanceReportBuilder
import app.report.builder.ReportRows
import app.report.builder.ProductReportRows

import tools.AppUtils
import tools.ImageLoader
import tools.MyAsynTaskNew
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView

class ActivityReportDetails : ActivityRoot() {

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance of this screen; loadReport and
         * the adapter both use this one list, and items returns the same list rather than a copy.
         */
        val arrayAll = ArrayList<ReportItem>()
        /**
         * Set at the end of loadReport, so it keeps the last report's title after the activity is
         * gone.
         */
        var lastTitle = ""
        val items get() = arrayAll
    }

    /**
     * One display row: prefix plus itemId forms the image key, the title and description fields
     * are shown as text, and targetClass with extraKey decide what a click opens.
     */
    class ReportItem {
        var prefix:String=""
        var title:String=""
        var description:String=""
        var description2:String=""
        var description3:String=""
        var amount:Double=0.0
        var targetClass:Class<*>?=null
        var extraKey=""
        var itemId:Long=0
        var extraValue=""
        var startDate:Long=0
        var endDate:Long=0
        var personId:Long=0
    }

    lateinit var recyclerView: MyRecyclerView

    var adapter : ReportAdapter?=null

    /**
     * True only when both startDate and endDate are positive, as computed in onCreate.
     */
    var hasDateRange = false
    var startDate = 0L
    var endDate = 0L
    private var fromMillis = 0L
    private var toMillis = 0L

    var progressDialog : Dialog? = null

    var exportExcel =false
    var showCounts = false
    var showAmounts = false
    private var sortOrder = "DESC"
    private var separator ="  |  "
    private var reportName = ""
    var reportKey = ""
    // The builders read the flags above under these names.
    val isExportExcel get() = exportExcel
    val isHasDateRange get() = hasDateRange
    val isShowCounts get() = showCounts
    val isShowAmounts get() = showAmounts

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view)
        recyclerView = findViewById(R.id.recycler_view)
        findViewById<View>(R.id.lyt).visibility = View.GONE
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = ReportAdapter()
        recyclerView.adapter = adapter

        exportExcel = intent.getBooleanExtra("exportExcel", false)
        // A missing extra does not throw here, because concatenating null gives the text "null".
        reportName = "" + intent.getStringExtra("reportName")
        startDate = intent.getLongExtra("startDate", 0)
        endDate = intent.getLongExtra("endDate", 0)
        fromMillis = intent.getLongExtra("fromMillis", 0)
        toMillis = intent.getLongExtra("toMillis", 0)
        // For example, startDate 5 and endDate 0 give false, since both values must be above zero.
        hasDateRange = startDate > 0 && endDate > 0

        // The report key is the part of the report name before '@'
        reportKey = if (reportName.contains("@")) {
            // For a name like "buy@3", indexOf returns 3, so substring(0, 3) gives "buy".
            reportName.substring(0, reportName.indexOf("@"))
        } else {
            reportName
        }

        // The checkbox state is read from static fields of ActivityReportRoot. If reading
        // chkPersons throws, the lines after it are skipped: both flags stay false and excelArray
        // is not cleared, because the exception is swallowed.
        try {
            showCounts = ActivityReportRoot.chkPersons.isChecked
            showAmounts = ActivityReportRoot.chkProducts.isChecked
            ActivityReportRoot.excelArray.clear()
        } catch (_: Exception) { }

        // The dialog is shown before the task starts and is dismissed only in the task's second
        // block.
        progressDialog = AppUtils.showLoadingDialog(this)

        MyAsynTaskNew(
            {
                loadReport()
            },
            {
                AppUtils.dismissSafely(progressDialog)
                // The adapter is created in onCreate before the task starts, so the non-null
                // assertion holds here.
                adapter!!.notifyDataSetChanged()
                // The layout was hidden at the start of onCreate and is shown only once the rows
                // are loaded.
                findViewById<View>(R.id.lyt).visibility = View.VISIBLE
            }
        )
    }

    /**
     * Returns the current titleText to the caller under "title" with RESULT_OK.
     */
    override fun onDestroy() {
        super.onDestroy()
        val i = Intent()
        i.putExtra("title", titleText)
        setResult(RESULT_OK, i)
        finish()
    }

    // ------------------------------------------------------------------
    // Inner RecyclerView adapter
    // ------------------------------------------------------------------

    inner class ReportAdapter : RecyclerView.Adapter<ReportAdapter.ReportViewHolder>() {

        /**
         * Views are looked up once per holder, and applyItemStyle runs once when the holder is
         * created, not on every bind.
         */
        inner class ReportViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val rootLayout: LinearLayout = itemView.findViewById(R.id.lytRoot)
            val titleView: TextView = itemView.findViewById(R.id.txtTitle)
            val descriptionView: TextView = itemView.findViewById(R.id.txtDesc)
            val description2View: TextView = itemView.findViewById(R.id.txtDesc2)
            val description3View: TextView = itemView.findViewById(R.id.txtDesc3)
            val extraView: TextView = itemView.findViewById(R.id.txtImg)
            /**
             * The ImageView used is the inner image of the MyImageView, obtained through getImg.
             */
            val imageView: ImageView = itemView.findViewById<MyImageView>(R.id.imgView).getImg()
            /**
             * Each holder keeps its own ImageLoader instead of sharing one across rows.
             */
            val imageLoader = ImageLoader()

            init {
                AppUtils.applyItemStyle(rootLayout)
            }
        }

        /**
         * Opens item.targetClass with itemId put as a Long extra under item.extraKey, using the
         * activity's activityRef as the context.
         */
        private fun handleItemClick(activity: ActivityReportDetails, item: ReportItem, view: View?) {
            activity.startActivity(
                Intent(activity.activityRef, item.targetClass)
                    .putExtra(item.extraKey, item.itemId)
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReportViewHolder {
            // Inflating with attachToRoot set to false takes layout params from the parent while
            // leaving it to the RecyclerView to attach the row.
            return ReportViewHolder(
                LayoutInflater.from(activityRef).inflate(R.layout.report_details_single, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ReportViewHolder, position: Int) {
            // The row comes from the shared companion list, so the list must not change size
            // between notifyDataSetChanged and binding.
            val item = arrayAll[position]
            // The image key is the prefix followed by the id, for example prefix "p" and id 12
            // give "p12"; the row's endDate is passed as the fourth argument.
            holder.imageLoader.loadImage(activityRef, item.prefix + item.itemId, holder.imageView, item.endDate)
            // Title and the first two descriptions are parsed as HTML, while description3 and
            // extraValue are set as plain text.
            holder.titleView.text = Html.fromHtml(item.title)
            holder.descriptionView.text = Html.fromHtml(item.description)
            holder.description2View.text = Html.fromHtml(item.description2)
            // An empty description3 hides the view, which a recycled holder may still show.
            if (item.description3.isNotEmpty()) {
                holder.description3View.visibility = View.VISIBLE
                holder.description3View.text = item.description3
            } else holder.description3View.visibility = View.GONE
            holder.extraView.text = item.extraValue
            // The listener is set again on every bind so that a recycled holder opens the item now
            // shown, not the one it was first bound to.
            holder.rootLayout.setOnClickListener { v ->
                handleItemClick(this@ActivityReportDetails, item, v)
            }
        }

        override fun getItemCount(): Int = arrayAll.size
    }

    /** Fills [arrayAll] with the rows of the report named by [reportKey] and sets the title. */
    fun loadReport(){
        // The list is static and outlives each screen, so clearing it first keeps rows from a
        // previous report from piling up.
        arrayAll.clear()
        // Several keys share one builder call, for example buy and sell both call
        // loadBuySellReport. In this method they differ only in the title; the builder receives
        // the activity, whose reportKey and flags are public. A key that matches no branch leaves
        // the list empty and titleText unchanged.
        when(reportKey){

            ReportKeys.personList->{
                titleText = getString(R.string.persons)
                ReportRows.loadPersonReport(this)
            }

            ReportKeys.customerList->{
                titleText = getString(R.string.customers)
                ReportRows.loadPersonReport(this)
            }

            ReportKeys.sellerList->{
                titleText = getString(R.string.sellers)
                ReportRows.loadPersonReport(this)
            }

            ReportKeys.buy->{
                titleText = getString(R.string.buyes)
                ReportRows.loadBuySellReport(this)
            }

            ReportKeys.sell->{
                titleText = getString(R.string.sells)
                ReportRows.loadBuySellReport(this)
            }

            ReportKeys.receive-> {
                titleText = getString(R.string.recives)
                ReportRows.loadPayReciveReport(this)
            }

            ReportKeys.pay-> {
                titleText = getString(R.string.payes)
                ReportRows.loadPayReciveReport(this)
            }

            ReportKeys.personByDebt->{
                titleText = getString(R.string.person_by_debt_list)
                ReportRows.loadDebtReport(this)
            }

            ReportKeys.personByRequest->{
                titleText = getString(R.string.person_by_request_list)
                ReportRows.loadDebtReport(this)
            }

            ReportKeys.productList->{
                titleText = getString(R.string.products)
                ProductReportRows.reportProductCount(this)
            }

            ReportKeys.goodsByInventory->{
                titleText = getString(R.string.product_by_inventory)
                ProductReportRows.reportInventory(this)
            }

            ReportKeys.goodsByNoInventory->{
                titleText = getString(R.string.product_no_inventory)
                ProductReportRows.reportInventory(this)
            }

            ReportKeys.accList->{
                titleText = getString(R.string.acc_list)
                FinanceReportBuilder.loadFundAccountsTypeL(this)
            }

            ReportKeys.fundList->{
                titleText = getString(R.string.funds)
                FinanceReportBuilder.loadFundAccountsTypeM(this)
            }

            ReportKeys.depositToFund->{
                titleText = getString(R.string.deposit_to_fund)
                FinanceReportBuilder.loadDeposits(this)
            }

            ReportKeys.depositToAcc->{
                titleText = getString(R.string.deposit_to_account)
                FinanceReportBuilder.loadDeposits(this)
            }

            ReportKeys.withdrawalFromFund->{
                titleText = getString(R.string.withdrawal_from_fund)
                FinanceReportBuilder.loadWithdrawals(this)
            }

            ReportKeys.withdrawalFromAcc->{
                titleText = getString(R.string.withdrawal_from_account)
                FinanceReportBuilder.loadWithdrawals(this)
            }

            ReportKeys.chequeList->{
                titleText = getString(R.string.cheques)
                FinanceReportBuilder.loadCheques(this)
            }

            ReportKeys.payedCheque->{
                titleText = getString(R.string.payed_cheques)
                FinanceReportBuilder.loadCheques(this)
            }

            ReportKeys.receivedCheque->{
                titleText = getString(R.string.recived_cheques)
                FinanceReportBuilder.loadCheques(this)
            }

            ReportKeys.input->{
                titleText = getString(R.string.input)
                ProductReportRows.reportInOut(this)
            }

            ReportKeys.output->{
                titleText = getString(R.string.output)
                ProductReportRows.reportInOut(this)
            }

            "Benefit"->{
                titleText = getString(R.string.benefit)
                ReportBuilder.loadOutputs(this)
            }

            "sarmayeBuy"->{
                titleText = getString(R.string.sarmaye_buy)
                ReportBuilder.loadProductBenefits(this)
            }

            "sarmayeSell"->{
                titleText = getString(R.string.sarmaye_sell)
                ReportBuilder.loadInventoryBenefits(this)
            }

            "cost"->{
                titleText = getString(R.string.costs)
                FinanceReportBuilder.loadCosts(this)
            }

            "product_by_expire_soon"->{
                titleText = getString(R.string.expire_soon)
                ProductReportRows.reportExpiring(this)
            }

            "product_by_low_inventory"->{
                titleText = getString(R.string.products_by_low_inventory)
                ProductReportRows.reportLowStock(this)
            }
        }

        // Copies the title into the companion so it remains readable after this instance is
        // destroyed.
        lastTitle = titleText
    }
}
