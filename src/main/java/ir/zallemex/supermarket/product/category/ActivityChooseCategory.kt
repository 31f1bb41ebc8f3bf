/*
 * Lets the user pick one primary and, optionally, one secondary product category from
 * ProductCategoryStore, drawn as coloured tags in two flex views built in code. Tapping a primary
 * pins it alone with a cross icon and loads its subgroups, and tapping a subgroup toggles a single
 * tick; primaryGroupId and secondaryGroupId record the choice, and 0 means nothing is chosen. The
 * search box filters whichever level is still open against the lists last read from the store.
 * Popups add, rename and delete groups in the store and then redraw the tags. The done button puts
 * both ids in the result intent, finishes, and passes them to the callback that launch stored.
 */
package ir.zallemex.supermarket.product.category

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import tools.AppUtils
import tools.PopUps
import tools.activity.ActivityRoot
import tools.custom_views.ActionButton
import tools.custom_views.MyEditText
import tools.custom_views.MyFlexView
import tools.custom_views.ViewFactory

/**
 * Activity for choosing a product category (primary and secondary group).
 *
 * Displays:
 * - Primary groups (lytMain)
 * - Secondary groups (lytSub)
 */
class ActivityChooseCategory : ActivityRoot() {

    // region Properties

    lateinit var lytMain: MyFlexView
    /**
     * Secondary-group container; its add button is kept in subBtn so it can be hidden when no
     * primary is chosen.
     */
    lateinit var lytSub: MyFlexView

    /**
     * 0 while no primary is chosen. Search filters primaries, and the subgroup popup refuses to
     * add, until this is non-zero.
     */
    private var primaryGroupId: Long = 0
    /**
     * 0 while no subgroup is ticked; set by tapping a secondary tag or by addSecondaryTag with
     * selected set to true.
     */
    private var secondaryGroupId: Long = 0

    /**
     * Set when loadSecondaryGroups finds no subgroups and shows its placeholder label; the add
     * popup clears that label and this flag before it adds the first subgroup.
     */
    private var noSecondaryFound = false

    /**
     * Last list read by loadPrimaryGroups. Search filters this in memory, so it must be assigned
     * before the first text change, which the loadPrimaryGroups call in onCreate ensures.
     */
    lateinit var arrayPrimary: ArrayList<ProductCategoryStore.CategoryItem>
    /**
     * Assigned only by loadSecondaryGroups; search reads it only once a primary is chosen, and by
     * then it has been loaded.
     */
    lateinit var arraySecondary: ArrayList<ProductCategoryStore.CategoryItem>

    /**
     * True while the search text is non-empty; a secondary tap during a search also pins that
     * tag's parent primary in lytMain.
     */
    private var searchActive = false
    /**
     * Read from the "selectMode" extra; here it only picks the fab icon.
     */
    private var selectMode = false

