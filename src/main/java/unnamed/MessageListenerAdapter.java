/*
 * Turns the WebView's boundary calls for a posted web message into calls on an
 * IpcMessageListener. The int is the caller's listener kind and changes nothing here.
 */
package unnamed;

import androidx.webkit.internal.WebMessageListenerAdapter;

public final class MessageListenerAdapter extends WebMessageListenerAdapter {
    public MessageListenerAdapter(IpcMessageListener listener, int kind) {
        super(listener);
    }
}
