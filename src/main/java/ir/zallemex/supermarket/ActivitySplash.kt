/*
 * Shows the splash screen while the database is set up in the background, then picks the next
 * screen. onCreate shows the store name and logo, records the open time, schedules the three
 * alarms and runs a one-time, per-user reset of the sync columns in cost and pay_recive. load
 * starts the background setup and, when it ends, calls finishActivity after at least 500 ms unless
 * fast mode is on. finishActivity sends guests and logged-out users to the intro (first open only)
 * or to the login screen. Logged-in users go to the person list, behind a password check when a
 * password is stored and enabled.
 */
package ir.zallemex.supermarket

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.adin.supermarket.R
import de.hdodenhof.circleimageview.CircleImageView
import ir.zallemex.supermarket.cost.CostTable
import ir.zallemex.supermarket.person.pay_recive.PayReciveTable
import ir.zallemex.supermarket.person.person.ActivityListPerson
import tools.DB.DatabaseManager
import tools.MyAsynTaskNew
import tools.activity.ActivityMustLogin
import tools.activity.ActivityRoot
import tools.activity.buy.PremiumManager
import tools.activity.intro.AppIntroViewPager
import tools.activity.login.Login
import tools.notifection.missU.MissUAlarm
import tools.notifection.push.PushAlarm
import tools.notifection.version_check.VersionAlarm

class ActivitySplash : ActivityRoot() {

    lateinit var imageView: CircleImageView
    lateinit var lytEnter: LinearLayout

    /**
     * Bound to lytEnter so the user can run the password check again. When the check passes, the
     * splash closes and the person list opens.
     */
    private fun onEnterClicked(view: View) {
        verifyPassword {
            finish()
            startActivity(Intent(this, ActivityListPerson::class.java))
        }
    }

    fun finishActivity() {
        // Returns early once the activity is finishing, so a delayed call that arrives after the
        // user has left starts no further screen.
        if (this.isFinishing) return

        if (Login.isQuest() || !Login.isLoggedIn()) {
            // The intro flag defaults to true, so the intro shows on the first logged-out open.
            // The flag is then set to false, and later opens go to the login screen.
            if (G.getPrefs().getBoolean("mustViewIntro", true)) {
                startActivity(Intent(this, AppIntroViewPager::class.java))
                G.getPrefs().edit().putBoolean("mustViewIntro", false).apply()
                finish()
            } else {
                startActivity(Intent(this, ActivityMustLogin::class.java))
                finish()
            }
        } else {
            val pass = PremiumManager.getPrefs().getString("loginpass", "")
            val isAskPassOnOpenApp = G.getPrefs().getBoolean("isAskPassOnOpenApp", false)
            if (!this.isFinishing) {
                // The check needs both a non-empty stored password and the open-app setting;
                // otherwise the person list opens at once. The enter layout stays visible, so
                // tapping it starts the check again.
                if (pass.isNotEmpty() && isAskPassOnOpenApp) {
                    lytEnter.visibility = View.VISIBLE
                    lytEnter.setOnClickListener { view -> onEnterClicked(view) }
                    verifyPassword {
                        finish()
                        startActivity(Intent(this, ActivityListPerson::class.java))
                    }
                } else {
                    finish()
                    startActivity(Intent(this, ActivityListPerson::class.java))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_splash)
        setBindEnabled(false)

        lytEnter = findViewById(R.id.lytEnter)
        imageView = findViewById(R.id.img)
        imageView.setImageResource(R.drawable.icon_larg)
        load()
        if (!Login.isLoggedIn()) {
            imageView.setImageResource(R.drawable.icon_larg)
        } else {
            imageView.setImageResource(R.drawable.icon_larg)
            Login.loadUserImage(this, imageView, false)
        }

        G.getPrefs().edit()
            .putLong("lastAppOpen", System.currentTimeMillis())
            .apply()

        PushAlarm().schedule(this)
        VersionAlarm().schedule(this)
        MissUAlarm().schedule(this)

        VersionAlarm.checkVersion(this)
        PushAlarm.requestPush(this)

        // One-time reset of the cost and pay_recive columns for this user
        if (!G.getPrefs()
                .getBoolean(Login.getUserName() + "update_cost_pay_recive", false)
        ) {
            // The per-user flag is written only inside this branch, so a user who is not logged in
            // or not on the premium server is checked again on each open until both hold. Every
            // row of both tables gets its sync column set to '0'.
            if (Login.isLoggedIn() && PremiumManager.isPremiumServer()) {

                G.getDatabase()
                    .execSQL("UPDATE cost set ${CostTable.getSyncColumn()} = '0'")
                G.getDatabase()
                    .execSQL("UPDATE pay_recive set ${PayReciveTable.getSyncColumn()} = '0'")

                G.getPrefs().edit().putBoolean(
                    Login.getUserName() + "update_cost_pay_recive",
                    true
                ).apply()
            }
        }
    }

    fun load() {
        val txt = findViewById<TextView>(R.id.txt)
        val storeName = Login.getStoreName()

        if (storeName.isNotEmpty()) {
            txt.text = getString(R.string.store_manager) + " " + storeName
        } else {
            txt.text = getString(R.string.store_manager)
        }

        val startTime = System.currentTimeMillis()
        // DatabaseManager.initialize runs in the first block and the second block runs after it,
        // where the elapsed time decides the extra wait. For example, 120 ms of setup gives a 380
        // ms delay, and 600 ms gives none.
        MyAsynTaskNew({
            DatabaseManager.initialize(this)
        }) {
            if (G.getPrefs().getBoolean("isFastMode", false)) {
                finishActivity()
            } else {
                val endTime = System.currentTimeMillis() - startTime

                // Keep the splash visible for at least 500 ms
                if (endTime < 500) {
                    // Handler() binds to the looper of the thread that creates it, so it is made
                    // inside runOnUiThread to post the delayed call on the main thread.
                    runOnUiThread {
                        Handler().postDelayed({
                            finishActivity()
                        }, (500 - endTime))
                    }
                } else {
                    finishActivity()
                }
            }
        }
    }
}
