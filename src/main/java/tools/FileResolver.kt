package tools

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

/**
 * Turns a picked content Uri into a real file: the content is copied into the cache folder under
 * its display name, so callers can still check the extension (.smx, .xls, .xlsx).
 */
object FileResolver {
    fun from(context: Context, uri: Uri?): File {
        var name = "picked_file"
        context.contentResolver.query(uri!!, null, null, null, null)?.use { c ->
            val index = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && c.moveToFirst()) name = File(c.getString(index)).name.takeIf { it.isNotEmpty() && it != "." && it != ".." } ?: name
        }
        val file = File(context.cacheDir, name)
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        return file
    }

    fun resolve(context: Context, uri: Uri?): File = from(context, uri)
}
