/*
 * Builds each intro slide in code. create puts three resource ids into the arguments Bundle, and
 * onCreateView reads them back to stack a picture, a title and a description vertically, all
 * centred. Keeping the ids in arguments rather than fields lets the framework recreate the
 * fragment with the same slide.
 */
package intro

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * One slide of the intro pager (AppIntroViewPager): a picture over a title and its description.
 */
class IntroFragments : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the fragment was not built through create and has no arguments.
        val args = requireArguments()
        val context = requireContext()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER

        val img = ImageView(context)
        img.setImageResource(args.getInt(ARG_IMAGE))
        layout.addView(img)

        val title = TextView(context)
        title.gravity = Gravity.CENTER
        // getInt returns 0 for a missing key, and setText(0) fails at resource lookup.
        title.setText(args.getInt(ARG_TITLE))
        layout.addView(title)

        val desc = TextView(context)
        desc.gravity = Gravity.CENTER
        desc.setText(args.getInt(ARG_DESC))
        layout.addView(desc)
        return layout
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_DESC = "desc"
        private const val ARG_IMAGE = "image"

        /**
         * Takes string ids for the two texts and a drawable id for the picture.
         */
        fun create(titleRes: Int, descRes: Int, imageRes: Int): IntroFragments {
            val fragment = IntroFragments()
            fragment.arguments = Bundle().apply {
                putInt(ARG_TITLE, titleRes)
                putInt(ARG_DESC, descRes)
                putInt(ARG_IMAGE, imageRes)
            }
            return fragment
        }
    }
}
