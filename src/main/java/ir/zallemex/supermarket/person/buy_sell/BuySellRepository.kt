/*
 * Manages the buy_sell invoice table: it declares the columns, soft-deletes an invoice together
 * with its in_out rows, payments and cheques, rebuilds the stored amount and pay totals from
 * in_out and pay_recive rows, hands out invoice numbers, and builds a screen or print view of the
 * invoice lines. The singleton extends BaseTable and reads single fields with readLong,
 * readDouble, readString and readInt, keyed by buy_sell_id. recalculateFlagged picks up rows whose
 * mustUpdateKey flag is 1. recalculateTotals clears that flag in the same UPDATE that writes the
 * totals. The members at the top are aliases that forward to the methods further down.
 */
package ir.zallemex.supermarket.person.buy_sell

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.Cheque
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.product.input_output.InOutTable
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.product.product.invoice_cost.InvoiceCostDb
import ir.zallemex.supermarket.product.product.service.ServiceTable
import ir.zallemex.supermarket.product.product.sku.SkuManager
import kotlin.jvm.internal.Ref
import kotlin.math.max
import tools.CursorHelper as Accessors
import tools.AppUtils
import tools.DB.BaseTable
import tools.DB.ColumnDef
import tools.DB.DB
import tools.DB.KeyValuePair
import tools.MoneyFormat
import tools.SettingTable
import tools.UserSession
import tools.activity.ActivityRoot
import tools.custom_views.TextBanner
import tools.custom_views.ViewFactory

object BuySellRepository : BaseTable() {

    /**
     * Aliases. getNotSendColumn returns the remove column, both getUserNameColumn and
     * getCreatorColumn return the insert-by-user column, and getVersionColumn returns the
     * update-time column.
     */
    val instance: BuySellRepository get() = this
    val dateColumn: String get() = dateTimeColumn
    fun getNotSendColumn() = removeColumn
    fun getUserNameColumn() = insertByUserColumn
    fun getCreatorColumn() = insertByUserColumn
    fun getVersionColumn() = updateTimeColumn
    fun getTitleColumn() = "name"
    fun checkTable() = recalculateAll()
    /**
     * True when the invoice's buyer_id equals the current session user id.
     */
    fun isBuy(buySellId: Long) = isBuyerDefault(buySellId)
    /**
     * The "from" side of an invoice is its seller_id and the "to" side is its buyer_id.
     */
    fun getFromPersonId(buySellId: Long) = getSellerId(buySellId)
    fun getToPersonId(buySellId: Long) = getBuyerId(buySellId)
    fun viewBuySell(activity: Activity, buySellId: Long, backBuySellId: Long) = createInvoiceView(activity, buySellId, backBuySellId)

    /**
     * amount, pay and off are declared as text columns but are read back as doubles. have_tax is
     * read by hasTax and counts as taxed only when it equals 1. recalculateFlagged looks for rows
     * where mustUpdateKey is 1.
     */
    override val columns: List<ColumnDef> get() =
        listOf(

            ColumnDef(idColumn, primaryKeyType),

            ColumnDef("buy_sell_id", integerType),
            ColumnDef("buyer_id", integerType),
            ColumnDef("seller_id", integerType),
            ColumnDef("amount", textType),
            ColumnDef("name", textType),
            ColumnDef("pay", textType),
            ColumnDef("off", textType),
            ColumnDef("have_tax", integerType),
            ColumnDef("invoice_number", integerDefaultZeroType),
            ColumnDef(infoColumn, textType),
            ColumnDef(dateTimeColumn, textType),
            ColumnDef("send_status", integerDefaultZeroType),
            ColumnDef(sendToServerColumn, integerDefaultZeroType),

            ColumnDef(updateTimeColumn, textType),
            ColumnDef(insertTimeColumn, textType),
            ColumnDef(updateByUserColumn, textType),
            ColumnDef(insertByUserColumn, textType),
            ColumnDef(removeColumn, integerDefaultZeroType),
            ColumnDef(mustUpdateKey, integerDefaultZeroType)
        )

