/*
 * A whole file read as UTF-8 text.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileText {
    public static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), TextCharsets.DEFAULT);
    }
}
