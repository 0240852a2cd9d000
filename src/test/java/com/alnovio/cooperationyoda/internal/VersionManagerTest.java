/*
 * Exercises VersionManager's per-plugin record of current and old versions, kept in each
 * PluginDir's properties file. Updating keeps the outgoing version's folder and deletes the one
 * recorded as old before it. Rollback goes back only one step. Each test closes the shared manager
 * and fetches it again before use.
 */
package com.alnovio.cooperationyoda.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnovio.cooperationyoda.container.bean.PluginDir;
import com.alnovio.cooperationyoda.container.util.PropertiesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {

    @Test
    public void updateKeepsTheOutgoingVersionDeletesTheRecordedOldOneAndRollbackGoesBackOnce() {
        VersionManager manager = VersionManager.getInstance();
        manager.close();
        manager = VersionManager.getInstance();
        PluginDir dir = new PluginDir(RuntimeEnvironment.getApplication(), "yodacore.apk");
        // configFile sits in the plugin folder, so its parent is where the version folders live.
        File root = dir.configFile().getParentFile();
        for (String version : new String[] {"1.0.0", "1.1.0", "1.2.0"}) {
            assertTrue(new File(root, version).mkdirs());
        }
        manager.writeCurVersion(dir, "1.0.0");

        // Trace: current 1.0.0 updated to 1.1.0 records old 1.0.0 and keeps its folder. Updating
        // to 1.2.0 then records old 1.1.0 and deletes 1.0.0, the previously recorded old version.
        manager.updateCurVersion(dir, "1.1.0");
        assertTrue(new File(root, "1.0.0").exists());
        manager.updateCurVersion(dir, "1.2.0");

        assertFalse(new File(root, "1.0.0").exists());
        assertTrue(new File(root, "1.1.0").exists());
        assertEquals("1.2.0", PropertiesUtil.getProperties(dir.configFile(), VersionManager.CURRENT_VERSION));
        assertEquals("1.1.0", PropertiesUtil.getProperties(dir.configFile(), VersionManager.OLD_VERSION));

        // The first rollback makes old 1.1.0 current and empties the old key. The second finds
        // nothing to go back to and changes nothing.
        manager.rollback(dir);
        manager.rollback(dir);

        // The manager's answer and the file agree, so the in-memory view follows the rollback.
        assertEquals("1.1.0", manager.getCurVersion(dir));
        assertEquals("1.1.0", PropertiesUtil.getProperties(dir.configFile(), VersionManager.CURRENT_VERSION));
        assertEquals("", PropertiesUtil.getProperties(dir.configFile(), VersionManager.OLD_VERSION));
    }

    @Test
    public void eachPluginKeepsItsOwnCurrentVersion() {
        VersionManager.getInstance().close();
        VersionManager manager = VersionManager.getInstance();
        PluginDir core = new PluginDir(RuntimeEnvironment.getApplication(), "yodacore.apk");
        PluginDir other = new PluginDir(RuntimeEnvironment.getApplication(), "yodaother.apk");
        // The two apk names give separate folders and properties files, so writing one plugin's
        // version leaves the other's alone.
        manager.writeCurVersion(core, "1.0.0");
        manager.writeCurVersion(other, "2.0.0");

        assertEquals("1.0.0", manager.getCurVersion(core));
        assertEquals("2.0.0", manager.getCurVersion(other));
        assertEquals("2.0.0", PropertiesUtil.getProperties(other.configFile(), VersionManager.CURRENT_VERSION));
    }
}
