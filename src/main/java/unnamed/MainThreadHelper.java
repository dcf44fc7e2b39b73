/*
 * Static initialization builds one instance, which fills the static fields with a Handler on the
 * main looper and the main thread; any later construction just replaces them.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import org.jetbrains.annotations.NotNull;

public final class MainThreadHelper {
    @NotNull
    public static Handler mainHandler;
    public static MainThreadHelper instance = null;
    public static Thread mainThread;

    static {
        new MainThreadHelper();
    }

    public MainThreadHelper() {
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        mainThread = Looper.getMainLooper().getThread();
    }
}
