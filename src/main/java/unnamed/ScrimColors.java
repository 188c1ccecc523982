/*
 * The navigation bar's translucent scrims: near-white in light mode, dark grey in dark mode.
 */
package unnamed;

public final class ScrimColors {
    public static final int light = 0xE6FFFFFF;
    public static final int dark = 0x801B1B1B;
}
