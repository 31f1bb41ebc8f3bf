/*
 * Lists the SMS drafts saved in the extraDate table and reloads them from the database each time
 * the screen resumes. onResume fills arrayAll, and DraftAdapter reads that list for both the row
 * count and each row's content. The adapter is created in onCreate, which runs before the first
 * onResume calls notifyDataSetChanged on it. Each row shows the title and the text, with
 * ActivitySmsDraftMaker's two placeholder tags coloured red, and has copy and open actions. The
 * floating button opens the draft maker.
 */
package ir.zallemex.supermarket.sms

import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import tools.AppUtils
import tools.CursorHelper as CursorJsonExtensions
import tools.DB.ExtraDateTable
import tools.activity.ActivityRoot
import tools.custom_views.MyRecyclerView
import java.util.regex.Pattern

class ActivitySmsDraftList : ActivityRoot() {

    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: DraftAdapter

    /**
     * One row read from extraDate. dataId stays 0 when the data_id column yields no value, because
     * getLongOrZero is used.
     */
    class DraftItem {
        var title = ""
        var value = ""
        var dataId: Long = 0
    }

    /**
     * Shared by onResume, which writes it, and DraftAdapter, which reads it. It is rebuilt in full
     * on every resume.
     */
    val arrayAll = ArrayList<DraftItem>()

    /**
     * The intent carries no sms_draft_id, so ActivitySmsDraftMaker reads draftId 0 and opens in
     * add mode.
     */
    private fun openDraftMaker(v: View): Unit {
        val i = Intent(activityRef, ActivitySmsDraftMaker::class.java)
        startActivity(i)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view_by_fab)

        // تنظیم عنوان صفحه
        setTitleText(getString(R.string.sms_draft))
        setFabTextRes(R.string.ic_lin_plus)

        // راه‌اندازی RecyclerView
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.setLayoutManager(layoutManager)

        // نمایش پیام وقتی آیتمی وجود ندارد
        recyclerView.txtView.text = Html.fromHtml(
            getString(R.string.no_item_found) + "<br>" + AppUtils.wrapSmall(
                getString(R.string.draft_list_desc)
            )
        )

        mAdapter = DraftAdapter()
        recyclerView.adapter = mAdapter

