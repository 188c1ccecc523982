/*
 * Serves one native command that the web layer calls with an action name and JSON data. It answers
 * with network state or permission status, opens a settings screen, or stores, reads and deletes
 * per-profile secrets. Secrets are encrypted with a single AES-GCM key kept in the Android
 * Keystore under a fixed alias. Each profile's ciphertext goes to its own file, and secure_save,
 * secure_read and secure_delete all find that file through fileFor. The IV-then-ciphertext layout
 * written by saveKey must match what readKey splits apart.
 */
package studio.calbetor.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

@TauriPlugin
public final class SystemPlugin extends Plugin {
    private final Activity activity;
    /**
     * One Keystore alias serves every profile, so all key files depend on the same secret key.
     */
    private final String alias;
    private final File keyDir;

    public SystemPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        this.alias = "studio.calbetor.profile-key.v1";
        // The directory lives under getNoBackupFilesDir, so the encrypted files are left out of
        // Android's automatic backup.
        File file = new File(activity.getNoBackupFilesDir(), "profile-keys");
        file.mkdirs();
        this.keyDir = file;
    }

    // Key files are named after the hex SHA-256 of the profile id
    private final File fileFor(String profileId) throws IOException, NoSuchAlgorithmException {
        // A blank id is refused rather than being hashed.
        if (StringsKt.isBlank(profileId)) {
            throw new IllegalArgumentException("配置 ID 为空");
        }
        // Hashing keeps the id text out of the path, so characters such as '/' in an id cannot
        // change which directory the file lands in.
        MessageDigest digestInstance = MessageDigest.getInstance("SHA-256");
        byte[] digest = digestInstance.digest(profileId.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        // The separator is empty, so its appends add nothing and the name is plain contiguous hex.
        String separator = "";
        sb.append(separator);
        int i = 0;
        for (byte b : digest) {
            i++;
            if (i > 1) {
                sb.append(separator);
            }
            // Each byte becomes two lowercase hex digits, with negative bytes treated as unsigned:
            // -1 gives "ff" and 10 gives "0a". The 32-byte digest therefore yields a 64-character
            // name before ".key".
            sb.append(String.format("%02x", b));
        }
        sb.append(separator);
        return new File(this.keyDir, sb.toString().concat(".key"));
    }

    private final JSObject network() {
        boolean autoDownload = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // Every flag is false when capabilities are null, so with no usable network all three come
        // back false, including metered.
        boolean connected = networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        boolean wifi = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        boolean metered = networkCapabilities != null && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // autoDownload needs all three conditions to hold. A connected Wi-Fi network that reports
        // itself metered still gives false.
        if (connected) {
            if (wifi && !metered) {
                autoDownload = true;
            }
        }
        JSObject result = new JSObject();
        result.put("connected", connected);
        result.put("wifi", wifi);
        result.put("metered", metered);
        result.put("autoDownload", autoDownload);
        return result;
    }

    private final JSObject permission(String name) {
        boolean granted = false;
        // checkSelfPermission returns 0 for a granted permission; any other result counts as not
        // granted.
        if (this.activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED) {
            granted = true;
        }
        JSObject result = new JSObject();
        result.put("permission", name);
        result.put("granted", granted);
        return result;
    }

    private final String readKey(String profileId) throws IOException, IllegalAccessException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        File keyFile = fileFor(profileId);
        // A missing file yields an empty string, which the caller sees as no saved key rather than
        // as an error.
        if (!keyFile.exists()) {
            return "";
        }
        // Decodes the Base64 text written by saveKey with the same flag, giving the
        // IV-plus-ciphertext bytes.
        byte[] decoded = Base64.decode(FilesKt.readText(keyFile, StandardCharsets.UTF_8), Base64.NO_WRAP);
        // Data of 13 bytes or fewer is treated as a damaged file instead of being decrypted.
        if (decoded.length > 13) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes hold the GCM IV, the rest is the ciphertext
            // The 128-bit tag length must match the one used for encryption. GCM checks the tag in
            // doFinal, so an altered file or a regenerated Keystore key makes decryption throw
            // instead of returning wrong text.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, Arrays.copyOfRange(decoded, 0, 12)));
            byte[] encrypted = Arrays.copyOfRange(decoded, 12, decoded.length);
            byte[] decrypted = cipher.doFinal(encrypted);
            // Uses the same charset saveKey encoded with, so the text round-trips.
            return new String(decrypted, StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("密钥文件损坏，请重新填写");
    }

    private final void saveKey(String profileId, String key) throws IOException, IllegalAccessException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Blank keys are refused here; removing a secret goes through secure_delete instead.
        if (!StringsKt.isBlank(key)) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh one on each save. getIV below
            // fetches it so it can be stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey());
            byte[] encrypted = cipher.doFinal(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = cipher.getIV();
            // Stored as IV followed by ciphertext, Base64-encoded
            byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
            File keyFile = fileFor(profileId);
            // The temp file sits beside the key file, so a failure while writing leaves the
            // previous key file whole.
            File tempFile = new File(this.keyDir, keyFile.getName() + ".tmp");
            byte[] encoded = Base64.encode(combined, Base64.NO_WRAP);
            // Closing before the rename means the temp file holds the complete text before it
            // takes the key file's name.
            try (FileOutputStream fileOutputStream = new FileOutputStream(tempFile)) {
                fileOutputStream.write(encoded);
            }
            // Write to a temp file first, then move it over the key file
            if (!tempFile.renameTo(keyFile)) {
                // If the first rename fails, the old key file is removed and the rename is tried
                // once more. A second failure throws IllegalStateException.
                keyFile.delete();
                if (!tempFile.renameTo(keyFile)) {
                    throw new IllegalStateException("密钥保存失败");
                }
            }
        } else {
            throw new IllegalArgumentException("API Key 为空");
        }
    }

    private final SecretKey secretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is generated only on first use, and later calls return the same key. If the
        // alias is removed, a new key is made and existing key files no longer decrypt.
        if (!keyStore.containsAlias(this.alias)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // A 256-bit AES key restricted to GCM without padding, matching the transformation
            // used by readKey and saveKey.
            keyGenerator.init(new KeyGenParameterSpec.Builder(this.alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).build());
            keyGenerator.generateKey();
        }
        return (SecretKey) keyStore.getKey(this.alias, null);
    }

    @Command
    public final void run(Invoke invoke) {
        try {
            SystemArgs systemArgs = invoke.parseArgs(SystemArgs.class);
            // Missing data becomes an empty object, so getString on a required field throws
            // JSONException and is rejected through the catch below.
            JSONObject jsonObject = new JSONObject(systemArgs.getData() != null ? systemArgs.getData() : "{}");
            String action = systemArgs.getAction();
            // A call without an action is treated as a network query.
            if (action == null) {
                action = "network";
            }
            // Each handled case resolves once and returns; only unmatched actions fall through to
            // the reject after the switch.
            switch (action) {
                case "secure_read": {
                    JSObject result = new JSObject();
                    String id = jsonObject.getString("id");
                    result.put("key", readKey(id));
                    invoke.resolve(result);
                    return;
                }
                case "open_settings": {
                    // optString gives "" when kind is absent, so only the exact value "battery"
                    // opens the battery optimisation list. Anything else opens this app's details
                    // page, addressed by a package: URI.
                    Intent intent = "battery".equals(jsonObject.optString("kind")) ? new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS") : new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + this.activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.activity.startActivity(intent);
                    JSObject result = new JSObject();
                    // Resolves as soon as the screen is launched, without waiting for the user to
                    // return.
                    result.put("ok", true);
                    invoke.resolve(result);
                    return;
                }
                case "secure_save": {
                    String id = jsonObject.getString("id");
                    String key = jsonObject.getString("key");
                    saveKey(id, key);
                    JSObject result = new JSObject();
                    result.put("ok", true);
                    invoke.resolve(result);
                    return;
                }
                case "network": {
                    invoke.resolve(network());
                    return;
                }
                case "permission_request": {
                    String permissionName = jsonObject.getString("permission");
                    // requestPermissions only starts the system prompt, so the reply carries the
                    // status at call time, not the user's answer.
                    this.activity.requestPermissions(new String[]{permissionName}, 4201);
                    invoke.resolve(permission(permissionName));
                    return;
                }
                case "secure_delete": {
                    String id = jsonObject.getString("id");
                    // The delete result is ignored, so the call reports ok even when no file
                    // existed.
                    fileFor(id).delete();
                    JSObject result = new JSObject();
                    result.put("ok", true);
                    invoke.resolve(result);
                    return;
                }
                case "permission_status": {
                    String permissionName = jsonObject.getString("permission");
                    invoke.resolve(permission(permissionName));
                    return;
                }
                default:
                    break;
            }
            invoke.reject("未知系统操作");
        } catch (Exception e) {
            // The reply is the exception's simple class name followed by its message, for example
            // "JSONException: " and the JSON library's text. A fixed fallback is used when the
            // message is null.
            invoke.reject(e.getClass().getSimpleName() + ": " + (e.getMessage() != null ? e.getMessage() : "操作失败"));
        }
    }
}
