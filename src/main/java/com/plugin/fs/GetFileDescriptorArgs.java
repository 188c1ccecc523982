/*
 * Holds the uri and mode arguments of getFileDescriptor, which invoke.parseArgs fills in.
 */
package com.plugin.fs;

import app.tauri.annotation.InvokeArg;

import kotlin.jvm.internal.Intrinsics;

@InvokeArg
public final class GetFileDescriptorArgs {
    public String mode;
    public String uri;

    /**
     * Throws when mode was never set, so a request that lacks it fails inside getFileDescriptor
     * instead of passing a null along; getUri follows the same rule.
     */
    public final String getMode() {
        String str = this.mode;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mode");
        throw null;
    }

    public final String getUri() {
        String str = this.uri;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("uri");
        throw null;
    }
    public final void setMode(String str) {
        this.mode = str;
    }

    public final void setUri(String str) {
        this.uri = str;
    }
}
