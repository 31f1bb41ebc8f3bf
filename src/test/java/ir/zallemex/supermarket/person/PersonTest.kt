/*
 * Robolectric tests for persons. They cover adding and editing from the home list; the list's type
 * filter, search, sort, free limit and multi-select delete; the person view and its action sheet;
 * and the person groups. addPerson is a top-level helper that drives the add form from the home
 * screen's fab and returns the new id. ReturnTest and PayReceiveTest in this package use it too.
 * Most tests clear the queued login intent before starting a fresh home screen, so that follow and
 * next see only intents from later taps. Two tests render natively and check pixels and drawn
 * rectangles.
 */
package ir.zallemex.supermarket.person

import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.Ui.click
import ir.zallemex.supermarket.Ui.follow
import ir.zallemex.supermarket.Ui.idle
import ir.zallemex.supermarket.Ui.latestDialog
import ir.zallemex.supermarket.Ui.next
import ir.zallemex.supermarket.Ui.nextIntent
import ir.zallemex.supermarket.Ui.start
import ir.zallemex.supermarket.Ui.viewWithText
import ir.zallemex.supermarket.person.buy_sell.add_edit.ActivityAddOrEditBuySell
import ir.zallemex.supermarket.person.group.ActivityAddOrEditPersonGroup
import ir.zallemex.supermarket.person.group.PersonGroupTable
import ir.zallemex.supermarket.person.person.ActivityAddOrEditPerson
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.person.person.Person
import ir.zallemex.supermarket.report.report_all.ActivityChart
import ir.zallemex.supermarket.report.report_product_person.ActivityReport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tools.CursorHelper
import tools.custom_views.MyEditText
import tools.custom_views.StatusTextView
import tools.DB.BaseTable
import tools.depricated.customer.pay.ActivityAddOrEditPayRecive
import tools.my_selector.other.ActivitySelectList

/** Adds a person through the home screen's add button; groupName is picked in the group list. */
fun addPerson(home: ActivityListPerson, name: String, phone: String = "", debt: String = "", groupName: String? = null): Long {
    // The fab opens the add form. Phone and debt are typed even when empty, and a group is chosen
    // only when a name is given, by tapping its row in the select list.
    home.findViewById<View>(R.id.btnFab).performClick()
    val add = follow(home) as ActivityAddOrEditPerson
    add.edtName.setText(name)
    add.edtPhone.setText(phone)
    add.edtDebit.setText(debt)
    if (groupName != null) {
        add.txtGroup.performClick()
        val select = follow(add) as ActivitySelectList
        click(select, groupName)
    }
    add.bottomView.cardView.performClick()
    idle()
    // The form finishes only when the save is accepted, so a refused save fails here rather than
    // in a later check.
    assertTrue(add.isFinishing)
    // Callers use the returned value as the new person's id, so getNextId is read only after the
    // save has been written.
    return Person.getNextId()
}

/** Persons: the home list, the editor, the view with its sheet, and the person groups. */
@RunWith(RobolectricTestRunner::class)
class PersonTest {

    /**
     * Each call starts a new home activity, so lists and totals are read fresh after earlier
     * saves.
     */
    private fun home(): ActivityListPerson = start(ActivityListPerson::class.java)

    /** The labelled row (a StatusTextView) showing the text. */
    private fun row(root: View, text: String): View = Ui.holding<StatusTextView>(root, text)

    /**
     * Counts the rows a query returns. It binds no parameters, so callers splice their values
     * straight into the SQL.
     */
    private fun count(sql: String): Int {
        val c = G.database.rawQuery(sql, null)
        val n = c.count
        c.close()
        return n
    }