    /**
     * Removes the invoice's dependents first: live in_out rows, then live pay_recive rows, then
     * live cheques. The buy_sell row itself is soft-deleted last. forUpdate is passed unchanged to
     * DB.softDelete, and true is passed to each child removal.
     */
    fun removeBuySell(buy_sell_id: Long, forUpdate: Boolean) {

        var personId = getPersonId(buy_sell_id)
        var sellerId = getSellerId(buy_sell_id)
        // Touches the larger of buyer_id and seller_id. For example, buyer 0 and seller 7 touch
        // person 7.
        BaseTable.touchPerson("person", maxOf(personId, sellerId))

        // remove product and sku
        val cursorInOut: Cursor = G.getDatabase().rawQuery(
            "SELECT product_id , in_out_id FROM in_out WHERE buy_sell_id = $buy_sell_id AND remove = 0 ",
            null
        )
        // Only in_out_id is read from each row, and each in_out row is flagged as removed through
        // InOutTable.setRemoved.
        while (cursorInOut.moveToNext()) {
            val inOutId = Accessors.getLongOrZero(cursorInOut, "in_out_id")
            InOutTable.setRemoved(inOutId, true)
        }
        cursorInOut.close();

        // remove paids
        val cursorPaid: Cursor = G.getDatabase().rawQuery(
            "SELECT pay_recive_id FROM pay_recive WHERE buy_sell_id = $buy_sell_id AND remove = 0 ",
            null
        )
        while (cursorPaid.moveToNext()) {
            val payReciveId = Accessors.getLongOrZero(cursorPaid, "pay_recive_id")
            // Each payment goes through deleteCascade, so whatever that method cascades to is
            // removed with it.
            PayReciveTable.deleteCascade(payReciveId, true)
        }
        cursorPaid.close();

        // remove cheque
        val cursorCheque: Cursor =
            G.getDatabase().rawQuery(
                "SELECT * FROM cheque where buy_sell_id = $buy_sell_id AND remove = 0 ",
                null
            )
        while (cursorCheque.moveToNext()) {
            val chequeId =
                Accessors.getLongOrZero(cursorCheque, "cheque_id")
            // Cheques linked by buy_sell_id are removed one at a time by cheque_id.
            Cheque.removeCheque(chequeId, true)
        }
        cursorCheque.close()


        // The invoice row is soft-deleted only after its children, so every child query above
        // still matches on this buy_sell_id.
        DB.softDelete(
            "buy_sell",
            KeyValuePair("buy_sell_id", buy_sell_id.toString()),
            forUpdate
        )

    }

    /**
     * These labels are resolved once, when the object is first initialised, from whatever activity
     * is current at that moment. After that they do not change.
     */
    private val productSendLabel = ActivityRoot.getCurrentActivity().getString(R.string.product_send)
    private val preparingLabel = ActivityRoot.getCurrentActivity().getString(R.string.prepair_sending)
    private val notSendLabel = ActivityRoot.getCurrentActivity().getString(R.string.not_send)