        // تنظیم کلیک روی دکمه‌ی شناور
        bottomView.cardView.setOnClickListener { openDraftMaker(it) }
    }

    /**
     * Reloading here lets a draft saved or edited in another screen show up on return without
     * extra signalling.
     */
    override fun onResume() {
        super.onResume()

        // خواندن پیش‌نویس‌های ذخیره‌شده از دیتابیس
        arrayAll.clear()
        // Only rows whose extra_info equals ExtraDateTable.tableName are drafts. The maker's
        // insert writes that same value.
        val cursor: Cursor = G.database.rawQuery(
            "SELECT * FROM extraDate where extra_info = '${ExtraDateTable.tableName}';",
            null
        )
        while (cursor.moveToNext()) {
            val item = DraftItem()
            // The draft is later opened by data_id, not id. The maker copies id into data_id right
            // after inserting.
            item.dataId = CursorJsonExtensions.getLongOrZero(cursor, "data_id")
            item.title = CursorJsonExtensions.getString(cursor, "title")
            item.value = CursorJsonExtensions.getString(cursor, "value")
            arrayAll.add(item)
        }
        cursor.close()
        // Without this call, the RecyclerView would keep showing the rows from before the list was
        // cleared and refilled.
        mAdapter.notifyDataSetChanged()
    }

    inner class DraftAdapter : RecyclerView.Adapter<DraftAdapter.DraftViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DraftViewHolder {
            val itemView = LayoutInflater.from(activityRef)
                .inflate(R.layout.sms_draft_single, parent, false)
            return DraftViewHolder(itemView)
        }

        /**
         * Reuses the sms_draft_single layout. Its lyt and txtRow parts are hidden, txtDate holds
         * the draft text and txtPay holds the title.
         */
        inner class DraftViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val layoutRoot: LinearLayout
            val contentView: TextView
            val titleView: TextView
            val copyButton: TextView
            val viewButton: TextView

            init {
                // مخفی کردن سطرهای اضافی
                itemView.findViewById<View>(R.id.lyt).visibility = View.GONE
                itemView.findViewById<View>(R.id.txtRow).visibility = View.GONE

                // مقداردهی عناصر
                layoutRoot = itemView.findViewById(R.id.lytRoot)
                contentView = itemView.findViewById(R.id.txtDate)
                titleView = itemView.findViewById(R.id.txtPay)
                copyButton = itemView.findViewById(R.id.txtShare)
                viewButton = itemView.findViewById(R.id.txtSms)

                // تنظیم رفتار نمایش متن
                contentView.setSingleLine(false)
                // Long drafts are cut to five lines in the list. The full text stays in item.value
                // for the copy action.
                contentView.setMaxLines(5)
                titleView.tag = "m"

                // تنظیم متن دکمه‌ی کپی
                copyButton.setText(R.string.ic_lin_copy)

                // استایل ردیف
                AppUtils.applyRowStyle(layoutRoot)
            }
        }

        override fun getItemCount(): Int {
            return arrayAll.size
        }

        override fun onBindViewHolder(holder: DraftViewHolder, position: Int) {
            val item = arrayAll[position]
            // مقداردهی عنوان
            holder.titleView.text = item.title

            // مقداردهی متن با رنگ‌گذاری کلیدواژه‌ها
            val text = item.value
            // The spans are laid on a builder made from the same string the matcher scans, so
            // match offsets line up with span offsets.
            val span = SpannableStringBuilder(text)
            // رنگ‌آمیزی تگ اسم مشتری (قرمز)
            val colorYellow = Pattern.compile(
                ActivitySmsDraftMaker.secondTag.trim(),
                Pattern.CASE_INSENSITIVE
            )
            // Each case-insensitive match of the trimmed tag is coloured. For example, in "سلام
            // اسم_مشتری", only the range covering اسم_مشتری turns red.
            val matcherYellow = colorYellow.matcher(text)
            while (matcherYellow.find()) {
                span.setSpan(
                    ForegroundColorSpan(Color.rgb(255, 0, 0)),
                    matcherYellow.start(),
                    matcherYellow.end(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            // رنگ‌آمیزی تگ بدهی مشتری (قرمز)
            val colorGreen = Pattern.compile(
                ActivitySmsDraftMaker.firstTag.trim(),
                Pattern.CASE_INSENSITIVE
            )
            // Both tags are coloured the same red, whatever the variable names say. The two tags
            // contain no regex metacharacters, so each pattern matches the tag text literally.
            val matcherGreen = colorGreen.matcher(text)
            while (matcherGreen.find()) {
                span.setSpan(
                    ForegroundColorSpan(Color.rgb(255, 0, 0)),
                    matcherGreen.start(),
                    matcherGreen.end(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            holder.contentView.text = span

            // رفتار دکمه‌ی کپی
            holder.copyButton.setOnClickListener { v ->
                AppUtils.copyToClipboard(activityRef, item.value)
                // The clipboard gets the raw item.value, without spans, so the tags are pasted as
                // plain text.
                AppUtils.showStringResToast(R.string.sms_draft_copied)
            }

            // رفتار دکمه‌ی مشاهده
            holder.viewButton.setOnClickListener { v ->
                ActivitySmsDraftView.Companion.open(activityRef, item.dataId)
            }

            // رفتار با کلیک روی کل ردیف
            holder.layoutRoot.setOnClickListener { v ->
                val i = Intent(activityRef, ActivitySmsDraftView::class.java)
                // Opens ActivitySmsDraftView like the view button does, but passes the id under
                // the "sms_draft_id" extra instead of through its companion open.
                i.putExtra("sms_draft_id", item.dataId)
                startActivity(i)
            }
        }
    }
}
