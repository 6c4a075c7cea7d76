package standin;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad networks' own ad screens, shared by the ad SDK stand-ins in stubs/java.
 * Loading an ad finishes on the main thread a moment later; a shown ad stays "on screen" until a
 * run or a test closes it or clicks it (which closes it too), reporting the network's own callbacks.
 */
public final class AdScreen {
    private static Runnable onClose;
    private static Runnable onClick;
    private static String shown;

    private AdScreen() {}

    /** Finishes a load on the main thread, as the networks report loads. */
    public static void loaded(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    /** Puts an ad of the named network on screen. */
    public static void show(String network, Runnable close, Runnable click) {
        shown = network;
        onClose = close;
        onClick = click;
    }

    /** The network whose ad is on screen, or null. */
    public static String shown() {
        return shown;
    }

    /** The user closes the ad on screen. */
    public static void close() {
        Runnable r = onClose;
        clear();
        if (r != null) r.run();
    }

    /** The user clicks the ad on screen, which leaves the app; back in it, the ad is closed. */
    public static void click() {
        Runnable r = onClick, c = onClose;
        clear();
        if (r != null) r.run();
        if (c != null) c.run();
    }

    private static void clear() {
        shown = null;
        onClose = null;
        onClick = null;
    }
}
