/*
 * Lists the pay/receive records whose receiver is one marketer, newest first, and opens a record's
 * detail screen when its row is tapped. onCreate reads the marketer id and name from the launching
 * intent, sets the title and attaches a PayesAdapter. onResume then calls loadItems, which
 * rebuilds the shared items list from the pay_recive table, sorts it and tells the adapter to
 * redraw. The adapter reads items by position, so items and the notify call must always change
 * together.
 */
package ir.zallemex.supermarket.marketer

import android.annotation.SuppressLint
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import java.util.Collections
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.ImageLoader
import tools.MoneyFormat
import tools.activity.ActivityRoot
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView

class ActivityMarketerPayes : ActivityRoot() {

    lateinit var recyclerView: MyRecyclerView
    /**
     * Filled only by loadItems and read by PayesAdapter by position; after any change to it, the
     * adapter must be notified before the next layout pass.
     */
    val items: ArrayList<PayeItem> = ArrayList()
    private var adapter: PayesAdapter? = null
    /**
     * Zero when the intent carries no marketer_id extra, in which case the query matches rows
     * whose receiver_id is 0.
     */
    private var marketerId = 0L
    private var marketerName = ""

    /**
     * One row of the list. The accessor names and field names cross: getDescription and
     * setDescription use the String field id, while getId and setId use the Long field
     * description. loadItems keeps the date-time text in the former and the pay_recive_id in the
     * latter.
     */
    class PayeItem {
        private var id: String = ""
        /**
         * Parsed from the date-time text by AppUtils.parseDateToLong and used only as the sort
         * key.
         */
        private var date: Long = 0
        private var description: Long = 0
        private var amount: Double = 0.0
        /**
         * Holds the row's update-time column value, which is passed to ImageLoader as its last
         * argument.
         */
        private var imageId: Long = 0

        fun getDescription(): String {
            return id
        }

        fun setDescription(id: String) {
            this.id = id
        }

        fun getDate(): Long {
            return date
        }

        fun setDate(date: Long) {
            this.date = date
        }

        fun getId(): Long {
            return description
        }

        fun setId(description: Long) {
            this.description = description
        }

        fun getAmount(): Double {
            return amount
        }

        fun setAmount(amount: Double) {
            this.amount = amount
        }

        fun getImageId(): Long {
            return imageId
        }

        fun setImageId(imageId: Long) {
            this.imageId = imageId
        }
    }

    /**
     * The reversed comparison puts the newest first: for dates 200 and 100, compare(200, 100) is
     * 100.compareTo(200), which is negative, so 200 sorts first. Equal dates give 0, and
     * Collections.sort is stable, so they keep their query order.
     */
    private fun compareByDateDesc(o1: PayeItem, o2: PayeItem): Int {
        return o2.getDate().compareTo(o1.getDate())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view)
        recyclerView = findViewById(R.id.recycler_view)
        marketerId = intent.getLongExtra("marketer_id", 0)
        marketerName = "${intent.getStringExtra("name")}"
        setTitleText(
            getString(app.adin.supermarket.R.string.payes_of) + " \"" + marketerName + "\"",
        )

        // isAdmin is true for any login that is not a marketer login, so only a marketer without
        // the admin flag reaches denyPermission.
        if (!Permissions.isAdmin()) {
            denyPermission()
        }

        recyclerView.setHasFixedSize(true)


        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.setLayoutManager(mLayoutManager)

