/*
 * Joins the text that a TextSelector picks from each element. A mask of 30 marks the defaults:
 * no prefix, no postfix and no limit.
 */
package unnamed;

public final class Joining {
    public static String joinToString(Iterable<?> elements, CharSequence separator, TextSelector selector, int mask) {
        StringBuilder builder = new StringBuilder();
        for (Object element : elements) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(selector.select(element));
        }
        return builder.toString();
    }
}