    /**
     * Builds a TableLayout in this order: a header row, one row per live in_out line sorted by
     * invoice_row_id, then a totals row. The running totals sit in Ref holders that the local
     * addRow captures, so they build up across calls, and the totals row is correct only when it
     * is added last. If there are no lines, it returns a single centred "list empty" TextView
     * instead. isPrint switches the text to bgWhite, turns off row shading and leaves out the
     * closing hint.
     */
    @SuppressLint("SetTextI18n")
    public fun createInvoiceView(
        activity: Activity,
        buySellId: Long,
        backBuySellId: Long,
        isPrint: Boolean = false
    ): View {
        var buyerId = getBuyerId(buySellId)
        var sellerId = getSellerIdOf(buySellId)
        var userId = UserSession.userId;

        // Row counter, starting at 1. Each line row shows the current value and then adds one.
        var counter = Ref.IntRef()
        counter.element = 1;

        val list = TableLayout(activity)
        val sumAmount = Ref.DoubleRef()
        val sumRowCount = Ref.DoubleRef()
        val sumOff = Ref.DoubleRef()

        val hasTax = hasTax(buySellId)

        // Shading colour for alternate line rows. It is applied only when isPrint is false.
        val evenBackGround = Accessors.getColor(activity, R.color.bgGray)

        var textColor =
            Ref.IntRef()
        textColor.element = R.color.textBlack
        if (isPrint) {
            textColor.element = R.color.bgWhite
        }


        // isInfo adds the header row, taxAdd adds the totals row
        fun addRow(
            cursor: Cursor? = null,
            isInfo: Boolean = false, taxAdd: Boolean = false
        ) {
            // Every call inflates a fresh row and creates fresh tax, dashedText and horisontal
            // views. The last three are attached only in the line branch, and only when the line
            // has info text or tax.
            val item =
                activity.layoutInflater.inflate(R.layout.view_buy_sell_product_list_single, null)

            val txtRow = item.findViewById<TextView>(R.id.txtRow)
            val txtName = item.findViewById<TextView>(R.id.txtName)
            val txtCount = item.findViewById<TextView>(R.id.txtCount)
            val txtFee = item.findViewById<TextView>(R.id.txtFee)
            val txtOff = item.findViewById<TextView>(R.id.txtOff)
            val txtSum = item.findViewById<TextView>(R.id.txtSum)

            txtRow.setTextColor(Accessors.getColor(activity, textColor.element))
            txtName.setTextColor(Accessors.getColor(activity, textColor.element))
            txtCount.setTextColor(Accessors.getColor(activity, textColor.element))
            txtFee.setTextColor(Accessors.getColor(activity, textColor.element))
            txtOff.setTextColor(Accessors.getColor(activity, textColor.element))
            txtSum.setTextColor(Accessors.getColor(activity, textColor.element))

            val dashedText = ViewFactory.createTextView(
                activity,
                null,
                "",
                textColor.element
            )

            val tax = ViewFactory.createTextView(
                activity,
                null,
                "",
                textColor.element
            )

            // A TextBanner is built with list as its parent at the start of every addRow call,
            // whether the row is the header, a line or the totals.
            TextBanner(
                activity, list,
                textColorArg = Accessors.getColor(activity, R.color.textAlwaysGray)
            )

            // tax and dashedText both get width 0 and weight 1, so they split the row's width
            // evenly.
            var horisontal = LinearLayout(activity)
            horisontal.gravity = Gravity.RIGHT
            horisontal.addView(tax)
            horisontal.addView(dashedText)
            (tax.layoutParams as LinearLayout.LayoutParams).width = 0
            (dashedText.layoutParams as LinearLayout.LayoutParams).width = 0
            (tax.layoutParams as LinearLayout.LayoutParams).weight = 1.0f
            (dashedText.layoutParams as LinearLayout.LayoutParams).weight = 1.0f
            tax.setPadding(0, 0, 20, 0)
            dashedText.setPadding(20, 0, 0, 0)
            horisontal.setPadding(0, 5, 20, 5)

            // The tax view is hidden completely for invoices whose have_tax is not 1.
            tax.visibility = if (hasTax) View.VISIBLE else View.GONE

            var per = ""

            // Totals row. It shows the sums built up by earlier line rows, so it must be added
            // after the cursor loop.
            if (taxAdd) {

                txtRow.text = "*"

                // A non-zero backBuySellId shows the plain "sum" title instead of the
                // products-and-services title.
                if (backBuySellId > 0) {
                    txtName.text = activity.getString(R.string.sum)
                } else {
                    txtName.text =
                        activity.getString(R.string.sum_products_services)
                }

                txtCount.text =
                    Html.fromHtml(
                        "${MoneyFormat.formatLocalized(sumRowCount.element)}" + " " + activity.getString(
                            R.string.unit
                        )
                    )

                txtOff.text = Html.fromHtml(
                    "${activity.getString(R.string.row_offs)}<br>${
                        MoneyFormat.formatLocalized(
                            sumOff.element
                        )
                    }" + "<br>" + AppUtils.wrapSmall(
                        "(${G.getCurrency()})"
                    )
                )

                txtFee.text = ""

                tax.text = ""

                txtSum.text = Html.fromHtml(
                    "${
                        activity.getString(
                            R.string.sum
                        )
                    }<br>${
                        MoneyFormat.formatLocalized(
                            sumAmount.element
                        )
                    }<br>${AppUtils.wrapSmall("(${G.getCurrency()})")}"
                )