        adapter = PayesAdapter()
        recyclerView.setAdapter(adapter)
    }

    override fun onResume() {
        super.onResume()

        // Runs after onCreate and again on every return to the screen. This means adapter is
        // already set when loadItems uses it with !!, and the list is rebuilt from the database
        // after the detail screen opened from a row closes.
        loadItems()
    }

    inner class PayesAdapter : RecyclerView.Adapter<PayesAdapter.PayeViewHolder>() {

        inner class PayeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val lytRoot: LinearLayout
            private val txt1: TextView
            private val txt2: TextView
            private val txt3: TextView
            private val imgView: MyImageView


            /**
             * Each holder hides txt1 and fixes the bank-card icon and corner radius once;
             * onBindViewHolder only fills txt2, txt3 and the image.
             */
            init {
                lytRoot = itemView.findViewById(R.id.lytRoot)
                txt1 = itemView.findViewById(R.id.txt1)
                txt2 = itemView.findViewById(R.id.txt2)
                txt3 = itemView.findViewById(R.id.txt3)
                imgView = itemView.findViewById(R.id.imgView)
                txt1.setVisibility(View.GONE)
                imgView.setImgText(R.string.ic_lin_bankcard)
                imgView.setCornerRadios(AppUtils.getDimensionPx(app.adin.supermarket.R.dimen._14sdp))

                AppUtils.setClickEffect(lytRoot)

            }

            fun getImageView(): MyImageView {
                return imgView
            }

            fun getLayoutRoot(): LinearLayout {
                return lytRoot
            }

            fun getAmountView(): TextView {
                return txt2
            }

            fun getDateView(): TextView {
                return txt3
            }

        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): PayeViewHolder {
            // create a new view
            val v = LayoutInflater.from(this@ActivityMarketerPayes.getActivityRef())
                .inflate(R.layout.normal_list_single, parent, false)
            return PayeViewHolder(v)
        }

        // Replace the contents of a view (invoked by the layout manager)
        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: PayeViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            val item = items[position]
            // Built as the pay_amount label, ": ", the MoneyFormat text, a space and
            // G.getCurrency(), then passed through Html.fromHtml.
            holder.getAmountView().setText(
                Html.fromHtml(
                    this@ActivityMarketerPayes.getString(app.adin.supermarket.R.string.pay_amount) + ": " +
                            MoneyFormat.formatLocalized(
                                item.getAmount()
                            ) + " " + G.getCurrency()
                )
            )

            // getDescription returns the date-time text stored by loadItems, so this view shows
            // the raw column text wrapped by AppUtils.wrapSmall.
            holder.getDateView()
                .setText(Html.fromHtml(AppUtils.wrapSmall(item.getDescription())))

            // The image key is "pay_recive_" plus the row id, so id 42 gives pay_recive_42; the
            // update-time value goes in as the last argument.
            ImageLoader().loadImage(
                this@ActivityMarketerPayes.getActivityRef(),
                "pay_recive_" + item.getId(),
                holder.getImageView().getImg(),
                item.getImageId()
            )

            // item is captured on each bind, so a recycled holder gets a new listener that opens
            // the row it currently shows.
            holder.getLayoutRoot().setOnClickListener { v ->
                openPayeView(
                    this@ActivityMarketerPayes,
                    item,
                    v
                )
            }
        }

        /**
         * Passes the row id under the pay_recive_id extra; getId returns the pay_recive_id value
         * read in loadItems.
         */
        private fun openPayeView(activity: ActivityMarketerPayes, item: PayeItem, v: View) {
            activity.startActivity(
                Intent(
                    activity.getActivityRef(),
                    ActivityViewPayResive::class.java
                ).putExtra("pay_recive_id", item.getId())
            )
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            return items.size
        }
    }

    fun loadItems() {

        // Cleared before querying so that repeated resumes do not duplicate rows.
        items.clear()
        // Selects rows with remove = 0 whose receiver_id equals marketerId; the Long is
        // concatenated straight into the SQL text.
        val c: Cursor = G.getDatabase().rawQuery(
            "SELECT * FROM pay_recive WHERE remove = 0 AND receiver_id = " + marketerId
                    + " ", null
        )
        val ca = CursorJsonExtensions
        while (c.moveToNext()) {
            val item = PayeItem()
            item.setId(
                ca.getLongOrZero(
                    c, "pay_recive_id"
                )
            )
            // A row whose pay_recive_id reads as 0 is skipped before any other column is read,
            // since it has no id for the image key or the detail screen.
            if (item.getId() == 0L) {
                continue
            }
            item.setAmount(
                ca.getDouble(
                    c,
                    "amount"
                )
            )
            item.setDescription(
                ca.getString(
                    c,
                    PayReciveTable.dateTimeColumn
                )
            )

            item.setImageId(
                ca.getLongOrZero(
                    c,
                    PayReciveTable.updateTimeColumn
                )
            )
            // The sort key is parsed from the same text kept in the description field, so the
            // shown date and the order come from one column.
            item.setDate(AppUtils.parseDateToLong(item.getDescription()))

            items.add(item)
        }
        c.close()
        Collections.sort(items) { o1, o2 -> compareByDateDesc(o1, o2) }
        // adapter is set in onCreate, which runs before onResume; calling loadItems before
        // onCreate would throw here.
        adapter!!.notifyDataSetChanged()
    }
}
