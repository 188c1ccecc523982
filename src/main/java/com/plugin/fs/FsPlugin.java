package com.plugin.fs;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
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

import unnamed.StringChecks;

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
        GetFileDescriptorArgs getFileDescriptorArgs = invoke.parseArgs(GetFileDescriptorArgs.class);
        JSObject jSObject = new JSObject();
        if (StringChecks.startsWith(getFileDescriptorArgs.getUri(), "asset://localhost/")) {
            String substring = getFileDescriptorArgs.getUri().substring(18);
            File assetsDir = new File(this.activity.getCacheDir(), "_assets");
            File file = new File(assetsDir, substring);
            String canonicalPath = file.getCanonicalPath();
            // Reject asset paths that resolve outside the cache directory.
            if (!canonicalPath.startsWith(assetsDir.getCanonicalPath() + File.separator)) {
                invoke.reject("invalid asset path: ".concat(substring));
                return;
            }
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            // Copy the asset into the cache and open the copy.
            try (InputStream open = this.activity.getAssets().open(substring, 3);
                 FileOutputStream output = new FileOutputStream(file, false)) {
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = open.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
            }
            jSObject.put("fd", ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(getFileDescriptorArgs.getMode())).detachFd());
        } else {
            Uri parse = Uri.parse(getFileDescriptorArgs.getUri());
            AssetFileDescriptor assetFileDescriptor = this.activity.getContentResolver().openAssetFileDescriptor(parse, getFileDescriptorArgs.getMode());
            ParcelFileDescriptor parcelFileDescriptor = assetFileDescriptor != null ? assetFileDescriptor.getParcelFileDescriptor() : null;
            Integer valueOf = parcelFileDescriptor != null ? Integer.valueOf(parcelFileDescriptor.detachFd()) : null;
            jSObject.put("fd", valueOf);
        }
        invoke.resolve(jSObject);
    }
}