                dashedText.text = ""

                list.addView(item)

                TextBanner(
                    activity, list,
                    textColorArg = Accessors.getColor(activity, R.color.textAlwaysGray)
                )

            } else if (isInfo) {

                // Header row. It gives column titles, and the money columns carry the currency in
                // small text.
                txtRow.text = activity.getString(R.string.row)



                txtName.text =
                    if (backBuySellId > 0) activity.getString(R.string.product_name) else
                        activity.getString(R.string.product_or_service_name)

                txtCount.text = "${activity.getString(R.string.count)}"
                txtOff.text =
                    Html.fromHtml(activity.getString(R.string.off) + "<br>" + AppUtils.wrapSmall("(${G.getCurrency()})"))
                txtFee.text =
                    Html.fromHtml("${activity.getString(R.string.fee)}" + "<br>" + AppUtils.wrapSmall(
                        "(${G.getCurrency()})"
                    )
                    )
                txtSum.text =
                    Html.fromHtml("${activity.getString(R.string.row_sum)}<br>${AppUtils.wrapSmall("(${G.getCurrency()})")}")


                list.addView(item)

            } else {

                // Line rows always come from the cursor loop, which is why the cursor is asserted
                // non-null here.
                val product = Accessors.getLongOrZero(cursor!!, "product_id");
                val skuId = Accessors.getLongOrZero(cursor, "sku_id");
                val serviceId = Accessors.getLongOrZero(cursor, "service_id");
                val invoiceCostId = Accessors.getLongOrZero(cursor, "invoice_cost_id");
                val fee = Accessors.getDouble(cursor, "fee")

                // The name is picked in this order: product (with " - " and the SKU name when
                // sku_id is set), then service, then invoice cost, then the row's own name column.
                // For example, product_id 0 and service_id 4 give the service name.
                var name = if (product > 0) {
                    "${Product.getName(product)}${
                        if (skuId > 0) " - " + SkuManager.getName(
                            skuId
                        ) else ""
                    }"
                } else if (serviceId > 0) {
                    "${ServiceTable.getServiceName(serviceId)}"
                } else if (invoiceCostId > 0) {
                    "${
                        InvoiceCostDb.getName(
                            invoiceCostId,

                            )
                    }"
                } else {
                    Accessors.getString(cursor, "name")
                }

                var isSub = Accessors.getIntOrZero(cursor, "is_sub") == 1
                // Each row fills either input or output, so the larger of the two is the quantity.
                // For example, input 0 and output 3 give a count of 3.
                var count = max(Accessors.getDouble(cursor, "input"), Accessors.getDouble(cursor, "output"))


                // A product shows its unit name, or its price unit when is_sub is 1. Services and
                // invoice costs use their own unit. A free-text row uses its unit column.
                if (product > 0) {
                    per = Product.getUnitName(product)
                    if (isSub) {
                        per = Product.getPriceUnit(product)
                    }
                } else if (serviceId > 0) {
                    per = ServiceTable.getUnitName(serviceId)
                } else if (invoiceCostId > 0) {
                    per = InvoiceCostDb.getUnitName(
                        invoiceCostId
                    )
                } else {
                    per = Accessors.getString(cursor, "unit")
                }


                // Names looked up from product, service or invoice-cost tables are parsed as HTML.
                // A free-text name is shown as plain text.
                if (product > 0 || serviceId > 0 || invoiceCostId > 0) {
                    txtName.text = Html.fromHtml(name)
                } else {
                    txtName.text = name
                }

                // Tapping the name opens the SKU, product, service or invoice-cost screen for that
                // row. Free-text rows get no click action.
                if (product > 0) {
                    if (skuId > 0) {
                        txtName.setOnClickListener { SkuManager.viewSku(activity, skuId) }
                    } else {
                        txtName.setOnClickListener { Product.openViewProduct(activity, product) }
                    }
                } else if (serviceId > 0) {
                    txtName.setOnClickListener { ServiceTable.openService(activity, serviceId) }
                } else if (invoiceCostId > 0) {
                    txtName.setOnClickListener { InvoiceCostDb.openDetails(activity, invoiceCostId) }
                }

                sumRowCount.element = sumRowCount.element + count;

                // off is a per-unit amount. A positive off_percent replaces it. For example, fee
                // 200 with off_percent 10 gives offVar 20.
                var offVar = Accessors.getDouble(cursor, "off")
                val offPercent = Accessors.getDouble(cursor, "off_percent")
                if (offPercent > 0) {
                    offVar = offPercent * fee / 100
                }

                // The total discount adds count times the per-unit off. For example, 3 units with
                // an off of 20 add 60.
                sumOff.element =
                    AppUtils.calcAmount(sumOff.element, (count * (offVar)))

                var taxRatio = 0.0;
                // The tax percent is applied to the fee after the off. For example, (200 − 20) × 9
                // / 100 gives a per-unit taxRatio of 16.2.
                if (Accessors.getDouble(cursor, "tax") > 0) {

                    var base = AppUtils.calcAmount(
                        fee,
                        -offVar
                    ) * Accessors.getDouble(
                        cursor,
                        "tax"
                    )
                    taxRatio = base / 100
                }
                // Row sum is (fee − off + tax) × count. For example, (200 − 20 + 16.2) × 3 =
                // 588.6. This is then added to the invoice total.
                val sum = AppUtils.calcAmount(fee, -offVar, taxRatio) * count
                sumAmount.element = AppUtils.calcAmount(sumAmount.element, sum)

                // sub units show the product's price unit, others their own unit
                var perText = if (!isSub || product > 0) "$per" else ""


                var ratio = ""

                // The unit is placed on a second line under the count only when it is non-empty.
                if (perText.length > 0) ratio = "<br>$perText";

                txtCount.text = Html.fromHtml(
                    MoneyFormat.formatLocalized(
                        count,
                    ) + ratio
                )

                txtOff.text = Html.fromHtml(
                    MoneyFormat.formatLocalized(
                        offVar,
                    )
                )

                txtFee.text = Html.fromHtml(
                    MoneyFormat.formatLocalized(
                        fee,
                    )
                )

                txtSum.text = Html.fromHtml(
                    MoneyFormat.formatLocalized(
                        sum,
                    )
                )

                // The number is shown first and then incremented, so the first line row reads 1.
                txtRow.text = "" + counter.element
                counter.element += 1;


                list.addView(item)

                val dashed = ViewFactory.createTextView(
                    activity,
                    null,
                    "…………",
                    textColor.element,
                    gravity = Gravity.CENTER
                )

                // A dotted separator and an extra line appear only when the row has invoice_info
                // text or a positive tax. The extra line shows the info text next to the per-unit
                // tax.
                if (Accessors.getString(cursor, "invoice_info").length > 0 || taxRatio > 0.0) {

                    list.addView(dashed)
                    dashedText.text = Accessors.getString(cursor, "invoice_info")


                    if (taxRatio > 0.0) {
                        tax.text = Html.fromHtml(
                            "${activity.getString(R.string.tax2)}" + " : " + MoneyFormat.formatLocalized(
                                taxRatio
                            ) + " " + AppUtils.wrapSmall("(${G.getCurrency()})")
                        )
                    }

                    list.addView(horisontal)
                }

                // set row color

                if (!isPrint && counter.element % 2 == 0) {

                    // The counter has already been incremented by this point, so rows numbered 1,
                    // 3, 5… are the ones shaded. For example, row 1 leaves counter at 2, which is
                    // even.
                    dashed.setBackgroundColor(evenBackGround)
                    item.setBackgroundColor(evenBackGround)
                    horisontal.setBackgroundColor(evenBackGround)

                }
            }
        }
        // The header is added before the empty check. On an empty invoice, the list is then
        // dropped in favour of the empty-message view.
        addRow(null, true)

        val cursorPayment: Cursor
        // For a return, the lines are matched on back_buy_sell_id instead of buy_sell_id.
        if (backBuySellId > 0) {
            cursorPayment =
                G.getDatabase().rawQuery(
                    "SELECT * FROM in_out where remove = 0 AND back_buy_sell_id = $backBuySellId order by invoice_row_id",
                    null
                )
        } else {
            cursorPayment =
                G.getDatabase().rawQuery(
                    "SELECT * FROM in_out where remove = 0 AND buy_sell_id = $buySellId order by invoice_row_id",
                    null
                )
        }



        if (cursorPayment.count == 0) {

            // The cursor is closed before the early return, because the loop below that would
            // otherwise close it is skipped.
            cursorPayment.close()
            return ViewFactory.createTextView(
                activity,
                null,
                activity.getString(
                    R.string.list_empty
                ),
                textColor.element,
                gravity = Gravity.CENTER
            )
        }

        while (cursorPayment.moveToNext()) {
            addRow(cursorPayment, false)
        }

        cursorPayment.close();

        // The totals row reads the sums built up in the loop above, so it has to come after it.
        addRow(null, false, true)


        // The tap-for-invoice hint is added only on screen, not in print.
        if (!isPrint) {
            ViewFactory.createTextView(
                activity,
                list,
                activity.getString(R.string.click_for_get_invoice),
                gravity = Gravity.CENTER
            ).setPadding(20, 20, 20, 20)
        }


        AppUtils.setVisibleRows(list)
        return list;
    }


    /**
     * Starts from the invoice_number setting, or 1 if it is not set. If the highest live invoice
     * number is at least that value, returns that number plus one. For example, setting 100 with
     * highest 57 gives 100, and highest 120 gives 121.
     */
    fun nextInvoiceNumber(): Long {
        var maxNumber: Long = SettingTable.getLongOr("invoice_number", 1)
        val cursor: Cursor =
            G.getDatabase()
                .rawQuery("SELECT invoice_number FROM buy_sell WHERE remove = 0 ORDER BY cast(invoice_number as int) DESC LIMIT 1", null)

        // LIMIT 1 leaves at most one row, so moving to the last row lands on the highest number.
        if (cursor.moveToLast()) {
            val invoiceNumber = Accessors.getLongOrZero(cursor, "invoice_number")
            if (invoiceNumber >= maxNumber) {
                maxNumber = invoiceNumber + 1
            }
        }

        cursor.close()

        return maxNumber
    }

    /**
     * True only when a live invoice with a different buy_sell_id already has this number. The
     * invoice identified by id does not count, so editing an invoice keeps its own number valid.
     */
    fun isInvoiceNumberUsed(invoiceNumber: Long, id: Long): Boolean {
        val cursor: Cursor =
            G.getDatabase().rawQuery(
                "SELECT * FROM buy_sell WHERE invoice_number = '${invoiceNumber}' AND remove = 0",
                null
            )

        var useByAnother = false

        // Every matching row is checked, and any id that is not the one passed in marks the number
        // as taken.
        while (cursor.moveToNext()) {
            Accessors.getLongOrZero(cursor, "buy_sell_id").let {
                if (it != id) {
                    useByAnother = true
                }
            }
        }
        cursor.close()

        return useByAnother
    }

    fun hasTax(buySellId: Long): Boolean {
        return readInt("buy_sell", "have_tax", buySellId) == 1
    }


    /**
     * Reads buyer_id, the same column as getBuyerId.
     */
    fun getPersonId(buySellId: Long): Long {
        return readLong("buy_sell", "buyer_id", buySellId)
    }

    fun getDateTimeText(buySellId: Long): String {
        return readString("buy_sell", dateTimeColumn, buySellId)
    }

    fun getSellerId(buySellId: Long): Long {
        return readLong("buy_sell", "seller_id", buySellId)
    }

    /**
     * Reads seller_id, the same as getSellerId.
     */
    fun getSellerIdOf(buySellId: Long): Long {
        return readLong("buy_sell", "seller_id", buySellId)
    }


    fun getBuyerId(buySellId: Long): Long {
        return readLong("buy_sell", "buyer_id", buySellId)
    }

    /**
     * Compares the stored buyer_id with the logged-in user's id.
     */
    fun isBuyerDefault(buySellId: Long): Boolean {
        return readLong(
            "buy_sell",
            "buyer_id",
            buySellId,
        ) == UserSession.userId
    }

    fun getOff(buySellId: Long): Double {
        return readDouble(
            "buy_sell",
            "off",
            buySellId,
        )
    }

    fun getPay(buySellId: Long): Double {
        return readDouble(
            "buy_sell",
            "pay",
            buySellId,
        )
    }

    /**
     * Opens ActivityViewBuySell and passes the invoice id as the "buy_sell_id" extra.
     */
    fun openBuySellActivity(activity: Activity, buySellId: Long) {
        activity.startActivity(
            Intent(
                activity,
                ActivityViewBuySell::class.java
            ).putExtra("buy_sell_id", buySellId)
        )
    }

    /**
     * Writes send_status for a single invoice row, matched by buy_sell_id.
     */
    fun updateSendStatus(id: Long, sendStatus: Int) {
        DB.updateOne(
            "buy_sell",
            KeyValuePair("send_status", sendStatus.toString()),
            KeyValuePair("buy_sell_id", id.toString()),
            true
        )
    }

    /**
     * Sums the amounts of live pay_recive rows for this invoice and writes the result into pay.
     * amount and the must-update flag are left as they are. With no payments, pay becomes 0.
     */
    fun updatePaid(id: Long) {
        val selectQuery =
            "select amount from pay_recive WHERE remove = 0 AND buy_sell_id = $id"

        val cursor: Cursor =
            G.getDatabase().rawQuery(selectQuery, null)

        var sumOfPays = 0.0
        while (cursor.moveToNext()) {
            sumOfPays =
                AppUtils.calcAmount(
                    sumOfPays,
                    Accessors.getDouble(cursor, "amount")
                )
        }
        cursor.close()
        val query =
            "UPDATE buy_sell SET pay = '" + sumOfPays + "'" + " WHERE buy_sell_id = " + id

        G.getDatabase().execSQL(query)
    }

    /**
     * Recalculates only the live invoices whose must-update flag is 1. Each call to
     * recalculateTotals clears that flag, so a second run finds nothing left to do.
     */
    fun recalculateFlagged() {

        val selectQuery: Cursor = G.getDatabase()
            .rawQuery("SELECT buy_sell_id FROM buy_sell WHERE ${mustUpdateKey} = 1 and remove = 0", null)

        while (selectQuery.moveToNext()) {
            val buySellId = Accessors.getLongOrZero(selectQuery, "buy_sell_id")
            recalculateTotals(buySellId)
        }

        selectQuery.close()
    }


    /**
     * Recalculates every live invoice, whatever its flag. checkTable forwards here.
     */
    fun recalculateAll() {

        val selectQuery: Cursor = G.getDatabase()
            .rawQuery("SELECT buy_sell_id FROM buy_sell WHERE $removeColumn = 0", null)

        while (selectQuery.moveToNext()) {
            val buySellId = Accessors.getLongOrZero(selectQuery, "buy_sell_id")
            recalculateTotals(buySellId)
        }
        selectQuery.close()
    }

    /**
     * amount is the sum of max(input, output) × price over the live in_out rows, minus the
     * invoice-level off. pay is the sum of live pay_recive amounts. Both are written along with a
     * cleared must-update flag. For example, lines of 2 × 50 and 1 × 30 with off 10 give an amount
     * of 120.
     */
    fun recalculateTotals(buysellId: Long) {

        // Calculate amount
        var amount = 0.0
        val cursorSum: Cursor =
            G.getDatabase().rawQuery(
                "SELECT * FROM in_out WHERE buy_sell_id = $buysellId and ${InOutTable.remove} = 0",
                null
            )

        while (cursorSum.moveToNext()) {

            var input = Accessors.getDouble(cursorSum, "input")
            var output = Accessors.getDouble(cursorSum, "output")
            var price = Accessors.getDouble(cursorSum, "price")
            // The quantity follows the same rule as the view: whichever of input or output is
            // larger.
            var count = max(input, output)

            amount = AppUtils.calcAmount(amount, (count * price))
        }
        cursorSum.close()

        // Calculate payment


        var pay = 0.0
        val selectQuery: Cursor = G.getDatabase()
            .rawQuery("SELECT amount FROM pay_recive WHERE buy_sell_id = $buysellId and ${PayReciveTable.remove} = 0", null)

        while (selectQuery.moveToNext()) {

            val amount =
                Accessors.getDouble(selectQuery, "amount")
            pay = AppUtils.calcAmount(pay, amount)
        }
        selectQuery.close()

        // off is read only from a live row. If the invoice is removed, nothing is found and off
        // stays 0.
        val getOffCursor =
            G.getDatabase().rawQuery(
                "SELECT off FROM buy_sell WHERE buy_sell_id = $buysellId and $removeColumn = 0 LIMIT 1",

                null
            )

        var off = 0.0;
        while (getOffCursor.moveToNext()) {
            off = Accessors.getDouble(getOffCursor, "off")
        }
        getOffCursor.close()

        amount = AppUtils.calcAmount(amount, -off)


        // Writing both totals and clearing the flag in one UPDATE means a flagged row never keeps
        // its flag after being recalculated.
        G.getDatabase().execSQL(
            "UPDATE buy_sell SET amount = $amount , pay = $pay , $mustUpdateKey = 0 WHERE buy_sell_id = $buysellId"
        )

    }

    /**
     * The three label getters return the strings captured when the object was initialised.
     */
    fun getPreparingLabel(): String {
        return preparingLabel;

    }

    fun getProductSendLabel(): String {
        return productSendLabel;

    }

    fun getNotSendLabel(): String {
        return notSendLabel;

    }

    /**
     * Builds one HTML line per live in_out row, each ending in <br>: name, quantity, unit, the fee
     * label and the price. The quantity comes from input when the current user is the buyer and
     * not the seller, and from output otherwise.
     */
    fun getItemsText(buysellId: Long): String {

        var buyerId = getBuyerId(buysellId)
        var sellerId = getSellerIdOf(buysellId)
        var userId = UserSession.userId;
        var forMe = buyerId == userId;
        var forMeSend = sellerId == userId;
        var ret: String = "";
        // The user counts as the receiving side only when they are the buyer and not also the
        // seller.
        val isForMe = forMe && !forMeSend

        val cursorPayment: Cursor =
            G.getDatabase().rawQuery(
                "SELECT * FROM in_out where remove = 0 AND buy_sell_id = $buysellId order by invoice_row_id",
                null
            )

        while (cursorPayment.moveToNext()) {

            var productId = Accessors.getLongOrZero(cursorPayment, "product_id");
            var skuId = Accessors.getLongOrZero(cursorPayment, "sku_id");
            var serviceId = Accessors.getLongOrZero(cursorPayment, "service_id");
            var invoiceCostId = Accessors.getLongOrZero(cursorPayment, "invoice_cost_id");
            var price = Accessors.getDouble(cursorPayment, "price")

            var name = ""

            var isSub = Accessors.getIntOrZero(cursorPayment, "is_sub") == 1

            var per = ""

            // Name and unit are picked in the same order as in createInvoiceView: product with
            // SKU, then service, then invoice cost, then the row's own name and unit.
            if (productId > 0) {
                name = Product.getName(productId)
                if (skuId > 0) {
                    name += " - " + SkuManager.getName(skuId)
                }

                per = Product.getUnitName(productId)
                if (isSub) {
                    per = Product.getPriceUnit(productId)
                }
            } else if (serviceId > 0) {
                name = ServiceTable.getServiceName(serviceId)
                per = ServiceTable.getUnitName(serviceId)
            } else if (invoiceCostId > 0) {
                name = InvoiceCostDb.getName(invoiceCostId)
                per = InvoiceCostDb.getUnitName(invoiceCostId)
            } else {
                name = Accessors.getString(cursorPayment, "name")
                per = Accessors.getString(cursorPayment, "unit")
            }

            // For example, with buyer equal to the user and a different seller, the input column
            // is read. In every other case, output is read.
            val amount =
                Accessors.getDouble(
                    cursorPayment,
                    if (isForMe)
                        "input"
                    else
                        "output"
                )


            // only products have a price unit for sub units
            if (isSub && productId <= 0) {
                per = ""
            }

            // Uses format2 for the numbers, while the invoice view uses formatLocalized. The fee
            // label comes from the activity that is current at call time.
            ret +=
                "$name ${MoneyFormat.format2(amount)} $per ${ActivityRoot.getCurrentActivity().getString(R.string.fee)} ${MoneyFormat.format2(price)}<br>"
        }

        cursorPayment.close()

        return ret
    }

}
