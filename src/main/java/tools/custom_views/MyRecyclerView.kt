/*
 * Wraps a RecyclerView with an empty-state panel holding a message and an image. setAdapter moves
 * one shared data observer from the previous adapter to the new one and runs its check at once.
 * When the adapter has items, the panel is hidden straight away. When it is empty, the check waits
 * 500 ms and shows the panel with a fade-in only if the list is still empty, the panel is still
 * hidden, and the ActivityRoot host is neither waiting nor loading.
 */
package tools.custom_views

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import tools.activity.ActivityRoot

class MyRecyclerView : LinearLayout {

    lateinit var recycleView: RecyclerView
    lateinit var notFound: LinearLayout
    lateinit var txtView: TextView
    lateinit var img: ImageView

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    fun initView() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val pView = inflater.inflate(R.layout.custom_recycleview, null)
        recycleView = pView.findViewById(R.id.recycler_v) as RecyclerView
        txtView = pView.findViewById(R.id.txt) as TextView
        img = pView.findViewById(R.id.img) as ImageView
        notFound = pView.findViewById<View>(R.id.notFound) as LinearLayout
        // The defaults are a fixed-size list with a vertical LinearLayoutManager; both can be
        // changed through the setters below.
        recycleView.setHasFixedSize(true)
        recycleView.layoutManager = LinearLayoutManager(this.context)
        this.addView(pView)
    }

    /**
     * Only onChanged and onItemRangeChanged trigger the check, so insert and remove notifications
     * leave the panel as it is.
     */
    private val adapterObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {
        fun checkEmpty() {
            if (context == null) return
            val adapter: RecyclerView.Adapter<*>? = recycleView.adapter
            if (adapter == null) return
            if (adapter.itemCount > 0) {
                notFound.visibility = View.GONE
            } else {
                // Re-check after a short delay before showing the empty view
                val handler = Handler(Looper.getMainLooper())
                // The delayed block re-reads itemCount, so data that arrives within 500 ms keeps
                // the panel hidden.
                handler.postDelayed({
                    val animation = AnimationUtils.loadAnimation(this@MyRecyclerView.context,
                        R.anim.fade_in)
                    if (adapter.itemCount == 0) {
                        if (notFound.visibility == View.GONE) {
                            if (context == null)
                                return@postDelayed
                            // Only an ActivityRoot host can show the panel from here; in any other
                            // context it stays hidden.
                            if (context is ActivityRoot) {
                                if ((context as ActivityRoot).isWaitShowing)
                                    return@postDelayed
                                if ((context as ActivityRoot).isLoading)
                                    return@postDelayed
                                notFound.startAnimation(animation)
                                notFound.visibility = View.VISIBLE
                            }
                        }
                    } else notFound.visibility = View.GONE
                }, 500)
            }
        }

        override fun onChanged() {
            checkEmpty()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            super.onItemRangeChanged(positionStart, itemCount)
            checkEmpty()
        }
    }

    fun showEmptyMessage(errorImage: Int, resString: Int) {
        // This runs only when the context is an Activity, on its UI thread. A resString of zero
        // clears the text, and an errorImage of zero keeps the current image.
        if (context is Activity)
            (context as Activity).runOnUiThread {
            if (resString > 0)
                txtView.text = context.getString(resString)
            else txtView.text = ""
            if (errorImage > 0)
                img.setImageResource(errorImage)
            }
    }

    @set:JvmName("setAdapterValue")
    var adapter: RecyclerView.Adapter<*>?
        get() = recycleView.adapter
        set(value) = setAdapter(value)

    /**
     * Remembers the adapter the observer is registered on, so it can be unregistered when another
     * adapter is set.
     */
    private var observedAdapter: RecyclerView.Adapter<*>? = null

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        observedAdapter?.unregisterAdapterDataObserver(adapterObserver)
        observedAdapter = adapter
        adapter?.registerAdapterDataObserver(adapterObserver)
        recycleView.adapter = adapter
        // Forces a first check; with a null adapter the check returns early and the panel keeps
        // its state.
        adapterObserver.onChanged()
    }
    
    fun setHasFixedSize(value: Boolean) { recycleView.setHasFixedSize(value) }
    @set:JvmName("setLayoutManagerValue")
    var layoutManager: RecyclerView.LayoutManager?
        get() = recycleView.layoutManager
        set(value) = setLayoutManager(value)

    fun setLayoutManager(mLayoutManager: RecyclerView.LayoutManager?) {
        recycleView.layoutManager = mLayoutManager
    }
}