    @Test
    fun addAndEditAPerson() {
        Ui.guest()
        // The login choice started the home screen: its intent is taken off the queue.
        start(ActivityListPerson::class.java).let { while (Ui.nextIntent(it) != null) Unit }
        val home = home()
        // An empty name is refused and nothing is written.
        home.findViewById<View>(R.id.btnFab).performClick()
        val empty = follow(home) as ActivityAddOrEditPerson
        empty.bottomView.cardView.performClick()
        idle()
        assertFalse(empty.isFinishing)
        // The person table is still empty, so the refused save wrote no row.
        assertEquals(0, count("SELECT * FROM person"))

        val customer = home.getString(R.string.customer)
        val id = addPerson(home, "Sara", "0912000", "1500", customer)
        assertEquals("Sara", Person.getName(id))
        assertEquals("0912000", Person.getPhone(id))
        // The opening debt is a pay_recive row to the person.
        assertEquals(1, count("SELECT * FROM pay_recive WHERE receiver_id = $id AND amount = 1500.0"))
        val c = G.database.rawQuery("SELECT person_group FROM person WHERE person_id = $id", null)
        c.moveToFirst()
        // The customer group, which the group test shows has id 1, is stored as the text "1#" in
        // person_group.
        assertEquals("1#", CursorHelper.getString(c, "person_group"))
        c.close()

        // The editor is started directly with a person_id extra, skipping the view screen, and
        // must fill its form from the saved row.
        val edit = start(ActivityAddOrEditPerson::class.java, Intent().putExtra("person_id", id))
        assertEquals("Sara", edit.edtName.string)
        // The group label is checked with startsWith, so text after the group name does not fail
        // the check.
        assertTrue(edit.txtGroup.text.startsWith(customer))
        edit.edtName.setText("Sara B")
        edit.edtAddress.setText("Main street")
        edit.bottomView.cardView.performClick()
        idle()
        assertEquals("Sara B", Person.getName(id))
        assertEquals("Main street", Person.getAddress(id))
    }

    @Test
    fun debtsAreShownInTheCurrency() {
        Ui.guest()
        // The login choice started the home screen: its intent is taken off the queue.
        start(ActivityListPerson::class.java).let { while (Ui.nextIntent(it) != null) Unit }
        addPerson(home(), "Sara", debt = "700")
        val home = home()
        // The debt is shown as the number, a space, then G.currency(); for Sara that is "700 "
        // followed by the currency.
        val debt = "700 " + G.currency()
        // txtInfo ends with the total debt, which with only Sara is her 700.
        assertTrue(home.findViewById<TextView>(R.id.txtInfo).text.toString().endsWith(debt))
        // Sara's row, the only one.
        assertTrue(home.recyclerView.findViewById<TextView>(R.id.txtDebit).text.toString().contains(debt))
    }

    @Test
    fun personGroupsAreAddedFromTheGroupList() {
        Ui.guest()
        // The login choice started the home screen: its intent is taken off the queue.
        start(ActivityListPerson::class.java).let { while (Ui.nextIntent(it) != null) Unit }
        val home = home()
        // The two default groups.
        assertEquals(home.getString(R.string.customer), PersonGroupTable.getNameById(1))
        assertEquals(home.getString(R.string.seller), PersonGroupTable.getNameById(2))

        home.findViewById<View>(R.id.btnFab).performClick()
        val add = follow(home) as ActivityAddOrEditPerson
        add.txtGroup.performClick()
        val select = follow(add) as ActivitySelectList
        // The group select list shows its add button, which opens the group editor.
        assertEquals(View.VISIBLE, select.btnAdd.visibility)
        select.btnAdd.performClick()
        val group = follow(select) as ActivityAddOrEditPersonGroup
        group.edtName.setText("Wholesale")
        group.bottomView.cardView.performClick()
        idle()
        // The new group's id is read from nextId after the save, and that id is reused for the
        // edit and the remove.
        val id = PersonGroupTable.nextId
        assertEquals("Wholesale", PersonGroupTable.getNameById(id))

        // Edit fills the form from the table, and renames.
        val edit = start(ActivityAddOrEditPersonGroup::class.java, Intent().putExtra("person_group_id", id))
        assertEquals("Wholesale", edit.edtName.string)
        edit.edtName.setText("Retail")
        edit.bottomView.cardView.performClick()
        idle()
        assertEquals("Retail", PersonGroupTable.getNameById(id))

        // The sheet removes it.
        val again = start(ActivityAddOrEditPersonGroup::class.java, Intent().putExtra("person_group_id", id))
        // On the group editor, txtRight opens its sheet. The remove choice takes effect with no
        // yes step, unlike the person delete.
        again.bottomView.txtRight.performClick()
        click(latestDialog(), again.getString(R.string.remove))
        assertTrue(BaseTable.isRemoved(PersonGroupTable.Name, id))
    }

