package tools.activity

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
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.zallemex.supermarket.G
import tools.AppUtils
import tools.CursorHelper
import tools.activity.login.Login
import tools.custom_views.MyRecyclerView

class ActivityMessageBox : ActivityRoot() {

    private val url = "https://www.shop.example/app/supermarket/actions.php"
    val messages = ArrayList<MessageItem>()
    private var adapter: MessageAdapter? = null
    lateinit var recyclerView: MyRecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view)
        titleText = getString(R.string.messages)

        val isNetworkAvailable = AppUtils.isNetworkConnected()
        if (!isNetworkAvailable) {
            AppUtils.showStringResToast(R.string.noInternet)
            return
        }

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager=LinearLayoutManager(this)

        adapter = MessageAdapter()
        recyclerView.adapter = adapter

        swipeLayout.setEnabled(true)
        swipeLayout.setOnRefreshListener { refreshMessages() }

        loadMessages()
    }

    private fun refreshMessages() {
        swipeLayout.isRefreshing = false
        loadMessages()
    }

    fun loadMessages() {
        if (!AppUtils.isNetworkConnected()) {
            val message = getString(R.string.noInternet)
            AppUtils.showMessage(message)
            return
        }
        showWaitAnimated()

        messages.clear()
        adapter!!.notifyDataSetChanged()
        val listener = Response.Listener<String> { response -> onMessagesLoaded(response) }
        val errorListener = Response.ErrorListener { volleyError -> onMessagesError(volleyError) }
        val readMessagesRequest = ReadMessagesRequest(url, listener, errorListener)
        readMessagesRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)

        G.app.addToQueue(readMessagesRequest, "")

    }

    private fun onMessagesLoaded(response: String) {
        messages.clear()
        val jArrMessages = AppUtils.parseJsonArray(response)
        val jsonThreadLen = jArrMessages.length()
        with(CursorHelper) {
            for (n1 in 0 until jsonThreadLen) {
                val jObj = jArrMessages.getJSONObject(n1)
                val cMessage = MessageItem()
                cMessage.id = jObj.getJsonLong("id")
                cMessage.title = jObj.getJsonString("title")
                cMessage.message = jObj.getJsonString("message")
                cMessage.dateTime = jObj.getJsonString("date_time")
                messages.add(cMessage)
                // mark the message as read
                G.prefs.edit().putBoolean(Login.userName + "is_message_read" + cMessage.id, true).apply()
                // mark no new message waiting
                G.prefs.edit().putInt(Login.userName + "have_new_message", 0).apply()
            }
        }

        hideWaitAnimated()
        swipeLayout.isRefreshing = false
        adapter!!.notifyDataSetChanged()
    }

    private fun onMessagesError(error: VolleyError) {
        hideWaitAnimated()
        AppUtils.handleRequestError(error)
    }

    class MessageItem {
        var id: Long = 0
        var title = ""
        var message = ""
        var dateTime = ""
    }

    inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

        override fun getItemCount(): Int {
            return messages.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val itemView = LayoutInflater.from(activityRef).inflate(R.layout.normal_list_single, parent, false)
            return MessageViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val messageItem = messages[position]
            holder.titleView.text = Html.fromHtml(AppUtils.wrapBold(messageItem.title))
            holder.messageView.text = messageItem.message
            val date = AppUtils.formatDateTime( messageItem.dateTime, false, true)
            holder.dateView.text = Html.fromHtml(AppUtils.wrapSmall(date))
            holder.layoutRoot.setOnLongClickListener { view ->
                AppUtils.copyToClipboard(activityRef, messageItem.message); AppUtils.showStringResToast(R.string.copied)
                false
            }
        }

        inner class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val layoutRoot: LinearLayout
            val titleView: TextView
            val messageView: TextView
            val dateView: TextView
            private val menuView: TextView

            init {
                layoutRoot = itemView.findViewById(R.id.lytRoot)
                titleView = itemView.findViewById(R.id.txt1)
                messageView = itemView.findViewById(R.id.txt2)
                dateView = itemView.findViewById(R.id.txt3)
                menuView = itemView.findViewById(R.id.txtMenu)
                dateView.gravity = Gravity.LEFT
                menuView.visibility = View.GONE
                itemView.findViewById<View>(R.id.imgView).visibility = View.GONE
                AppUtils.applyListItemStyle(layoutRoot)
            }
        }
    }

    companion object {

        fun checkMessages() {
            val isNetworkAvailable = AppUtils.isNetworkConnected()
            if (!isNetworkAvailable) {
                return
            }

            val url = "https://www.shop.example/app/supermarket/actions.php"
            val username = Login.userName
            val listener = Response.Listener<String> { response -> countUnreadMessages(username, response) }
            val errorListener = Response.ErrorListener { error -> ActivityMessageBox.onCheckError(error) }
            val request = CheckMessagesRequest(url, listener, errorListener)
            request.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)

            G.app.addToQueue(request, "")
        }

        private fun onCheckError(error: VolleyError) {
            // Errors while checking for new messages are ignored
        }

        private fun countUnreadMessages(username: String, response: String) {
            val jArrMessages = AppUtils.parseJsonArray(response)
            val jsonThreadLen = jArrMessages.length()
            var newCount = 0
            with(CursorHelper) {
                for (n1 in 0 until jsonThreadLen) {
                    val jObj = jArrMessages.getJSONObject(n1)
                    val messageId = jObj.getJsonLong("id")
                    val isRead = G.prefs.getBoolean(username + "is_message_read" + messageId, false)
                    if (!isRead) newCount++
                }
                G.prefs.edit().putInt(username + "have_new_message", newCount).apply()
            }
        }
    }
}
