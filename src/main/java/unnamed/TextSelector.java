/*
 * Picks the text of an element; kind 1 reads an OcrEngine.Line's text.
 */
package unnamed;

import studio.calbetor.app.OcrEngine;

public final class TextSelector {
    public final int kind;

    public TextSelector(int kind) {
        this.kind = kind;
    }

    public final CharSequence select(Object element) {
        return this.kind == 1 ? ((OcrEngine.Line) element).text : String.valueOf(element);
    }
}
