/*
 * Creates the collector-db threads that run database work; they are daemons, so they never keep
 * the JVM from exiting.
 */
package app.collector;

import java.util.concurrent.ThreadFactory;

public final class DbThreadFactory implements ThreadFactory {
  @Override
  public Thread newThread(Runnable r) {
    final Runnable task = r;
    final Thread thread = new Thread(task, "collector-db");
    thread.setDaemon(true);
    return thread;
  }
}
