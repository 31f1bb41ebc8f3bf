/*
 * Turns a saved draft into one personalised SMS per selected customer, previews the messages in a
 * list and sends them from a background thread while showing each message's progress. onCreate
 * reads the customer ids and draft id from the intent, loads the draft text and fills items
 * through buildMessages off the UI thread. The send button asks for confirmation; startSending
 * then gives each item its own SmsSender, whose listener moves the item through the state
 * constants and refreshes the adapter. The sending flag, the shared items list and arrayRecivers
 * connect the adapter, the send loop and the lifecycle callbacks.
 */
package ir.zallemex.supermarket.sms

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.person.Person

import tools.AppUtils
import tools.Animations
import tools.BackgroundTask
import tools.CursorHelper as CursorJsonExtensions
import tools.MoneyFormat
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView

class ActivitySendSms : ActivityRoot() {

  /**
   * One preview row; state holds one of the activity's state constants, and the default 0 equals
   * removeState, so freshly built items show the remove action.
   */
  class SmsItem(
    val id: Long = 0,
    val name: String = "",
    val phone: String = "",
    val content: String = "",
    var state: Int = 0
  )

  /**
   * Shows the activity's items list directly, so any change to items must be followed by a notify
   * call on this adapter.
   */
  inner class SmsPreviewAdapter : RecyclerView.Adapter<SmsPreviewAdapter.PreviewViewHolder>() {

    inner class PreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

      private val cardRoot: CardView = itemView.findViewById(R.id.lytRoot)
      private val txtName: TextView = itemView.findViewById(R.id.txtName)
      private val txtContent: TextView = itemView.findViewById(R.id.txtContent)
      private val txtRemove: TextView = itemView.findViewById(R.id.txtRemove)
      private val txtIcon: TextView = itemView.findViewById(R.id.txtIcon)

      init {
        AppUtils.applyCardStyle(cardRoot)
      }

      val nameView: TextView get() = txtName
      val contentView: TextView get() = txtContent
      val removeView: TextView get() = txtRemove
      val iconView: TextView get() = txtIcon
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewViewHolder {
      val v =
        LayoutInflater.from(activityRef).inflate(R.layout.sms_send_preview_single, parent, false)
      return PreviewViewHolder(v)
    }

    override fun onBindViewHolder(holder: PreviewViewHolder, position: Int) {
      val sms = items.get(position)
      // The phone number is wrapped in parentheses and passed through wrapSmall, and the result is
      // rendered as HTML after the name.
      holder.nameView.text =
        Html.fromHtml("${sms.name}${AppUtils.wrapSmall(" (${sms.phone})")}")
      holder.contentView.text = sms.content

      // The state picks the label and icon; a state matching no branch leaves whatever text the
      // recycled holder last showed.
      when (sms.state) {
        invalidState -> {
          holder.removeView.text = getString(R.string.phone_not_found)
          holder.iconView.text = getString(R.string.ic_error)
        }
        removeState -> {
          holder.removeView.text = getString(R.string.remove)
          holder.iconView.text = getString(R.string.ic_lin_small_cross)
        }
        preparingState -> {
          holder.removeView.text = getString(R.string.preparing)
          holder.iconView.text = getString(R.string.ic_clock)
        }
        sendingState -> {
          holder.removeView.text = getString(R.string.sending)
          holder.iconView.text = getString(R.string.ic_clock)
        }
        errorState -> {
          holder.removeView.text = getString(R.string.sending_error)
          holder.iconView.text = getString(R.string.ic_error)
        }
        sentState -> {
          holder.removeView.text = getString(R.string.sent)
          holder.iconView.text = getString(R.string.ic_lin_tick)
        }
        deliveredState -> {
          holder.removeView.text = getString(R.string.deliverd)
          // Delivered shows two tick glyphs, shrunk by wrapSmall so both fit in the icon.
          holder.iconView.text =
            Html.fromHtml(
              AppUtils.wrapSmall(
                (getString(R.string.ic_lin_tick) + getString(R.string.ic_lin_tick))
              )
            )
        }
        notDeliveredState -> {
          holder.removeView.text = getString(R.string.notDeliverd)
          holder.iconView.text = getString(R.string.ic_error)
        }
      }

      // The label and the icon both lead to the same handler, which ignores the tap unless the
      // item can still be removed.
      holder.removeView.setOnClickListener { sendSms_remove_onClick(sms, it) }
      holder.iconView.setOnClickListener { sendSms_remove_onClick(sms, it) }
    }

    override fun getItemCount(): Int {
      return items.size
    }

    /* method for remove button onclickListener   */
    fun sendSms_remove_onClick(
      sms: SmsItem,
      view: View
    ) {
      // No removals once a batch has started, since the send thread walks items.
      if (sending) return
      // After sending starts every item leaves removeState, so only untouched previews can be
      // dropped.
      if (sms.state != removeState) return
      // the position captured at bind time is stale after earlier removals
      val index = items.indexOf(sms)
      if (index < 0) return
      notifyItemRemoved(index)
      items.removeAt(index)
    }
  }

