package horb.orb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the RequestServers, one thread a connection. */
class ThreadPool {

    private static final ExecutorService pool = Executors.newCachedThreadPool();

    /** True while the server runs. */
    static boolean isContinue() {
        return !pool.isShutdown();
    }

    static void execute(Runnable task) {
        pool.execute(task);
    }
}
