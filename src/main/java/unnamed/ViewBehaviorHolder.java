/*
 * Holds the behavior attached to a view.
 */
package unnamed;

public final class ViewBehaviorHolder {
    public Object behavior;
}
