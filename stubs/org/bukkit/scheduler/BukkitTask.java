// Stand-in for the Bukkit server API: a task that the scheduler repeats.
package org.bukkit.scheduler;

public final class BukkitTask {
  final Runnable task;
  final long period;
  long ticksLeft;
  boolean cancelled;

  BukkitTask(Runnable task, long delay, long period) {
    this.task = task;
    this.ticksLeft = delay;
    this.period = period;
  }

  public void cancel() {
    cancelled = true;
  }
}
