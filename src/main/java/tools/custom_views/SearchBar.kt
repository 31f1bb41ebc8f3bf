/*
 * Provides a search field beside a row of buttons, where a clear button replaces the other buttons
 * while the field holds text. initViews inflates the layout into this view, hides the clear button
 * and installs a TextWatcher that swaps the buttons only when the text changes between empty and
 * non-empty. Clearing calls clearWork first and then empties the field, which lets the watcher
 * bring back the other buttons. setEnable shows or hides an overlay view and the cursor to block
 * or allow input.
 */
package tools.custom_views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import androidx.core.content.ContextCompat
import app.adin.supermarket.R
import tools.activity.ActivityRoot

class SearchBar(context: Context, attrs: AttributeSet?) : ButtonBar(context, attrs) {
    var clearWork : (() -> Unit)? = null
    private lateinit var searchField : EditText
    private lateinit var clearButton : View

    init {
        // The context must be an ActivityRoot; the cast throws otherwise.
        this.context = context as ActivityRoot
        initViews()
    }


    fun getEditText() = searchField
    /**
     * This property's getter would compile to getEditText, the same name as the function above;
     * JvmName renames it so both can exist, and the text property does the same.
     */
    val editText: EditText
        @JvmName("editTextValue") get() = searchField
    fun getText() = searchField.text.toString()
    val text: String
        @JvmName("textValue") get() = getText()

    fun initViews(){
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.custom_search_bar,this)
        borderColor = ContextCompat.getColor(context, R.color.textAlwaysWhite)

        lytBtn = view.findViewById(R.id.lytBtn)
        searchField = view.findViewById(R.id.edtSearch)

        // The clear button starts hidden because the field starts empty.
        clearButton = addButton(R.string.ic_lin_small_cross) { onClearClicked(it) }

        clearButton.setVisibility(View.GONE)

        searchField.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL

        searchField.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                lytBtn.visibility = VISIBLE
                val searchVal = searchField.text.toString()
                // The clear button's visibility records the current state, so the swap animations
                // run once per change, not on every keystroke; typing "ab" swaps only at "a".
                val searchFlag = clearButton.visibility

                    if (searchVal.length == 0 && searchFlag == View.VISIBLE){
                        val inAnim = AnimationUtils.loadAnimation(context,R.anim.fade_in)
                        val outAnim = AnimationUtils.loadAnimation(context,R.anim.fade_out)
                        // Covers indices 1 through childCount and leaves child 0 alone; only
                        // enabled children come back, so disabled buttons stay hidden.
                        for (i in 1..lytBtn.childCount) {
                            lytBtn.getChildAt(i)?.apply {
                                if(isEnabled){
                                    visibility = VISIBLE
                                    startAnimation(inAnim)
                                }
                            }
                        }

                        clearButton.visibility = View.GONE
                        clearButton.startAnimation(outAnim)
                    }
                    else if (searchVal.length > 0 && searchFlag == View.GONE){
                        val inAnim = AnimationUtils.loadAnimation(context,R.anim.fade_in)
                        val outAnim = AnimationUtils.loadAnimation(context,R.anim.fade_out)

                        // Hides every child from index 1 on, whether enabled or not.
                        for (i in 1..lytBtn.childCount){
                            lytBtn.getChildAt(i)?.apply {
                                visibility = GONE
                                startAnimation(outAnim)
                            }
                        }

                        clearButton.visibility = View.VISIBLE
                        clearButton.startAnimation(inAnim)
                    }
            }
        })
    }

    private fun onClearClicked(view : View){
        // clearWork runs before the field is emptied, so it still sees the old text; setText("")
        // then fires the watcher, which hides the clear button and restores the other buttons.
        clearWork?.invoke()
        searchField.setText("")
    }

    fun setOnClear(clearWork: () -> Unit) {
        this.clearWork = clearWork

    }
    fun setText(string : String){searchField.setText(string)}
    fun setHint(string : String?){searchField.hint = string}
    /**
     * Renames the property setter so it does not clash on the JVM with setHint(String?) above.
     */
    @set:JvmName("setHintValue")
    var hint: String?
        get() = searchField.hint?.toString()
        set(value) = setHint(value)
    /**
     * true hides the disabler overlay and shows the cursor, and false shows the overlay and hides
     * the cursor; the empty click listener makes the overlay clickable, so taps on it do nothing.
     */
    fun setEnable(boolean: Boolean){
        findViewById<View>(R.id.disabler).apply {
            setOnClickListener { onDisablerClick(it) }
            if(boolean){
                visibility = GONE
                searchField.isCursorVisible = true
            }else{
                visibility = VISIBLE
                searchField.isCursorVisible = false
            }
        }
    }

    private fun onDisablerClick(view : View) {}
}
