/*
 * Backs up and restores the app's user data as zip archives with an .smx extension. exportBackUp
 * copies one user's folder, or the whole users folder, into a temp staging folder, zips it with
 * the recursive addFilesToZip, deletes the staging copy and then offers to share the archive
 * through a FileProvider URI. importBackUp resolves the chosen file, checks its extension, unzips
 * it into G.appDir and then resets the database. pickBackupFile opens a chooser whose result comes
 * back under ActivitySetting.SELECT_FILE_REQUEST_CODE, and startExport lets an export start only
 * for a logged-in user.
 */
package tools

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import androidx.core.content.FileProvider

import app.adin.supermarket.R

import ir.zallemex.supermarket.ActivitySetting
import ir.zallemex.supermarket.G

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import tools.activity.login.Login

object ExporterZIP {

    @Throws(IOException::class)
    private fun addFilesToZip(out: ZipOutputStream, folder: File, basePathLength: Int) {
        val files = folder.listFiles()

        for (file in files) {
            if (!file.isDirectory) {
                val data = ByteArray(2048)
                val unmodifiedFilePath = file.path
                val relativePath = unmodifiedFilePath.substring(basePathLength)

                val fi = FileInputStream(unmodifiedFilePath)
                val origin = BufferedInputStream(fi, 2048)
                val entry = ZipEntry(relativePath)
                // Keeps the file's modification time inside the archive.
                entry.time = file.lastModified()

                out.putNextEntry(entry)
                var count: Int
                // Writes only count bytes, because the last read of a file usually fills just part
                // of the buffer.
                while (origin.read(data, 0, 2048).also { count = it } != -1) {
                    out.write(data, 0, count)
                }
                origin.close()
            } else {
                addFilesToZip(out, file, basePathLength)
            }
        }
    }

    fun exportBackUp(current: Activity, mUserName: String?) {
        val utils = AppUtils
        // Returns at once, with no dialog and no files touched, when storage permission is
        // missing.
        if (!utils.checkStoragePermission(current)) return

        val dialog = utils.showWaitDialog(current)

        var success = false
        val store_app = G
        // In a Kotlin string template a null user name becomes the text "null", so the archive is
        // then named "null_<timestamp>.smx".
        val saveToLocation = "${store_app.backupDir}${mUserName}_${utils.timestampFileName}.smx"

        File(store_app.backupDir).mkdirs()

        File(store_app.tempDir).mkdirs()
        val tempBackUpFolder = File("${store_app.tempDir}backup/user/")
        // Creating, deleting and recreating the folder leaves an empty staging folder, so
        // leftovers from an earlier export never reach the archive.
        tempBackUpFolder.mkdirs()
        utils.deleteRecursively(tempBackUpFolder)
        tempBackUpFolder.mkdirs()

        val source: File
        val destination: File
        // With a name, only that user's folder is staged under user/<name>. With null, the whole
        // users folder is copied, so the archive holds every user.
        if (mUserName != null) {
            source = File("${store_app.usersDir}$mUserName")
            destination = File("${store_app.tempDir}backup/user/$mUserName/")
        } else {
            source = File(store_app.usersDir)
            destination = File("${store_app.tempDir}backup/user/")
        }
        utils.copyDirectory(source, destination)

        // The second block reads the success flag set by the first, so it relies on running after
        // the first block finishes.
        MyAsynTaskNew(
            {
                try {
                    val out = FileOutputStream(saveToLocation)
                    val fos = ZipOutputStream(BufferedOutputStream(out))
                    try {
                        // The base length comes from the parent of the user folder, so every entry
                        // name starts with "/user/" and matches the layout that importBackUp
                        // extracts under G.appDir.
                        addFilesToZip(fos, File("${store_app.tempDir}backup/user/"), File("${store_app.tempDir}backup/user/").parent!!.length)
                    } finally {
                        fos.close()
                    }
                    // Becomes true only when zipping and closing finished without an exception.
                    // The staging folder is deleted in either case.
                    success = true
                } finally {
                    utils.deleteRecursively(tempBackUpFolder)
                }
            },
            {
                utils.dismissSafely(dialog)

                if (success) {
                    val zipFile = File(saveToLocation)
                    // Now, we share the file
                    if (zipFile.exists()) {
                        // Sharing starts only if the archive is still on disk when the task
                        // completes.
                        shareExportedFile(current, zipFile)
                    }
                } else {
                    utils.showStringResToast(R.string.error_save_file)
                }
            })
    }

    fun importBackUp(current: Activity, file: File, fileUri: Uri?) {
        var file = file

        // A path that doesn't exist is replaced by the file resolved from the URI. If resolving
        // fails, the original path is kept and still goes through the extension check.
        if (!file.exists()) {
            try {
                val uriRealFile = FileResolver.resolve(current, fileUri)
                file = uriRealFile

            } catch (e: Exception) {
                // ignore
            }

        }

        // Takes the text after the last dot, so "/x/a.smx" gives "smx". With no dot, lastIndexOf
        // returns -1 and the whole path is compared. The comparison is case-sensitive.
        val fileType = file.absolutePath.substring(file.absolutePath.lastIndexOf(".") + 1)
        if (fileType != "smx") {
            // show popup
            PopUps.showPopUpWithDefaults(current,
                current.getString(R.string.extention_not_match),
                current.getString(R.string.extention_not_match_desc)
            )
        } else {

            val dialog = AppUtils.showWaitDialog(current)

            val finalFile = file
            var success = false

            MyAsynTaskNew(
                {
                    try {
                        // An entry "/user/ali/db" is written to G.appDir/user/ali/db, overwriting
                        // existing files.
                        success = unzip(finalFile, File(G.appDir))
                    } catch (e: IOException) {
                        // An IOException, such as a rejected entry, leaves success false, so the
                        // second block also shows the import error.
                        AppUtils.showStringResToast(R.string.error_code_5)
                    }
                },
                {
                    // Runs whether or not the import succeeded.
                    G.resetDatabase(null)
                    AppUtils.dismissSafely(dialog)

                    if (success) {
                        AppUtils.showStringResToast(R.string.data_saved_sucsesful)
                    } else {
                        AppUtils.showStringResToast(R.string.error_import_file)
                    }
                })
        }
    }

