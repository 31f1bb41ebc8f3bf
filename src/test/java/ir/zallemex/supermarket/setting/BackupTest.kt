/*
 * Checks that a backup exported from the settings screen brings the data back as it stood at
 * export time. A person added before the export is still there after the import, and one added
 * after it is gone.
 */
package ir.zallemex.supermarket.setting

import android.view.View
import app.adin.supermarket.R
import ir.zallemex.supermarket.G
import ir.zallemex.supermarket.Ui
import ir.zallemex.supermarket.person.person.Person
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupTest {

    @Test
    fun aZipBackupExportedFromSettingsBringsTheDataBack() {
        val s = openSettings()
        grantStorage()
        val kept = addRow("person", "name" to "Kept")

        Ui.tap(s.findViewById<View>(R.id.lytExport))
        Ui.idle()
        // single fails the test unless exactly one file in the backup folder ends in .smx, so
        // leftovers from an earlier export would break it.
        val backup = File(G.backupDir).listFiles()!!.single { it.name.endsWith(".smx") }

        // This row is added after the export, so a real restore must drop it; this is what tells a
        // restore apart from an import that changed nothing.
        val later = addRow("person", "name" to "Later")
        Ui.tap(s.findViewById<View>(R.id.lytImport))
        pick(s, backup)

        assertTrue(Person.hasPerson(kept))
        assertFalse(Person.hasPerson(later))
    }
}
