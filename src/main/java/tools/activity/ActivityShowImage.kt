/*
 * Shows one image full screen and lets the user share it. The image comes either from an
 * android.resource address loaded with Glide or, by name, from the app's image folder. start and
 * showImage put the address, imgName and timeMilli extras into the intent, and onCreate reads them
 * and picks the source. Sharing is hidden for resource images and for names containing profile.
 * onShareClick needs imageFile, which is set only on the file branch, and hands it out through a
 * FileProvider URI.
 */
package tools.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import app.adin.supermarket.R
import com.bumptech.glide.Glide
import ir.zallemex.supermarket.G
import java.io.File
import tools.AppUtils
import tools.ImageLoader

class ActivityShowImage : ActivityRoot() {
    lateinit var titleView: TextView
    /**
     * Stays null for resource images, so sharing returns early.
     */
    private var imageFile: File? = null

    private var timeMilli:Long= 0
    private var address = ""
    private var imgName = ""
    private fun onCloseClick(activity: ActivityShowImage, view: View) {
        ActivityCompat.finishAfterTransition(activity)
    }

    private fun onShareClick(acitivity: ActivityShowImage, view: View) {
        if (acitivity.imageFile == null) {
            return
        }
        if (acitivity.imageFile!!.exists()) {
            try {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.type = "image/jpeg"
                // The authority is the package name plus ".provider"; getUriForFile throws if the
                // file lies outside that provider's paths, which the catch below turns into a
                // toast.
                val authority = acitivity.applicationContext.packageName + ".provider"
                val uri = FileProvider.getUriForFile(acitivity, authority, acitivity.imageFile!!)
                val resInfoList: List<ResolveInfo> = acitivity.packageManager
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                for (resolveInfo in resInfoList) {
                    val packageName: String = resolveInfo.activityInfo.packageName
                    // Every app able to handle this send intent gets read and write access to the
                    // shared file.
                    acitivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                // A chooser is shown so the user picks the receiving app each time.
                acitivity.startActivity(Intent.createChooser(intent, acitivity.getString(R.string.share_image)))
            } catch (e: Exception) {
                AppUtils.showStringResToast(R.string.error)
            }
        }
    }
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activty_show_image)
        titleView = findViewById(R.id.txt)
        img = findViewById(R.id.img)
        try {
            val intent = intent
            // Appending an empty string always gives a non-null String; a missing extra becomes
            // the text "null".
            address = intent.getStringExtra("address") + ""
            imgName = intent.getStringExtra("imgName") + ""
            timeMilli = intent.getLongExtra("timeMilli",0)
        } catch (ignore: Exception) {
            AppUtils.showStringResToast(R.string.not_found)
            finish()
            return
        }
        // Images whose name contains profile cannot be shared, so the share button is hidden.
        if(imgName.contains("profile"))
            findViewById<View>(R.id.txtShare).visibility = View.GONE
        // On this branch Glide loads the address, the share button is hidden and imageFile stays
        // null.
        if (address.contains("android.resource")) {
            Glide.with(this).load(address).into(img!!)
            findViewById<View>(R.id.txtShare).visibility = View.GONE
        } else {
            imageFile = ImageLoader().getImageFile(imgName)
            // Overwrites the passed-in address with the app image path.
            address = G.appImg+imgName+".jpg"
            // decodeFile returns null when the file is missing or cannot be decoded, and the view
            // then shows no image.
            val bitmap=  BitmapFactory.decodeFile(address)
            img!!.setImageBitmap(bitmap)
        }
        findViewById<View>(R.id.txtClose).setOnClickListener { onCloseClick(this, it) }
        findViewById<View>(R.id.txtShare).setOnClickListener { onShareClick(this, it) }
        AppUtils.applyFont(getWindow().decorView as ViewGroup)
    }

    companion object {

        fun start(activity: Activity, address: String="", imgName: String="",timeMilli:Long=0) {
            val intent = Intent(activity, ActivityShowImage::class.java)
            intent.putExtra("address", address)
            intent.putExtra("imgName", imgName)
            intent.putExtra("timeMilli", timeMilli)
            activity.startActivity(intent)
        }

        /**
         * Forwards to start with the same arguments and defaults.
         */
        fun showImage(activity: Activity, address: String = "", imgName: String = "", timeMilli: Long = 0) =
            start(activity, address, imgName, timeMilli)
    }
}
