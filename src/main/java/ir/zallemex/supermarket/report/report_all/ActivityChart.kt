/*
 * Draws a ranked horizontal bar chart from local database rows for one of six report kinds, chosen
 * by the reportName intent extra. The kinds are product input, product output, and amounts bought,
 * sold, paid or received between the current user and other people. onCreate reads the extras and
 * passes loadData to MyAsynTaskNew, whose second block sizes the bars and attaches the adapter.
 * loadData scans the matching table and skips removed rows, rows outside the optional date range,
 * and, in person reports, rows for the user themself or unknown people. It folds each kept row
 * into items through an add method that looks up entries by id with indexOfItem, then sorts items
 * by total, largest first, and copies them into itemsToShow for the adapter. Hiding a row from the
 * popup removes it only from itemsToShow and rescales the remaining bars.
 */
package ir.zallemex.supermarket.report.report_all

import android.annotation.SuppressLint
import android.app.Dialog
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.buy_sell.BuySellRepository as BuySellTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.sku.SkuManager
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.MoneyFormat
import tools.MyAsynTaskNew
import tools.UserSession
import tools.activity.ActivityRoot

class ActivityChart : ActivityRoot() {
    lateinit var recyclerView: RecyclerView
    lateinit var txtX : TextView
    lateinit var txtY : TextView
    /**
     * One bar of the chart. id is the person, product or SKU id that rows are grouped by. total is
     * the summed amount or quantity that sets bar length and sort order. count is how many rows
     * were folded in and appears in the title. info is the formatted total with currency or unit,
     * rebuilt whenever total grows.
     */
    class ChartItem {
        var id : Long = 0
        var name : String = ""
        var info : String = ""
        var total : Double = 0.0
        var count : Double = 0.0
    }
    /**
     * Every aggregated entry of the current report, sorted by total descending at the end of
     * loadData. Ids are unique here because each add method looks the id up with indexOfItem
     * before appending.
     */
    private val items = ArrayList<ChartItem>()
    /**
     * The entries the adapter draws; positions match list rows. It starts as a copy of items, and
     * the hide action removes entries only from this list, so items keeps the full report.
     */
    val itemsToShow = ArrayList<ChartItem>()
    var adapter = this@ActivityChart.ChartAdapter()
        private set

