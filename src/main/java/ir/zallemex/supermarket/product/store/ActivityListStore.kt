/*
 * Lists stores whose remove flag is 0 and reloads them on every onResume and on pull-to-refresh.
 * loadStores fills allStores and then copies it into storesToShow, which the adapter reads for
 * both item count and binding. A header text above the list shows the plan's store limit and opens
 * the upgrade screen when tapped. The add button compares that limit with the number of listed
 * stores. Users whose viewStore level equals viewAccessLevel are sent away at once; those at
 * allowedLevel see only the stores they inserted.
 */
package ir.zallemex.supermarket.product.store

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.adin.supermarket.R

import com.makeramen.roundedimageview.RoundedImageView

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions

import tools.AppUtils
import tools.CursorHelper
import tools.ImageLoader
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.ActivityActivationNew
import tools.activity.buy.PremiumManager
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory

class ActivityListStore : ActivityRoot() {

    lateinit var recyclerView: MyRecyclerView
    lateinit var adapter: StoreAdapter
    /**
     * allStores gets every loaded row and storesToShow is the adapter's source. loadStores clears
     * both together before refilling them.
     */
    private val allStores = ArrayList<StoreItem>()
    val storesToShow = ArrayList<StoreItem>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view_by_fab)

        // Returning right after finish skips all of the view setup below.
        if(Permissions.getAccessLevel(Permissions.viewStore) == Permissions.viewAccessLevel){
            AppUtils.showStringResToast(R.string.no_permission)
            finish()
            return
        }

        this.recyclerView = findViewById(R.id.recycler_view)
        titleText = getString(R.string.store_list)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        adapter = StoreAdapter()
        recyclerView.setAdapter(adapter)

        swipeLayout.setOnRefreshListener { loadStores() }

        findViewById<View>(R.id.fab).setOnClickListener {
            // With a limit of 3, three listed stores open the upgrade popup and two open the add
            // screen. The count is storesToShow, which for allowedLevel users holds only their own
            // stores.
            if (PremiumManager.getMaxStore() <= storesToShow.size) {
                PopUps.showPopUp(
                    activityRef,
                    getString(R.string.max_store_reched),
                    getString(R.string.max_store_reched_desc),
                    getString(R.string.increase_store),
                    ""
                ) {
                    startActivity(
                        Intent(
                            activityRef,
                            ActivityActivationNew::class.java
                        ).putExtra("onlyMaduals", true)
                    )
                }
            } else {
                startActivity(Intent(activityRef, ActivityAddOrEditStore::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadStores()
    }
    fun loadStores() {
        val el=findViewById<LinearLayout>(R.id.lytAll)
        // Removes the previous header before adding a new one, so repeated reloads do not stack
        // headers. This relies on the header being the first child and a TextView.
        if(el.getChildAt(0) is TextView){
            el.removeViewAt(0)
        }
        val v =
            ViewFactory.createTextView(activityRef, mString = getString(R.string.max_store).replace("\u066a",
                AppUtils.wrapBold(""+ PremiumManager.getMaxStore())), gravity = Gravity.CENTER)
        v.setPadding(30,30,30,30)
        el.addView(v,0)
        v.setOnClickListener {
            startActivity(Intent(activityRef, ActivityActivationNew::class.java).putExtra("onlyMaduals", true))
        }

        var onlyInserted = false
        // At allowedLevel, rows whose insert-by-user column differs from Login.userName are
        // skipped in the loop below.
        if(Permissions.getAccessLevel(Permissions.viewStore) ==
            Permissions.allowedLevel) onlyInserted = true
        val userName =  Login.userName

        allStores.clear()
        storesToShow.clear()
        // Soft-deleted stores, such as those removed from ActivityAddOrEditStore's sheet, are left
        // out by the remove = 0 filter.
        val cs = G.db.rawQuery("SELECT * FROM store WHERE remove = 0", null)
        while (cs.moveToNext()){
            if (onlyInserted && CursorHelper.getString(cs, StoreTable.instance.insertByUserColumn) != userName)
                continue
            val r=StoreItem()
            r.id = CursorHelper.getLongOrZero(cs, "store_id")
            r.name = CursorHelper.getString(cs, "name")
            // The update time is kept so ImageLoader and the store sheet can use it with the image
            // key.
            r.timestamp = CursorHelper.getLongOrZero(cs, StoreTable.instance.updateTimeColumn)
            allStores.add(r)
        }
        cs.close()
        // Copies every kept row into the adapter's list, and notifyDataSetChanged redraws the
        // whole list.
        storesToShow.addAll(allStores)
        adapter.notifyDataSetChanged()
    }

    /**
     * Holds one row for the list. id and timestamp fall back to 0 through getLongOrZero.
     */
    class StoreItem {
        var id: Long = 0
        var name: String = ""
        var timestamp: Long = 0
    }

    /*------------*/
    // adapter
    /*------------*/
    inner class StoreAdapter : RecyclerView.Adapter<StoreAdapter.StoreViewHolder>() {

        inner class StoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val rootLayout: LinearLayout = view.findViewById(R.id.lytRoot)
            val nameView: TextView = view.findViewById(R.id.txtName)
            val imageView: RoundedImageView = view.findViewById(R.id.img)
            val initialsView: TextView = view.findViewById(R.id.txtImg)
            val menuView: TextView = view.findViewById(R.id.txtMenu2)

            /**
             * The shared inventory_list_single layout carries price fields, which are hidden
             * because stores have no prices.
             */
            init {
                view.findViewById<View>(R.id.txtBuyPrice).visibility = View.GONE
                view.findViewById<View>(R.id.txtSellPrice).visibility = View.GONE
                AppUtils.styleItemLayout(rootLayout)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
            val v = LayoutInflater.from(this@ActivityListStore)
                .inflate(R.layout.inventory_list_single, parent, false)
            return StoreViewHolder(v)
        }

        override fun onBindViewHolder(holder: StoreViewHolder, pos: Int) {
            val item = storesToShow[pos]
            ImageLoader().loadImage(activityRef,"store_" + item.id, holder.imageView,item.timestamp)
            // The name is wrapped in bold markup and rendered with Html.fromHtml.
            holder.nameView.text= Html.fromHtml(AppUtils.wrapBold(item.name))
            holder.initialsView.text=getText(R.string.ic_lin_store)
            // The menu text opens ActivityViewStore's store sheet for this item. A tap on the row
            // opens ActivityViewStore with its store_id.
            holder.menuView.setOnClickListener { ActivityViewStore.showStoreSheet(activityRef, item,  item.id,  item.timestamp) }
            holder.rootLayout.setOnClickListener {
                val i = Intent(activityRef, ActivityViewStore::class.java)
                i.putExtra("store_id",item.id)
                startActivity(i)
            }
        }

        override fun getItemCount(): Int {
            return storesToShow.size
        }
    }
}
