package ir.zallemex.supermarket.product

import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.product.ActivityAddOrEditProductNormal
import ir.zallemex.supermarket.product.product.ActivityListProduct
import ir.zallemex.supermarket.product.product.Product

/** Steps the product tests share: the Inventory tab's list and a product added through its editor. */
object ProductSteps {
    /** Whether some text view on the screen contains the text. */
    fun shows(activity: android.app.Activity, text: String): Boolean = contains(activity.window.decorView, text)

    private fun contains(view: View, text: String): Boolean {
        if (view is android.widget.TextView && view.text.toString().contains(text)) return true
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) if (contains(view.getChildAt(i), text)) return true
        return false
    }

    /** Enters as a guest on an empty database: the app's files can outlive a test in this JVM. */
    fun guest() {
        java.io.File(org.robolectric.RuntimeEnvironment.getApplication().filesDir, "app").deleteRecursively()
        Ui.guest()
        drain()
    }

    /** Opens the list the activity started, picks the row showing the text and closes the list as the phone would. */
    fun pick(activity: android.app.Activity, text: String) {
        val intent = Ui.nextIntent(activity)!!
        val controller = org.robolectric.Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup()
        Ui.idle()
        Ui.click(controller.get(), text); Ui.idle()
        if (controller.get().isFinishing) controller.pause().stop().destroy()
    }

    /** Forgets the screens started so far, so that Ui.follow takes the one started next. */
    fun drain() {
        val app = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        while (app.nextStartedActivity != null) Unit
    }

    fun openList(): ActivityListProduct {
        guest()
        val home = Ui.start(ActivityListPerson::class.java)
        home.findViewById<View>(R.id.lytInventory).performClick()
        return Ui.follow(home) as ActivityListProduct
    }

    /** Adds a product with the list's add button and returns its id. */
    fun addProduct(list: ActivityListProduct, name: String, stock: String = ""): Long {
        drain()
        list.findViewById<View>(R.id.btnFab).performClick()
        val editor = Ui.follow(list) as ActivityAddOrEditProductNormal
        editor.edtName.setText(name)
        editor.edtBuyPrice.setText("100")
        if (stock.isNotEmpty()) editor.edtInput.setText(stock)
        editor.bottomView.cardView.performClick(); Ui.idle()
        list.reloadProducts(); Ui.idle()
        return Product.getProductIds().last()
    }
}
