/*
 * Shows the list of services. On each resume it reads the non-removed rows of the service table
 * into items, copies them into filteredItems, and the inner ServiceAdapter binds filteredItems as
 * rows. Typing in the search bar runs filterServices, which rebuilds filteredItems from items,
 * gives each item a score and sorts by it; an empty query reloads everything through onResume. The
 * role read in onCreate decides whether anything is loaded and whether rows are limited to the
 * current user's own entries. Adding and opening services pass through PremiumManager checks, and
 * a swipe refresh clears the search, syncs, then reloads.
 */
package ir.zallemex.supermarket.product.product.service

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import java.util.Locale
import kotlin.text.Regex
import tools.AppUtils
import tools.CursorHelper
import tools.ImageLoader
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.login.Login
import tools.custom_views.MyImageView
import tools.custom_views.MyRecyclerView
import tools.custom_views.SearchBar

class ActivityListService : ActivityRoot() {
    /**
     * Holds the trimmed search text written by filterServices; onBindViewHolder reads it to decide
     * highlighting, so it must be set before the adapter is notified.
     */
    private var query: String = ""
    /**
     * Starts at the view access level, which loadServices treats as no permission; onCreate
     * replaces it with the level for the service section before the first load.
     */
    private var userRole: Int = Permissions.getViewAccessLevel()
    private var userId: String = ""

