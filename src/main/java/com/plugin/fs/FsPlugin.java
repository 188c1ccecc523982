package com.plugin.fs;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

@TauriPlugin
public final class FsPlugin extends Plugin {
    public final Activity activity;

    public FsPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void getFileDescriptor(Invoke invoke) throws IOException, IllegalAccessException,
            InvocationTargetException {
        GetFileDescriptorArgs args = invoke.parseArgs(GetFileDescriptorArgs.class);
        JSObject result = new JSObject();
        if (args.getUri().startsWith("asset://localhost/")) {
            String assetPath = args.getUri().substring("asset://localhost/".length());
            File assetsDir = new File(this.activity.getCacheDir(), "_assets");
            File file = new File(assetsDir, assetPath);
            String canonicalPath = file.getCanonicalPath();
            // Reject asset paths that resolve outside the cache directory.
            if (!canonicalPath.startsWith(assetsDir.getCanonicalPath() + File.separator)) {
                // The required trailing separator also rejects an empty asset path, because that
                // path resolves to the _assets folder itself and not to a file inside it.
                invoke.reject("invalid asset path: ".concat(assetPath));
                return;
            }
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                // Creates the nested folders that assets in subdirectories need, since
                // FileOutputStream will not create missing parent directories.
                parentFile.mkdirs();
            }
            // Copy the asset into the cache and open the copy.
            try (InputStream input = this.activity.getAssets().open(assetPath, AssetManager.ACCESS_BUFFER);
                 FileOutputStream output = new FileOutputStream(file, false)) {
                // The copy is redone on every call, and the false append flag truncates any
                // earlier copy, so a completed call leaves the cache file matching the bundled
                // asset.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = input.read(buffer);
                    // read returns -1 at the end of the stream; a 0 is also treated as the end.
                    if (read <= 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
            }
            // parseMode turns mode strings such as "r" or "rw" into open flags, and detachFd hands
            // over the raw int, so the descriptor stays open after the wrapper is dropped.
            result.put("fd", ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(args.getMode())).detachFd());
        } else {
            Uri uri = Uri.parse(args.getUri());
            AssetFileDescriptor assetFileDescriptor = this.activity.getContentResolver().openAssetFileDescriptor(uri, args.getMode());
            // openAssetFileDescriptor can return null; then "fd" is put as null and the call still
            // resolves instead of rejecting.
            ParcelFileDescriptor parcelFileDescriptor = assetFileDescriptor != null ? assetFileDescriptor.getParcelFileDescriptor() : null;
            result.put("fd", parcelFileDescriptor != null ? Integer.valueOf(parcelFileDescriptor.detachFd()) : null);
        }
        invoke.resolve(result);
    }
}
