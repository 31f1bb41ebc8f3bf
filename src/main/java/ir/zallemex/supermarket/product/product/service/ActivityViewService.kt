/*
 * Shows one service record from the local database as a read-only screen, with a report summary
 * and a bottom sheet for report, edit and delete. onCreate reads the "service_id" extra and wires
 * the bottom bar, fab and swipe refresh. onResume calls loadService, which rebuilds lytAll from
 * scratch each time, so returning from the edit screen shows fresh values. addReportSection runs
 * inside loadService and relies on unit having been read just before it. The companion functions
 * take a plain Activity so the list screen can reuse them, and deleteService then updates that
 * list or finishes this screen.
 */
package ir.zallemex.supermarket.product.product.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import de.hdodenhof.circleimageview.CircleImageView

import app.adin.supermarket.R

import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.marketer.Permissions
import ir.zallemex.supermarket.product.product.Product
import ir.zallemex.supermarket.report.report_product_person.ActivityReport

import tools.AppUtils
import tools.CursorHelper.Companion.getDouble
import tools.CursorHelper.Companion.getLongOrZero
import tools.CursorHelper.Companion.getString
import tools.ImageLoader
import tools.MoneyFormat
import tools.MoneyFormat.formatLocalized
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.ExpandableLayout
import tools.custom_views.MyImageView
import tools.custom_views.StatusTextView
import tools.custom_views.ViewFactory

class ActivityViewService : ActivityRoot() {

    /**
     * Assigned in onCreate; loadService and addReportSection add every row to it, so they must not
     * run before that assignment.
     */
    lateinit var lytAll: LinearLayout

    /**
     * Stays 0 when the intent has no "service_id" extra, which onCreate treats as a missing
     * service.
     */
    private var serviceId: Long = 0
    /**
     * The service's update time, filled by loadService and passed to ImageLoader together with the
     * "service_" + id image key.
     */
    private var imageTime = 0L
    private var name = ""
    private var unit = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        serviceId = intent.getLongExtra("service_id", 0)

        // The return matters: without it the listeners and permission check below would still run
        // for id 0 after finish().
        if (serviceId == 0L) {
            AppUtils.showStringResToast(R.string.service_not_found)
            finish()
            return

        }


        setTitleText(getString(R.string.service_info))

        setFabTextRes(R.string.ic_lin_edit)
        lytAll = findViewById(R.id.lytAll)


        // Passes a null list item, so a confirmed delete takes the finish() branch of
        // deleteService and closes this screen.
        bottomView.txtRight.setOnClickListener { openSheet(this, it) }

        bottomView.cardView.setOnClickListener {
            openEdit(this, it)
        }
        if (Permissions.isAccessRestricted(
                Permissions.viewService,
                serviceId
            )
        ) denyPermission()

