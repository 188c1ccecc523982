/*
 * Told when the emoji font's metadata has loaded, or why it could not.
 */
package unnamed;

public interface LoadCallback {
    void onLoaded(EmojiMetadata metadata);

    void onFailed(Throwable error);
}
