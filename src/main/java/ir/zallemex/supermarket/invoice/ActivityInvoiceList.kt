/*
 * Shows a person's pre-invoices from the pre_invoice table in a RecyclerView, highest id first.
 * onCreate reads person_id from the intent, sets the title and attaches InvoiceAdapter. onResume
 * then refills the shared invoices list, which the adapter reads by position. Tapping a row opens
 * ActivityPreInvoiceMaker with the pre-invoice and person ids. A long press or the menu view opens
 * that screen's action sheet for the row.
 */
package ir.zallemex.supermarket.invoice

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.invoice.utils.PreInvoiceTable
import ir.zallemex.supermarket.person.person.Person
import tools.MoneyFormat
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView

class ActivityInvoiceList : ActivityRoot() {
    private var recyclerView: MyRecyclerView? = null
    var adapter: InvoiceAdapter? = null
        private set
    var personId: Long = 0
        private set
    val invoices = ArrayList<InvoiceRow>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view)

        // When the intent has no person_id this falls back to 0, so the query below then matches
        // rows whose person_id is 0.
        personId = intent.getLongExtra("person_id", 0)
        val personName = Person.getNameById(personId)
        setTitleText(getString(R.string.pre_factors_list) + " $personName")

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(this)

        adapter = InvoiceAdapter()
        recyclerView?.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume keeps the list current after another screen has been in front.
        loadInvoices()
    }

    fun loadInvoices() {
        // Cleared first so that repeated loads replace the rows instead of appending to them.
        invoices.clear()
        // Rows whose remove flag is nonzero are skipped, and descending id order puts the highest
        // id first.
        val cursor = G.getDatabase().rawQuery(
            "SELECT * FROM pre_invoice WHERE person_id = $personId and remove = 0 ORDER BY ${PreInvoiceTable.idColumn} DESC",
            null
        )
        while (cursor.moveToNext()) {
            val row = InvoiceRow()
            row.id = tools.CursorHelper.getLongOrZero(cursor,"pre_invoice_id")
            row.sum = tools.CursorHelper.getDouble(cursor,"sum")
            row.date = tools.CursorHelper.getString(cursor,ir.zallemex.supermarket.invoice.utils.PreInvoiceTable.dateTimeColumn)
            invoices.add(row)
        }
        cursor.close()
        // This needs the adapter from onCreate, which runs before onResume, and it redraws the
        // whole list.
        adapter!!.notifyDataSetChanged()
    }

    /**
     * Holds the id, total and date text of one pre-invoice row.
     */
    class InvoiceRow {
        var id: Long = 0
        var sum: Double = 0.0
        var date: String = ""
        private var memo: String = ""
    }

    inner class InvoiceAdapter :
        androidx.recyclerview.widget.RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder>() {

        override fun onCreateViewHolder(
            viewGroup: android.view.ViewGroup,
            viewType: Int
        ): InvoiceViewHolder {
            val view = android.view.LayoutInflater.from(this@ActivityInvoiceList)
                .inflate(R.layout.single_last_change, viewGroup, false)
            return InvoiceViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: InvoiceViewHolder, position: Int) {
            val invoice = invoices[position]

            // The formatted sum is followed by the currency and then parsed as HTML.
            viewHolder.txtName.text = android.text.Html.fromHtml(MoneyFormat.format(invoice.sum) + " " + G.currency)
            viewHolder.txtDate.text = invoice.date

            viewHolder.lytRoot.setOnClickListener {
                val intent = android.content.Intent(
                    this@ActivityInvoiceList,
                    ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker::class.java
                )
                intent.putExtra("pre_invoice_id", invoice.id)
                intent.putExtra("person_id", personId)
                startActivity(intent)
            }

            // Returning true consumes the long press after it reuses the menu's click handler.
            viewHolder.lytRoot.setOnLongClickListener {
                viewHolder.txtMenu.callOnClick()
                true
            }

            viewHolder.txtMenu.setOnClickListener {
                // indexOf finds the row's position in the list at the time of the click, not the
                // position captured at bind.
                ir.zallemex.supermarket.invoice.preInvoice.ActivityPreInvoiceMaker.showActionSheet(
                    getActivityRef(),
                    invoices.indexOf(invoice),
                    personId,
                    invoice.id
                )
            }
        }

        override fun getItemCount(): Int {
            return invoices.size
        }

        inner class InvoiceViewHolder(view: android.view.View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
            val lytRoot: android.widget.LinearLayout = view.findViewById(R.id.lytRoot)
            val txtName: android.widget.TextView = view.findViewById(R.id.txtName)
            val txtDate: android.widget.TextView = view.findViewById(R.id.txtDate)
            val txtMenu: android.widget.TextView = view.findViewById(R.id.txtMenu)

            /**
             * Done once per holder, not on each bind: the menu view is shown, the invoice icon
             * text is set and the item style is applied.
             */
            init {
                txtMenu.visibility = android.view.View.VISIBLE
                val txtImg: android.widget.TextView = view.findViewById(R.id.txtImg)
                txtImg.text = getString(R.string.ic_invoice)
                tools.AppUtils.applyItemStyle(lytRoot)
            }
        }
    }
}
