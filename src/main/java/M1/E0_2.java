package M1;

import android.os.Handler;
import android.os.Looper;

/**
 * The dispatcher's calls into the main thread: c posts a runnable to the main looper. a is the
 * call made for every other kind; what it does beyond being called is not shown, so it only
 * counts its calls.
 */
public final class E0_2 {
    public static int calls;

    private E0_2() {
    }

    public static void a() {
        calls++;
    }

    public static void c(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
