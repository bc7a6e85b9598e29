/*
 * A stateless signal handler with one shared, eagerly built instance, for code that needs a
 * handler object which takes no action on any signal it receives.
 */
package app.signal;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public final class SignalHandlerSingleton implements SignalHandler {

    public static final SignalHandlerSingleton INSTANCE = new SignalHandlerSingleton();

    /**
     * Private, so INSTANCE is the only object of this class and every caller registers the same
     * handler.
     */
    private SignalHandlerSingleton() {
    }

    // Signals routed here are ignored
    @Override
    public void handle(Signal signal) {
    }

}
