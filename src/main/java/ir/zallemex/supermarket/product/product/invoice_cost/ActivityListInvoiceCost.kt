/*
 * Shows a searchable list of invoice costs read from the local invoice_cost table. Each time the
 * screen resumes, loadItems fills allListItems from the database and refreshList copies it into
 * itemsToShow, which backs the adapter. Typing in the search bar calls filterItems, which scores
 * matching items, puts them in itemsToShow and sorts them by score. A swipe-to-refresh clears the
 * search, runs G.sync and reloads. Tapping a row opens the cost's view screen, and its menu view
 * opens a bottom sheet.
 */
package ir.zallemex.supermarket.product.product.invoice_cost

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import ir.zallemex.supermarket.G

import java.util.Collections
import java.util.Locale

import tools.AppUtils
import tools.CursorHelper
import tools.ImageLoader
import tools.MoneyFormat
import tools.custom_views.ViewFactory
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar

class ActivityListInvoiceCost: ActivityRoot()
{
    lateinit var recyclerView: MyRecyclerView
    private    var userName = ""
    lateinit  var adapter: InvoiceCostAdapter
    lateinit var searchBar: SearchBar
    /**
     * Backing list of the adapter; it is either a copy of allListItems or the filtered,
     * score-sorted subset of it.
     */
    val itemsToShow = ArrayList<ItemMainActivity>()
    /**
     * Every non-removed row from the last loadItems, newest id first; filtering reads it but never
     * changes it.
     */
    val allListItems = ArrayList<ItemMainActivity>()
    private var searchWatcher: TextWatcher? = null
    /**
     * Last trimmed query used for filtering; onBindViewHolder also reads it to decide whether and
     * what to highlight.
     */
    var searchText = ""
        private set

    /**
     * Shows every loaded item unfiltered and stops the spinner; it touches the adapter, so callers
     * post it to the UI thread.
     */
    private fun refreshList() {
        itemsToShow.clear()
        itemsToShow.addAll(allListItems)
        adapter.notifyDataSetChanged()
        swipeLayout.isRefreshing = false
    }


    private fun openAddInvoiceCost(v: View)
    {
       val openPage = Intent(activityRef, ActivityAddOrEditInvoiceCost::class.java)
        startActivity(openPage)
    }


