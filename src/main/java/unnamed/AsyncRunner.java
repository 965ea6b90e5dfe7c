package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread and hands its outcome back on the main thread.
 */
public class AsyncRunner {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface Callback<T> {
        void onResult(T result);

        void onError(Throwable th);
    }

    /**
     * A value (null included) goes to onResult; anything the task throws goes to onError.
     */
    public static <T> void execute(Callable<T> task, Callback<T> callback) {
        executor.execute(() -> {
            try {
                T result = task.call();
                mainHandler.post(() -> callback.onResult(result));
            } catch (Throwable th) {
                mainHandler.post(() -> callback.onError(th));
            }
        });
    }
}
