/*
 * Runs heavyWork on a new thread as soon as the object is constructed, then posts finishWork to
 * the UI thread through ActivityRoot.activity, which must already be set. asyncTask is only
 * constructed here; its cancelled flag is what isRunning reads. cancelTask marks it cancelled so
 * finishWork is skipped, and interrupts the thread, which stops heavyWork only where that code
 * responds to interruption.
 */
package tools

import android.os.AsyncTask
import android.os.Process
import tools.activity.ActivityRoot

class MyAsynTaskNew(
    val heavyWork: () -> Unit,
    val finishWork: () -> Unit = {}
) {
    lateinit var asyncTask: AsyncTask<*, *, *>
    private lateinit var workThread: Thread

    init {
        asyncTask = WorkTask()

        workThread = Thread {
            heavyWork()
            ActivityRoot.activity.runOnUiThread {
                if (isRunning())
                    finishWork()
            }
        }
        workThread.start()
    }

    fun cancelTask(): Boolean {
        workThread.interrupt()
        return asyncTask.cancel(true)
    }

    // Stays true after the work finishes; it becomes false only through cancelTask.
    fun isRunning(): Boolean {
        return !asyncTask.isCancelled
    }

    private inner class WorkTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            Thread.currentThread().priority = Thread.MAX_PRIORITY
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)

            heavyWork()

            return ""
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)

            if (isRunning())
                finishWork()
        }
    }
}