    lateinit var subBtn: View

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_bottom_view)

        selectMode = intent.getBooleanExtra("selectMode", false)
        setTitleText(getString(R.string.create_and_select_group))

        disableSwipe()

        val txtSearch = findViewById<EditText>(R.id.edtSearch)
        val lytIn = findViewById<LinearLayout>(R.id.lytAll)
        txtSearch.hint = getString(R.string.search_in_groups)

        // Both containers are appended to lytAll in this order, so primaries sit above
        // secondaries.
        lytMain = MyFlexView(this)
        lytSub = MyFlexView(this)

        lytIn.addView(lytMain)
        lytIn.addView(lytSub)

        searchActive = false
        lytMain.setHintAndDescText(getString(R.string.no_primary_group_found))
        lytMain.setDesc(getString(R.string.primary_groups))
        lytSub.setDesc(getString(R.string.sub_groups))

        // Opens the add popup in mode 1, which creates a top-level group.
        lytMain.addButton(
            getString(R.string.new_primary_group),
            R.string.ic_lin_plus
        ) { v -> onNewPrimaryClick(this, v) }

        // Opens the add popup in mode 2, which needs a chosen primary.
        subBtn = lytSub.addButton(
            getString(R.string.new_secoundry_group),
            R.string.ic_lin_plus
        ) { v -> onNewSecondaryClick(this, v) }

        // The fab ends the screen with the current choice through onDoneClick.
        findViewById<View>(R.id.fab).setOnClickListener { v -> onDoneClick(this, v) }

        // Search implementation for groups
        txtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Matching is a case-sensitive substring test: "Dai" matches "Dairy" but not "dairy".
            // An empty query restores the unfiltered list of the level still open. When both ids
            // are set, neither branch runs and nothing changes.
            override fun afterTextChanged(s: Editable) {
                searchActive = false
                val query = txtSearch.text.toString()

                if (query.isEmpty()) {
                    if (primaryGroupId == 0L) loadPrimaryGroups()
                    else if (secondaryGroupId == 0L) loadSecondaryGroups(0)
                    return
                }

                searchActive = true

                // Only one level is filtered: primaries while none is chosen, otherwise subgroups
                // while none is ticked.
                if (primaryGroupId == 0L) {
                    lytMain.clearItems()
                    for (item in arrayPrimary) {
                        if (item.name.contains(query)) {
                            addPrimaryTag(item.id, item.name)
                        }
                    }
                } else if (secondaryGroupId == 0L) {
                    lytSub.clearItems()
                    for (item in arraySecondary) {
                        if (item.name.contains(query)) {
                            // Search results are always added unticked.
                            addSecondaryTag(item.id, item.parentId, item.name, false)
                        }
                    }
                }
            }
        })

        // Select mode shows a filter icon on the fab; otherwise it shows a save icon.
        if (selectMode) {
            setFabTextRes(R.string.ic_lin_filter)
        } else {
            setFabTextRes(R.string.ic_lin_save)
        }

        setTitleText(getString(R.string.select_group))
        loadPrimaryGroups()

        AppUtils.showKeyboard(this)
    }

    override fun onResume() {
        super.onResume()

        // This runs after onCreate and on every return to the foreground. Each time, both ids are
        // overwritten from the intent extras, or kept as they are when the extras are absent.
        primaryGroupId = intent.getLongExtra("selectedPrimaryGroup", primaryGroupId)
        secondaryGroupId = intent.getLongExtra("selectedSecondaryGroup", secondaryGroupId)

        // A known primary is pinned as the only tag, with a cross that clears both levels. Its
        // subgroups are then loaded with secondaryGroupId ticked.
        if (primaryGroupId > 0) {
            lytMain.clearItems()
            addPrimaryTag(primaryGroupId, ProductCategoryStore.getName(primaryGroupId))

            lytMain.getChildAt(0).findViewById<View>(R.id.txtIcon).visibility = View.VISIBLE
            (lytMain.getChildAt(0).findViewById<View>(R.id.txtIcon) as TextView).text = getString(R.string.ic_lin_small_cross)
            lytMain.getChildAt(0).findViewById<View>(R.id.txtIcon).setOnClickListener { v -> onResetSecondaryClick(this, v) }

            loadSecondaryGroups(secondaryGroupId)
        }

        // Hidden on every resume.
        findViewById<View>(R.id.txtRight).visibility = View.GONE
    }

    // endregion

    // region Group management

    fun loadPrimaryGroups() {
        // Resetting the id here makes search and the subgroup popup treat the screen as having no
        // primary; the callers that reset the screen also zero secondaryGroupId.
        primaryGroupId = 0
        lytMain.clearItems()

        // Re-reading the store here lets search see groups that were just added or deleted.
        arrayPrimary = ProductCategoryStore.getTopCategories()

        for (item in arrayPrimary) {
            addPrimaryTag(item.id, item.name)
        }

        // With no primaries, a label is shown instead of tags.
        if (lytMain.getFlex().childCount < 1) {
            lytMain.addItem(
                ViewFactory.createLabelView(this, getString(R.string.no_primary_group_found))
            )
        }

        // Until a primary is chosen, the subgroup area shows only a prompt, and its clear button
        // is hidden.
        lytSub.clearItems()
        lytSub.addItem(ViewFactory.createLabelView(this, getString(R.string.select_primary_group)))
        lytSub.getClearBtn().visibility = View.GONE
    }

    /**
     * Shows the subgroups of the current primaryGroupId. A tag whose id equals selectedId is
     * ticked, and addSecondaryTag then records that id. For example, with selectedId 7 and
     * subgroups 5, 7 and 9, only 7 is ticked and secondaryGroupId becomes 7. With selectedId 0 no
     * tag is ticked, and secondaryGroupId is not changed here.
     */
    fun loadSecondaryGroups(selectedId: Long) {
        lytSub.clearItems()
        // Shown again because a primary is now chosen; onResetPrimaryClick hides it.
        subBtn.visibility = View.VISIBLE

        arraySecondary = ProductCategoryStore.getSubcategories(primaryGroupId)

        for (item in arraySecondary) {
            if (selectedId > 0 && item.id == selectedId) {
                addSecondaryTag(item.id, primaryGroupId, item.name, true)
            } else {
                addSecondaryTag(item.id, primaryGroupId, item.name, false)
            }
        }

        // Every "$" in the placeholder text is replaced by the primary's name. The flag lets the
        // add popup clear this label later.
        if (lytSub.getFlex().childCount == 0) {
            lytSub.addView(
                ViewFactory.createLabelView(
                    this,
                    getString(R.string.no_secondary_group_found)
                        .replace("\$", ProductCategoryStore.getName(primaryGroupId), false)
                )
            )
            noSecondaryFound = true
        }
    }

    private fun onNewPrimaryClick(context: ActivityChooseCategory, view: View) {
        context.showAddGroupPopup(1)
    }

    private fun onNewSecondaryClick(context: ActivityChooseCategory, view: View) {
        context.showAddGroupPopup(2)
    }

    /**
     * Both ids go into the result intent, with 0 for a level not chosen, and the activity
     * finishes. Then the stored callback runs. selectWork is lateinit, so launch must have run in
     * this process before done is pressed.
     */
    private fun onDoneClick(context: ActivityChooseCategory, view: View) {
        val intent = Intent()
        intent.putExtra("primaryGroupID", context.primaryGroupId)
        intent.putExtra("secondaryGroupID", context.secondaryGroupId)
        context.setResult(android.app.Activity.RESULT_OK, intent)
        context.finish()
        selectWork(context.primaryGroupId, context.secondaryGroupId)
    }

    /**
     * Reloads primaries, shows the prompt under subgroups, and zeroes both ids. Unlike
     * onResetPrimaryClick, it does not change subBtn visibility.
     */
    private fun onResetSecondaryClick(context: ActivityChooseCategory, view: View) {
        context.loadPrimaryGroups()
        context.lytSub.clearItems()
        context.lytSub.addItem(
            ViewFactory.createLabelView(context, context.getString(R.string.select_primary_group))
        )
        context.primaryGroupId = 0
        context.secondaryGroupId = 0
    }

    /**
     * Each subgroup is its own inflated tag_view with a hidden icon. A tap toggles the tick, and a
     * long press opens the options popup at level 2.
     */
    fun addSecondaryTag(id: Long, parentId: Long, name: String, selected: Boolean) {
        val itemBox = layoutInflater.inflate(R.layout.tag_view, null)
        val txt = itemBox.findViewById<TextView>(R.id.txt)
        val txtIcon = itemBox.findViewById<TextView>(R.id.txtIcon)

        txt.text = name
        txtIcon.visibility = View.GONE

        // The lyt background in tag_view must be a GradientDrawable for this cast and recolouring
        // to work.
        val itemShape = itemBox.findViewById<View>(R.id.lyt).background as GradientDrawable
        itemShape.setColor(ContextCompat.getColor(this, R.color.secondary_tag))

        itemBox.setOnClickListener { v ->
            onSecondaryTagClick(txtIcon, this, id, itemBox, parentId, v)
        }

        if (selected) {
            secondaryGroupId = id
            // Called before this tag is added, so it hides the ticks on the tags already shown and
            // leaves at most this one ticked.
            clearSecondaryIcons()
            txtIcon.visibility = View.VISIBLE
            txtIcon.text = getText(R.string.ic_lin_tick)
        }

        itemBox.setOnLongClickListener { v ->
            onSecondaryTagLongClick(this, itemBox, id, v)
        }

        AppUtils.applyStyle(itemBox as ViewGroup)
        lytSub.addItem(itemBox)
    }

    private fun onSecondaryTagClick(
        txtIcon: TextView,
        context: ActivityChooseCategory,
        id: Long,
        itemBox: View,
        parentId: Long,
        v: View
    ) {
        // The icon's visibility is the toggle state. A hidden icon means this tap ticks the tag,
        // records its id and clears the others. A visible icon means the tag is unticked and
        // secondaryGroupId goes back to 0.
        if (txtIcon.visibility == View.GONE) {
            context.secondaryGroupId = id
            context.clearSecondaryIcons()
            txtIcon.tag = "icon"
            txtIcon.visibility = View.VISIBLE
            txtIcon.text = getText(R.string.ic_lin_tick)
        } else if (txtIcon.visibility == View.VISIBLE) {
            context.secondaryGroupId = 0
            context.clearSecondaryIcons()
            txtIcon.visibility = View.GONE
        }

        // Subgroups are filtered only once a primary is chosen. Here the tapped tag's parent
        // becomes the only primary tag, and primaryGroupId is set to it, with a cross that calls
        // onResetPrimaryClick.
        if (context.searchActive) {
            context.lytMain.clearItems()
            val tagId = parentId
            context.addPrimaryTag(tagId, ProductCategoryStore.getName(tagId))
            context.primaryGroupId = parentId

            context.lytMain.getChildAt(0).findViewById<View>(R.id.txtIcon).visibility = View.VISIBLE
            (context.lytMain.getChildAt(0).findViewById<View>(R.id.txtIcon) as TextView).text = context.getText(R.string.ic_lin_small_cross)
            context.lytMain.getChildAt(0).findViewById<View>(R.id.txtIcon).setOnClickListener { v -> onResetPrimaryClick(context, v) }
        }
    }

    private fun onSecondaryTagLongClick(
        context: ActivityChooseCategory,
        itemBox: View,
        id: Long,
        v: View
    ): Boolean {
        // Level 2 tells the options and delete steps that this is a subgroup.
        context.showGroupOptions(itemBox, id, 2)
        return false
    }

    /**
     * Hides the icon in every child of the subgroup flex, so each child is expected to contain a
     * txtIcon view.
     */
    fun clearSecondaryIcons() {
        for (i in 0 until lytSub.getFlex().childCount) {
            lytSub.getFlex().getChildAt(i).findViewById<View>(R.id.txtIcon).visibility = View.GONE
        }
    }

    /**
     * Builds a primary tag the same way as a subgroup tag, in the primary colour and never
     * pre-ticked. A tap pins it, and a long press opens the options popup at level 1.
     */
    fun addPrimaryTag(id: Long, name: String) {
        val itemBox = layoutInflater.inflate(R.layout.tag_view, null)
        val txt = itemBox.findViewById<TextView>(R.id.txt)
        val txtIcon = itemBox.findViewById<TextView>(R.id.txtIcon)

        txt.text = name
        txtIcon.visibility = View.GONE

        val itemShape = itemBox.findViewById<View>(R.id.lyt).background as GradientDrawable
        itemShape.setColor(ContextCompat.getColor(this, R.color.primary_tag))

        itemBox.setOnClickListener { v ->
            onPrimaryTagClick(this, id, itemBox, txtIcon, v)
        }

        itemBox.setOnLongClickListener { v ->
            onPrimaryTagLongClick(this, itemBox, id, v)
        }

        AppUtils.applyStyle(itemBox as ViewGroup)
        lytMain.addItem(itemBox)
    }

    /**
     * The tapped tag becomes the only child of lytMain, and its icon turns into a cross that
     * resets the choice. Its subgroups are then loaded with none ticked.
     */
    private fun onPrimaryTagClick(
        context: ActivityChooseCategory,
        id: Long,
        itemBox: View,
        txtIcon: TextView,
        v: View
    ) {
        context.primaryGroupId = id
        context.lytMain.clearItems()
        context.lytMain.addItem(itemBox)

        txtIcon.visibility = View.VISIBLE
        txtIcon.text = context.getText(R.string.ic_lin_small_cross)
        txtIcon.tag = "icon"
        txtIcon.setOnClickListener { v -> onResetPrimaryClick(this, v) }

        context.loadSecondaryGroups(0)
    }

    private fun onPrimaryTagLongClick(
        context: ActivityChooseCategory,
        itemBox: View,
        id: Long,
        v: View
    ): Boolean {
        // Level 1 marks a top-level group for the options and delete steps.
        context.showGroupOptions(itemBox, id, 1)
        return false
    }

    /**
     * Reloads primaries, hides the subgroup add button so no subgroup can be added without a
     * parent, puts back the prompt and zeroes both ids.
     */
    private fun onResetPrimaryClick(context: ActivityChooseCategory, v: View) {
        context.loadPrimaryGroups()
        context.subBtn.visibility = View.GONE

        context.lytSub.clearItems()
        context.lytSub.addView(
            ViewFactory.createLabelView(context, context.getString(R.string.select_primary_group))
        )

        context.primaryGroupId = 0
        context.secondaryGroupId = 0
    }

    // endregion

    // region Dialogs

    fun showAddGroupPopup(mode: Int) {
        // Mode 2 needs a parent, so without one only a toast is shown and no popup opens.
        if (mode == 2 && primaryGroupId == 0L) {
            AppUtils.showStringResToast(R.string.select_primary_group)
            return
        }

        val popupView = layoutInflater.inflate(R.layout.popup_empty, null)
        val popupDialog = PopUps.createDialog(this, popupView)
        popupView.findViewById<TextView>(R.id.txtFab).text = getText(R.string.ic_lin_group)

        // The dialog is shown only while the activity is not finishing, since showing a dialog for
        // a finishing activity can fail.
        if (!isFinishing) popupDialog.show()

        val lytIn = popupView.findViewById<LinearLayout>(R.id.lytAll)
        popupView.findViewById<View>(R.id.txtTitle).visibility = View.GONE
        popupView.findViewById<View>(R.id.txtDesc).visibility = View.GONE
        lytIn.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        // For a mode other than 1 or 2, the hint is empty and saving a non-empty name only closes
        // the popup.
        val hint = when (mode) {
            1 -> getString(R.string.enter_primary_group_name)
            2 -> getString(R.string.enter_sub_group_name)
            else -> ""
        }

        val edtName = MyEditText(getActivityRef(), lytIn, hintDescText = hint)

        // On an empty name, an existing name or a missing parent, the popup stays open with an
        // error. Only a successful add closes it. Duplicates are checked by name, parent id (0 for
        // top level) and level.
        ActionButton(getActivityRef(), lytIn, mString = getString(R.string.save)) {
            val value = edtName.string

            if (value.isEmpty()) {
                edtName.showErrorRes(R.string.name_empty)
                return@ActionButton
            }

            if (mode == 1) {
                if (ProductCategoryStore.hasCategory(value, 0, 1)) {
                    AppUtils.showStringResToast(R.string.this_group_exist)
                    return@ActionButton
                }
                ProductCategoryStore.addTopCategory(value)
                loadPrimaryGroups()

            } else if (mode == 2) {
                // The parent is checked again when saving, because it may have been reset since
                // the popup opened.
                if (primaryGroupId == 0L) {
                    AppUtils.showStringResToast(R.string.primary_group_not_selected)
                    return@ActionButton
                }
                if (ProductCategoryStore.hasCategory(value, primaryGroupId, 2)) {
                    AppUtils.showStringResToast(R.string.sub_group_exist)
                    return@ActionButton
                }
                // Clears the "none found" label before the first real subgroup is added.
                if (noSecondaryFound) {
                    lytSub.clearItems()
                    noSecondaryFound = false
                }
                ProductCategoryStore.addSubcategory(primaryGroupId, value)
                // The reload ticks nothing, and secondaryGroupId keeps its value.
                loadSecondaryGroups(0)
            }
            popupDialog.dismiss()
        }

        AppUtils.applyStyle(popupView as ViewGroup)
    }

    /**
     * Both options close this popup after they open their next step. The level is passed through
     * so the delete step knows which tier it is removing.
     */
    fun showGroupOptions(itemBox: View, id: Long, level: Int) {
        val popupView = layoutInflater.inflate(R.layout.popup_empty, null)
        val popupDialog = PopUps.createDialog(this, popupView)
        popupView.findViewById<TextView>(R.id.txtFab).text = getText(R.string.ic_lin_settings)

        if (!isFinishing) popupDialog.show()

        val lytIn = popupView.findViewById<LinearLayout>(R.id.lytAll)
        popupView.findViewById<View>(R.id.txtTitle).visibility = View.GONE
        popupView.findViewById<View>(R.id.txtDesc).visibility = View.GONE

        AppUtils.addOptionItem(
            getActivityRef(), lytIn,
            getString(R.string.edit_name),
            getString(R.string.ic_lin_edit)
        ) {
            showEditGroupName(itemBox, id)
            popupDialog.dismiss()
        }

        AppUtils.addOptionItem(
            getActivityRef(), lytIn,
            getString(R.string.delete_group),
            getString(R.string.ic_lin_recycle)
        ) {
            confirmRemoveGroup(itemBox, id, level)
            popupDialog.dismiss()
        }

        AppUtils.applyStyle(popupView as ViewGroup)
    }

    /**
     * The field is pre-filled with the tag's current text. A save renames the group in the store
     * and updates only this tag's text, without reloading the lists.
     */
    fun showEditGroupName(itemBox: View, id: Long) {
        val txt = itemBox.findViewById<TextView>(R.id.txt)

        val popupView = layoutInflater.inflate(R.layout.popup_empty, null)
        val popupDialog = PopUps.createDialog(this, popupView)
        popupView.findViewById<TextView>(R.id.txtFab).text = getText(R.string.ic_lin_edit)

        val lytIn = popupView.findViewById<LinearLayout>(R.id.lytAll)
        popupView.findViewById<View>(R.id.txtTitle).visibility = View.GONE
        popupView.findViewById<View>(R.id.txtDesc).visibility = View.GONE
        lytIn.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

        if (!isFinishing) popupDialog.show()

        val edtName = MyEditText(
            getActivityRef(),
            lytIn,
            txt.text.toString(),
            getString(R.string.enter_group_name)
        )

        ActionButton(getActivityRef(), lytIn, mString = getString(R.string.save)) {
            val value = edtName.string

            // An empty name shows a message and leaves the popup open.
            if (value.isEmpty()) {
                AppUtils.showMessage(getString(R.string.lenght_zero))
                return@ActionButton
            }

            ProductCategoryStore.rename(id, value)
            txt.text = value
            popupDialog.dismiss()
        }

        AppUtils.applyStyle(popupView as ViewGroup)
    }

    /**
     * The title joins the label and the group name with "-". For example, level 1 with a group
     * named "Dairy" gives the remove-primary text, then "-Dairy". Any other level gets an empty
     * title and description.
     */
    fun confirmRemoveGroup(itemBox: View, id: Long, level: Int) {
        val title: String
        val description: String

        if (level == 1) {
            title = getString(R.string.remove_primary_group) + "-" + ProductCategoryStore.getName(id)
            description = getString(R.string.do_you_want_remove_primay_group)
        } else if (level == 2) {
            title = getString(R.string.remove_sub_group) + "-" + ProductCategoryStore.getName(id)
            description = getString(R.string.do_you_want_remove_sub_group)
        } else {
            title = ""
            description = ""
        }

        PopUps.showPopUpWithDefaults(
            getActivityRef(),
            title,
            description,
            getString(R.string.yes),
            getString(R.string.no)
        ) {
            // The group is deleted only when the user confirms.
            onGroupRemoveConfirmed(id, level, this, itemBox)
        }
    }

    private fun onGroupRemoveConfirmed(
        id: Long,
        level: Int,
        context: ActivityChooseCategory,
        itemBox: View
    ) {
        // The store is changed first, and the reloads below then read the list without the deleted
        // group.
        ProductCategoryStore.deleteCategory(id)

        // Removing a primary clears the subgroup area and rebuilds the primary list.
        // loadPrimaryGroups also resets primaryGroupId, and the ticked subgroup is dropped.
        if (level == 1) {
            context.lytSub.clearItems()
            context.lytMain.removeView(itemBox)
            context.loadPrimaryGroups()
            context.secondaryGroupId = 0

            if (context.primaryGroupId == id) {
                context.primaryGroupId = 0
            }
        } else if (level == 2) {
            context.lytSub.removeView(itemBox)
            // The reload re-reads the subgroups of the current primary and keeps the ticked one.
            context.loadSecondaryGroups(context.secondaryGroupId)

            // A deleted subgroup that was ticked is no longer in the reloaded list, so its id is
            // cleared here.
            if (context.secondaryGroupId == id) {
                context.secondaryGroupId = 0
            }
        }
    }

    // endregion

    // region Companion: Launcher

    companion object Launcher {

        /**
         * Held in the companion, so only one callback exists at a time. Each launch replaces the
         * previous one, and onDoneClick calls it.
         */
        private lateinit var selectWork: (primaryId: Long, secondaryId: Long) -> Unit

        /**
         * Launches the category choosing activity.
         *
         * @param activity Calling activity
         * @param productId Product ID
         * @param selectMode Whether to use selection mode
         * @param work Callback executed with the result
         */
        fun launch(activity: Activity, productId: Long = 0, selectMode: Boolean = false, work: (primaryId: Long, secondaryId: Long) -> Unit) {
            // Stored before the activity starts, so it is set by the time done can be pressed.
            selectWork = work

            val i = Intent(activity, ActivityChooseCategory::class.java)
            // Extras passed to the new screen are "product_id" and "selectMode".
            i.putExtra("product_id", productId)
            i.putExtra("selectMode", selectMode)
            // Started with startActivity, so the chosen ids reach the caller through the stored
            // callback.
            activity.startActivity(i)
        }
    }

    // endregion
}
