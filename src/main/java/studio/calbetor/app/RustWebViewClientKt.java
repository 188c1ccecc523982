/*
 * Keeps one shared, compiled pattern for checking HTTP Range header values given in byte units.
 */
package studio.calbetor.app;

import unnamed.RegexPattern;

public final class RustWebViewClientKt {
    // Matches the value of an HTTP Range header such as "bytes=100-" or "bytes=100-199"
    public static final RegexPattern byteRangePattern = new RegexPattern("bytes=\\d+-\\d*");
}
