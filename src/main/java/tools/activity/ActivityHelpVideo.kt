/*
 * Shows a pull-to-refresh screen of help videos fetched from the server, followed by action
 * buttons for the FAQ and contact support screens. loadEducationVideos checks the network, clears
 * the container and queues an EducationVideosRequest. Volley then calls showEducationVideos with
 * the response body, or onVideosError, which reuses the same builder with an empty array. Tapping
 * a video passes its link to onVideoClick, which opens a popup with one item per recognized site;
 * each item hands its address to openUrl. lytAll is shared state: loading empties it and rendering
 * fills it.
 */
package tools.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import app.adin.supermarket.R

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError

import ir.zallemex.supermarket.G

import org.json.JSONObject

import tools.AppUtils
import tools.CursorHelper
import tools.PopUps
import tools.custom_views.ExpandableLayout
import tools.custom_views.ActionButton

class ActivityHelpVideo : ActivityRoot() {

    /**
     * Assigned in onCreate before the first load; loadEducationVideos and showEducationVideos rely
     * on it being set.
     */
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_view)

        lytAll = findViewById(R.id.lytAll)

        setTitleText(getString(R.string.help_edu_video))
        bottomView.hide()
        swipeLayout.setOnRefreshListener { onRefresh() }

        // The first load runs on creation; later loads come from the swipe gesture through
        // onRefresh.
        loadEducationVideos()
    }

    private fun onRefresh() {
        loadEducationVideos()
    }

    /**
     * Without a network the existing rows stay and only the spinner stops; otherwise the container
     * is emptied before the request, so a refresh does not add rows twice.
     */
    fun loadEducationVideos() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showMessage(getString(R.string.noInternet))
            swipeLayout.isRefreshing = false
            return
        }

        lytAll.removeAllViews()
        swipeLayout.isRefreshing = true

        // The success path receives the raw response text, which showEducationVideos parses as a
        // JSON array.
        val successListener = Response.Listener<String> { s: String -> showEducationVideos(s) }
        val errorListener = Response.ErrorListener { s: VolleyError -> onVideosError(s) }

        val stringRequest = EducationVideosRequest(
                "https://shop.example/app/supermarket/actions.php",
                successListener, errorListener)
        // A 15-second initial timeout, one retry and a backoff multiplier of 1.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(
                15000, 1, 1f))
        G.app.addToQueue(stringRequest, "")
    }

    /**
     * Expects a JSON array whose elements are objects with "link" and "description" fields; the
     * cast in the loop requires each element to be an object.
     */
    private fun showEducationVideos(s: String) {
        swipeLayout.isRefreshing = false
        val jsonEvents = AppUtils.parseJsonArray(s)
        val lytList = ExpandableLayout(
                activityRef, mString = getString(
                R.string.edu_videos))
        // Each element becomes one tappable row in the expandable list's body; for "[]" the loop
        // adds nothing.
        for (i in 0 until jsonEvents.length()) {
            val obj = jsonEvents[i] as JSONObject
            val link = CursorHelper.getJsonString(obj, "link")
            val description: String = CursorHelper.getJsonString(obj, "description")
            val lytSingleVideo: View = layoutInflater.inflate(
                    R.layout.video_player_single, null)
            val txt: TextView = lytSingleVideo.findViewById(R.id.txt)
            txt.text = description
            txt.setTextIsSelectable(false)
            // The link is captured per row, so each row opens its own entry.
            lytSingleVideo.setOnClickListener { showCommonPopup: View ->
                onVideoClick(link)
            }
            lytList.lytBody.addView(lytSingleVideo)
        }


        // Both buttons are built on every render, whether or not any videos arrived.
        ActionButton(activityRef, lytAll, mString = getString(R.string.faq), txtIconId = R.string.ic_lin_faq) {
            startActivity(Intent(activityRef, ActivityFAQ::class.java))
        }

        ActionButton(activityRef, lytAll, mString = getString(R.string.contact_suport), txtIconId = R.string.ic_lin_suport) {
            ActivityContactUs.start(activityRef)
        }

        // The list is attached only when it has rows, and at index 0 so it comes before the views
        // already in lytAll.
        if (jsonEvents.length() > 0) {
            lytAll.addView(lytList, 0)
        }

        // Styling runs after all children are in place, so it reaches the new rows and buttons.
        AppUtils.applyStyle(lytAll)
    }

    private fun onVideoClick(link: String) {
        // Links shorter than two characters, the empty string included, count as having no video
        // yet.
        if (link.length < 2) {
            AppUtils.showMessageRes(R.string.under_construction)
            return
        }
        openLinkPopup(link)
    }

    /**
     * A failed request stops the spinner, shows the error and puts back the two action buttons
     * without a video list.
     */
    private fun onVideosError(error: VolleyError) {
        swipeLayout.isRefreshing = false
        AppUtils.handleRequestError(error)
        showEducationVideos("[]")
    }

    fun openLinkPopup(link: String) {
        var instagramLink = ""
        var youtubeLink = ""
        var aparatLink = ""
        // A link may hold several addresses separated by '#'
        if (link.contains("#")) {
            // For example "instagram.com/a#youtube.com/b" gives two items, one per site; the
            // checks are independent ifs, so if several items match the same site, the last one
            // wins.
            val items = link.split("#")
            for (item in items) {
                if (item.contains("instagram")) instagramLink = item
                if (item.contains("youtube")) youtubeLink = item
                if (item.contains("aparat")) aparatLink = item
            }
        } else {
            if (link.contains("instagram")) instagramLink = link
            if (link.contains("youtube")) youtubeLink = link
            if (link.contains("aparat")) aparatLink = link
        }
        val view = this.layoutInflater.inflate(R.layout.popup_sort_empty, null)
        val dialog = PopUps.createDialog(this, view)
        // The dialog is not shown once the activity is finishing, but its items are still added
        // below.
        if (!isFinishing) dialog.show()
        val txt = view.findViewById<TextView>(R.id.txtFab)
        txt.text = this.getText(R.string.ic_lin_video)

        val lytAll = view.findViewById<LinearLayout>(R.id.lytAll)

        // Only sites with a found address get a popup item, so a link naming none of the three
        // sites leaves the popup empty.
        if (instagramLink.isNotEmpty()) {
            AppUtils.addPopupItem(activityRef, lytAll, getString(
                R.string.view_instagram), getString(
                R.string.ic_instagram)) {
                openUrl(
                   instagramLink)
            }

        }

        if (youtubeLink.isNotEmpty()) {

            AppUtils.addPopupItem(activityRef, lytAll, getString(
                R.string.view_youtube), getString(
                R.string.ic_youtube)) {
                openUrl(
                   youtubeLink)
            }
        }

        if (aparatLink.isNotEmpty()) {
            AppUtils.addPopupItem(activityRef, lytAll, getString(
                R.string.view_aparat), getString(
                R.string.ic_lin_video)) {
                openUrl(
                   aparatLink)
            }
        }
        AppUtils.applyStyle(view as ViewGroup)
    }

    fun openUrl(url: String) {
        var url: String = url

        // Prefix a scheme when the address has none
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "https://$url"
        // Any exception from startActivity, such as no app handling the view intent, becomes a
        // message instead of a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            AppUtils.showMessageRes(R.string.no_application_found_to_open_web)
        }
    }
}
