/*
 * Stand-in for the Tauri Android runtime's @Command (not served by any registry here): marks
 * a plugin method the web page can call by name. Kept at run time so that commands can be found by reflection.
 */
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
}
