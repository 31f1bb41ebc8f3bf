package tools

import android.app.Activity

/**
 * Runs work on a background thread, then the finish block on activity's UI thread. Nothing runs
 * until execute (also called start or run) is called.
 */
class BackgroundTask(private val work: Runnable, private val activity: Activity) {
    fun execute(finish: () -> Unit) {
        Thread {
            work.run()
            activity.runOnUiThread { finish() }
        }.start()
    }

    fun start(finish: () -> Unit) = execute(finish)

    fun run(finish: () -> Unit) = execute(finish)
}
