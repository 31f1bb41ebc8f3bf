/*
 * Shows named JPEG images from G.imageDir in ImageViews, fetching newer versions from the server
 * when the premium server is in use and the network is up. loadImage compares the requested
 * timeMilli with the local file's date to decide between showing the local file and downloading.
 * After a download, the file is copied into place, its date is set to timeMilli, and it is
 * displayed. Failed downloads fall back to the local file and are remembered under a 404error_
 * preference key, so the same version is not fetched again.
 */
package tools

import android.app.Activity
import android.widget.ImageView
import app.adin.supermarket.R
import com.bumptech.glide.Glide
import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.cheque.ActivityViewCheque
import ir.zallemex.supermarket.cost.ActivityViewCost
import ir.zallemex.supermarket.fund_acc.account.ActivityViewBankAccount
import ir.zallemex.supermarket.fund_acc.deposit.ActivityViewDeposit
import ir.zallemex.supermarket.fund_acc.fund.ActivityViewFund
import ir.zallemex.supermarket.fund_acc.withdrawal.ActivityViewWithdrawal
import ir.zallemex.supermarket.person.buy_sell.ActivityViewBuySell
import ir.zallemex.supermarket.person.pay_recive.ActivityViewPayResive
import ir.zallemex.supermarket.person.person.ActivityViewPerson
import ir.zallemex.supermarket.product.input_output.ActivityViewInOut
import ir.zallemex.supermarket.product.product.ActivityViewProduct
import ir.zallemex.supermarket.product.product.service.ActivityViewService
import ir.zallemex.supermarket.product.product.sku.ActivityViewSKU
import ir.zallemex.supermarket.product.store.ActivityViewStore
import tools.activity.ActivityShowImage
import tools.activity.buy.PremiumManager
import tools.activity.login.Login
import java.io.File
import java.util.concurrent.ExecutionException

class ImageLoader {

    fun getImageFile(imageName: String): File {
        // The path is G.imageDir and the name joined with no separator, so G.imageDir must end
        // with one.
        return File(G.imageDir + imageName + ".jpg")
    }

    /**
     * Returns without drawing if the activity is finishing or the file is absent, leaving the view
     * as the caller left it.
     */
    fun displayImage(activity: Activity, img: ImageView, imageName: String, timeMilli: Long) {
        if (activity.isFinishing) return

        val imgFile = getImageFile(imageName)
        if (!imgFile.exists()) return

        if (activity.isFinishing) return
        // The timestamp is used as signature so a newer version bypasses the cached one
        val options: RequestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)
            .signature(ObjectKey("" + timeMilli))
        // With no disk cache, Glide reads the file itself each time. The timeMilli signature keys
        // the memory cache, so a new version is never served from an old entry.
        Glide.with(activity).applyDefaultRequestOptions(options).load(imgFile).transition(GenericTransitionOptions.with(R.anim.apear))
            .listener(GlideImageListener(img, activity)).into(img)
        attachImageClickHandler(activity, img, imageName, timeMilli)
    }

    fun load(activity: Activity, imageName: String, img: ImageView, timeMilli: Long) = loadImage(activity, imageName, img, timeMilli)

    fun loadImage(activity: Activity, imageName: String, img: ImageView, timeMilli: Long) {
        // Clears the previous picture first, so the view stays empty if nothing can be shown.
        img.setImageBitmap(null)

        // Without the premium server or a network connection, only the local file is used.
        if (!PremiumManager.isPremiumServer() || !AppUtils.isNetworkConnected())
            displayImage(activity, img, imageName, timeMilli)
        else {
            val imgFile = getImageFile(imageName)
            if (imgFile.exists()) {
                // The local copy is used when it is not older than the requested version
                if (timeMilli <= imgFile.lastModified() + 3_000)
                    // For example, a file dated 10_000 with timeMilli 12_500 gives 12_500 ≤
                    // 13_000, so the file is shown; timeMilli 13_001 triggers a download.
                    displayImage(activity, img, imageName, timeMilli)
                else
                    downloadImage(activity, img, imageName, timeMilli)
            } else
                downloadImage(activity, img, imageName, timeMilli)
        }
    }

    fun downloadImage(activity: Activity, img: ImageView, imageName: String, timeMilli: Long) {
        // This version was already missing on the server, so it is not requested again
        if (timeMilli > 0 &&
            G.prefs.getLong("404error_$imageName", 0) == timeMilli
        ) {
            // The local copy is shown if one exists.
            showCachedImage(imageName, timeMilli, activity, img)
            return
        }

        // Written by the background block and read in finishWork; it stays null on any failure.
        var file: File? = null
        MyAsynTaskNew(
            heavyWork = {
                try {
                    // submit(Int.MIN_VALUE, Int.MIN_VALUE) asks Glide for the original size, and
                    // get() blocks the worker thread. timeMilli is the query string, so each
                    // version is a distinct request.
                    file = Glide.with(activity).applyDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                        .download(G.getApp().serverUrl.rewriteUrl(
                            "http://www.images.example/app/supermarket/img/" +
                                    Login.shopCode + "/" + imageName + ".jpg?" + timeMilli
                        ))
                        .submit(Int.MIN_VALUE, Int.MIN_VALUE).get()
                } catch (e: ExecutionException) {
                    // Any ExecutionException records this timeMilli as missing for the name. Other
                    // exceptions record nothing, so the next call tries the download again.
                    G.prefs.edit()
                        .putLong("404error_$imageName", timeMilli).apply()
                } catch (e: Exception) {
                }
            },
            finishWork = {
                if (file == null) {
                    // No file was downloaded, so the local copy is used if one exists.
                    showCachedImage(imageName, timeMilli, activity, img)
                    return@MyAsynTaskNew
                }

                AppUtils.copyFile(file!!, File(getImageFile(imageName).absolutePath))
                getImageFile(imageName).setLastModified(timeMilli)

                displayImage(activity, img, imageName, timeMilli)
            }
        )

    }

    /**
     * Setting the file date to timeMilli makes the date check in loadImage pass for this version,
     * so it is not downloaded again until a newer timeMilli arrives.
     */
    private fun showCachedImage(
        imageName: String,
        timeMilli: Long,
        activity: Activity,
        img: ImageView
    ) {
        val imgFile = getImageFile(imageName)
        if (imgFile.exists()) {
            imgFile.setLastModified(timeMilli)
            displayImage(activity, img, imageName, timeMilli)
        } else
            img.setImageBitmap(null)
    }

    /**
     * Only the listed view activities get a click listener that opens the full image. Other
     * activities keep whatever listener the view already had.
     */
    fun attachImageClickHandler(activity: Activity, img: ImageView, imageName: String, timeMilli: Long) {
        if (activity is ActivityViewPerson
            || activity is ActivityViewBuySell
            || activity is ActivityViewPayResive

            || activity is ActivityViewProduct
            || activity is ActivityViewInOut

            || activity is ActivityViewCheque
            || activity is ActivityViewCost
            || activity is ActivityViewBuySell
            || activity is ActivityViewDeposit
            || activity is ActivityViewWithdrawal
            || activity is ActivityViewFund
            || activity is ActivityViewBankAccount

            || activity is ActivityViewSKU
            || activity is ActivityViewService
            || activity is ActivityViewStore
        ) {
            img.setOnClickListener {
                ActivityShowImage.showImage(activity, G.imageDir + imageName + ".jpg", imageName, timeMilli)
            }
        }
    }
}
