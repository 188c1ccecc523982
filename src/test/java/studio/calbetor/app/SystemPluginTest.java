/*
 * Tests the system|run plugin: saving, reading and deleting encrypted API keys in the no-backup
 * profile-keys folder, network flags, permission status and requests, and opening settings
 * screens. system embeds its data as a JSON string. Results are read through Launched.call, and
 * some checks also look at the printed device log.
 */
package studio.calbetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemPluginTest extends Launched {
    private String system(String action, String data) throws Exception {
        // Quotes in the data are escaped because it is sent as a JSON string value.
        return call("system|run", "{\"action\":\"" + action + "\",\"data\":\"" + data.replace("\"", "\\\"") + "\"}");
    }

    private File[] keyFiles() {
        return new File(device.activity.getNoBackupFilesDir(), "profile-keys").listFiles();
    }

    @Test
    public void secretsAreSavedEncryptedReadAndDeleted() throws Exception {
        assertEquals("resolve {\"ok\":true}", system("secure_save", "{\"id\":\"p1\",\"key\":\"sk-1\"}"));
        assertEquals("resolve {\"key\":\"sk-1\"}", system("secure_read", "{\"id\":\"p1\"}"));
        assertEquals(1, keyFiles().length);
        // The stored file is Base64; once decoded it must not contain the plain key.
        assertFalse(new String(Base64.decode(Files.readString(keyFiles()[0].toPath()), 0)).contains("sk-1"));
        assertEquals("resolve {\"ok\":true}", system("secure_delete", "{\"id\":\"p1\"}"));
        // Reading a deleted id resolves with an empty key instead of rejecting.
        assertEquals("resolve {\"key\":\"\"}", system("secure_read", "{\"id\":\"p1\"}"));
    }

    @Test
    public void secondSaveReplacesTheFirstAndIdsStayOutOfPaths() throws Exception {
        system("secure_save", "{\"id\":\"a/../b\",\"key\":\"one\"}");
        system("secure_save", "{\"id\":\"a/../b\",\"key\":\"two\"}");
        assertEquals("resolve {\"key\":\"two\"}", system("secure_read", "{\"id\":\"a/../b\"}"));
        assertEquals(1, keyFiles().length);
        // The file name is 64 hex characters plus .key, so an id like "a/../b" never becomes part
        // of a path.
        assertTrue(keyFiles()[0].getName().matches("[0-9a-f]{64}\\.key"));
    }

    @Test
    public void badSecretsAreRejected() throws Exception {
        assertEquals("reject IllegalArgumentException: 配置 ID 为空", system("secure_save", "{\"id\":\"  \",\"key\":\"k\"}"));
        assertEquals("reject IllegalArgumentException: API Key 为空", system("secure_save", "{\"id\":\"p\",\"key\":\"\"}"));
        assertTrue(system("secure_read", "{}").startsWith("reject JSONException: "));
        system("secure_save", "{\"id\":\"p\",\"key\":\"secret\"}");
        File file = keyFiles()[0];
        byte[] sealed = Base64.decode(Files.readString(file.toPath()), 0);
        // Flipping one bit of the last byte breaks the authentication tag, so reading fails with
        // AEADBadTagException.
        sealed[sealed.length - 1] ^= 1;
        Files.writeString(file.toPath(), Base64.encodeToString(sealed, Base64.NO_WRAP));
        assertTrue(system("secure_read", "{\"id\":\"p\"}").startsWith("reject AEADBadTagException"));
        // A 13-byte file gets the damaged-key-file message instead of a decryption exception.
        Files.writeString(file.toPath(), Base64.encodeToString(new byte[13], Base64.NO_WRAP));
        assertEquals("reject IllegalArgumentException: 密钥文件损坏，请重新填写", system("secure_read", "{\"id\":\"p\"}"));
        assertEquals("reject 未知系统操作", system("nope", "{}"));
    }

    @Test
    public void networkFlagsFollowTheActiveNetwork() throws Exception {
        // With the shadow's default network the flags read as not connected and metered.
        assertEquals("resolve {\"connected\":false,\"wifi\":false,\"metered\":true,\"autoDownload\":false}", system("network", "{}"));
        ConnectivityManager manager = (ConnectivityManager) device.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network's capabilities turns metered to false.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), null);
        assertEquals("resolve {\"connected\":false,\"wifi\":false,\"metered\":false,\"autoDownload\":false}", system("network", "{}"));
    }

    @Test
    public void permissionsAreReportedAndRequested() throws Exception {
        String notifications = "{\"permission\":\"" + Manifest.permission.POST_NOTIFICATIONS + "\"}";
        assertTrue(system("permission_status", notifications).endsWith("\"granted\":false}"));
        // ":grant" is a device command that grants the permission, so the next status check
        // reports it granted.
        device.handle(":grant " + Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(system("permission_status", notifications).endsWith("\"granted\":true}"));
        assertTrue(system("permission_request", "{\"permission\":\"android.permission.CAMERA\"}").endsWith("\"granted\":false}"));
        // The request is sent with code 4201, which the device prints.
        assertTrue(printed(), printed().contains("permission request: android.permission.CAMERA code 4201"));
    }

    @Test
    public void settingsScreensAreOpened() throws Exception {
        assertEquals("resolve {\"ok\":true}", system("open_settings", "{\"kind\":\"battery\"}"));
        assertEquals("resolve {\"ok\":true}", system("open_settings", "{}"));
        // The battery kind opens the battery optimisation settings, and no kind opens this app's
        // details page. The printed order also fixes where the second call's answer, callback 4,
        // appears among the two screens.
        assertTrue(printed(), printed().contains("activity: android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS\n"
                + "script: window[\"_4\"]({\"ok\":true})\nactivity: android.settings.APPLICATION_DETAILS_SETTINGS package:studio.calbetor.app"));
    }
}
