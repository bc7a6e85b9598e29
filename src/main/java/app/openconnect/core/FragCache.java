package app.openconnect.core;

/**
 * Set up at start beside the profiles. The engine sends whole frames, so there is nothing to
 * cache and nothing to set up.
 */
public class FragCache {

    public static void init() {
    }
}
