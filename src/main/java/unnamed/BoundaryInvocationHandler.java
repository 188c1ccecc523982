/*
 * The InvocationHandler through which the WebView's boundary reaches a MessageListenerAdapter.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Wraps the InvocationHandler that the boundary reflection utility builds for a
 * MessageListenerAdapter.
 */
public final class BoundaryInvocationHandler implements InvocationHandler {
    private final InvocationHandler delegate;

    public BoundaryInvocationHandler(MessageListenerAdapter adapter) {
        this.delegate = BoundaryInterfaceReflectionUtil.createInvocationHandlerFor(adapter);
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Proxy, method and arguments pass straight through, so the result and any thrown
        // exception come from the delegate as they are.
        return this.delegate.invoke(proxy, method, args);
    }
}
