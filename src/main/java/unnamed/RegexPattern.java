/*
 * A regular expression compiled once, matched against whole values.
 */
package unnamed;

import java.util.regex.Pattern;

public final class RegexPattern {
    private final Pattern pattern;

    public RegexPattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public final boolean matches(CharSequence input) {
        return this.pattern.matcher(input).matches();
    }
}
