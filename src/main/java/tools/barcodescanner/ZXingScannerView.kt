/*
 * Camera preview view that decodes frames with ZXing's MultiFormatReader, trying the plain and
 * then the inverted luminance, and posts any hit to the main thread. handleResult acts by mode:
 * consecutive mode plays a sound and calls resultWork at most once per mScanInterval, then resumes
 * preview. Scan-by-key mode calls back and sounds but keeps the preview running. Otherwise it
 * calls back, sounds and stops the preview. When a frame yields nothing, another one-shot preview
 * callback is registered. setFormats rebuilds the reader, and setConsecutiveType1 sets the two
 * mode flags as opposites and re-arms the first-frame skip.
 */
package tools.barcodescanner

import android.content.Context
import android.graphics.Rect
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet

import app.adin.supermarket.R

import com.google.zxing.common.HybridBinarizer

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result

import scanner.BarcodeScanner
import scanner.OrientationUtils

import java.util.EnumMap

@Suppress("MemberVisibilityCanBePrivate", "unused")
open class ZXingScannerView(context: Context, attributeSet: AttributeSet) :
    BarcodeScanner(context, attributeSet) {

    private var consecutiveType = false
    var scanByKey = false

    private fun handleResult(view: ZXingScannerView, rawResult: Result?) {

        if (view.consecutiveType) {
            // Example: interval 1200, last accepted scan at 10000. A result at 10800 is ignored,
            // while one at 11300 is accepted and becomes the new last scan time.
            if (System.currentTimeMillis() - view.mLastScanTime > view.mScanInterval) {
                view.mLastScanTime = System.currentTimeMillis()

                val mp = MediaPlayer.create(view.context, R.raw.scan)
                mp.setOnCompletionListener { it.release() }
                mp.start()

                view.resultWork?.invoke(rawResult.toString())

            }

            // Preview resumes even for a rate-limited result, so scanning continues.
            view.resumePreview()

        } else {
            // Unlike the branch below, the callback runs first and the preview is not stopped.
            if (view.scanByKey) {
                view.resultWork?.invoke(rawResult.toString())
                val mp = MediaPlayer.create(view.context, R.raw.scan)
                mp.setOnCompletionListener { it.release() }
                mp.start()
            } else {

                view.resultWork?.invoke(rawResult.toString())

                val mp = MediaPlayer.create(view.context, R.raw.scan)
                mp.setOnCompletionListener { it.release() }
                mp.start()
                view.stopPreview()
            }
        }
    } // handleResult

    /**
     * Crops the frame to framingRect. Returns null when there is no rect or the constructor
     * throws, for example when the crop lies outside dataWidth by dataHeight.
     */
    fun createLuminanceSource(data: ByteArray?, dataWidth: Int, dataHeight: Int): PlanarYUVLuminanceSource? {
        val rect: Rect? = framingRect(dataWidth, dataHeight)

        var source: PlanarYUVLuminanceSource? = null
        if (rect != null) {
            try {
                source =
                    PlanarYUVLuminanceSource(data, dataWidth, dataHeight, rect.left, rect.top, rect.width(), rect.height(), false)
            } catch (e: Exception) {
            }
        }
        return source
    }

    private var mReader: MultiFormatReader? = null
    private var formats: List<BarcodeFormat>? = null
    /**
     * Minimum gap in milliseconds between accepted results in consecutive mode.
     */
    private var mScanInterval: Long = 1200
    private var mLastScanTime: Long = 0
    var resultWork: ((String) -> Unit)? = null

    /**
     * This runs before firstScan is initialized but after formats, which is still null, so the
     * first reader uses every supported format.
     */
    init {
        createReader()
    }

    companion object {
        /**
         * The 17 formats used whenever formats is null.
         */
        private val supportedFormats = mutableListOf<BarcodeFormat>()

        init {
            supportedFormats.add(BarcodeFormat.AZTEC)
            supportedFormats.add(BarcodeFormat.CODABAR)
            supportedFormats.add(BarcodeFormat.CODE_39)
            supportedFormats.add(BarcodeFormat.CODE_93)
            supportedFormats.add(BarcodeFormat.CODE_128)
            supportedFormats.add(BarcodeFormat.DATA_MATRIX)
            supportedFormats.add(BarcodeFormat.EAN_8)
            supportedFormats.add(BarcodeFormat.EAN_13)
            supportedFormats.add(BarcodeFormat.ITF)
            supportedFormats.add(BarcodeFormat.MAXICODE)
            supportedFormats.add(BarcodeFormat.PDF_417)
            supportedFormats.add(BarcodeFormat.QR_CODE)
            supportedFormats.add(BarcodeFormat.RSS_14)
            supportedFormats.add(BarcodeFormat.RSS_EXPANDED)
            supportedFormats.add(BarcodeFormat.UPC_A)
            supportedFormats.add(BarcodeFormat.UPC_E)
            supportedFormats.add(BarcodeFormat.UPC_EAN_EXTENSION)
        }
    }

    /**
     * Hints are fixed when the reader is created, so a format change needs a new reader, which
     * setFormats does.
     */
    private fun createReader() {
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.POSSIBLE_FORMATS] = getFormats()
        mReader = MultiFormatReader()
        mReader!!.setHints(hints)
    }

    fun getFormats(): Collection<BarcodeFormat> {
        if (formats == null) {
            return supportedFormats
        }
        return formats!!
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // when scanning by key, the first frame is skipped
        if (scanByKey) {
            // firstScan is re-armed by setConsecutiveType1.
            if (firstScan) {
                firstScan = false
                return
            }
        }


        try {
            val size = camera.parameters.previewSize

            var width = size.width
            var height = size.height


            var myData: ByteArray? = data
            // Rotate the preview data for portrait mode
            if (OrientationUtils.getOrientation(context) == 1) {
                val rotationCount = getRotationCount()
                // For rotation counts 1 or 3, width and height swap to match the rotated data.
                // Example: a 1920x1080 preview is decoded as 1080x1920.
                if (rotationCount == 1 || rotationCount == 3) {
                    val tmp = width
                    width = height
                    height = tmp
                }
                myData = rotateFrame(data, camera)

            }


            var rawResult: Result? = null
            val source = createLuminanceSource(myData, width, height)

            if (source != null) {
                val bitmap = BinaryBitmap(HybridBinarizer(source))
                try {
                    rawResult = mReader!!.decodeWithState(bitmap)
                } catch (e: ReaderException) {
                    // continue
                } catch (e: NullPointerException) {
                    // This is terrible
                } catch (e: ArrayIndexOutOfBoundsException) {
                } finally {
                    // reset clears reader state before the next decode attempt.
                    mReader!!.reset()
                }


                // A second attempt on the inverted image for frames the plain pass did not decode.
                if (rawResult == null) {
                    val invertedSource = source.invert()
                    val invertedBitmap = BinaryBitmap(HybridBinarizer(invertedSource))
                    try {
                        rawResult = mReader!!.decodeWithState(invertedBitmap)
                    } catch (e: NotFoundException) {
                    } finally {
                        mReader!!.reset()
                    }
                } // if
            }


            if (rawResult != null) {
                val finalRawResult: Result? = rawResult
                // handleResult runs on the main looper, where it plays the sound, calls resultWork
                // and touches the preview.
                val handler = Handler(Looper.getMainLooper())
                handler.post {

                    handleResult(this@ZXingScannerView, finalRawResult)

                }
            } else {
                // Requests just the next frame. After a hit no callback is registered here, so
                // later frames depend on handleResult resuming the preview.
                camera.setOneShotPreviewCallback(this)
            }
        } catch (e: RuntimeException) {
        }
    } // onPreviewFrame

    /**
     * Passing null restores the full supported list.
     */
    fun setFormats(formats: List<BarcodeFormat>?) {
        this.formats = formats
        createReader()
    }

    var firstScan = true

    fun setConsecutiveType(consecutiveType: Boolean) {
        this.consecutiveType = consecutiveType
    }

    fun setConsecutiveType1(scanByKey: Boolean) {
        firstScan = true
        this.scanByKey = scanByKey
        // scanByKey true turns consecutive mode off, and false turns it on.
        if (scanByKey) consecutiveType = false else consecutiveType = true
    }

    fun setResultWork1(work: (String) -> Unit) {
        resultWork = work
    }


} // ZXingScannerView
