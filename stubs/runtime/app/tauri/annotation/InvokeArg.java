/*
 * Stand-in for the Tauri Android runtime's @InvokeArg (not served by any registry here): marks
 * a class as the argument object of a plugin command. Kept at run time so that commands can be found by reflection.
 */
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InvokeArg {
}
