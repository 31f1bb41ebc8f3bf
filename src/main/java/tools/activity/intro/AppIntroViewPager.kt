/*
 * Shows a six-page onboarding pager with dot indicators and a submit card that leads to the login
 * screen. onCreate connects the pager to IntroPagerAdapter and binds the TabLayout dots to it. It
 * also registers a listener that calls updateSubmitColors whenever a page is selected. The card
 * has an accent background with dark text on the last page, and the reverse on every other page,
 * and a circular reveal plays when the colors change. Tapping the card on any page starts the
 * login activity and finishes this one.
 */
package tools.activity.intro

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.viewpager.widget.ViewPager.OnPageChangeListener
import app.adin.supermarket.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import intro.IntroFragments
import tools.AppUtils
import tools.activity.ActivityMustLogin
import kotlin.math.hypot

/**
 * Intro slides shown before the login screen
 *
 */
class AppIntroViewPager : FragmentActivity() {
    /**
     * Hex strings that Color.parseColor turns into ints on every page change. The two swap between
     * background and text depending on whether the last page is showing.
     */
    val accentColor = "#FAAB1A"
    val darkColor = "#232f34"
    lateinit var cardViewSubmit: MaterialCardView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so whatever it changes is already in effect when the layout
        // is inflated.
        AppUtils.setEnglishLocale(this@AppIntroViewPager)

        setContentView(R.layout.intro_view_pager)
        val layout = findViewById<View>(R.id.view_pager) as ViewPager
        cardViewSubmit = findViewById(R.id.cardViewSubmit)
        layout.adapter = IntroPagerAdapter(supportFragmentManager)

        val mTabLayout = findViewById<TabLayout>(R.id.tabDots)
        // Passing true makes the dots follow the adapter, so there is one dot per page, six here.
        mTabLayout.setupWithViewPager(layout, true)

        // Swaps the submit button colors when the last slide is reached or left
        class ColorPageListener(
            private val pager: ViewPager,
            private val activity: AppIntroViewPager
        ) : OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {
            }


            override fun onPageSelected(position: Int) {
                // Compares the pager's current item with the last index instead of using position.
                // With six pages, only index 5 picks the accent background.
                if (pager.currentItem == pager.adapter!!.count - 1) {
                    activity.updateSubmitColors(Color.parseColor(accentColor), Color.parseColor(darkColor))
                } else {
                    activity.updateSubmitColors(Color.parseColor(darkColor), Color.parseColor(accentColor))
                }
            }
        }
        layout.addOnPageChangeListener(ColorPageListener(layout, this))
        // The card is clickable on every slide, so the remaining slides can be skipped.
        cardViewSubmit.setOnClickListener(this::goToLogin)
        AppUtils.applyEdgeToEdge(window.decorView as ViewGroup)

    }


    /**
     * finish removes the intro from the back stack, so pressing back on the login screen does not
     * return here.
     */
    private fun goToLogin(view: View) {
        startActivity(Intent(this, ActivityMustLogin::class.java))

        finish()
    }

    fun updateSubmitColors(newColor: Int, newTextColor: Int) {
        val tvSubmit: TextView = findViewById(R.id.txtSubmit)
        val currentTextColor = tvSubmit.currentTextColor
        // The text color stands in for the current state. Swiping between two non-final pages
        // finds the text already accent and returns early, so the reveal only plays when entering
        // or leaving the last page.
        if (currentTextColor == newTextColor) {
            return
        }

        tvSubmit.setTextColor(newTextColor)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Full diagonal of the card. For example, 300 by 100 px gives about 316; starting from
            // the center, any radius above half of that already covers every corner.
            val finalRadius = hypot(cardViewSubmit.width.toDouble(), cardViewSubmit.height.toDouble()).toInt()

            val circularReveal = ViewAnimationUtils.createCircularReveal(
                cardViewSubmit,
                cardViewSubmit.width / 2, cardViewSubmit.height / 2,
                0f, finalRadius.toFloat()
            )
            circularReveal.duration = 400
            circularReveal.start()
            // The new background is set right after the animation starts, so the reveal shows the
            // card growing out from its center already in the new color.
            cardViewSubmit.setCardBackgroundColor(newColor)

        } else {
            cardViewSubmit.setCardBackgroundColor(newColor)
        }
    }


    private inner class IntroPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {

        /**
         * Must match the positions handled in getItem: 0 to 4 are explicit and 5 falls to the else
         * branch.
         */
        override fun getCount(): Int = 6

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    IntroFragments.create(
                        R.string.intro_title_managment,
                        R.string.intro_desc_managment,
                        R.drawable.app_intro_smart
                    )
                }

                1 -> {
                    IntroFragments.create(
                        R.string.intro_title_person,
                        R.string.intro_desc_person,
                        R.drawable.app_intro_customer
                    )
                }

                2 -> {
                    IntroFragments.create(
                        R.string.intro_title_inventory,
                        R.string.intro_desc_inventory,
                        R.drawable.app_intro_inventory
                    )
                }

                3 -> {
                    IntroFragments.create(
                        R.string.intro_title_invoice,
                        R.string.intro_desc_invoice,
                        R.drawable.app_intro_invoice
                    )
                }

                4 -> {
                    IntroFragments.create(
                        R.string.intro_title_marketer,
                        R.string.intro_desc_marketer,
                        R.drawable.app_intro_marketer
                    )
                }

                else -> {
                    // With a count of six, only position 5 reaches this branch.
                    IntroFragments.create(
                        R.string.intro_title_relax,
                        R.string.intro_desc_relax,
                        R.drawable.app_intro_relax
                    )
                }
            }

        }
    }

}
