package ir.zallemex.supermarket.tools

import android.Manifest
import android.hardware.Camera
import android.view.SurfaceView
import app.adin.supermarket.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.person.person.ActivityListPerson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import scanner.BarcodeScanner
import tools.activity.ActivityBarCodeScaner
import tools.barcodescanner.ZXingScannerView

/** The barcode scanner: the camera's preview frames are decoded with ZXing. */
@RunWith(RobolectricTestRunner::class)
class ScannerTest {

    /** A preview frame (NV21) of the given size showing a QR code of text in its middle. */
    private fun frameShowing(text: String, width: Int, height: Int): ByteArray {
        val side = minOf(width, height) / 2
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
        val left = (width - side) / 2
        val top = (height - side) / 2
        for (y in 0 until side) for (x in 0 until side)
            if (matrix[x, y]) frame[(top + y) * width + left + x] = 0
        return frame
    }

    @Test
    fun theProductSearchScansABarcodeWithTheCamera() {
        Ui.guest()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() } // the scan beep
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
        val home = Ui.start(ActivityListPerson::class.java)
        var scanned = ""
        // As the product list's, SKU's and product form's barcode buttons open it.
        ActivityBarCodeScaner.startScan(home) { scanned = it }
        Ui.idle()
        val dialog = Ui.latestDialog()
        val scanner = dialog.findViewById<ZXingScannerView>(R.id.scanerView)
        // The phone creates the preview surface, then the camera delivers a frame.
        val surface = scanner.getChildAt(0) as SurfaceView
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surface.holder) }
        val camera = BarcodeScanner::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(scanner) as Camera
        val size = camera.parameters.previewSize
        shadowOf(camera).invokePreviewCallback(frameShowing("6260100200305", size.width, size.height))
        Ui.idle()

        assertEquals("6260100200305", scanned)
        assertFalse(dialog.isShowing)
    }
}
