/*
 * Runs each task on an unbounded cached thread pool, naming the worker thread after the task so
 * log lines show it.
 */
package app.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /** Runs the task on a pool thread that carries the name */
    public void submit(String name, Runnable task) {
        pool.execute(() -> {
            Thread.currentThread().setName(name);
            task.run();
        });
    }
}