    /** The sort button, the last button the home screen adds to its search bar. */
    private fun sortButton(home: ActivityListPerson): View {
        // Collects clickable views for the sort icon text found anywhere in the search bar.
        val found = ArrayList<View>()
        fun walk(v: View) {
            if (v is TextView && v.text.toString() == home.getString(R.string.ic_lin_low_heigh)) {
                var c: View? = v
                // The icon's own TextView may not hold the click listener, so the walk climbs to
                // the nearest ancestor that does.
                while (c != null && !c.hasOnClickListeners()) c = c.parent as? View
                if (c != null) found.add(c)
            }
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(home.searchBar)
        // The last match is returned; with no match at all, last() throws NoSuchElementException.
        return found.last()
    }

    /**
     * Names in the order the home list currently filters and sorts them.
     */
    private fun names(home: ActivityListPerson) = home.getFilteredPersons().map { it.name }

    @Test
    fun theHomeListFiltersSearchesSortsAndDeletes() {
        Ui.guest()
        // The login choice started the home screen: its intent is taken off the queue.
        start(ActivityListPerson::class.java).let { while (Ui.nextIntent(it) != null) Unit }
        var home = home()
        addPerson(home, "Bahram", debt = "300", groupName = home.getString(R.string.seller))
        addPerson(home, "Azar", debt = "100", groupName = home.getString(R.string.customer))
        for (name in listOf("Cyrus", "Dara", "Elham")) addPerson(home, name)

        home = home()
        assertEquals(5, home.getFilteredPersons().size)
        val info = home.findViewById<TextView>(R.id.txtInfo).text.toString()
        // txtInfo holds the total debt: Bahram's 300 plus Azar's 100 gives 400, since the other
        // three were added with no debt.
        assertTrue(info, info.contains("400"))
        // txtInfo2 carries the person count, 5.
        assertTrue(home.findViewById<TextView>(R.id.txtInfo2).text.toString().contains("5"))

        // The type labels filter by group: customer leaves only Azar and seller only Bahram. "All"
        // clears the filter before the search.
        click(home, home.getString(R.string.customer))
        assertEquals(listOf("Azar"), names(home))
        click(home, home.getString(R.string.seller))
        assertEquals(listOf("Bahram"), names(home))
        click(home, home.getString(R.string.all))
        // The search matches regardless of case, since "aza" finds "Azar".
        home.searchBar.editText.setText("aza")
        assertEquals(listOf("Azar"), names(home))
        home.searchBar.editText.setText("")

        sortButton(home).performClick()
        click(latestDialog(), home.getString(R.string.alphabet))
        idle()
        // Alphabet order sorts the names A to E, whatever order they were added in.
        assertEquals(listOf("Azar", "Bahram", "Cyrus", "Dara", "Elham"), names(home))
        sortButton(home).performClick()
        click(latestDialog(), home.getString(R.string.most_debt))
        idle()
        // Most debt puts Bahram's 300 before Azar's 100. Only the first two places are checked,
        // since the other three have no debt.
        assertEquals(listOf("Bahram", "Azar"), names(home).take(2))

        // The free limit: a sixth person is refused.
        home.findViewById<View>(R.id.btnFab).performClick()
        // next(home) is null, so the fab started no activity.
        assertNull(next(home))

        // Long press selects, a tap adds another, the bin removes the selected persons.
        var row: View? = viewWithText(home.recyclerView, "Cyrus")
        // Climbs from the name's text view to the long-clickable row that holds it.
        while (row != null && !row.isLongClickable) row = row.parent as? View
        row!!.performLongClick()
        idle(2)
        click(home.recyclerView, "Dara")
        // The bin is found by its icon text inside the multi-select button bar, and yes confirms
        // the delete.
        click(home.findViewById<View>(R.id.lytBtnInMultiSelectMode), home.getString(R.string.ic_lin_recycle))
        click(latestDialog(), home.getString(R.string.yes))
        idle()
        assertFalse(names(home).contains("Cyrus") || names(home).contains("Dara"))
        // Three of the five remain in Person.getAllPersons as well as in the filtered list.
        assertEquals(3, Person.getAllPersons().size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSortMarkIsSeenOnTheSearchBar() {
        Ui.guest()
        val home = home()
        val mark = sortButton(home)
        val screen = Ui.screen(mark)
        val at = Ui.drawnAt(mark)
        // Every pixel of the button's drawn area is read row by row: index i gives column i %
        // width and row i / width. Each colour becomes a brightness from weights 299, 587 and 114
        // out of 1000, so white gives 255 and black 0.
        val brightness = (0 until mark.width * mark.height).map { i ->
            val c = screen.getPixel(at.left + i % mark.width, at.top + i / mark.width)
            (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
        }
        // The mark's strokes stand apart from the bar behind them.
        assertTrue(brightness.max() - brightness.min() > 100)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theSelectionMarkCoversTheChosenLabelOnly() {
        Ui.guest()
        val home = home()
        val selector = home.personTypeSelector
        // Takes one label per child of lytAll, in layout order, so a label's index matches
        // currentSelectedItem.
        val labels = (0 until selector.lytAll.childCount).map { selector.lytAll.getChildAt(it).findViewById<TextView>(R.id.txt) }
        // At first show "All" is chosen; then each label is tapped in turn.
        for (tapped in listOf(null) + labels) {
            if (tapped != null) click(selector, tapped.text.toString())
            idle(2)
            val mark = Ui.drawnAt(selector.txtCircle)
            val chosen = labels[selector.currentSelectedItem]
            // The mark's drawn rectangle must contain the chosen label's rectangle, and must not
            // meet any other label's.
            assertTrue("${chosen.text} is not under the mark", mark.contains(Ui.drawnAt(chosen)))
            for (other in labels - chosen) assertFalse("the mark covers ${other.text}", Rect.intersects(mark, Ui.drawnAt(other)))
        }
    }

    /**
     * Set by openSara, so a test can read the id of the person it opened.
     */
    private var saraId = 0L

    /** Sara, with the phone 0912000 and the debt if given, opened from her row on home. */
    private fun openSara(debt: String = ""): ActivityViewPerson {
        // Clears the queued login intent, adds Sara from one home screen, then taps her row on a
        // fresh one and follows the view it starts.
        Ui.guest()
        // The login choice started the home screen: its intent is taken off the queue.
        start(ActivityListPerson::class.java).let { while (Ui.nextIntent(it) != null) Unit }
        saraId = addPerson(home(), "Sara", "0912000", debt)
        val home = home()
        click(home, "Sara")
        return follow(home) as ActivityViewPerson
    }

    @Test
    fun viewAPersonAndItsActionSheet() {
        val view = openSara()
        val id = saraId
        val root = view.window.decorView
        assertNotNull(viewWithText(root, "0912000"))
        click(row(root, "0912000"), view.getString(R.string.ic_lin_phone))
        // The phone icon in Sara's phone row starts a dial intent, while the email icon opens a
        // message dialog instead.
        assertEquals(Intent.ACTION_DIAL, nextIntent(view)!!.action)
        click(row(root, "0912000"), view.getString(R.string.ic_email))
        assertTrue(latestDialog().isShowing)
        latestDialog().dismiss()
        // The report link's text starts with a line break, so the text to match is built the same
        // way.
        click(view, "\n" + view.getString(R.string.for_view_report_click_me))
        assertEquals(ActivityReport::class.java.name, next(view))

        // The sheet starts the person's new sell, receive, pay and edit.
        fun sheet(item: Int): Intent {
            view.bottomView.txtRight.performClick()
            click(latestDialog(), view.getString(item))
            return nextIntent(view)!!
        }
        sheet(R.string.new_sell).let {
            assertEquals(ActivityAddOrEditBuySell::class.java.name, it.component!!.className)
            // The sell is started with Sara as buyer, the receive with her as payer and the pay
            // with her as receiver, each by id extra.
            assertEquals(id, it.getLongExtra("buyer_id", 0))
        }
        sheet(R.string.new_recive).let {
            assertEquals(ActivityAddOrEditPayRecive::class.java.name, it.component!!.className)
            assertEquals(id, it.getLongExtra("payer_id", 0))
        }
        assertEquals(id, sheet(R.string.new_pay).getLongExtra("receiver_id", 0))
        assertEquals(ActivityAddOrEditPerson::class.java.name, sheet(R.string.edit).component!!.className)
        assertEquals(ActivityChart::class.java.name, sheet(R.string.person_chart).component!!.className)

        // The delete choices: the person goes and the screen closes.
        view.bottomView.txtRight.performClick()
        // The delete takes three taps: the delete choice, then delete_person in the next dialog,
        // then yes.
        click(latestDialog(), view.getString(R.string.delet_person_group))
        click(latestDialog(), view.getString(R.string.delete_person))
        click(latestDialog(), view.getString(R.string.yes))
        idle()
        assertFalse(Person.hasPerson(id))
        assertTrue(view.isFinishing)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDebtMessageReadsBeforeItIsSent() {
        val view = openSara("290")
        click(row(view.window.decorView, "0912000"), view.getString(R.string.ic_email))
        val popup = latestDialog()
        val message = popup.findViewById<MyEditText>(R.id.edt).editText
        // The message is filled with Sara's debt of 290.
        assertTrue(message.text.contains("290"))
        // Checks with Ui.assertReads the popup's title, its message and its yes button, drawn with
        // native graphics.
        for (text in listOf(popup.findViewById(R.id.txtTitle), message, popup.findViewById<TextView>(R.id.txtYes))) Ui.assertReads(text)
    }
}
