package app.solrero.jdbc;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Holds the scheduler that runs query timeout tasks.
 */
final class Watchdog {

  static final ScheduledExecutorService SCHEDULER = create();

  private Watchdog() {}

  private static ScheduledExecutorService create() {
    // A single thread runs every timeout task in turn, so a slow task delays the ones behind it.
    ScheduledThreadPoolExecutor executor =
        new ScheduledThreadPoolExecutor(
            1,
            task -> {
              Thread thread = new Thread(task, "solrero-jdbc-timeout");
              thread.setDaemon(true); // we do not want to block the JVM exit.
              return thread;
            });
    // Cancelled timers would otherwise stay queued until their delay elapses.
    executor.setRemoveOnCancelPolicy(true);
    return executor;
  }
}
