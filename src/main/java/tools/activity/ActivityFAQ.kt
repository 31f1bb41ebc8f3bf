/*
 * Shows a searchable list of FAQ entries loaded from the server, where each card expands to reveal
 * its answer. onCreate wires up the search field and the recycler, then calls fetchFaqs. On
 * success, fetchFaqs rebuilds arrayAll from the JSON reply and copies the entries that match the
 * current search into arrayToShow. The adapter always reads arrayToShow directly, so every filter
 * change edits that list in place and then notifies the adapter. Each FaqItem stores whether it is
 * expanded, and tags containing "#" carry a class name that the card's button can launch.
 */
package tools.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.luseen.autolinklibrary.AutoLinkMode
import com.luseen.autolinklibrary.AutoLinkTextView
import ir.zallemex.supermarket.G
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tools.AppUtils
import tools.custom_views.MyRecyclerView

class ActivityFAQ : ActivityRoot() {

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: FaqAdapter
    /**
     * Filtered subset that the adapter binds; its contents are replaced on each search edit and
     * each fetch.
     */
    lateinit var arrayToShow: ArrayList<FaqItem>
    /**
     * Every entry from the last fetch, kept as the source the search filters against.
     */
    lateinit var arrayAll: ArrayList<FaqItem>

    lateinit var edtSearch: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view_by_search_view)

        edtSearch = findViewById<View>(R.id.edtSearch) as EditText
        // Pull-to-refresh repeats the whole fetch, which empties both lists first.
        swipeLayout.setOnRefreshListener { fetchFaqs() }

        arrayAll = ArrayList()
        arrayToShow = ArrayList()

        edtSearch.hint = getString(R.string.search_in_faq)
        recyclerView = findViewById<View>(R.id.recycler_view) as MyRecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
