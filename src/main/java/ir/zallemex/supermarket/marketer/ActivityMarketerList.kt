/*
 * Lists the current user's marketers fetched from the shop server and lets an admin open, inspect
 * or add them. onCreate stops without internet, builds the RecyclerView and calls loadMarketers,
 * which clears the list and posts a MarketerListRequest. Either onMarketersLoaded or
 * onMarketersError then ends the wait animation and the swipe refresh. A successful response fills
 * arrayAll, which MarketerAdapter reads directly, and sets maxMarketers, which the add button
 * checks before it opens the add screen. Coming back from that screen reloads the list through the
 * pendingRefresh flag checked in onResume.
 */
package ir.zallemex.supermarket.marketer

import android.app.Activity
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
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import ir.zallemex.supermarket.G
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.PopUps
import tools.activity.ActivityRoot
import tools.activity.buy.ActivityActivationNew
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView
import tools.custom_views.ViewFactory

class ActivityMarketerList : ActivityRoot() {

    class Marketer {
        var id: Long = 0
        var name: String = ""
        var username: String = ""
        var lastSeen: String = ""
    }

    lateinit var recyclerView: MyRecyclerView
    lateinit var lytAll: LinearLayout
    /**
     * Shared by the activity and MarketerAdapter; every change to it is followed by
     * notifyDataSetChanged.
     */
    val arrayAll: ArrayList<Marketer> = ArrayList<Marketer>()
    private var adapter: MarketerAdapter? = null
    /**
     * Set only when the add screen is opened and never cleared here, so every later onResume
     * reloads the list.
     */
    private var pendingRefresh = false
    private val actionsUrl = "https://www.shop.example/app/supermarket/actions.php"
    /**
     * Stays 0 until a response arrives, so tapping add before the first load shows the limitation
     * dialog because 0 >= 0.
     */
    private var maxMarketers = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view2)
        // Without network the activity finishes and returns before any view is looked up.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showStringResToast(R.string.noInternet)
            finish()
            return
        } else if (!Permissions.instance.isAdmin) {
            denyPermission()
        }
        setTitleText(getString(R.string.workers_list))
        setFabTextRes(R.string.ic_lin_plus)
        lytAll = findViewById(R.id.lytAll)
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = MarketerAdapter()
        recyclerView.adapter = adapter
        // Swipe to refresh runs the same load as the first start.
        swipeLayout.setOnRefreshListener { reloadMarketers() }
        bottomView.txtRight.visibility = View.GONE
        bottomView.cardView.setOnClickListener { onAddClick(it) }
        loadMarketers()
    }

    override fun onResume() {
        super.onResume()
        if (pendingRefresh) {
            loadMarketers()
        }
    }

    private fun reloadMarketers() {
        loadMarketers()
    }

    private fun onAddClick(view: View) {
        // The loaded count is compared with the server's max: with 3 marketers and a max of 3, the
        // dialog appears instead of the add screen.
        if (arrayAll.size >= maxMarketers) {
            showLimitationDialog(activityRef, maxMarketers)
        } else {
            pendingRefresh = true
            startActivity(Intent(activityRef, ActivityAddOrEditMarketer::class.java))
        }
    }

    fun loadMarketers() {
        if (!AppUtils.isNetworkConnected()) {
            swipeLayout.setRefreshing(false)
            AppUtils.showMessage(getString(R.string.noInternet))
        } else {
            showWaitAnimated()
            // Emptying the list before the request means the old rows vanish during the wait, and
            // an error leaves the list empty.
            arrayAll.clear()
            adapter!!.notifyDataSetChanged()
            val request = MarketerListRequest(actionsUrl, Response.Listener<String> { onMarketersLoaded(it) }, Response.ErrorListener { onMarketersError(it) })
                    .apply {
                        // Volley waits 15 seconds per attempt, retries once, and keeps the timeout
                        // unchanged because the multiplier is 1.0.
                        setRetryPolicy(DefaultRetryPolicy(15000, 1, 1.0f))
                    }
            G.app.addToQueue(request, "")
        }
    }

    private fun onMarketersError(e: VolleyError) {
        hideWaitAnimated()
        swipeLayout.setRefreshing(false)
        AppUtils.handleRequestError(e)
    }

    private fun onMarketersLoaded(response: String) {
        val jsonData = AppUtils.parseJsonObject(response)
        val array = AppUtils.getJsonArray(jsonData, "array")
        // max is read from the top-level object, next to the array of marketers.
        maxMarketers = CursorJsonExtensions.getJsonInt(jsonData, "max")

        // Only a TextView at index 0 is treated as the previous header and removed, so repeated
        // loads keep a single header.
        if (lytAll.getChildAt(0) is TextView)
            lytAll.removeViewAt(0)

        // The Arabic percent sign in the text marks where the limit goes
        val textView = ViewFactory.createTextView(
                activityRef,
                mString = getString(R.string.max_marketer).replace("\u066a", AppUtils.wrapBold("" + maxMarketers)) + "",
                gravity = Gravity.CENTER
        )
        // Padding is in pixels.
        textView.setPadding(30, 30, 30, 30)
        lytAll.addView(textView, 0)

        // Tapping the header opens the activation screen with the same extra as the limitation
        // dialog.
        textView.setOnClickListener { openActivationOnClick(it) }

        // Cleared again right before filling, so the list holds exactly the rows of this response.
        arrayAll.clear()
        val numRows = array.length()
        for (row in 0 until numRows) {
            val jsonObject = array.getJSONObject(row)
            val marketer = Marketer()
            marketer.id = AppUtils.getLongFromJson(jsonObject, "id")
            marketer.name = AppUtils.getJsonString(jsonObject, "name")
            marketer.username = AppUtils.getJsonString(jsonObject, "marketer_username")
            // The label and the formatted date are stored together, so the adapter only has to
            // render lastSeen.
            marketer.lastSeen = getString(R.string.last_seen) + " : " + AppUtils.formatDateTime(
                    AppUtils.getJsonString(
                            jsonObject,
                            "last_seen"
                    )
            )
            arrayAll.add(marketer)
        }
        hideWaitAnimated()
        swipeLayout.setRefreshing(false)
        // The adapter is notified only after all rows have been added.
        adapter!!.notifyDataSetChanged()
    }

    private fun openActivationOnClick(it: View) {
        startActivity(Intent(activityRef, ActivityActivationNew::class.java).putExtra("onlyMaduals", true))
    }

    fun showLimitationDialog(activity: Activity, max: Int) {
        // The title is wrapped in red markup, and every percent sign in the description is
        // replaced by the limit, so a max of 5 reads as 5 there; the confirm action opens
        // activation.
        PopUps.showPopUp(
                activity,
                "" + AppUtils.wrapRedFont(activity.getString(R.string.marketer_limitation)),
                "" + activity.getString(R.string.marketer_limitation_desc).replace("%", "" + max),
                "" + activity.getString(R.string.increase_marketers),
                ""
        ) {
            openActivation()
        }
    }

    private fun openActivation() {
        startActivity(Intent(activityRef, ActivityActivationNew::class.java).putExtra("onlyMaduals", true))
    }

    inner class MarketerAdapter : RecyclerView.Adapter<MarketerAdapter.MarketerViewHolder>() {
        override fun getItemCount(): Int {
            return arrayAll.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MarketerViewHolder {
            // Rows are inflated without attaching them, since RecyclerView adds them itself.
            return MarketerViewHolder(LayoutInflater.from(this@ActivityMarketerList).inflate(R.layout.normal_list_single, viewGroup, false))
        }

        override fun onBindViewHolder(holder: MarketerViewHolder, position: Int) {
            val marketer = arrayAll[position]
            // Html.fromHtml renders the markup added by the wrap helpers instead of showing it as
            // text.
            holder.nameText.text = Html.fromHtml(getString(R.string.marketer_name) + " : " + AppUtils.wrapBold(marketer.name))
            holder.userNameText.text = Html.fromHtml(getString(R.string.user_name) + " : " + AppUtils.wrapBold(marketer.username))
            holder.lastSeenText.text = Html.fromHtml(AppUtils.wrapSmall(marketer.lastSeen))
            // Listeners are reset on every bind, so they capture the marketer now at this
            // position.
            holder.layout.setOnClickListener { openMarketer(marketer, it) }
            holder.menuText.setOnClickListener { showMarketerStats(marketer, it) }
        }

        private fun openMarketer(marketer: Marketer, view: View) {
            startActivity(Intent(activityRef, ActivityViewMarketer::class.java).putExtra("marketer_id", marketer.id))
        }

        private fun showMarketerStats(marketer: Marketer, view: View) {
            ActivityViewMarketer.showBottomSheetForMarketer(activityRef, marketer.id, marketer.username, marketer.name)
        }

        inner class MarketerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val layout: LinearLayout = itemView.findViewById(R.id.lytRoot)
            val nameText: TextView = itemView.findViewById(R.id.txt1)
            val userNameText: TextView = itemView.findViewById(R.id.txt2)
            val lastSeenText: TextView = itemView.findViewById(R.id.txt3)
            val menuText: TextView = itemView.findViewById(R.id.txtMenu)
            private val iconText: TextView = itemView.findViewById(R.id.txtImg)


            /**
             * Runs once per holder, so the icon and the list item setup are not repeated on each
             * bind.
             */
            init {
                iconText.text = getString(R.string.ic_lin_person)
                AppUtils.setupListItem(layout)
            }
        }

    }

    /**
     * The parameter named method is used as the URL; the HTTP method is always POST.
     */
    private class MarketerListRequest(method: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, method, listener, errorListener) {
        /**
         * Volley sends this map as the POST form body: the common parameters plus the action and
         * the logged-in user's name and password.
         */
        override fun getParams(): Map<String, String?> {
            val params = AppUtils.getCommonParams()
            params["action"] = "readMyMarketer"
            params["userName"] = "" + Login.userName
            params["password"] = "" + Login.password

            return params
        }
    }
}
