package revenda.sorteplay.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** One worker thread for the printer calls, so they run off the UI thread and in order. */
public class ThreadPoolManager {

    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    public void executeTask(Runnable task) {
        executor.execute(task);
    }
}
