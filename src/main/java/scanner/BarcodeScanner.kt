/*
 * Shows a camera preview under a dimmed viewfinder and hands single frames to the subclass's
 * onPreviewFrame. The preview starts only once a camera is open (startCamera) and the surface
 * exists (surfaceCreated); whichever comes second runs startPreview. The surface callbacks stop
 * the preview on change or destruction. Each start arms a one-shot callback, so after handling a
 * frame the subclass calls resumePreview to get the next one. rotateFrame and framingRect turn a
 * frame to the screen's orientation and find the part under the viewfinder.
 */
package scanner

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.hardware.Camera
import android.util.AttributeSet
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

/**
 * Camera preview with a framed viewfinder. Each preview frame is handed to onPreviewFrame
 * (one frame per setOneShotPreviewCallback), so subclasses decode barcodes inside the frame.
 */
@Suppress("DEPRECATION")
abstract class BarcodeScanner(context: Context, attributeSet: AttributeSet?) :
    FrameLayout(context, attributeSet), Camera.PreviewCallback {

    /**
     * Null until startCamera opens one, after stopCamera, and when Camera.open fails.
     */
    private var camera: Camera? = null
    private val preview = SurfaceView(context)
    private val finder = ViewFinder(context)
    /**
     * True between surfaceCreated and surfaceDestroyed. startPreview needs it because
     * setPreviewDisplay needs a live surface.
     */
    private var surfaceReady = false
    /**
     * True once cam.startPreview succeeds. resumePreview uses it to choose between a full restart
     * and re-arming the callback.
     */
    private var previewing = false
    private var flashOn = false
    private var autoFocus = true
    private var squareViewFinder = false
    private var shouldScaleToFill = true
    private var aspectTolerance = 0.1f

    init {
        addView(preview, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(finder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        preview.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceReady = true
                startPreview()
            }

            // A change of size or format stops the preview and starts it again, so the display
            // settings are applied afresh.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                camera?.stopPreview()
                previewing = false
                startPreview()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceReady = false
                camera?.stopPreview()
                previewing = false
            }
        })
    }

    fun startCamera() {
        if (camera != null) return
        camera = try {
            Camera.open()
        } catch (e: RuntimeException) {
            null
        }
        startPreview()
    }

    fun stopCamera() {
        camera?.let {
            it.setOneShotPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
        previewing = false
    }

    /** Waits for the next frame again, e.g. after a result in consecutive mode. */
    fun resumePreview() {
        // After a frame the one-shot callback is used up while previewing stays true, so only the
        // callback is re-armed. If the preview has stopped, it is started again in full.
        if (!previewing) startPreview() else camera?.setOneShotPreviewCallback(this)
    }

    fun stopPreview() {
        camera?.setOneShotPreviewCallback(null)
        camera?.stopPreview()
        previewing = false
    }

    private fun startPreview() {
        val cam = camera ?: return
        if (!surfaceReady) return
        try {
            cam.setPreviewDisplay(preview.holder)
            cam.setDisplayOrientation(getDisplayOrientation())
            val params = cam.parameters
            // Continuous focus is set only when autoFocus is on and the camera lists the mode. A
            // later setAutoFocus takes effect only at the next startPreview.
            if (autoFocus && params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true)
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            cam.parameters = params
            applyFlash()
            cam.startPreview()
            previewing = true
            cam.setOneShotPreviewCallback(this)
        } catch (e: Exception) {
            // Any failure leaves previewing false, so the next resumePreview attempts a full
            // start.
            previewing = false
        }
    }

    var flash: Boolean
        get() = flashOn
        set(value) {
            flashOn = value
            applyFlash()
        }

    private fun applyFlash() {
        val cam = camera ?: return
        val params = cam.parameters
        val mode = if (flashOn) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
        // The mode is applied only if the camera lists it. With no camera open, the value is kept
        // and applied by the next startPreview.
        if (params.supportedFlashModes?.contains(mode) == true) {
            params.flashMode = mode
            cam.parameters = params
        }
    }

    fun setAutoFocus(autoFocus: Boolean) {
        this.autoFocus = autoFocus
    }

    fun setSquareViewFinder(square: Boolean) {
        squareViewFinder = square
        finder.invalidate()
    }

    fun setShouldScaleToFill(scaleToFill: Boolean) {
        shouldScaleToFill = scaleToFill
    }

    fun setAspectTolerance(tolerance: Float) {
        aspectTolerance = tolerance
    }

    fun setBorderAlpha(alpha: Float) {
        // Maps a 0..1 alpha onto the paint's 0..255 range; for example, 0.5 becomes 127.
        finder.borderPaint.alpha = (alpha * 255).toInt()
        finder.invalidate()
    }

    fun setBorderStrokeWidth(width: Int) {
        finder.borderPaint.strokeWidth = width.toFloat()
        finder.invalidate()
    }

    fun setBorderLineLength(length: Int) {
        finder.lineLength = length
        finder.invalidate()
    }

    fun setBorderCornerRadius(radius: Int) {
        finder.cornerRadius = radius
        finder.invalidate()
    }

    fun setBorderColor(color: Int) {
        // Setting color also replaces the paint's alpha, so the alpha from setBorderAlpha is saved
        // and put back.
        val alpha = finder.borderPaint.alpha
        finder.borderPaint.color = color
        finder.borderPaint.alpha = alpha
        finder.invalidate()
    }

    /** The number of quarter turns the screen is rotated from the camera's natural landscape. */
    fun getRotationCount(): Int = getDisplayOrientation() / 90

    private fun getDisplayOrientation(): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(0, info)
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val degrees = when (wm.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // Turns the screen rotation into the preview rotation the camera needs. For example, a
        // sensor at 90 gives 90 with the screen at 0, and 0 with the screen at 90. The +360 keeps
        // negative results in range: 0 - 270 becomes 90.
        return (info.orientation - degrees + 360) % 360
    }

    /** The preview frame turned to the screen's orientation, one quarter turn per rotation count. */
    fun rotateFrame(data: ByteArray, camera: Camera): ByteArray {
        val size = camera.parameters.previewSize
        var width = size.width
        var height = size.height
        var frame = data
        // Each pass turns the frame a quarter turn clockwise and swaps width and height. For
        // example, in a 4x2 frame, pixel x=1, y=0 goes to index 1*2+2-0-1 = 3 of the new 2x4
        // frame. Only the first width*height bytes are moved; the rest of the new array stays
        // zero.
        repeat(getRotationCount()) {
            val rotated = ByteArray(frame.size)
            for (y in 0 until height) for (x in 0 until width)
                rotated[x * height + height - y - 1] = frame[x + y * width]
            frame = rotated
            val tmp = width
            width = height
            height = tmp
        }
        return frame
    }

    /** The viewfinder frame mapped onto a preview frame of the given size. */
    fun framingRect(dataWidth: Int, dataHeight: Int): Rect? {
        val rect = finder.frame() ?: return null
        // Returns null before layout, when the view has no size yet.
        if (width == 0 || height == 0) return null
        // Scales the on-screen rectangle linearly to the data size, with no rotation applied. For
        // example, a 1080-wide view and a 1920-wide frame give scaleX of about 1.78.
        val scaleX = dataWidth.toFloat() / width
        val scaleY = dataHeight.toFloat() / height
        return Rect((rect.left * scaleX).toInt(), (rect.top * scaleY).toInt(),
            (rect.right * scaleX).toInt(), (rect.bottom * scaleY).toInt())
    }

    /** Dims the preview outside the frame and draws the frame's corners. */
    private inner class ViewFinder(context: Context) : View(context) {
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.GREEN
            style = Paint.Style.STROKE
            strokeWidth = 8f
        }
        private val maskPaint = Paint().apply { color = 0x60000000 }
        var lineLength = 60
        var cornerRadius = 0

        fun frame(): Rect? {
            if (width == 0 || height == 0) return null
            val w: Int
            val h: Int
            if (squareViewFinder) {
                w = (minOf(width, height) * 0.625f).toInt()
                h = w
            } else {
                w = (width * 0.75f).toInt()
                h = (height * 0.375f).toInt()
            }
            // Centres the frame in the view. For example, a non-square finder in a 1080x1920 view
            // is 810x720, at left 135 and top 600.
            val left = (width - w) / 2
            val top = (height - h) / 2
            return Rect(left, top, left + w, top + h)
        }

        override fun onDraw(canvas: Canvas) {
            val f = frame() ?: return
            // Four rectangles dim the areas above, left of, right of and below the frame, leaving
            // the frame itself clear.
            canvas.drawRect(0f, 0f, width.toFloat(), f.top.toFloat(), maskPaint)
            canvas.drawRect(0f, f.top.toFloat(), f.left.toFloat(), f.bottom.toFloat(), maskPaint)
            canvas.drawRect(f.right.toFloat(), f.top.toFloat(), width.toFloat(), f.bottom.toFloat(), maskPaint)
            canvas.drawRect(0f, f.bottom.toFloat(), width.toFloat(), height.toFloat(), maskPaint)
            val r = cornerRadius.toFloat()
            val l = lineLength.toFloat()
            val path = Path()
            // Each entry is a corner plus the direction into the frame. The path runs lineLength
            // along one edge, rounds the corner with cornerRadius, then runs lineLength along the
            // other edge.
            for ((cx, cy, dx, dy) in listOf(
                listOf(f.left, f.top, 1, 1), listOf(f.right, f.top, -1, 1),
                listOf(f.right, f.bottom, -1, -1), listOf(f.left, f.bottom, 1, -1))) {
                path.moveTo(cx.toFloat(), cy + dy * (r + l))
                path.lineTo(cx.toFloat(), cy + dy * r)
                path.quadTo(cx.toFloat(), cy.toFloat(), cx + dx * r, cy.toFloat())
                path.lineTo(cx + dx * (r + l), cy.toFloat())
            }
            canvas.drawPath(path, borderPaint)
        }
    }
}