// set adapter
        mAdapter = FaqAdapter()
        // The adapter keeps no copy of its own, so both lists must exist before it is attached, as
        // they do above.
        recyclerView.adapter = mAdapter
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Matching is a case-sensitive substring test on question, answer and tags, so typing
            // "Pay" matches "Payment" but not "payment". Empty text restores the full list.
            override fun afterTextChanged(editable: Editable) {
                val s = edtSearch.text.toString()
                if (s.isEmpty()) {
                    arrayToShow.clear()
                    arrayToShow.addAll(arrayAll)
                    mAdapter.notifyDataSetChanged()
                } else {
                    arrayToShow.clear()
                    mAdapter.notifyItemRangeChanged(0, arrayToShow.size - 1)
                    for (item in arrayAll) {
                        if ((item.question.contains(s) || item.answer.contains(s) || item.tags.contains(s))
                                && !arrayToShow.contains(item)) {
                            arrayToShow.add(item)
                        }
                    }
                    mAdapter.notifyDataSetChanged()
                }
            }
        })
        // Starts the first load as soon as the screen is built.
        fetchFaqs()
    }

    /**
     * Returns early when offline, leaving both lists as they are and stopping the refresh spinner.
     * Otherwise it shows a loading dialog and posts the request, and the listeners do the rest.
     */
    fun fetchFaqs() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showStringResToast(R.string.noInternet)
            swipeLayout.isRefreshing = false
            swipeLayout.isEnabled = true
            return
        }
        swipeLayout.isRefreshing = true
        arrayToShow.clear()
        // Both lists are emptied before the request so the response handler can append without
        // mixing in older entries.
        arrayAll.clear()
        val dialog: Dialog = AppUtils.createLoadingDialog(activityRef)
        val stringReq: StringRequest = object : StringRequest(Request.Method.POST,
                "https://www.shop-host.example/app/supermarket/actions.php",
                Response.Listener { response: String ->
                    swipeLayout.isEnabled = false
                    AppUtils.dismissSafely(dialog)
                    try {
                        // The reply must be a JSON array of objects. If parsing fails partway,
                        // arrayAll keeps the entries added before the failure, while arrayToShow
                        // stays empty.
                        val jFaqs = JSONArray(response)
                        for (i in 0 until jFaqs.length()) {
                            val faqItem: FaqItem = FaqItem()
                            val jFaqItem: JSONObject = jFaqs.getJSONObject(i)
                            // The id is the entry's position in the reply, so the third object
                            // gets 2.
                            faqItem.itemId = (i)
                            faqItem.question = (AppUtils.getJsonString(jFaqItem, "question"))
                            faqItem.answer = (AppUtils.getJsonString(jFaqItem, "answer"))
                            faqItem.tags = (AppUtils.getJsonString(jFaqItem, "tags"))
                            arrayAll.add(faqItem)
                        }
                        swipeLayout.isRefreshing = false
                        // Applies the current search text again, so a refresh made while filtering
                        // shows only the matches, using the same rule as the text watcher.
                        val s = edtSearch.text.toString()
                        for (item in arrayAll) {
                            if (s.isEmpty() || item.question.contains(s) || item.answer.contains(s) || item.tags.contains(s)) {
                                arrayToShow.add(item)
                            }
                        }
                        mAdapter.notifyDataSetChanged()
                    } catch (e: JSONException) {
                        swipeLayout.isRefreshing = false
                        swipeLayout.isEnabled = true
                        AppUtils.showStringResToast(R.string.error_try_again)
                        AppUtils.dismissSafely(dialog)
                    }
                },
                Response.ErrorListener { error: VolleyError ->
                    AppUtils.handleRequestError(error)
                    AppUtils.dismissSafely(dialog)
                    swipeLayout.isRefreshing = false
                }) {
            // The POST body is the shared parameters from AppUtils plus action=faq.
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = AppUtils.getCommonParams()
                params["action"] = "faq"
                return params
            }
        }
        // Uses a 35-second timeout and one retry; the multiplier of 1.0 keeps the retry's timeout
        // at 35 seconds.
        stringReq.setRetryPolicy(DefaultRetryPolicy(35000, 1, 1.0f))
        G.getInstance().addToQueue(stringReq, "")
    }

    /**
     * Binds cards from arrayToShow, and each card's click handlers change the FaqItem at that
     * position.
     */
    inner class FaqAdapter : RecyclerView.Adapter<FaqAdapter.FaqViewHolder>() {

        inner class FaqViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var cardRoot: CardView
            var questionView: TextView
            var answerView: AutoLinkTextView
            var arrowView: TextView
            var openLayout: View
            var button: View

            init {
                cardRoot = view.findViewById<View>(R.id.lytRoot) as CardView
                questionView = view.findViewById<View>(R.id.txtQuestion) as TextView
                answerView = view.findViewById<View>(R.id.txtAnswer) as AutoLinkTextView
                arrowView = view.findViewById<View>(R.id.txtArrow) as TextView
                openLayout = view.findViewById(R.id.lytOpen)
                button = view.findViewById(R.id.btn)
                (button.findViewById<View>(R.id.txtBtnTitle) as TextView).text = getString(R.string.view_page)
                (button.findViewById<View>(R.id.txtBtnIcon) as TextView).text = getString(R.string.ic_lin_view_page)
                button.findViewById<TextView>(R.id.txtBtnIcon).setTag("icon")
                // The font is applied once here when the holder is created, and again on every
                // bind.
                AppUtils.applyFont(cardRoot)
            }
        }

        @NonNull
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): FaqViewHolder {
            val view: View = LayoutInflater.from(activityRef).inflate(R.layout.faq_single, viewGroup, false)
            return FaqViewHolder(view)
        }

        override fun onBindViewHolder(@NonNull viewHolder: FaqViewHolder, @SuppressLint("RecyclerView") position: Int) {
            // position indexes arrayToShow, so any change to that list must be followed by a
            // notify call before the next bind.
            val faqItem: FaqItem = arrayToShow[position]
            viewHolder.questionView.setText(faqItem.question)
            viewHolder.answerView.setText(faqItem.answer)
            // Visibility comes from the item's stored flag rather than the view, because a
            // recycled view may still show another item's state.
            if (faqItem.expanded) {
                viewHolder.answerView.setVisibility(View.VISIBLE)
                // The action button appears only for expanded items whose tags contain "#".
                if (faqItem.tags.contains("#")) viewHolder.button.setVisibility(View.VISIBLE) else viewHolder.button.setVisibility(View.GONE)
            } else {
                viewHolder.answerView.setVisibility(View.GONE)
                viewHolder.button.setVisibility(View.GONE)
            }
            // The toggle reads the answer's current visibility, records the new state in
            // faqItem.expanded, turns the arrow through 180 degrees in 200 ms, then rebinds this
            // position.
            viewHolder.openLayout.setOnClickListener(View.OnClickListener { v: View? ->
                val ra: RotateAnimation
                if (viewHolder.answerView.getVisibility() == View.VISIBLE) {
                    faqItem.expanded = (false)
                    viewHolder.answerView.setVisibility(View.GONE)
                    viewHolder.button.setVisibility(View.GONE)
                    // The arrow rotates about its own centre, and fillAfter keeps it at its final
                    // angle after the animation ends.
                    ra = RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
                    ra.fillAfter = (true)
                } else {
                    faqItem.expanded = (true)
                    viewHolder.answerView.setVisibility(View.VISIBLE)
                    if (faqItem.tags.contains("#")) viewHolder.button.setVisibility(View.VISIBLE)
                    ra = RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
                    ra.fillAfter = (true)
                }
                ra.fillAfter = (true)
                ra.duration = 200
                viewHolder.arrowView.startAnimation(ra)
                mAdapter.notifyItemChanged(position)
            })
            viewHolder.button.setOnClickListener(View.OnClickListener { view: View? ->
                val tags = faqItem.tags
                if (tags.contains("#")) {
                    try {
                        // The text between the first and second "#" is used as a fully qualified
                        // class name. For example, "help#tools.activity.ActivityFAQ" opens this
                        // screen. Any failure, such as a missing class or a bad start, shows an
                        // error toast.
                        val activityClass = Class.forName(tags.split("#").toTypedArray()[1])
                        startActivity(Intent(activityRef, activityClass))
                    } catch (e: Exception) {
                        AppUtils.showStringResToast(R.string.error)
                    }
                }
            })
            viewHolder.answerView.addAutoLinkMode(AutoLinkMode.MODE_URL)
            viewHolder.answerView.setUrlModeColor(ContextCompat.getColor(activityRef, R.color.blue_pressed))
            viewHolder.answerView.setSelectedStateColor(ContextCompat.getColor(activityRef, R.color.primary_tag))
            viewHolder.answerView.setAutoLinkOnClickListener { autoLinkMode: AutoLinkMode?, matchedText: String ->
                val url = "" + matchedText
                var url2 = ""
                if (matchedText != "" && url.length >= 1) {
                    url2 = url
                    if (!url.contains("http://") && !url.contains("https://")) {
                        url2 = "http://$url"
                    }
                    AppUtils.openInWebView(activityRef, url2)
                }
            }
            // Sets the text again after the link modes and colours are configured, so URLs in the
            // answer are detected and coloured.
            viewHolder.answerView.setAutoLinkText(faqItem.answer)

            AppUtils.applyFont(viewHolder.cardRoot)
        }

        override fun getItemCount(): Int {
            return arrayToShow.size
        }
    }

    /**
     * Inner class holding one parsed entry; expanded is changed in place by the adapter's click
     * handler.
     */
    inner class FaqItem {
        var question: String = ""
        var answer: String = ""
        var tags: String = ""
        var expanded: Boolean = false
        var itemId = 0
    }
}