  lateinit var recyclerView: MyRecyclerView
  lateinit var mAdapter: SmsPreviewAdapter
  /**
   * Shared by the adapter, buildMessages and the send thread.
   */
  val items = ArrayList<SmsItem>()
  private var selectedCustomers: LongArray? = null
  private var draftText: String = ""
  private var draftId = 0

  /**
   * Set true by startSending; nothing in this class sets it back, so one batch runs per screen.
   */
  var sending = false
  lateinit var txtFab: TextView
  /**
   * Every sender started in a batch, kept so onPause and onDestroy can unregister them; access is
   * synchronized on the list itself.
   */
  lateinit var arrayRecivers: ArrayList<SmsSender>

  val invalidState = -1
  val preparingState = 1
  val sendingState = 2
  val errorState = 3
  val sentState = 4
  val deliveredState = 5
  val notDeliveredState = 6

  /**
   * Equals the SmsItem default state, so new items start out removable.
   */
  var removeState = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_view)
    setPageTitle(getString(R.string.review_send_sms))
    setFabTextRes(R.string.ic_send)
    txtFab = findViewById(R.id.txtFab)

    val swipe: SwipeRefreshLayout = findViewById(R.id.swipe)
    // Swaps the layout's default content for the recycler view created below.
    swipe.removeAllViews()

    recyclerView = MyRecyclerView(activityRef)
    swipe.addView(recyclerView)
    val txtRight = findViewById<View>(R.id.txtRight)
    txtRight.visibility = View.GONE

    selectedCustomers =
      intent.getLongArrayExtra("selected_customers")
    // Without customer ids there is nothing to send; the early return also leaves arrayRecivers
    // unassigned, which onDestroy checks for.
    if (selectedCustomers == null) {
      finish()
      return
    }

    // Missing extra gives 0; the first matching extraDate row's value becomes the draft, otherwise
    // draftText stays empty.
    draftId = intent.getLongExtra("sms_draft_id", 0).toInt()
    val c =
      G.database.rawQuery("SELECT * FROM extraDate where data_id = '$draftId';", null)
    if (c.moveToFirst()) {
      draftText = CursorJsonExtensions.accessors.getString(c, "value")
    }
    c.close()

    recyclerView.setHasFixedSize(true)
    recyclerView.layoutManager = LinearLayoutManager(this)
    mAdapter = SmsPreviewAdapter()
    recyclerView.adapter = mAdapter

    bottomView.cardView.setOnClickListener { sendSms_main_onClick(it) }
    val waitDialog = AppUtils.createWaitDialog(activityRef)
    // buildMessages runs in the background while the wait dialog is shown; the completion block
    // refreshes the list and closes the dialog.
    val builder =
      BackgroundTask(
        { buildMessages() },
        activityRef
      )
    builder.execute {
      mAdapter.notifyDataSetChanged()
      AppUtils.dismissSafely(waitDialog)
    }
    arrayRecivers = ArrayList<SmsSender>()
  }

  override fun onPause() {
    super.onPause()
    synchronized(arrayRecivers) {
      for (sender in arrayRecivers) {
        sender.unregister(activityRef)
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Needed because onCreate may finish before arrayRecivers is assigned.
    if (!::arrayRecivers.isInitialized) return
    synchronized(arrayRecivers) {
      for (sender in arrayRecivers) {
        sender.unregister(activityRef)
      }
    }
  }

  /**
   * Method for sendSms_main onClickListener
   * asks for confirmation and then starts sending the sms messages
   */
  fun sendSms_main_onClick(view: View) {
    if (sending) return

    // An empty list shows a message instead of a confirmation.
    if (items.size == 0) return AppUtils.showMessage(getString(R.string.list_empty))

    PopUps.showPopUp(
      activityRef,
      getString(R.string.attention),
      getString(R.string.are_you_sure_send_sms),
      getString(R.string.yes),
      getString(R.string.no),
      null,
      null,
      Runnable {
        startSending()
      }
    )
  }

  fun startSending() {

    // Checked again because rows can still be removed while the confirmation popup is open.
    if (items.size == 0) return AppUtils.showMessage(getString(R.string.list_empty))
    if (!AppUtils.checkSmsPermission(activityRef)) return
    // The bouncing send icon runs until the finish block ends it.
    val animation = Animations.playBounceSequence(activityRef, txtFab)

    sending = true
    for (item in items) {
      item.state = preparingState
      mAdapter.notifyDataSetChanged()
    }

    val th = Thread {
      // do in background
      for (item in items) {
        // Numbers shorter than two characters are marked invalid and get no sender.
        if (item.phone.length < 2) {
          item.state = invalidState
          continue
        }

        // Spaces the sends 400 ms apart; ten valid numbers take at least four seconds before the
        // finish popup.
        Thread.sleep(400)

        val sender = SmsSender()
        // The sender is kept so onPause and onDestroy can unregister every sender started in this batch.
        synchronized(arrayRecivers) { arrayRecivers.add(sender) }
        sender.setResultListener(object : SmsSender.SmsResultListener {
          override fun onStart() {
            item.state = sendingState
            mAdapter.notifyDataSetChanged()
          }

          override fun onSent() {
            item.state = sentState
            mAdapter.notifyDataSetChanged()
          }

          override fun onSendFailed() {
            item.state = errorState
            mAdapter.notifyDataSetChanged()
          }

          override fun onDelivered() {
            item.state = deliveredState
            mAdapter.notifyDataSetChanged()
          }

          override fun onDeliveryFailed() {
            item.state= notDeliveredState
            mAdapter.notifyDataSetChanged()
          }

        })
        sender.sendSms(
          activityRef,
          item.phone, item.content
        )
        // A sender registered after onDestroy is released at once; its SMS still goes out.
        if (isDestroyed) sender.unregister(activityRef)
      }

      // ui post
      runOnUiThread {
        // Appears once the loop has called sendSms for every item; listener callbacks keep
        // updating rows independently of it.
        PopUps.showPopUp(
          activityRef,
          getString(R.string.process_finish),
          getString(R.string.sms_send_finish)
        )
        animation.removeAllListeners()
        animation.end()
        txtFab.clearAnimation()
        txtFab.text = getString(R.string.ic_lin_tick)
      }
    }
    th.start()
  }

  fun buildMessages() {
    // Nothing to build when the intent had no customers.
    if (selectedCustomers == null) return
    // The list is cleared before the built items are added, so rebuilding replaces items instead of appending to them.
    val built = ArrayList<SmsItem>()

    // The tags are trimmed and looked up once, so per-customer replacement is skipped when the
    // draft lacks them.
    val hasNameTag = draftText.contains(ActivitySmsDraftMaker.secondTag.trim())
    val hasBalanceTag = draftText.contains(ActivitySmsDraftMaker.firstTag.trim())

    selectedCustomers?.let { customers ->
      for (customerId in customers) {
        var content = draftText
        // The name is fetched even without a name tag because it is also the row's title.
        val name = Person.getPersonName(customerId)
        if (hasNameTag) {
          // replace substitutes every occurrence of the tag, not just the first.
          content = content.replace(ActivitySmsDraftMaker.secondTag.trim(), name)
        }
        if (hasBalanceTag) {
          val balance = Person.getPersonBalance(customerId)
          // The balance becomes MoneyFormat.format2 output plus a space and G.currency.
          content = content.replace(
            ActivitySmsDraftMaker.firstTag.trim(),
            MoneyFormat.format2(balance) + " " + G.currency
          )
        }
        // Spaces are stripped, so "12 34" becomes "1234".
        val phone = Person.getPersonPhone(customerId).replace(" ", "")
        built.add(SmsItem(customerId, name, phone, content))
      }
    }
    // items is replaced on the UI thread because the adapter reads it there.
    runOnUiThread {
      items.clear()
      items.addAll(built)
      mAdapter.notifyDataSetChanged()
    }

  }

}