    private lateinit var recyclerView: MyRecyclerView
    private lateinit var adapter: ServiceAdapter
    /**
     * The adapter shows only filteredItems, while items keeps the full loaded list; both hold the
     * same ServiceItem objects, so scores written during filtering live on the shared items.
     */
    private val filteredItems = ArrayList<ServiceItem>()
    private val items = ArrayList<ServiceItem>()
    private lateinit var searchBar: SearchBar
    /**
     * Kept in a field so clearSearchText can detach and reattach the same watcher.
     */
    private var textWatcher: TextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view_by_search_view)
        // searchBar is lateinit and is read by addSearchListener and by startLoading from
        // onResume, so it must be assigned here first.
        setSearchBar(searchBar = findViewById(R.id.searchBar))
        setFabTextRes(R.string.ic_lin_add_product)
        userRole = Permissions.accessLevel(Permissions.getServiceSection())
        userId = Login.getUserName()
        setRecyclerView(recyclerView = findViewById(R.id.recycler_view))

        findViewById<View>(R.id.btnFab).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                // Without a premium plan only a limited number of services can be added
                if (!PremiumManager.isPremiumLocal() && !PremiumManager.isPremiumServer() && ServiceTable.getAllIds().size >= 5) {
                    // For example, a user without premium who already has 5 ids in ServiceTable
                    // gets the buy popup, while with 4 ids the editor opens.
                    PopUps.showBuyPopup(this@ActivityListService)
                } else {
                    startActivity(Intent(getActivityRef(), ActivityAddOrEditService::class.java))
                }
            }
        }
        // The adapter field is lateinit, so it must be set before getAdapter is handed to the
        // RecyclerView on the next lines.
        setAdapter(ServiceAdapter())
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = getAdapter()

        recyclerView.showEmptyMessage(R.drawable.not_found, 0)

        getSwipeLayout().setOnRefreshListener {
            // Clears the text with the watcher detached, so the reload after sync shows the full
            // list without an extra filter pass.
            clearSearchText()
            G.getSync().startSync(this@ActivityListService) { e ->
                if (e)  loadServices()
                getSwipeLayout().isRefreshing = false
            }
        }
        addSearchListener()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so changes made in the add or edit screen show up on return;
        // filterServices also calls this when the query becomes empty.
        startLoading()
    }

    fun clearSearchText() {
        // Without detaching, setText("") would fire afterTextChanged, then filterServices, then
        // onResume, and run a second load.
        searchBar.editText.removeTextChangedListener(textWatcher)
        searchBar.editText.setText("")
        searchBar.editText.addTextChangedListener(textWatcher)
    }

    fun setAdapter(adapter: ServiceAdapter) {
        this.adapter = adapter
    }

    fun getAdapter(): ServiceAdapter {
        return adapter
    }

    fun getItems(): ArrayList<ServiceItem> {
        return items
    }

    fun getFilteredItems(): ArrayList<ServiceItem> {
        return filteredItems
    }

    fun addSearchListener() {
        textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Runs after every edit, including each keystroke, and each call rebuilds the filtered
            // list from items.
            override fun afterTextChanged(s: Editable) {
                filterServices()
            }
        }
        searchBar.editText.addTextChangedListener(textWatcher)
    }

    fun setRecyclerView(recyclerView: MyRecyclerView) {
        this.recyclerView = recyclerView
    }

    fun getRecyclerView(): MyRecyclerView {
        return recyclerView
    }

    fun setSearchBar(searchBar: SearchBar) {
        this.searchBar = searchBar
    }

    fun getSearchBar(): SearchBar {
        return searchBar
    }

    fun compareByCountDesc(a: ServiceItem, b: ServiceItem): Int {
        // Sorts by descending score: if a has 12 and b has 4 the result is -8, so a comes first.
        return b.getScore() - a.getScore()
    }

    override fun onBackPressed() {
        // A back press with text in the search bar clears it; the watcher then reloads the full
        // list instead of leaving the screen.
        if (searchBar.editText.text.length > 0) {
            searchBar.editText.setText("")
        } else {
            super.onBackPressed()
        }
    }

    fun loadServices() {
        // Only items is emptied here; filteredItems keeps the old rows until the UI-thread block
        // or the no-permission branch replaces them.
        items.clear()
        // A role equal to the view access level counts as no permission, so both lists are emptied
        // and a no-permission message is shown.
        if (userRole == Permissions.getViewAccessLevel()) {
            recyclerView.showEmptyMessage(R.drawable.no_permission, R.string.no_permission)
            items.clear()
            filteredItems.clear()
            getAdapter().notifyDataSetChanged()
        } else {
            val cursor =
                G.getDatabase().rawQuery("SELECT * FROM service where remove = 0 ORDER BY ${ServiceTable.idColumn} desc;", null)
            while (cursor.moveToNext()) {
                // Users with restricted access only see the services they added themselves
                if (userRole.toInt() != Permissions.getAllowedLevel() || CursorHelper.getString(
                        cursor, ServiceTable.insertByUserColumn
                    ) ==
                    userId
                ) {
                    ServiceItem().apply {
                        setServiceId(AppUtils.cursorToLong(cursor, "service_id"))
                        // Rows whose service_id reads as 0 are skipped and never added to items.
                        if (getServiceId() != 0L) {
                            setName(CursorHelper.getString(cursor, "name"))
                            setUnit(CursorHelper.getString(cursor, "unit"))
                            setFixPrice(CursorHelper.getDouble(cursor, "fix_price"))
                            setPrice(CursorHelper.getDouble(cursor, "price"))
                            // groupId takes the value of the update-time column; it is later
                            // passed to loadImage and to showBottomSheet.
                            setGroupId(AppUtils.cursorToLong(cursor, ServiceTable.updateTimeColumn))
                            items.add(this)
                        }
                    }
                }
            }
            cursor.close()
            // Lists, adapter and spinner are changed on the UI thread; if the caller is already on
            // it, the block runs at once.
            runOnUiThread {
                filteredItems.clear()
                filteredItems.addAll(items)
                getAdapter().notifyDataSetChanged()
                getSwipeLayout().isRefreshing = false
                // Resets the default empty view first, then replaces it with the list-empty
                // message when nothing was loaded.
                recyclerView.showEmptyMessage(R.drawable.not_found, 0)
                if (items.size == 0) {
                    recyclerView.showEmptyMessage(R.drawable.products, R.string.service_list_empty)
                }

            }
        }
    }

    fun filterServices() {
        query = searchBar.text.trim()
        if (query.isEmpty()) {
            // An empty or whitespace-only query restores the full list by reloading from the
            // database through onResume and startLoading.
            onResume()
        } else {
            filteredItems.clear()
            // The adapter is told about the cleared list before it is rebuilt, so it never binds
            // positions that no longer exist.
            adapter.notifyDataSetChanged()
            for (item in items) {
                // Items are reused between searches, so each score is reset before it is counted
                // again.
                item.setScore(0)
                // Words are split on spaces and empty pieces are dropped, so "tea  cup" gives
                // [tea, cup]; an item that matches any one word is included.
                val subText = query.split(" ").filter { it.isNotEmpty() }
                for (txt in subText) {
                    if (
                        item.getName().contains(txt)
                        || AppUtils.removeKaf(item.getName()).contains(AppUtils.removeKaf(txt))
                        || item.getName().replace("آ", "ا").contains(txt.replace("آ", "ا"))
                        || item.getName().replace("آ", "ا").contains(txt.replace("آ", "ا"))
                        || item.getName().lowercase(Locale.getDefault()).contains(txt.lowercase(Locale.getDefault()))
                    ) {
                        // A case-insensitive match adds 10 for each word; other matches add
                        // calculateMatchScore of the name against the whole query. Example: query
                        // "tea cup" on name "Green tea" gives 10 for "tea" and nothing for "cup".
                        if (item.getName().lowercase(Locale.getDefault()).contains(txt.lowercase(Locale.getDefault()))) {
                            item.setScore(item.getScore() + 10)
                        } else {
                            item.setScore(item.getScore() + calculateMatchScore(item.getName(), query))
                        }

                        // Keeps an item from being added once for each word it matches.
                        if (!filteredItems.contains(item))
                            filteredItems.add(item)
                    }
                }
            }
            filteredItems.sortWith { o1, o2 -> compareByCountDesc(o1, o2) }
            getAdapter().notifyDataSetChanged()
        }
    }

    // Adds 2 for every occurrence of each word of subString found after the first character of name
    fun calculateMatchScore(name: String?, subString: String): Int {
        var score = 0
        // Example: name "abab" with subString "ab" checks i=1 "ba" and i=2 "ab" (+2), and skips
        // i=3 because 3+2 exceeds length 4, giving 2; index 0 is never checked.
        val subText = Regex(" ").split(subString).toTypedArray()
        for (txt in subText) {
            // name!! throws if a null name is passed.
            for (i in 1 until name!!.length) {
                if (name.length >= i + txt.length) {
                    if (name.substring(i, i + txt.length) == txt) {
                        score += 2
                    }
                }
            }
        }
        return score
    }

    /**
     * Plain holder for one service row; score is mutable ranking state written only by
     * filterServices.
     */
    class ServiceItem {
        private var name: String = ""
        private var price = 0.0
        private var score = 0

        fun getName() = name
        fun getPrice() = price
        fun getScore() = score

        fun setFixPrice(fixPrice: Double) {
            this.fixPrice = fixPrice
        }

        fun setName(name: String) {
            this.name = name
        }

        fun setPrice(price: Double) {
            this.price = price
        }

        fun setScore(score: Int) {
            this.score = score
        }

        private var fixPrice = 0.0
        private var unit: String = ""
        private var serviceId: Long = 0
        fun getServiceId() = serviceId

        fun setServiceId(serviceId: Long) {
            this.serviceId = serviceId
        }

        fun setUnit(unit: String) {
            this.unit = unit
        }

        private var groupId: Long = 0L

        fun getGroupId() = groupId

        fun setGroupId(groupId: Long) {
            this.groupId = groupId
        }

    }

    inner class ServiceAdapter :
        RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ServiceViewHolder {
            val view = layoutInflater.inflate(R.layout.inventory_list_single, parent, false)
            return ServiceViewHolder(view)
        }

        /**
         * Without premium only positions 0 to 9 open the detail screen, and position 10 or later
         * shows the buy popup; the position counts within the filtered list, so it follows search
         * ranking.
         */
        private fun onItemClick(activity: ActivityListService, item: ServiceItem, position: Int, view: View) {
            if (PremiumManager.isPremiumLocal() || PremiumManager.isPremiumServer()) {
                activity.startActivity(
                    Intent(activity.getActivityRef(), ActivityViewService::class.java)
                        .putExtra("service_id", item.getServiceId()))
            } else {
                if (position < 10) {
                    activity.startActivity(
                        Intent(activity.getActivityRef(), ActivityViewService::class.java)
                            .putExtra("service_id", item.getServiceId()))
                } else {
                    PopUps.showBuyPopup(activity.getActivityRef())
                }
            }
        }

        private fun onMenuClick(activity: ActivityListService, item: ServiceItem, view: View) {
            // The bottom sheet gets the item together with its id and its groupId value.
            ActivityViewService.showBottomSheet(activity.getActivityRef(), item, item.getServiceId(), item.getGroupId())
        }

        override fun onBindViewHolder(holder: ServiceViewHolder, postion: Int) {
            val item = getFilteredItems().get(postion)
            if (query.isEmpty()) {
                holder.getNameText().text =
                    Html.fromHtml(AppUtils.wrapBold(item.getName()))
            } else {
                var name = item.getName()
                // replaceFirst wraps the first exact-case occurrence of the whole query in red
                // markup; escapeReplacement keeps any $ or \ in the wrapped text literal.
                if (item.getName().lowercase(Locale.getDefault()).contains(query.lowercase(Locale.getDefault()))) {
                    name = name.replaceFirst(
                        Regex.fromLiteral(query),
                        Regex.escapeReplacement(AppUtils.wrapRedFont(query))
                    )
                } else if (item.getName().contains(query)) {
                    name = name.replaceFirst(
                        Regex.fromLiteral(query),
                        Regex.escapeReplacement(AppUtils.wrapRedFont(query))
                    )
                }
                holder.getNameText().text =
                    Html.fromHtml(AppUtils.wrapBold(name))
            }
            // The image key is built from the id, so service id 42 loads "service_42", with
            // groupId as the last argument.
            holder.getImageLoader().loadImage(
                getActivityRef(),
                "service_${item.getServiceId()}",
                holder.getImageView().getImg(),
                item.getGroupId()
            )
            // Builds the price label as the price string, " : ", the localized amount and the
            // currency from G, parsed as HTML.
            holder.getBuyPriceText().text =
                Html.fromHtml(
                    getString(R.string.price) + " : " +
                            MoneyFormat.formatLocalized(item.getPrice()) + " " +
                            G.currency()
                )
            // The listener keeps the position from bind time, and onItemClick checks it against
            // the premium limit.
            holder.getRootLayout().setOnClickListener { onItemClick(this@ActivityListService, item, postion, it) }
            holder.getMenuText().setOnClickListener { onMenuClick(this@ActivityListService, item, it) }
        }

        override fun getItemCount() = filteredItems.size

        inner class ServiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private var rootLayout: LinearLayout = itemView.findViewById(R.id.lytRoot)
            private var nameText: TextView = itemView.findViewById(R.id.txtName)
            private var buyPriceText: TextView = itemView.findViewById(R.id.txtBuyPrice)

            init {
                // The shared inventory row layout is reused here, so views for group, stock count
                // and sell price are hidden.
                itemView.findViewById<View>(R.id.txtGroup).visibility = View.GONE
                itemView.findViewById<View>(R.id.txtInventoryCount).visibility = View.GONE
                itemView.findViewById<View>(R.id.txtSellPrice).visibility = View.GONE
            }

            fun getMenuText(): TextView {
                return menuText
            }

            /**
             * Declared after its getter; property initializers and init blocks run in source
             * order, and the getter is only called after construction.
             */
            private var menuText: TextView = itemView.findViewById(R.id.txtMenu2)

            private var imageView = itemView.findViewById<MyImageView>(R.id.imgView)
            fun getImageView(): MyImageView {
                return imageView
            }

            private var imgText: TextView = itemView.findViewById(R.id.txtImg)
            private var buttonLayout: LinearLayout = itemView.findViewById(R.id.lytBtn)
            private var clearButton: TextView = itemView.findViewById(R.id.clearBtn)

            /**
             * Has no initializer; Kotlin accepts this because the init block below assigns it.
             */
            private var imageLoader: ImageLoader

            /**
             * Runs after the property initializers above it, so clearButton, imageView and
             * rootLayout already hold their views here.
             */
            init {
                clearButton.text = getString(R.string.ic_lin_tick)
                imageView.setIcon(R.string.ic_service)
                imageView.setCornerRadios(AppUtils.getDimensionPx(R.dimen._14sdp))
                imageLoader = ImageLoader()
                AppUtils.setBackSelectedColor(rootLayout)
            }

            fun getNameText(): TextView {
                return nameText
            }

            fun getImageLoader(): ImageLoader {
                return imageLoader
            }

            fun getRootLayout(): LinearLayout {
                return rootLayout
            }

            fun getBuyPriceText(): TextView {
                return buyPriceText
            }
        }
    }

    fun getQuery(): String {
        return query
    }

    fun startLoading() {
        // Shows the spinner before loading; loadServices turns it off when the user has
        // permission.
        getSwipeLayout().isRefreshing = true
        getSearchBar().hint = getString(R.string.search_in_service)
        loadServices()

    }
}
