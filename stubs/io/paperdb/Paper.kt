// Stand-in for the Paper key-value store (io.paperdb), which no registry here serves: only the call the
// app makes. Paper keeps its books in a folder under the app's files; init names that folder.
package io.paperdb

import android.content.Context
import java.io.File

object Paper {
    private var dir: File? = null

    @JvmStatic
    fun init(context: Context) {
        dir = File(context.filesDir, "io.paperdb").apply { mkdirs() }
    }
}
