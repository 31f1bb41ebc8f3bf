package tools

import android.graphics.pdf.PdfDocument
import android.view.View
import java.io.File
import java.io.FileOutputStream

/**
 * Writes views (the invoice pages) into one PDF file, a page per view at the view's size.
 */
class PdfExporter {
    interface PdfExportCallback {
        fun onSuccess(savedPDFFile: File)
        fun onError(exception: Exception)
    }

    fun export(views: ArrayList<View>, path: String, callback: PdfExportCallback) {
        val document = PdfDocument()
        try {
            views.forEachIndexed { i, view ->
                val page = document.startPage(PdfDocument.PageInfo.Builder(view.width, view.height, i + 1).create())
                view.draw(page.canvas)
                document.finishPage(page)
            }
            val file = File(path)
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { document.writeTo(it) }
            callback.onSuccess(file)
        } catch (e: Exception) {
            callback.onError(e)
        } finally {
            document.close()
        }
    }

    companion object {
        private val instance = PdfExporter()
        fun getInstance() = instance
    }
}
