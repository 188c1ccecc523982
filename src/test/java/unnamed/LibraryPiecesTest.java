/*
 * Plain JUnit checks of AnnotationMapBuilder and ThrowingEncoder, using real TauriPlugin and
 * InvokeArg annotations read from FsPlugin, LlamaArgs and OcrArgs as the values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.tauri.annotation.InvokeArg;
import app.tauri.annotation.TauriPlugin;

import com.plugin.fs.FsPlugin;

import java.lang.annotation.Annotation;

import org.junit.Test;

import studio.calbetor.app.LlamaArgs;
import studio.calbetor.app.OcrArgs;

public class LibraryPiecesTest {
    private final Annotation plugin = FsPlugin.class.getAnnotation(TauriPlugin.class);
    private final Annotation llamaArgs = LlamaArgs.class.getAnnotation(InvokeArg.class);
    private final Annotation ocrArgs = OcrArgs.class.getAnnotation(InvokeArg.class);

    @Test
    public void annotationMapBuilderGivesAPairOrAMap() {
        AnnotationMapBuilder two = new AnnotationMapBuilder(TauriPlugin.class, plugin, InvokeArg.class, llamaArgs);
        AnnotationLookup pair = two.build();
        assertTrue(pair instanceof PairAnnotationMap);
        assertSame(plugin, pair.get(TauriPlugin.class));
        assertSame(llamaArgs, pair.get(InvokeArg.class));
        // Two different types give a PairAnnotationMap holding both annotations, and the builder's
        // copy holds both entries too.
        assertEquals(2, two.copy().map.size());
        // With the same type given twice, the later value, ocrArgs, replaces the earlier one and
        // the result is the general AnnotationMap. A type that was never added gives null.
        AnnotationLookup replaced = new AnnotationMapBuilder(InvokeArg.class, llamaArgs, InvokeArg.class, ocrArgs).build();
        assertTrue(replaced instanceof AnnotationMap);
        assertSame(ocrArgs, replaced.get(InvokeArg.class));
        assertNull(replaced.get(TauriPlugin.class));
    }

    @Test
    public void throwingEncoderRefusesEveryValue() {
        try {
            // The message names the runtime class of the value, java.lang.String here. The second
            // argument is null.
            ThrowingEncoder.INSTANCE.encode("text", null);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Couldn't find encoder for type java.lang.String", e.getMessage());
        }
    }
}
