/*
 * Callback that receives a CompletionResult when an operation completes.
 */
package unnamed;

public interface CompletionListener {
    void onComplete(CompletionResult completionResult);
}