    fun pickBackupFile(current: Activity) {
        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE)
        getContentIntent.type = "*/*"

        // A vendor-specific pick action. When it resolves, the chooser lists it together with the
        // generic GET_CONTENT intent as an extra initial option.
        val myOfficIntent = Intent("com.sec.android.app.myfiles.PICK_DATA")
        myOfficIntent.addCategory(Intent.CATEGORY_DEFAULT)

        val targetedShareIntents = arrayOf(getContentIntent)

        // first to check Samsung my files app and then try to pick an activity for the file
        val chooserIntent: Intent =
            if (current.packageManager.resolveActivity(myOfficIntent, 0) != null) {
                Intent.createChooser(myOfficIntent, current.getString(R.string.select_data_file)).apply {
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents)
                }
            } else {
                Intent.createChooser(getContentIntent, current.getString(R.string.select_data_file))
            }

        try {
            // The picked file arrives in the activity's onActivityResult under this request code.
            current.startActivityForResult(chooserIntent, ActivitySetting.SELECT_FILE_REQUEST_CODE)
        } catch (ex: ActivityNotFoundException) {
            AppUtils.showStringResToast(R.string.no_application_found_to_select_file)
        }

    }

    fun startExport(current: Activity) {
        // A logged-out user only gets a popup whose OK opens the login or sign-up popup. No export
        // starts from this path.
        if (!Login.isLoggedIn) {

            val utils = PopUps
            utils.showPopUpWithDefaults(current,
                current.getString(R.string.attention),
                current.getString(R.string.first_log_ig_try_again),
                current.getString(R.string.ok), current.getString(R.string.cansel2),
                onOk = { utils.showLogInOrSignUpPopup(current) })
        } else {
            exportBackUp(current, Login.userName)
        }
    }

    fun shareExportedFile(current: Activity, zipFile: File) {
        val utils = PopUps
        utils.showPopUpWithDefaults(current,
            current.getString(R.string.share_backup_file),
            current.getString(R.string.share_exported_file).replace("\u066A", "<br>${zipFile.name}<br>"),
            current.getString(R.string.share), current.getString(R.string.cansel2),
            { },
            onOk = {
                if (zipFile.exists()) {
                    // The authority must match a provider declared as packageName + ".provider",
                    // otherwise getUriForFile throws IllegalArgumentException.
                    val zipFileUri = FileProvider.getUriForFile(current, "${current.packageName}.provider", zipFile)

                    val typeStr = "application/zip"
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = typeStr
                    sendIntent.putExtra(Intent.EXTRA_STREAM, zipFileUri)
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        current.getString(R.string.share_backup_file))
                    sendIntent.putExtra(Intent.EXTRA_TEXT, current.getString(R.string.back_up_file_from_store) + " " + Login.shopCode)
                    current.startActivity(Intent.createChooser(sendIntent,
                        current.getString(R.string.share_backup_file)))
                }
            })

    }

    @Throws(IOException::class)
    fun unzip(zipFile: File, targetDirectory: File): Boolean {
        val zis = ZipInputStream(BufferedInputStream(FileInputStream(zipFile)))
        try {
        var ze: ZipEntry?
        var count: Int
        val buffer = ByteArray(8192)
        val targetPath = targetDirectory.canonicalPath
        while (zis.nextEntry.also { ze = it } != null) {
            val file = File(targetDirectory, ze!!.name)
            // entries must not be written outside the target directory
            val filePath = file.canonicalPath
            // Rejects any entry whose canonical path leaves the target, such as "../x". The
            // separator suffix keeps "/app2" from passing as inside "/app". The thrown IOException
            // stops extraction, and files already written stay in place.
            if (filePath != targetPath && !filePath.startsWith(targetPath + File.separator)) {
                throw IOException("Entry is outside of the target directory: " + ze!!.name)
            }
            // A directory entry creates itself, while a file entry makes sure its parent folder
            // exists.
            val dir = if (ze!!.isDirectory) file else file.parentFile
            if (!dir.isDirectory && !dir.mkdirs()) {
                throw FileNotFoundException("Failed to ensure directory: " + dir.absolutePath)
            }
            if (ze!!.isDirectory) continue
            val fout = FileOutputStream(file)
            try {
                while (zis.read(buffer).also { count = it } != -1) {
                    fout.write(buffer, 0, count)
                }
            } catch (e: Exception) {
                // A read or write failure inside an entry stops extraction with false. Both
                // streams are still closed by the finally blocks.
                AppUtils.showStringResToast(R.string.error_code_2)
                return false
            } finally {
                fout.close()
            }
        }
        } finally {
            zis.close()
        }

        // Reached only after every entry has been extracted.
        return true
    }
}
