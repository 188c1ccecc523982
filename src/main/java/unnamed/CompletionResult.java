/*
 * What an operation reports to its CompletionListener when it completes.
 */
package unnamed;

public interface CompletionResult {
}
