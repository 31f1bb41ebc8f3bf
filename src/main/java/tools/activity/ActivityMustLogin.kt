package tools.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.person.person.ActivityListPerson
import tools.AppUtils
import tools.PopUps
import tools.activity.login.ActivityLogIn
import tools.activity.login.ActivitySignUp
import tools.activity.login.Login
import tools.custom_views.ActionButton
import tools.custom_views.TextBanner
import tools.custom_views.ViewFactory

class ActivityMustLogin : ActivityRoot() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        bottomView.hide()
        disableSwipe()
        titleText = getString(R.string.strat)
        bindEnabled = false
        val lytBody = findViewById<LinearLayout>(R.id.lytAll)
        lytBody.setPadding(20, 20, 20, 0)
        lytBody.setGravity(Gravity.CENTER_HORIZONTAL.or(Gravity.CENTER_VERTICAL))

        val imgView = ImageView(this)
        imgView.setImageResource(R.drawable.start)
        lytBody.addView(imgView)

        var lp = imgView.layoutParams as LinearLayout.LayoutParams
        lp.height = AppUtils.getDimensionPx(R.dimen._170sdp).toInt()
        lp.bottomMargin = AppUtils.getDimensionPx(R.dimen._20sdp).toInt()

        ViewFactory.createTextView(activityRef, lytBody,
            getString(R.string.start_please_select),
            textSize = AppUtils.getDimensionPx(R.dimen._12sdp), gravity = Gravity.CENTER,
        )

        ActionButton(
            activityRef, lytBody,
            mString = getString(R.string.login)
        ) {
            startActivity(Intent(activityRef, ActivityLogIn::class.java))
        }

        ActionButton(
            activityRef, lytBody,
            mString = getString(R.string.sign_up)
        ) {
            startActivity(Intent(activityRef, ActivitySignUp::class.java))
        }

        ActionButton(
            activityRef, lytBody,
            ActionButton.outlineType, getString(R.string.login_as_quest)
        ) {
            Login.loginAsQuest()
            startActivity(Intent(activityRef, ActivityListPerson::class.java))
            finish()
        }

        val loginedUsername = "" + G.prefs.getString("LogedUserName", "")
        val hasLoginData = loginedUsername.length > 0
        if (hasLoginData) {
            ViewFactory.createTextView(activityRef, lytBody, "")

            TextBanner(activityRef, lytBody, textColorArg = getColor3(R.color.finestBlack))
            ViewFactory.createTextView(activityRef, lytBody, "")

            ViewFactory.createTextView(
                activityRef, lytBody,
                "اپلیکیشن بروزرسانی شده است.\nلطفا اطلاعات تکمیلی را مطالعه نمایید.",
                textSize = AppUtils.getDimensionPx(R.dimen._12sdp), gravity = Gravity.CENTER
            )

            ActionButton(
                activityRef, lytBody,
                ActionButton.outlineType, "اطلاعات تکمیلی"
            ) {
                AppUtils.openInWebView(activityRef, "https://shop.example/sm/update.html")
            }

            val s = "در صورتی که نام کاربری و کلمه عبور را فراموش کرده\u200cاید از قسمت زیر میتوانید مشاهده نمایید."

            ActionButton(
                activityRef, lytBody,
                ActionButton.outlineType, "اطلاعات ورود به حساب کاربری"
            ) {
                val usernameOld = "" + G.prefs.getString("LogedUserName", "")
                val usernameOld2 = "" + G.prefs.getString("LogedUserName2", "")
                val usernameOld3 = "" + G.prefs.getString("LogedUserName3", "")
                val pwdOld = "" + G.prefs.getString("LogedPassword", "")
                val pwdOld2 = "" + G.prefs.getString("LogedPassword2", "")
                val pwdOld3 = "" + G.prefs.getString("LogedPassword3", "")
                var moreDesc = ""
                if (usernameOld.length > 0) moreDesc += " نام کاربری: " + usernameOld + "  کلمه عبور:  " + pwdOld
                if (usernameOld2.length > 0) moreDesc += "\n نام کاربری: " + usernameOld2 + "  کلمه عبور:  " + pwdOld2
                if (usernameOld3.length > 0) moreDesc += "\n نام کاربری: " + usernameOld3 + "  کلمه عبور:  " + pwdOld3
                PopUps.showPopUp(activityRef,"اطلاعات ورود به حساب کاربری", s + "<br><br><br>" + moreDesc,
                    "کپی","") {
                        AppUtils.copyToClipboard(activityRef, moreDesc)
                        AppUtils.showMessageOnUiThread("اطلاعات ورود به حساب کاربری کپی شد.", 1)
                    }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (Login.isQuest || !Login.isLoggedIn) {
            return
        }

        startActivity (Intent(activityRef, ActivityListPerson::class.java))
        finish()
    }


}
