/*
 * Runs heavyWork on an AsyncTask only after start(), then runs finishWork on the UI thread if
 * started is still true, and clears started afterwards. Setting started to false before the task
 * ends skips finishWork.
 */
package tools

import android.os.AsyncTask

class MyAsynTaskNew2(
    val heavyWork: () -> Unit = {},
    @set:JvmName("finishWorkValue") var finishWork: () -> Unit = {}
) {
    var started = false

    fun isStarted(): Boolean = started

    fun setFinishWork(work: () -> Unit) {
        finishWork = work
    }
    // An unexecuted placeholder until start() replaces it with the running task.
    private var task: AsyncTask<*, *, *> = WorkTask()

    fun start() {
        started = true
        task = WorkTask().execute("")
    }

    private inner class WorkTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            Thread.currentThread().priority = Thread.MAX_PRIORITY

            heavyWork()

            return ""
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)

            if (started)
                finishWork()
            started = false
        }
    }
}
