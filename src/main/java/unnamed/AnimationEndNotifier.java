/*
 * Called when a spring animation that has end listeners ends. It is given neither the animation
 * nor its listeners, so there is nothing for it to hand on.
 */
package unnamed;

public final class AnimationEndNotifier {
    public static void notifyEnd() {
    }
}
