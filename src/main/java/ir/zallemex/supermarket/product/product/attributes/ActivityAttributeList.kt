/*
 * Lists every attribute whose remove flag is 0 in a swipe-to-refresh list, each row showing the
 * attribute name and its non-removed values joined into one line. loadAttributes rebuilds
 * arrayToShow from the sku_attribute and sku_value tables and then tells the adapter to redraw. It
 * runs on every onResume and every pull to refresh, so edits made in ActivityAddOrEditAttrValue
 * show up on return. Row and menu taps hand the attribute id on to ActivityAddOrEditAttrValue,
 * while adding goes through the companion's type picker, which both the floating button and start
 * use.
 */
package ir.zallemex.supermarket.product.product.attributes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import com.makeramen.roundedimageview.RoundedImageView
import ir.zallemex.supermarket.G
import tools.AppUtils
import tools.CursorHelper
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView

class ActivityAttributeList : ActivityRoot() {
    companion object {
        /**
         * Launching from outside shows the type picker dialog rather than opening this list, so
         * the user goes straight on to the editor.
         */
        fun start(activity: Activity) = showTypePicker(activity)

        fun showTypePicker(activity: Activity) {
            PopUps.showPopUpWithDefaults(
                activity,
                activity.getString(R.string.attr_type),
                activity.getString(R.string.select_attr_type_desc),

                activity.getString(R.string.color),
                activity.getString(R.string.other),
                {
                    // This action opens the editor with no "type" extra, while positiveAction
                    // passes type 1; that extra is the only difference between the two launches.
                    activity.startActivity(
                        Intent(
                            activity, ActivityAddOrEditAttrValue::class.java
                        )
                    )
                },
                positiveAction = {
                    activity.startActivity(
                        Intent(
                            activity, ActivityAddOrEditAttrValue::class.java
                        ).putExtra("type", 1)
                    )
                }
            )
        }
    }

    /**
     * One list row: id holds the sku_attribute_id, and values holds the joined value names built
     * in loadAttributes, or an empty string when the attribute has no values.
     */
    class AttributeItem {
        var id: Long = 0
        var name: String = ""
        var values: String = ""
        var typeId: Long = 0
    }

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: AttributeAdapter
    /**
     * loadAttributes rebuilds this list and then notifies the adapter, which reads it by position,
     * so the two stay in step.
     */
    val arrayToShow = ArrayList<AttributeItem>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view_by_fab)

        recyclerView = findViewById(R.id.recycler_view)
        titleText = getString(R.string.attributes_list)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        mAdapter = AttributeAdapter()
        recyclerView.adapter = mAdapter
        swipeLayout.setOnRefreshListener(this::onRefresh)

        val fab = findViewById<View>(R.id.fab)
        fab.setOnClickListener { view -> onAddClick(view) }
    }

    private fun onRefresh() {
        // The spinner is hidden first because loadAttributes runs synchronously on this thread and
        // has finished before control returns.
        swipeLayout.isRefreshing = false
        loadAttributes()
    }

    private fun onAddClick(v: View) {
        showTypePicker(this.activityRef)
    }

    override fun onResume() {
        super.onResume()
        loadAttributes()
        // The flag defaults to true and is stored as false right after the popup is first shown,
        // so later resumes skip it.
        if (G.prefs.getBoolean("sku_attribute_help", true)) {
            PopUps.showPopUpWithDefaults(
                activityRef,
                getString(R.string.attention),
                getString(R.string.sku_attr_help),
                negativeText = ""
            )
            G.prefs.edit().putBoolean("sku_attribute_help", false).apply()
        }
    }

    /**
     * Works in two passes: first every non-removed attribute row, then, once that cursor is
     * closed, one query per attribute for its non-removed values.
     */
    fun loadAttributes() {
        // Clearing first stops repeated calls from onResume and onRefresh from appending
        // duplicates.
        arrayToShow.clear()

        val cursor = G.database.rawQuery(
            "SELECT * FROM sku_attribute WHERE remove = 0", null
        )

        while (cursor.moveToNext()) {
            val item = AttributeItem()
            item.id = CursorHelper.getLongOrZero(cursor, "sku_attribute_id")
            item.name = CursorHelper.getString(cursor, "name")
            item.typeId = CursorHelper.getLongOrZero(cursor, SkuAttributeTable.updateTimeColumn)
            arrayToShow.add(item)
        }
        cursor.close()

        for (item in arrayToShow) {
            val valueCursor = G.database.rawQuery(
                "SELECT * FROM sku_value WHERE sku_attribute_id = "
                        + item.id + " AND remove = 0", null
            )

            var values = ""
            while (valueCursor.moveToNext()) {
                // Each name gets a trailing separator, so values A and B give "A - B - ".
                values += CursorHelper.getString(valueCursor, "name") + " - "
            }
            item.values = values
            valueCursor.close()
        }

        mAdapter?.notifyDataSetChanged()
    }

    inner class AttributeAdapter :
        RecyclerView.Adapter<AttributeAdapter.AttributeViewHolder>() {
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): AttributeViewHolder {
            val view = layoutInflater.inflate(
                R.layout.inventory_list_single,
                parent,
                false
            )
            return AttributeViewHolder(view)
        }

        override fun onBindViewHolder(holder: AttributeViewHolder, position: Int) {
            val item = arrayToShow[position]

            // Both lines are parsed as HTML, and the name is wrapped by AppUtils.wrapBold first.
            holder.nameView.text = Html.fromHtml(AppUtils.wrapBold(item.name))
            // The inventory layout's buy price field is reused to show the joined value names.
            holder.priceView.text = Html.fromHtml(item.values)
            holder.imageText.text = getText(R.string.ic_lin_attr)

            holder.root.setOnClickListener { v -> openAttributeEditor(item, v) }
            holder.menuView.setOnClickListener { v -> openValueEditor(item, v) }
        }

        override fun getItemCount(): Int {
            return arrayToShow.size
        }

        /**
         * Passes the attribute id under the sku_attribute_id key.
         */
        private fun openAttributeEditor(item: AttributeItem, v: View) {
            startActivity(
                Intent(activityRef, ActivityAddOrEditAttrValue::class.java)
                    .putExtra(SkuAttributeTable.idPk, item.id)
            )
        }

        /**
         * AttributeItem has no equals, so indexOf compares by identity and finds this exact row's
         * position.
         */
        private fun openValueEditor(item: AttributeItem, v: View) {
            ActivityAddOrEditAttrValue.showOptionsSheet(
                activityRef, item.id, arrayToShow.indexOf(item)
            )
        }

        /**
         * Uses the shared inventory_list_single layout, and the fields this list has no use for
         * are hidden once, when the holder is created.
         */
        inner class AttributeViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val root: LinearLayout = itemView.findViewById(R.id.lytRoot)
            val nameView: TextView = itemView.findViewById(R.id.txtName)
            private val image: RoundedImageView = itemView.findViewById(R.id.img)
            val imageText: TextView = itemView.findViewById(R.id.txtImg)
            val menuView: TextView = itemView.findViewById(R.id.txtMenu2)
            val priceView: TextView = itemView.findViewById(R.id.txtBuyPrice)

            init {
                // Hide unused views
                itemView.findViewById<View>(R.id.txtInventoryCount)
                    .visibility = View.GONE
                itemView.findViewById<View>(R.id.txtSellPrice)
                    .visibility = View.GONE

                AppUtils.applyViewStyle(root)
            }
        }
    }
}