    var reportName: String? = null
        private set
    private var startDate: Long = 0L
    private var endDate: Long = 0L
    private var hasDateFilter: Boolean = false
    lateinit var alertDialog : Dialog
        private set
    /**
     * chartWidth is the list's pixel width at scaling time. barScale is pixels per unit of total,
     * so a bar is total * barScale wide. barScale stays 0 until a positive largest total is seen,
     * and until then every bar has zero width.
     */
    var chartWidth = 0
    var barScale: Float = 0f

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_chart)
        // The extras come from the launching intent; a missing long extra reads as 0.
        reportName = intent.getStringExtra("reportName")
        startDate = intent.getLongExtra("startDate", 0)
        endDate = intent.getLongExtra("endDate", 0)
        val info = intent.getStringExtra("info")
        // The range applies only when both bounds are positive, so a start date with endDate 0
        // keeps every row. loadData treats the bounds as inclusive, so a row dated exactly endDate
        // is kept.
        hasDateFilter = startDate > 0 && endDate > 0

        // Without a report name there is nothing to query, so the screen closes before any view is
        // looked up.
        if (reportName == null) {
            AppUtils.showStringResToast(R.string.error_try_again)
            finish()
            return
        }
        recyclerView = findViewById(R.id.recycler_view)
        txtX = findViewById(R.id.txtX)
        txtY = findViewById(R.id.txtY)
        // The optional info extra is parsed as HTML into txtX.
        info?.let {
            txtX.text = Html.fromHtml(it)
        }
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this@ActivityChart)
        adapter = ChartAdapter()
        alertDialog = AppUtils.createWaitDialog(this@ActivityChart)
        // The first block fills items and itemsToShow through loadData. The second block then
        // reads the list width and sets barScale before the adapter is attached and notified,
        // because binding reads barScale.
        MyAsynTaskNew({
            loadData()
        }, {
            // Scale bars so the largest total fills the list width
            chartWidth = recyclerView.width
            // With no entries the scale keeps its previous value and nothing is drawn.
            if(itemsToShow.size>0){
                val width = chartWidth.toDouble()
                // itemsToShow is sorted descending, so index 0 holds the largest total. Example:
                // width 1080 px and largest total 540 give barScale 2.0, so a total of 135 draws a
                // 270 px bar and the top bar fills the width. A largest total of 0 or less leaves
                // barScale unchanged.
                val max = itemsToShow.get(0).total
                if(max > 0){
                    barScale = (width / max).toFloat()
                }
            }
            recyclerView.adapter = adapter
            adapter.notifyDataSetChanged()
            AppUtils.dismissSafely(alertDialog)
        })

    }

    @SuppressLint("Range", "Recycle")
    fun loadData() {
        // Both lists are cleared so a repeated call rebuilds the report instead of adding to it. A
        // reportName that matches no branch leaves them empty and sets no title.
        items.clear()
        itemsToShow.clear()
        // Product input reads every non-removed in_out row and groups it by SKU when the row has
        // one and by product otherwise (see addInputRow).
        if (reportName == ReportTableNames.mostInput) {
            setTitleText(getString(R.string.most_input_product))
            val query = "SELECT * FROM in_out WHERE " +
                "${InOutTable.removeColumn} = 0 "
            val c = G.getDatabase().rawQuery(query, null)
            while (c.moveToNext()) {
                val productId = CursorJsonExtensions.getLong(c, "product_id")
                // Rows for which Product.isFieldZero returns false are skipped, as are rows with
                // zero input.
                if (!Product.isFieldZero(productId)) continue
                val skuId = CursorJsonExtensions.getLong(c, "sku_id")
                val input = CursorJsonExtensions.getDouble(c, "input")
                if (input == 0.0) continue
                // Both date branches add the row the same way; the filter branch only skips rows
                // dated before startDate or after endDate.
                if (hasDateFilter) {
                    val dateStr = CursorJsonExtensions.getString(c, InOutTable.dateTimeColumn)
                    val date = AppUtils.parseDateTimeToLong(dateStr)
                    if (date < startDate || date > endDate) continue
                    addInputRow(c, skuId, this@ActivityChart, productId)
                } else {
                    addInputRow(c, skuId, this@ActivityChart, productId)
                }
            }
            c.close()
        }

        else if (reportName == ReportTableNames.mostOutput) {
            // Product output reads non-removed in_out rows with non-zero output and groups them by
            // product id only.
            setTitleText(getString(R.string.most_output_product))
            val query = "SELECT in_out_id,product_id,output," +
                InOutTable.dateTimeColumn +
                " FROM in_out " +
                " WHERE ${InOutTable.removeColumn} = 0 "
            val c = G.getDatabase().rawQuery(query, null)
            while (c.moveToNext()) {
                val productId = CursorJsonExtensions.getLong(c, "product_id")
                val output = CursorJsonExtensions.getDouble(c, "output")
                if (output == 0.0) continue
                if (!Product.isFieldZero(productId)) continue
                if (hasDateFilter) {
                    val dateStr = CursorJsonExtensions.getString(c, InOutTable.dateTimeColumn)
                    val date = AppUtils.parseDateTimeToLong(dateStr)
                    if (date < startDate || date > endDate) continue
                    addOutputRow(c, this@ActivityChart, productId)
                } else {
                    addOutputRow(c, this@ActivityChart, productId)
                }
            }
            c.close()
        }

        else if (reportName == ReportTableNames.mostBuy) {
            // Buying reads buy_sell rows where the current user is the buyer and groups them by
            // seller. Rows whose seller is the user themself, or whose seller fails Person.exists,
            // are skipped.
            setTitleText(getString(R.string.most_buy))
            val query = "SELECT " +
                "buy_sell_id,seller_id,amount," + BuySellTable.dateTimeColumn +
                " FROM buy_sell" +
                " WHERE " + BuySellTable.removeColumn + " = 0" +
                " AND buyer_id = " + UserSession.personId + " "
            val c = G.getDatabase().rawQuery(query, null)
            while (c.moveToNext()) {
                val sellerId = CursorJsonExtensions.getLong(c, "seller_id")
                if (sellerId == UserSession.personId) continue
                if(!Person.exists(sellerId)) continue
                if (hasDateFilter) {
                    val dateStr = CursorJsonExtensions.getString(c, BuySellTable.dateTimeColumn)
                    val date = AppUtils.parseDateTimeToLong(dateStr)
                    if (date < startDate || date > endDate) continue
                    addBoughtAmount(c, this@ActivityChart, sellerId)
                } else {
                    addBoughtAmount(c, this@ActivityChart, sellerId)
                }
            }
            c.close()
        }

        else if (reportName == ReportTableNames.mostReceive) {
            // Receiving reads pay_recive rows where the current user is the receiver and groups
            // them by payer, with the same self and unknown-person skips.
            setTitleText(getString(R.string.most_recive))
            val query = "SELECT pay_recive_id,payer_id," +
                "amount,${PayReciveTable.dateTimeColumn}" +
                " FROM pay_recive " +
                " WHERE ${PayReciveTable.removeColumn} = 0 " +
                " AND receiver_id = ${UserSession.personId} "
            val c = G.getDatabase().rawQuery(query, null)
            while (c.moveToNext()) {
                val payerId = CursorJsonExtensions.getLong(c, "payer_id")
                if (payerId == UserSession.personId) continue
                if(!Person.exists(payerId)) continue
                if (hasDateFilter) {
                    val dateStr = CursorJsonExtensions.getString(c, PayReciveTable.dateTimeColumn)
                    val date = AppUtils.parseDateTimeToLong(dateStr)
                    if (date < startDate || date > endDate) continue
                    addReceivedAmount(c, this@ActivityChart, payerId)
                } else {
                    addReceivedAmount(c, this@ActivityChart, payerId)
                }

            }
            c.close()
        }

        else if (reportName == ReportTableNames.mostPay) {
            // Paying reads pay_recive rows where the current user is the payer and groups them by
            // receiver.
            setTitleText(getString(R.string.most_pay))
            val query = "SELECT " +
                "pay_recive_id,payer_id,receiver_id,amount," +
                PayReciveTable.dateTimeColumn +
                " FROM pay_recive " +
                " WHERE " + PayReciveTable.removeColumn + " = 0" +
                " AND payer_id = " + UserSession.personId
            val c = G.getDatabase().rawQuery(query, null)
            while (c.moveToNext()) {
                val receiverId = CursorJsonExtensions.getLong(c, "receiver_id")
                if (receiverId == UserSession.personId) continue
                if(!Person.exists(receiverId)) continue
                if (hasDateFilter) {
                    val dateStr = CursorJsonExtensions.getString(c, PayReciveTable.dateTimeColumn)
                    val date = AppUtils.parseDateTimeToLong(dateStr)
                    if (date < startDate || date > endDate) continue
                    addPaidAmount(c, this@ActivityChart, receiverId)
                } else {
                    addPaidAmount(c, this@ActivityChart, receiverId)
                }

            }
            c.close()
        }

        else if (reportName == ReportTableNames.mostSell) {
            // Selling reads buy_sell rows where the current user is the seller and groups them by
            // buyer.
            setTitleText(getString(R.string.most_sell))
            val query = "SELECT " +
                "buy_sell_id,buyer_id,amount," + BuySellTable.dateTimeColumn +
                " FROM buy_sell " +
                " WHERE " + BuySellTable.removeColumn + " = 0 " +
                " AND seller_id = " + UserSession.personId + " "
            val c = G.getDatabase().rawQuery(query, null)
            while (c.moveToNext()) {
                val buyerId = CursorJsonExtensions.getLong(c, "buyer_id")
                if (buyerId == UserSession.personId) continue
                if(!Person.exists(buyerId)) continue
                if (hasDateFilter) {
                    val dateStr = CursorJsonExtensions.getString(c, BuySellTable.dateTimeColumn)
                    val date = AppUtils.parseDateTimeToLong(dateStr)
                    if (date < startDate || date > endDate) continue
                    addSoldAmount(c, this@ActivityChart, buyerId)
                } else {
                    addSoldAmount(c, this@ActivityChart, buyerId)
                }

            }
            c.close()
        }

        // Sorting is descending by total, so the largest entry comes first; the bar scaling in
        // onCreate and in the hide action relies on index 0 being the maximum. The sort is stable,
        // so equal totals keep the order in which their first row was read.
        items.sortWith { o1, o2 ->
            o2.total.compareTo(o1.total)
        }
        // itemsToShow holds the same entry objects, so showPopup can find and remove an entry by
        // the reference its row captured.
        itemsToShow.addAll(items)
    }

    /**
     * Folds one payment row into the entry for personId. The first row creates an entry with the
     * person's name, count 1 and total equal to the amount; later rows add the amount and bump
     * count. Example: payments of 100 and 50 to one person leave total 150, count 2 and info
     * showing 150 followed by G.currency.
     */
    @SuppressLint("Range")
    private fun addPaidAmount(c: Cursor, chart: ActivityChart, personId: Long) {
        val amount = CursorJsonExtensions.getDouble(c, "amount")
        val pos = chart.indexOfItem(personId)
        if (pos == -1) {
            val x = ChartItem()
            x.id = personId
            x.name = Person.getName(personId)
            x.total = amount
            x.count = 1.0
            x.info =
                MoneyFormat.formatLocalized(amount) + " " + G.currency
            chart.items.add(x)
        } else {
            val x = chart.items[pos]
            // count counts rows, not money. info is rebuilt from the new total so the text always
            // matches the bar.
            x.count++
            chart.items[pos].total += amount
            chart.items[pos].info =
                MoneyFormat.formatLocalized(chart.items[pos].total) + " " +
                    G.currency
        }
    }

    /**
     * Folds buy rows keyed by seller the same way as addPaidAmount: create on first sight, then
     * sum amount and count rows.
     */
    @SuppressLint("Range")
    private fun addBoughtAmount(c: Cursor, chart: ActivityChart, personId: Long) {
        val amount = CursorJsonExtensions.getDouble(c, "amount")
        val pos = chart.indexOfItem(personId)
        if (pos == -1) {
            val x = ChartItem()
            x.id = personId
            x.name = Person.getName(personId)
            x.total = amount
            x.count = 1.0
            x.info =
                MoneyFormat.formatLocalized(amount) + " " + G.currency
            chart.items.add(x)
        } else {
            val x = chart.items[pos]
            x.count++
            chart.items[pos].total += amount
            chart.items[pos].info =
                MoneyFormat.formatLocalized(chart.items[pos].total) + " " + G.currency
        }
    }

    /**
     * Folds receipts keyed by payer, creating the entry on the first row and summing after that.
     */
    @SuppressLint("Range")
    private fun addReceivedAmount(c: Cursor, chart: ActivityChart, personId: Long) {
        val amount = CursorJsonExtensions.getDouble(c, "amount")
        val pos = chart.indexOfItem(personId)
        if (pos == -1) {
            val x = ChartItem()
            x.id = personId
            x.name = Person.getName(personId)
            x.total = amount
            x.count = 1.0
            x.info =
                MoneyFormat.formatLocalized(amount) + " " + G.currency
            chart.items.add(x)
        } else {
            val x = chart.items[pos]
            x.count++
            chart.items[pos].total += amount
            chart.items[pos].info =
                MoneyFormat.formatLocalized(chart.items[pos].total) + " " + G.currency
        }
    }

    /**
     * Folds sales keyed by buyer; each sale adds its amount to total and one to count.
     */
    @SuppressLint("Range")
    private fun addSoldAmount(c: Cursor, chart: ActivityChart, personId: Long) {
        val amount = CursorJsonExtensions.getDouble(c, "amount")
        val pos = chart.indexOfItem(personId)
        if (pos == -1) {
            val x = ChartItem()
            x.id = personId
            x.name = Person.getName(personId)
            x.total = amount
            x.count = 1.0
            x.info =
                MoneyFormat.formatLocalized(amount) + " " + G.currency
            chart.items.add(x)

        } else {
            val x = chart.items[pos]
            x.count++
            chart.items[pos].total += amount
            chart.items[pos].info =
                MoneyFormat.formatLocalized(chart.items[pos].total) + " " + G.currency
        }
    }

    /**
     * Sums output quantities per product. info pairs the formatted total with the unit text that
     * Product.getUnit returns for the product; the localized number string is passed as its second
     * argument.
     */
    @SuppressLint("Range")
    private fun addOutputRow(c: Cursor, chart: ActivityChart, productId: Long) {
        val output = CursorJsonExtensions.getDouble(c, "output")
        val pos = chart.indexOfItem(productId)
        if (pos == -1) {
            val p = ChartItem()
            p.id = productId
            p.name = Product.getName(productId)
            p.total = output
            p.count = 1.0
            p.info =
                MoneyFormat.formatLocalized(output) + " " + Product.getUnit(
                    productId,
                    getString(R.string.number)
                )
            chart.items.add(p)

        } else {
            val p = chart.items[pos]
            p.count++
            chart.items[pos].total += output
            chart.items[pos].info =
                MoneyFormat.formatLocalized(chart.items[pos].total) + " " +
                    Product.getUnit(productId, getString(R.string.number))
        }
    }

    /**
     * mainId is the row's sku_id. A positive SKU id keys the entry, which is named product name
     * plus SKU name, so each SKU of a product gets its own bar. Otherwise a positive productId
     * keys the entry, and a row with neither is dropped. Example: input rows of 5 and 3 for one
     * SKU give one entry with total 8 and count 2.
     */
    @SuppressLint("Range")
    private fun addInputRow(c: Cursor, mainId: Long, chart : ActivityChart, productId : Long) {
        val input = CursorJsonExtensions.getDouble(c, "input")
        if(mainId > 0){
            val pos = chart.indexOfItem(mainId)
            if (pos == -1) {
                val p = ChartItem()
                p.id = mainId
                p.name = Product.getName(productId) + " - " + SkuManager.getName(mainId)
                p.total = input
                p.count = 1.0
                p.info =
                    MoneyFormat.formatLocalized(input) + " " + Product.getUnit(
                        productId,
                        getString(R.string.number)
                    )
                chart.items.add(p)

            } else {
                val p = chart.items[pos]
                p.count++
                chart.items[pos].total += input
                chart.items[pos].info =
                    MoneyFormat.formatLocalized(chart.items[pos].total) + " " +
                        Product.getUnit(productId, getString(R.string.number))
            }
        }else{
            if(productId > 0){
                val pos = chart.indexOfItem(productId)
                if (pos == -1) {
                    val p = ChartItem()
                    p.id = productId
                    p.name = Product.getName(productId)
                    p.total = input
                    p.count = 1.0
                    p.info =
                        MoneyFormat.formatLocalized(input) + " " + Product.getUnit(
                            productId,
                            getString(R.string.number)
                        )
                    chart.items.add(p)

                } else {
                    val p = chart.items[pos]
                    p.count++
                    chart.items[pos].total += input
                    chart.items[pos].info =
                        MoneyFormat.formatLocalized(chart.items[pos].total) + " " +
                            Product.getUnit(productId, getString(R.string.number))
                }
            }

        }
    }

    /**
     * Scans items in order and returns the position of the first entry with this id, or -1.
     * indexOf finds the very object just matched, because ChartItem keeps the default identity
     * equality.
     */
    fun indexOfItem(id: Long): Int {
        for (i in this.items) if (id == i.id) return this.items.indexOf(i)
        return -1
    }

    /**
     * Binds itemsToShow by position; bar widths come from barScale as it stands at bind time.
     */
    inner class ChartAdapter : RecyclerView.Adapter<ChartAdapter.ChartViewHolder>() {

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(viewHolder: ChartViewHolder, i: Int) {
            val x = itemsToShow[i]
            // The title shows the name and the row count, parsed as HTML like info.
            viewHolder.titleView.text = Html.fromHtml(
                x.name + " (" + MoneyFormat.format2(x.count) +
                    " " + getString(R.string.bar) + ") "
            )

            viewHolder.valueView.text = Html.fromHtml(x.info)
            // Bar length is total times barScale, truncated to whole pixels.
            val w = x.total * barScale
            val params = viewHolder.chartView.layoutParams
            params.width = w.toInt()
            viewHolder.chartView.layoutParams = params
            // The hide action's fade-out keeps its end state (fillAfter), so any leftover
            // animation is cleared before a recycled row is shown again.
            viewHolder.layoutRoot.clearAnimation()
            // The listener captures this row's entry, so the popup acts on that entry even if
            // positions shift later.
            viewHolder.layoutRoot.setOnClickListener {
                showPopup(viewHolder.layoutRoot, x)
            }

            // Even positions get a gray background and odd ones none. The else branch is needed
            // because recycled rows keep the last background they were given.
            if (i % 2 == 0) viewHolder.layoutRoot.setBackgroundColor(
                ContextCompat.getColor(
                    activityRef,
                    R.color.bgGray
                )
            )
            else viewHolder.layoutRoot.background = null
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ChartViewHolder {
            val view =
                LayoutInflater.from(this@ActivityChart).inflate(
                    R.layout.list_chart_single,
                    viewGroup,
                    false
                )
            return ChartViewHolder(view)
        }

        override fun getItemCount(): Int {
            return itemsToShow.size
        }

        inner class ChartViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val layoutRoot: LinearLayout = view.findViewById(R.id.lytRoot)
            val titleView: TextView = view.findViewById(R.id.txtTitle)
            val valueView: TextView = view.findViewById(R.id.txtValue)
            val chartView: TextView = view.findViewById(R.id.txtChart)

            init {
                AppUtils.setupViewLayout(layoutRoot)
            }
        }
    }

    /**
     * Opens an untitled, transparent dialog with two actions for the tapped row v and its entry;
     * the view action only closes the dialog.
     */
    @SuppressLint("SetTextI18n", "InflateParams", "CutPasteId")
    fun showPopup(
        v: View,
        selectedStruct: ChartItem
    ) {
        val inflater = layoutInflater
        val dialog = Dialog(this@ActivityChart)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = dialog.window!!
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.popup_empty, null)
        dialog.setContentView(view)
        dialog.setCanceledOnTouchOutside(true)
        // The dialog is shown only while the activity is not finishing; the rest of the setup runs
        // either way.
        if (!activityRef.isFinishing) dialog.show()
        val txtFab = view.findViewById<TextView>(R.id.txtFab)
        txtFab.text = activityRef.getString(R.string.ic_lin_chart)
        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)
        // The popup layout's title and description areas are hidden, so only the two action rows
        // added to lytAll are visible.
        val txtTitle = view.findViewById<View>(R.id.txtTitle)
        val txtDesc = view.findViewById<View>(R.id.txtDesc)
        txtTitle.visibility = View.GONE
        txtDesc.visibility = View.GONE
        AppUtils.createBottomSheetItem(
            activityRef, lytAll, getString(R.string.view),
            getString(R.string.ic_lin_view_page)
        ) {
            dialog.dismiss()
        }
        AppUtils.createBottomSheetItem(
            activityRef,
            lytAll,
            getString(R.string.hide_from_chart),
            getString(R.string.ic_lin_recycle),
        ) {
            // The position is read before removal, because notifyItemRemoved needs the old index
            // and the entry is gone from the list afterwards.
            val index = itemsToShow.indexOf(selectedStruct)
            dialog.dismiss()
            // Only itemsToShow loses the entry; items still holds it.
            itemsToShow.remove(selectedStruct)
            // The scale is recomputed from the new first entry, so hiding the top bar stretches
            // the remaining bars to fill the width. If the list becomes empty or its new maximum
            // is not positive, barScale keeps its old value.
            chartWidth = recyclerView.width
            if(itemsToShow.size>0){
                val width = chartWidth.toDouble()
                val max = itemsToShow[0].total
                if(max > 0){
                    barScale = (width / max).toFloat()
                }
            }
            // The row fades out first, and the adapter hears of the removal only when the
            // animation ends.
            val fadeOut: Animation =
                    AnimationUtils.loadAnimation(activityRef, R.anim.fade_out)
            fadeOut.fillAfter = true
            fadeOut.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    // The removal at the captured index is followed by a change over every
                    // remaining position, so all bars are rebound with the new barScale and the
                    // striping follows the shifted positions.
                    adapter.notifyItemRemoved(index)
                    adapter.notifyItemRangeChanged(0, itemsToShow.size)
                }
            })
            v.startAnimation(fadeOut)
            dialog.dismiss()
        }
        AppUtils.setupViewLayout(view as ViewGroup)
    }

}
