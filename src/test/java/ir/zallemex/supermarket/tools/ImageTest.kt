/*
 * Robolectric tests for the signature pad, the full-screen image viewer with share, and importing
 * a store image from the gallery through a crop. touch feeds MotionEvents straight to a view, and
 * findSwatch finds a colour-picker swatch by its fill colour. The import test acts out both
 * outside apps: the gallery's answer is a registered content stream sent back as an activity
 * result, and the crop activity is started in-process with its result passed back to the store
 * form. Each test checks the file the app wrote, an SVG or an image, and not only the screen.
 */
package ir.zallemex.supermarket.tools

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.cardview.widget.CardView
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.person.person.ActivityListPerson
import ir.zallemex.supermarket.product.store.ActivityAddOrEditStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tools.AppUtils
import tools.GalleryUtil
import tools.activity.ActivityShowImage
import tools.signaturepad.ActivitySign
import tools.signaturepad.views.SignaturePad
import java.io.ByteArrayOutputStream
import java.io.File

/** The signature pad, the full-screen image with share, and the image import with its crop. */
@RunWith(RobolectricTestRunner::class)
class ImageTest {

    private val ListHome = ActivityListPerson::class.java

    /**
     * The down time and the event time are set to the same value and the meta state is 0, which is
     * all a single-pointer event needs here.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float, time: Long) =
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))

    @Test
    fun aSignatureDrawnInAPickedColourIsSavedAsSvg() {
        Ui.guest()
        Ui.start(ListHome)
        // The invoice settings' signature image opens the pad.
        val sign = Ui.start(ActivitySign::class.java)
        sign.findViewById<CardView>(R.id.cardViewColor).performClick()
        val picker = Ui.latestDialog()
        // The long colour literal is turned into an ARGB int to compare with the swatch's fill;
        // the SVG later expects the same RGB part, #1976D2.
        val blue = findSwatch(picker.window!!.decorView, 0xFF1976D2.toInt())!!
        Ui.tap(blue)

        val pad = sign.findViewById<SignaturePad>(R.id.signPad)
        // The events share one uptime base and are 20 ms apart, so the pad receives them in order
        // as one stroke.
        val t = SystemClock.uptimeMillis()
        touch(pad, MotionEvent.ACTION_DOWN, 10f, 10f, t)
        touch(pad, MotionEvent.ACTION_MOVE, 60f, 40f, t + 20)
        touch(pad, MotionEvent.ACTION_UP, 120f, 80f, t + 40)
        // The eraser's stroke over the ink is saved too, in white, so the erased ink stays hidden.
        Ui.tap(sign.findViewById(R.id.txtEraser))
        touch(pad, MotionEvent.ACTION_DOWN, 10f, 10f, t + 60)
        // The eraser stroke runs over the first part of the ink stroke.
        touch(pad, MotionEvent.ACTION_UP, 60f, 40f, t + 80)
        Ui.click(sign, sign.getString(R.string.save))
        Ui.idle()

        val svg = File(G.getSignPath()!!).readText()
        // The white stroke must come after the blue one in the file; if it were missing, indexOf
        // would give -1 and the comparison would fail.
        assertTrue(svg, svg.startsWith("<svg") && svg.contains("stroke=\"#1976D2\"") &&
            svg.indexOf("stroke=\"#FFFFFF\"") > svg.indexOf("stroke=\"#1976D2\""))
        assertTrue(sign.isFinishing)
    }

    /**
     * Searches depth-first in child order and returns the first view whose GradientDrawable fill
     * has the colour, or null if none does.
     */
    private fun findSwatch(view: View, color: Int): View? {
        val bg = view.background
        if (bg is android.graphics.drawable.GradientDrawable && bg.color?.defaultColor == color) return view
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) findSwatch(view.getChildAt(i), color)?.let { return it }
        return null
    }

    @Test
    fun aSavedImageOpensFullScreenAndIsShared() {
        Ui.guest()
        // A blank 40 by 30 bitmap is saved under the name the viewer is then given, so its width
        // identifies the loaded file.
        AppUtils.saveBitmapToFile(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "store_1.jpg")
        // ImageLoader opens it this way when a list's image is tapped.
        val home = Ui.start(ListHome)
        ActivityShowImage.showImage(home, G.imageDir + "store_1.jpg", "store_1", 0)
        val show = Ui.follow(home) as ActivityShowImage
        // A width of 40 shows the viewer decoded the file that was just saved.
        assertEquals(40, (show.img!!.drawable as android.graphics.drawable.BitmapDrawable).bitmap.width)

        show.findViewById<View>(R.id.txtShare).performClick()
        val chooser = Ui.nextIntent(show)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared image is given as a content URI, and being able to open a stream on it shows
        // the resolver can serve the file to the receiving app.
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        assertNotNull(show.contentResolver.openInputStream(stream))
    }

    @Test
    fun aGalleryImageIsCroppedSquareAndSavedWithTheStore() {
        Ui.guest()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val store = Ui.start(ActivityAddOrEditStore::class.java)
        var frame = store.img!! as View
        // Climbs from the image view to the first ancestor with a click listener, the frame that
        // opens the source dialog.
        while (!frame.hasOnClickListeners()) frame = frame.parent as View
        frame.performClick()
        Ui.idle()
        Ui.click(Ui.latestDialog(), "Gallery")
        val galleryIntent = Ui.nextIntent(store)!!
        assertEquals(GalleryUtil::class.java.name, galleryIntent.component!!.className)

        // The phone's gallery answers with a 200x100 picture.
        val picked = Uri.parse("content://media/external/images/media/7")
        // A 200 by 100 picture is encoded as PNG into memory, to act as the gallery's file.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Registers the bytes so that opening the picked URI through the resolver returns the PNG.
        shadowOf(store.contentResolver).registerInputStream(picked, png.toByteArray().inputStream())
        shadowOf(store).receiveResult(galleryIntent, Activity.RESULT_OK, Intent().setData(picked))
        val cropIntent = Ui.nextIntent(store)!!
        // The crop screen is loaded by the class name in its intent and started in-process with
        // that intent.
        val crop = Ui.start(Class.forName(cropIntent.component!!.className) as Class<Activity>, cropIntent)
        // Whatever the crop screen set as its result is handed back to the store form, as the
        // system would do.
        shadowOf(store).receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // The 200 by 100 picture comes back 100 by 100, a square as large as its shorter side.
        assertEquals(100, store.bitmap.width)
        assertEquals(100, store.bitmap.height)

        Ui.findEdit(store.window.decorView)!!.setText("Depot")
        // onBeforeExit saves the store, and with it the image file.
        store.onBeforeExit()
        // single fails unless exactly one file in the image folder starts with store_.
        val saved = File(G.imageDir).listFiles()!!.single { it.name.startsWith("store_") }
        assertEquals(100, BitmapFactory.decodeFile(saved.path).width)
    }
}
