/*
 * Creates daemon worker threads numbered from zero in creation order; synchronization keeps two
 * threads from getting the same number.
 */
package app.threads;

import java.util.concurrent.ThreadFactory;

/** Names the pool's threads "flutter-worker-N". */
public final class NamedThreadFactoryHolder implements ThreadFactory {
    public int kind;
    private int count;

    @Override
    public synchronized Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "flutter-worker-" + count++);
        thread.setDaemon(true);
        return thread;
    }
}
