/*
 * Holds process-wide state in a companion singleton: the application object, a shared Volley
 * queue, lazily opened preferences and SQLite database, loaded fonts, version info and the folder
 * layout under the app's files directory. onCreate must run first. It registers the instance that
 * getApp and getAppContext depend on, clears the cached context, preferences and database, then
 * loads the theme, fonts, Paper and version. Folder paths are built from getAppDir downward and
 * keyed by the logged-in user name, so the database and image paths follow the current user. The
 * property and function aliases at the end all lead to the same getters.
 */
package ir.zallemex.supermarket

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Environment
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.res.ResourcesCompat
import androidx.multidex.MultiDex
import app.adin.supermarket.R
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import io.paperdb.Paper
import java.io.File
import tools.DB.AppDatabaseHelper
import tools.DB.DatabaseManager
import tools.ThemeManager
import tools.activity.ActivityRoot
import tools.activity.login.Login
import tools.sync.Sync

class G : Application() {
    fun getVolleyQueue(): RequestQueue? {
        // The queue is cached in the companion, so it is shared across application objects and
        // keeps the URL rewriter of whichever instance created it first.
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(this.applicationContext, HurlStack(serverUrl))
        }
        return volleyQueue
    }

    /**
     * Every request to the maker's server (the hosts under .example that the code names) goes to
     * the server the system property supermarket.server names, by default one on this machine.
     * Glide's image URLs go through it too (ImageLoader, AppUtils.downloadFile).
     */
    val serverUrl = HurlStack.UrlRewriter { url ->
        url.replaceFirst(Regex("^https?://[^/]*\\.example"), System.getProperty("supermarket.server", "http://127.0.0.1:8765"))
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
    override fun onCreate() {
        // Set before anything else, since getApp, getAppContext and getPrefs all go through this
        // instance.
        instance = this
        // A context, preferences and database kept from an earlier application object (tests start
        // a new one in the same process) are dropped, so they are taken from this one.
        setContext(null)
        prefsRef = null
        setDatabase(null)
        super.onCreate()

        ThemeManager.applySavedTheme()

        // Read through getPrefs, which builds fresh preferences from this instance's context
        // because prefsRef and contextRef were cleared above.
        runAnimations = getPrefs().getBoolean("RunAnimations", true)

        // Fonts are loaded once here into the companion; their getters return null until this has
        // run.
        fontIcon = ResourcesCompat.getFont(this, R.font.font_icon)
        fontNumLight = ResourcesCompat.getFont(this, R.font.iran_sans_mono_spaced_num_light)
        fontIranMEn = ResourcesCompat.getFont(this, R.font.iran_m_en)
        fontIranM = ResourcesCompat.getFont(this, R.font.iran_m)
        fontIranLEn = ResourcesCompat.getFont(this, R.font.iran_l_en_num)
        fontIranL = ResourcesCompat.getFont(this, R.font.iran_l)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        Paper.init(getAppContext())
        // If reading the package info fails, the version fields keep their previous values; for
        // versionCode that is the default 15.
        try {
            val pInfo =
                packageManager.getPackageInfo(
                    packageName,
                    0
                )
            versionCode = pInfo.versionCode
            versionName = pInfo.versionName
        } catch (e: Exception) {

        }
        setupExtras()
    }

    fun <T> addToQueue(
        req: Request<T>,
        tag: String?) {

        // A null or empty tag becomes an empty string.
        req.setTag(if (TextUtils.isEmpty(tag)) {
            ""
        } else {
            tag
        })

        // Lets Volley's retry policy also retry server-error responses, not only timeouts.
        req.setShouldRetryServerErrors(true)
        getVolleyQueue()!!.add(req)
    }

    fun setupExtras() {
    }

    // The instance forms callers use for the companion's database and queue.
    val database: SQLiteDatabase get() = getDatabase()
    fun <T> addToRequestQueue(req: Request<T>, tag: String?) = addToQueue(req, tag)

    companion object {
        // Written only by the instance setter in onCreate and read by getApp and peekApp.
        private var current: G? = null
        private var volleyQueue: RequestQueue? = null
        private var databaseHandle: SQLiteDatabase? = null
        // The setter is renamed because setActivity below would otherwise clash on the JVM with
        // the generated setter.
        @set:JvmName("assignActivity")
        var activity: Activity? = null
        // The getter is renamed to avoid a JVM signature clash with getVersionName(); the same
        // holds for each @get:JvmName below that sits beside an explicit get function.
        @get:JvmName("versionNameValue")
        var versionName: String? = null
        private var contextRef: Context? = null
        private var runAnimations: Boolean = true
        private var syncRef: Sync? = null
        @get:JvmName("fontIranLValue")
        var fontIranL: Typeface? = null
        @get:JvmName("fontIranMValue")
        var fontIranM: Typeface? = null
        @get:JvmName("fontIranLEnValue")
        var fontIranLEn: Typeface? = null
        private var fontIranMEn: Typeface? = null
        @get:JvmName("fontNumLightValue")
        var fontNumLight: Typeface? = null
        @get:JvmName("fontIconValue")
        var fontIcon: Typeface? = null

        private var prefsRef: SharedPreferences? = null
        private var inflaterRef: LayoutInflater? = null
        // Holds 15 until onCreate reads the installed package's version code.
        @get:JvmName("versionCodeValue")
        var versionCode: Int = 15
        private var userPrefix: String = ""
        private var storeSource = "google_play"
        // Computed once at class initialization from storeSource; with "google_play" it is false.
        private var isBazaar = storeSource == "bazzar"

        fun getFontIranMEn(): Typeface? {
            return fontIranMEn
        }

        fun getFontIcon(): Typeface? {
            return fontIcon
        }

        fun getFontIranL(): Typeface? {
            return fontIranL
        }

        fun getFontNumLight(): Typeface? {
            return fontNumLight
        }

        fun getVersionCode(): Int {
            return versionCode
        }

        fun getVersionName(): String? {
            return versionName
        }

        /**
         * The application's inflater is kept once made. Until then, a current activity's
         * inflater is returned without being kept.
         */
        fun getInflater(): LayoutInflater {
            if (inflaterRef != null) {
                return inflaterRef!!
            }

            var activity = ActivityRoot.getCurrentActivity()
            if (activity != null) {
                return activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            } else {
                inflaterRef = getApp().getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            }

            return inflaterRef!!
        }

        fun getPrefs(): SharedPreferences {
            // Created from the app context's default shared preferences on first use and kept
            // until onCreate clears it.
            if (prefsRef == null) {
                prefsRef = PreferenceManager.getDefaultSharedPreferences(getAppContext())
            }

            return prefsRef!!
        }

        // Removes the user's folder and recreates it empty
        fun deleteUser(userName: String) {
            // The path is the users folder plus the name, with no trailing slash. With an empty
            // name it is the users folder itself, which is removed and not recreated, because
            // createUserDirs returns early on an empty name.
            deleteRecursive(File(getUsersDir() + userName))

            createUserDirs(userName)
        }

        fun setContext(context: Context?) {
            contextRef = context
        }

        fun setDatabase(db: SQLiteDatabase?) {
            databaseHandle = db
        }

        fun setActivity(activtiy: Activity?) {
            activity = activtiy
        }

        fun setRunAnimations(isRun: Boolean) {
            runAnimations = isRun
        }

        fun getSync(): Sync {
            if (syncRef == null) {
                syncRef = Sync()
            }

            return syncRef!!
        }

        fun getUserDir(): String {
            // The path depends on the current login. For user u1 it is filesDir/app/user/u1/, and
            // getDbDir then gives filesDir/app/user/u1/DB/.
            val userName = Login.getUserName()
            return getUsersDir() + userName + "/"
        }
        fun getBackupDir(): String {
            // The backup and document folders sit under StoreManager in the shared Documents
            // directory, and unlike the user folders they are not split per user.
            val dir: String = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS
            ).absolutePath
            val result = "$dir/StoreManager/backup/"

            return result
        }

        fun getDbDir(): String {
            return getUserDir() + "DB/"
        }

        fun getDocDir(): String {
            val dir: String = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS
            ).absolutePath
            val result = "$dir/StoreManager/doc/"

            return result
        }

        fun getImageDir(): String {
            return getUserDir() + "image/"
        }

        fun getAppDir(): String? {
            return getAppContext().filesDir.absolutePath + "/app/"
        }

        fun getTempDir(): String? {
            return getAppDir() + "temp/"
        }

        fun getUsersDir(): String {
            return getAppDir() + "user/"
        }

        fun getShopLogoPath(): String? {
            return getUserDir() + "shop_logo.png"
        }

        fun getProfileImageName(): String? {
            return "profile.jpg"
        }

        fun getSignPath(): String? {
            return getUserDir() + "sign.svg"
        }

        fun getStampPath(): String? {
            return getUserDir() + "stamp.png"
        }

        fun getAppContext(): Context {
            // Falls back to the registered application's context when none is set; getApp throws
            // if onCreate has not yet set the instance.
            if (peekContext() == null) {
                setContext(getApp().applicationContext)
            }

            return peekContext()!!
        }

        fun createUserDirs(userName: String) {
            if (userName.length == 0) {
                return
            }

            // mkdirs creates the whole chain, including app/ and user/, before
            // DatabaseManager.initialize is called with the app context.
            File(getUsersDir() + userName + "/").mkdirs()

            DatabaseManager.initialize(getAppContext())
        }

        fun getCurrency(): String {
            // The currency is stored per user under the user name followed by "currency",
            // defaulting to "$". Prefixing "" turns the nullable result into a String.
            return "" + getPrefs().getString(Login.getUserName() + "currency", "$")
        }

        fun getDatabase(): SQLiteDatabase {
            // Opened once and cached. If db.sqlite is missing from the current user's DB folder,
            // DatabaseManager.initialize runs before the file is opened at version 1. A cached
            // handle is reopened only after setDatabase(null) clears it, not when the user name
            // changes.
            if (peekDatabase() == null) {
                val dbFile = File(getDbDir() + "db.sqlite")
                if (!dbFile.exists()) {
                    DatabaseManager.initialize(getAppContext())
                }

                setDatabase(AppDatabaseHelper(getAppContext(), "db.sqlite", getDbDir(), 1).writableDatabase)
            }
            return peekDatabase()!!
        }

        fun deleteRecursive(f: File) {
            if (f.isDirectory) {
                for (c in f.listFiles())
                    deleteRecursive(c)
            }
            f.delete()
        }

        fun peekContext(): Context? {
            return contextRef
        }

        fun peekDatabase(): SQLiteDatabase? {
            return databaseHandle
        }

        fun peekApp(): G? {
            return current
        }

        fun getApp(): G {
            // Throws NullPointerException when no application object has registered itself.
            return peekApp()!!
        }

        fun peekActivity(): Activity? {
            return activity
        }

        fun getSource(): String {
            return storeSource
        }

        fun isRunAnimations(): Boolean {
            return runAnimations
        }

        fun getFontIranM(): Typeface? {
            return fontIranM
        }

        fun getFontIranLEn(): Typeface? {
            return fontIranLEn
        }

        // The property and alias forms that callers use for the members above.
        @get:JvmName("instanceValue")
        var instance: G
            get() = getApp()
            set(value) { current = value }
        @get:JvmName("appValue")
        val app: G get() = getApp()
        val appInstance: G get() = getApp()
        fun getInstance(): G = getApp()
        // Both accessors are renamed, since getDatabase and setDatabase already exist as
        // functions.
        @get:JvmName("databaseValue") @set:JvmName("databaseAssign")
        var database: SQLiteDatabase
            get() = getDatabase()
            set(value) = setDatabase(value)
        @get:JvmName("dbValue")
        val db: SQLiteDatabase get() = getDatabase()
        fun db(): SQLiteDatabase = getDatabase()
        fun getDb(): SQLiteDatabase = getDatabase()
        fun database(): SQLiteDatabase = getDatabase()
        fun databaseAccessors(): SQLiteDatabase = getDatabase()
        fun getDatabaseInstance(): SQLiteDatabase = getDatabase()
        fun resetDatabase(db: SQLiteDatabase?) = setDatabase(db)
        @get:JvmName("prefsValue")
        val prefs: SharedPreferences get() = getPrefs()
        fun prefs(): SharedPreferences = getPrefs()
        fun getPreferences(): SharedPreferences = getPrefs()
        @get:JvmName("syncValue")
        val sync: Sync get() = getSync()
        fun sync(): Sync = getSync()
        fun getSyncInstance(): Sync = getSync()
        @get:JvmName("currencyValue")
        val currency: String get() = getCurrency()
        fun currency(): String = getCurrency()
        fun getCurrencyText(): String = getCurrency()
        fun getCurrencyUnit(): String = getCurrency()
        @get:JvmName("appContextValue")
        val appContext: Context get() = getAppContext()
        @get:JvmName("contextValue")
        val context: Context get() = getAppContext()
        fun context(): Context = getAppContext()
        fun getContext(): Context = getAppContext()
        @get:JvmName("inflaterValue")
        val inflater: LayoutInflater get() = getInflater()
        @get:JvmName("imageDirValue")
        val imageDir: String get() = getImageDir()
        val imagePath: String get() = getImageDir()
        val appImg: String get() = getImageDir()
        fun getMyImageDir(): String = getImageDir()
        @get:JvmName("docDirValue")
        val docDir: String get() = getDocDir()
        fun getMyDocDir(): String = getDocDir()
        @get:JvmName("backupDirValue")
        val backupDir: String get() = getBackupDir()
        @get:JvmName("dbDirValue")
        val dbDir: String get() = getDbDir()
        @get:JvmName("usersDirValue")
        val usersDir: String get() = getUsersDir()
        @get:JvmName("tempDirValue")
        val tempDir: String? get() = getTempDir()
        @get:JvmName("appDirValue")
        val appDir: String? get() = getAppDir()
        @get:JvmName("shopLogoPathValue")
        val shopLogoPath: String? get() = getShopLogoPath()
        @get:JvmName("profileImageNameValue")
        val profileImageName: String? get() = getProfileImageName()
        @get:JvmName("isRunAnimationsValue")
        val isRunAnimations: Boolean get() = isRunAnimations()
        fun isAnimationEnabled(): Boolean = isRunAnimations()
        fun getFont(): Typeface? = getFontNumLight()
        fun getInstallSource(): String = getSource()
        fun forgetUser(userName: String) = deleteUser(userName)
    }
}