        swipeLayout.setOnRefreshListener {
            refresh(this)
        }

    }

    override fun onResume() {
        super.onResume()

        // Reloading here rather than in onCreate means changes saved in ActivityAddOrEditService
        // are visible when the user comes back.
        loadService()


        ImageLoader().loadImage(this, "service_" + serviceId, imgView2, imageTime)

    }


    fun loadService() {

        // Required because loadService runs on every resume and refresh; without clearing, each
        // call would append a second copy of every row.
        lytAll.removeAllViews()
        unit = ""


        var info = ""
        var infoInVoice = ""
        var fixPrice = 0.0
        var price = 0.0
        var tax = 0.0



        // Filters out soft-deleted rows, so a service removed elsewhere (for example after a sync)
        // gives zero rows and closes the screen with a toast.
        val c = G.database.rawQuery(
            "SELECT * FROM service where remove = 0 AND service_id = " +
                    serviceId, null
        )
        if (c.count == 0) {
            c.close()
            AppUtils.showStringResToast(R.string.service_not_found)
            finish()
            return
        }
        // If more than one row matched, the fields keep the values of the last row read.
        while (c.moveToNext()) {
            name = c.getString("name")

            unit = c.getString("unit")
            fixPrice = c.getDouble("fix_price")
            price = c.getDouble("price")
            tax = c.getDouble("tax")
            info = c.getString(ServiceTable.infoColumn)
            infoInVoice = c.getString("invoice_info")
            // getLongOrZero yields 0 when the update time is missing.
            imageTime = c.getLongOrZero(ServiceTable.updateTimeColumn)


        }
        c.close()
        setImg(MyImageView(activityRef, lytAll, resText = R.string.ic_lin_box).img)


        ImageLoader().loadImage(this, "service_" + serviceId, imgView2, imageTime)


        // Rows are appended to lytAll in call order: name, unit, fixed price, price, the report
        // section, more info, invoice info, then tax.
        run {
            run {

                StatusTextView(
                    activityRef,
                    lytAll,
                    name + "",
                    descText = getString(R.string.service_name)
                )

            }
            run {

                StatusTextView(
                    activityRef,
                    lytAll,
                    unit + "",
                    descText = getString(R.string.count_unit)
                )
            }
            run {


                // Both price labels end with the unit in parentheses after the "each" string, so
                // an empty unit leaves only that word inside the parentheses.
                StatusTextView(
                    activityRef,
                    lytAll,
                    MoneyFormat.format2(fixPrice)
                        .toString() + " " + G.currency,
                    descText = getString(R.string.fix_price) + " (" + getString(R.string.each) + " " + unit + ")"
                )

            }
            run {


                StatusTextView(
                    activityRef,
                    lytAll,
                    formatLocalized(price) + " " + G.currency,
                    descText = getString(R.string.price) + " (" + getString(R.string.each) + " " + unit + ")"
                )

            }
            addReportSection()
            run {


                // max_line = 1000 lets free-text notes span many lines instead of the default
                // limit of StatusTextView.
                StatusTextView(
                    activityRef,
                    lytAll,
                    info + "",
                    descText = getString(R.string.more_info),
                    max_line = 1000
                )

            }
            run {


                StatusTextView(
                    activityRef,
                    lytAll,
                    infoInVoice + "",
                    descText = getString(R.string.invoice_info),
                    max_line = 1000
                )

            }
            run {


                // Tax is stored as a percentage number, so 9.0 is shown as the localized 9
                // followed by " % ".
                StatusTextView(
                    activityRef,
                    lytAll,
                    formatLocalized(tax) + " % ",
                    descText = AppUtils.wrapSmall(getString(R.string.tax))
                )

            }
        }
        Product.showRecordInfo(
            this,
            lytAll,
            "service",
            serviceId
        )
        AppUtils.finalizeLayout(lytAll)
        // Stops the swipe spinner once the layout has been rebuilt, including after the reloads
        // started by refresh.
        swipeLayout.isRefreshing = false
    }


    /**
     * Builds a collapsible report section that sums the input and output columns of every
     * non-removed in_out row for this service. For example, rows (2, 0), (0, 1.5) and (3, 1) give
     * 5 received and 2.5 done, each followed by unit. Tapping the table opens ActivityReport for
     * the same service_id.
     */
    fun addReportSection() {

        val exp = ExpandableLayout(
            this,
            lytAll,
            mString = getString(R.string.report),
            viewMode = true
        )
        val table = TableLayout(this)
        exp.lytBody.addView(table)

        val c = G.database.rawQuery(
            """SELECT input , output from in_out where service_id = ${serviceId} AND remove = 0""",
            null
        )
        var inputTotal: Double = 0.0
        var outPutTotal: Double = 0.0


        while (c.moveToNext()) {
            inputTotal =
                AppUtils.sum(inputTotal, c.getDouble("input"))
            outPutTotal =
                AppUtils.sum(outPutTotal, c.getDouble("output"))
        }
        c.close()

        table.setOnClickListener {


            startActivity(
                Intent(activityRef, ActivityReport::class.java).putExtra(
                    "service_id",
                    serviceId
                )
            )


        }

        ViewFactory.createTableRow(
            this,
            table,
            getString(R.string.get_service),
            formatLocalized(inputTotal) + " " + unit
        )


        ViewFactory.createTableRow(
            this, table, getString(R.string.do_service),
            formatLocalized(outPutTotal) + " " + unit
        )

        ViewFactory.createTextView(
            activityRef,
            table,
            "\n" + getString(R.string.for_view_report_click_me),
            gravity = Gravity.CENTER
        )
        // Runs after all rows are added so the striping covers every row, including the hint text.
        ViewFactory.applyStripedBackground(activityRef, table, false)


    }


    companion object {
        /**
         * Soft-deletes the row instead of erasing it. On the list screen the removed position is
         * looked up in the filtered list before the item leaves both lists, so the index matches
         * what the adapter still displays. Any other caller activity is finished.
         */
        private fun deleteService(
            serviceId: Long,
            activity: Activity,
            di: ActivityListService.ServiceItem?
        ) {


            ServiceTable.setRemoved(
                serviceId,
                true
            )
            AppUtils.showStringResToast(R.string.removed2)

            if (activity is ActivityListService) {
                activity.getAdapter().notifyItemRemoved(
                    activity.getFilteredItems().indexOf(
                        di
                    )
                )
                activity.getItems().remove(di)

                activity.getFilteredItems().remove(di)


            } else activity.finish()
        }

        /**
         * Builds a sheet with report, edit and delete entries; di is the list item when opened
         * from ActivityListService and null when opened from the view screen.
         */
        fun showBottomSheet(
            activity: Activity,
            di: ActivityListService.ServiceItem?,
            serviceId: Long,
            imageTime: Long
        ) {
            val sheetDialog = com.rey.material.app.BottomSheetDialog(activity)
            val v = activity.layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
            val layout = v.findViewById<LinearLayout>(R.id.lytAll)
            val imgView = v.findViewById<CircleImageView>(R.id.imgFab)
            val txtView = v.findViewById<TextView>(R.id.txtFab)

            txtView.text = activity.getText(R.string.ic_lin_box)

            // Clears the image view first so the new load starts from an empty image.
            imgView.setImageBitmap(null)
            ImageLoader().loadImage(activity, "service_" + serviceId, imgView, imageTime)


            AppUtils.createBottomSheetItem(activity, layout,
                activity.getString(R.string.service_inout_report),
                activity.getString(R.string.ic_lin_list),
                work = {
                    activity.startActivity(
                        Intent(
                            activity,
                            ActivityReport::class.java
                        ).putExtra("service_id", serviceId)
                    )
                    sheetDialog.dismiss()
                })


            AppUtils.createBottomSheetItem(activity, layout,
                activity.getString(R.string.edit_service),
                activity.getString(R.string.ic_lin_edit),
                work = {
                    activity.startActivity(
                        Intent(
                            activity,
                            ActivityAddOrEditService::class.java
                        ).putExtra("service_id", serviceId)
                    )
                    sheetDialog.dismiss()


                })
            AppUtils.createBottomSheetItem(activity, layout,
                activity.getString(R.string.delet_service_title),
                activity.getString(R.string.ic_lin_recycle),
                work = {
                    if (Permissions.getAccessLevel(Permissions.editService) == Permissions.addAccessLevel) {
                        AppUtils.showStringResToast(
                            R.string.no_permission
                        )
                        return@createBottomSheetItem

                    }
                    confirmDelete(activity, di, serviceId)


                    sheetDialog.dismiss()


                })

            AppUtils.showBottomSheet(activity, sheetDialog, v)


        }

         /**
          * Asks for confirmation with a red title followed by the service name; "no" does nothing
          * and only "yes" calls deleteService.
          */
         fun confirmDelete(
            activity: Activity,
            di: ActivityListService.ServiceItem?,
            serviceId: Long
        ) {
            PopUps.showPopUp(
                activity,
                title = AppUtils.wrapRedFont(
                    activity.getString(R.string.delet_service_title)
                ) + " : " + ServiceTable.getServiceName(serviceId),
                activity.getString(R.string.delet_service_desc),
                noCallback = fun() {},
                yesCallback = fun() {
                    deleteService(
                        serviceId,
                        activity,
                        di
                    )

                }
            )
        }


    }

    private fun openSheet(activity: ActivityViewService, it: View) {
        showBottomSheet(activity.activityRef, null, serviceId, imageTime)
    }

    private fun openEdit(activity: ActivityViewService, it: View) {
        activity.startActivity(
            Intent(
                activity,
                ActivityAddOrEditService::class.java
            ).putExtra("service_id", serviceId)
        )
    }

    /**
     * The spinner is hidden at once and replaced by the wait animation. loadService runs
     * immediately from local data and again after a successful sync, while the wait animation is
     * hidden whether or not the sync succeeds.
     */
    private fun refresh(activity: ActivityViewService) {
        activity.swipeLayout.isRefreshing = false
        activity.showWaitAnimated()
        G.sync.startSync(
            activity
        ) { isSuccess ->
            activity.hideWaitAnimated()
            if (isSuccess) activity.loadService()


        }

        activity.loadService()
    }
}
