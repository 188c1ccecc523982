/*
 * One system bar's colours: the scrim drawn behind it in light mode and in dark mode, and the
 * detector that tells the two modes apart.
 */
package unnamed;

public final class BarStyle {
    public final int lightScrim;
    public final int darkScrim;
    public final DarkModeDetector darkModeDetector;

    public BarStyle(int lightScrim, int darkScrim, DarkModeDetector darkModeDetector) {
        this.lightScrim = lightScrim;
        this.darkScrim = darkScrim;
        this.darkModeDetector = darkModeDetector;
    }

    public final int scrim(boolean dark) {
        return dark ? this.darkScrim : this.lightScrim;
    }
}