    /**
     * An empty query reloads through onResume. Otherwise each item's score is reset and each
     * space-separated word that matches adds points: 10 for a case-insensitive substring match,
     * else countMatches over the whole query. For example, "milk tea" against "Milk Tea" scores
     * 20.
     */
    fun filterItems() {
        searchText = searchBar.text.trim().toString()
        if (searchText.isEmpty())
            onResume()
        else {
            itemsToShow.clear()
            adapter.notifyDataSetChanged()

            for (i in allListItems) {
                i.score = 0
                for (word in searchText.split(" ").filter { it.isNotEmpty() })
                    if (i.name.contains(word) || AppUtils.normalizeNumberString(i.name).contains(
                            AppUtils.normalizeNumberString(word)
                        ) || i.name.replace("آ", "ا")
                            .contains(word.replace("آ", "ا")) || i.name.replace("آ", "ا")
                            .contains(word.replace("آ", "ا")) || i.name.lowercase(Locale.getDefault())
                            .contains(word.lowercase(Locale.getDefault()))
                    ) {
                        if (!(i.name.lowercase(Locale.getDefault()).contains(word.lowercase(Locale.getDefault()))))
                            i.score += countMatches(i.name, searchText)
                        else i.score += 10
                        // An item matched by several words is added only once, but its score still
                        // grows with each word.
                        if (!itemsToShow.contains(i)) itemsToShow.add(i)
                    }

            }
            // Sorts in descending order of score; the sort is stable, so equal scores keep the
            // newest-first order of allListItems.
            Collections.sort(itemsToShow) { o1, o2 -> o2.score - o1.score }

            adapter.notifyDataSetChanged()
        }
    }
    /**
     * The watcher is kept in a field so that clearSearch can detach it while it clears the text.
     */
    fun addSearchWatcher() {
        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun afterTextChanged(editable: Editable) {
                filterItems()
            }
        }
        searchBar.editText.addTextChangedListener(searchWatcher)
    }

    /**
     * The first back press clears a non-empty search, and the watcher then reloads the full list;
     * only a back press with an empty search leaves the screen.
     */
    override fun onBackPressed() {
        if (searchBar.editText.text.isNotEmpty()){
            searchBar.editText.setText("")
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(app.adin.supermarket.R.layout.activity_recycle_view_by_search_view)
        searchBar = findViewById<SearchBar>(app.adin.supermarket.R.id.searchBar)
        setFabTextRes(app.adin.supermarket.R.string.ic_lin_add_product)
        searchBar.setHint(getString(app.adin.supermarket.R.string.search_in_costs))
        userName = Login.userName
        recyclerView = findViewById<MyRecyclerView>(app.adin.supermarket.R.id.recycler_view)
        findViewById<View>(app.adin.supermarket.R.id.btnFab).visibility = View.VISIBLE
        findViewById<View>(app.adin.supermarket.R.id.btnFab).setOnClickListener { v -> openAddInvoiceCost(v) }
       // A description line is inserted at index 0 of lytAll, so it sits above the search bar and
       // the list.
       val textView = ViewFactory.createTextView(
           activity = this.activityRef,
           mString = getString(app.adin.supermarket.R.string.invoice_cost_desc),
           gravity = Gravity.CENTER
         )
        val root = findViewById<LinearLayout>(app.adin.supermarket.R.id.lytAll)
        root.addView(textView, 0)

        adapter = InvoiceCostAdapter()
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.adapter = adapter
        recyclerView.showEmptyMessage(app.adin.supermarket.R.drawable.not_found, 0)
        // Data is not loaded here; onResume, which runs after onCreate, does the first load.
        swipeLayout.setOnRefreshListener { syncInvoiceCosts() }
        addSearchWatcher()
    }

   private fun syncInvoiceCosts() {
        // The search is cleared first so that the list shown after the sync is not left filtered
        // by an old query.
        clearSearch()

        G.sync.startSync(this)
        {
            // The list is reloaded when the sync succeeds; otherwise the current items are shown
            // unfiltered. The refresh spinner is stopped either way.
            if (it)
                loadItems()
            else
                runOnUiThread { refreshList() }
            swipeLayout.isRefreshing = false
        }
    }


    override fun onResume() {
        super.onResume()
        // Reloading on every resume lets changes made on the add and view screens appear when the
        // user returns; the current query is then applied again.
        loadItems()
        if (searchBar.text.trim().isNotEmpty()) filterItems()
    }

    inner class InvoiceCostAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<InvoiceCostAdapter.InvoiceCostViewHolder>() {

        override fun onBindViewHolder(holder: InvoiceCostViewHolder, position: Int) {
           val item = itemsToShow[position]

            // Only the whole trimmed query is wrapped in red, and only at its first exact-case
            // occurrence, because replaceFirst compares case-sensitively.
            if (searchText.isEmpty())
                holder.nameView.text = Html.fromHtml(AppUtils.wrapBold(item.name))
            else {
                var curName = item.name
                if (item.name.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault())))
                    curName = curName.replaceFirst(
                        searchText,
                        AppUtils.wrapRedFont(searchText)
                    )
                else if (item.name.contains(searchText)) curName = curName.replaceFirst(
                    searchText,
                    AppUtils.wrapRedFont(searchText)
                )
                holder.nameView.text = Html.fromHtml(AppUtils.wrapBold(curName))
            }

            // The image key is built from the row id, and the row's update time is passed as
            // imageId.
            ImageLoader().loadImage(
                activityRef, "invoice_cost_"+item.id,
                holder.imageView.img, item.imageId
            )

            holder.priceView.text = Html.fromHtml(
                getString(app.adin.supermarket.R.string.price) + " : " + MoneyFormat.formatLocalized(item.price)
                        + " " + G.currency
            )
            holder.root.setOnClickListener {
                openInvoiceCostView(it,item)
            }

            bindMoreActionView(holder.menuView, item,position)
        }

        private fun bindMoreActionView(
            addQty2: TextView,
            item : ItemMainActivity,
            index :Int
        ) {
            addQty2.setOnClickListener {
                showCostInfo(
                    item,
                    item.id, item.imageId
                )
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvoiceCostViewHolder {
            val contactView = layoutInflater.inflate(
                app.adin.supermarket.R.layout.inventory_list_single, parent, false
            )
            return InvoiceCostViewHolder(contactView)
        }

        override fun getItemCount(): Int {
            return itemsToShow.size
        }

        /**
         * The holder reuses the inventory row layout and hides its group, stock-count and
         * sell-price views, which costs do not use.
         */
        inner class InvoiceCostViewHolder(view: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
            val root: LinearLayout = view.findViewById<LinearLayout>(app.adin.supermarket.R.id.lytRoot)
            val nameView: TextView
            val priceView: TextView
            val menuView: TextView
            val imageView: MyImageView
            private val imageText: TextView
            private val lytBtn: LinearLayout
            private val clearBtn: TextView

            init {
                nameView = view.findViewById<TextView>(app.adin.supermarket.R.id.txtName)
                priceView = view.findViewById<TextView>(app.adin.supermarket.R.id.txtBuyPrice)
                menuView = view.findViewById<TextView>(app.adin.supermarket.R.id.txtMenu2)
                imageView = view.findViewById<MyImageView>(app.adin.supermarket.R.id.imgView)
                imageText = view.findViewById<TextView>(app.adin.supermarket.R.id.txtImg)
                lytBtn = view.findViewById<LinearLayout>(app.adin.supermarket.R.id.lytBtn)
                clearBtn = view.findViewById<TextView>(app.adin.supermarket.R.id.clearBtn)
                clearBtn.text = getString(app.adin.supermarket.R.string.ic_lin_tick)

                view.findViewById<View>(app.adin.supermarket.R.id.txtGroup).visibility = View.GONE
                view.findViewById<View>(app.adin.supermarket.R.id.txtInventoryCount).visibility = View.GONE
                view.findViewById<View>(app.adin.supermarket.R.id.txtSellPrice).visibility = View.GONE


                imageView.setImgText(app.adin.supermarket.R.string.ic_cost)
                imageView.setCornerRadios(AppUtils.getDimensionPx(app.adin.supermarket.R.dimen._14sdp))

                AppUtils.applyClickEffect(root)
            }
        }

        /**
         * The view screen reads the cost's id from the "invoice_cost_id" extra.
         */
        private fun openInvoiceCostView(it: View?, item: ItemMainActivity) {
            val openPage = Intent(activityRef, ActivityViewInvoiceCost::class.java)
            openPage.putExtra("invoice_cost_id", item.id)
            startActivity(openPage)
        }

        private fun showCostInfo(item: ItemMainActivity, id: Long, imageId: Long) {
            ActivityViewInvoiceCost.bottomSheet(
                activityRef,
                item, id, imageId
            )
          }
    }



    /**
     * The watcher is removed while the text is cleared, so setText("") does not call filterItems,
     * which would call onResume; the watcher is then attached again.
     */
    fun clearSearch() {
        searchBar.editText.removeTextChangedListener(searchWatcher)
        searchBar.editText.setText("")
        searchText = ""
        searchBar.editText.addTextChangedListener(searchWatcher)
    }

    /**
     * For each space-separated word, counts its occurrences in s that start at index 1 or later,
     * adding 2 points for each one. For example, s = "abab" with "ab" finds only the match at
     * index 2 and returns 2. An empty word matches at every checked index, and a null s throws.
     */
    fun countMatches(s: String?, subString: String): Int {
        var last = 0
        for (item in subString.split(" ".toRegex())) for (i in 1 until s!!.length) if (s.length >= i + item.length && s.substring(
                i,
                i + item.length
            ) == item
        ) last += 2
        return last
    }

    /**
     * Reads rows not flagged as removed, newest id first. Rows whose id reads as 0 are skipped.
     * The cursor is closed before the refresh is posted with runOnUiThread, so the adapter is
     * updated on the main thread whichever thread calls this.
     */
    fun loadItems() // گرفتن کل آیتم ها
    {
        allListItems.clear()

        val c = G.database.rawQuery(
            "SELECT * FROM invoice_cost where remove = 0 ORDER BY " +
                    "${InvoiceCostDb.idColumn} desc;", null
        )
        while (c.moveToNext()) {
            val item = ItemMainActivity()
            item.id = AppUtils.getLongFromCursor(c, "invoice_cost_id")
            if (item.id != 0L) {
                item.name = CursorHelper.getString(c, "name")
                item.unit = CursorHelper.getString(c, "unit")
                item.price = CursorHelper.getDouble(c, "price")
                item.imageId =  AppUtils.getLongFromCursor(c, InvoiceCostDb.updateTimeColumn)
                allListItems.add(item)
            }
        }
        c.close()
        runOnUiThread { refreshList() }
    }

    /**
     * One list row. score is only meaningful after filterItems sets it, and imageId is filled from
     * the row's update-time column.
     */
    class ItemMainActivity {
        var id: Long = 0
        var name : String = ""
        var price : Double = 0.0
        var unit = ""
        var score = 0
        var imageId = 0L // آخرین مدت زمان بروز رسانی عکس
    }
}
