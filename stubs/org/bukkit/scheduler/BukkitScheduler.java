// Stand-in for the Bukkit server API: runs tasks on the server's ticks, 20 a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
  private final List<BukkitTask> tasks = new ArrayList<>();

  public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
    BukkitTask scheduled = new BukkitTask(task, delay, period);
    tasks.add(scheduled);
    return scheduled;
  }

  /** One server tick: runs each task that is due. */
  public void tick() {
    for (BukkitTask task : new ArrayList<>(tasks)) {
      if (task.cancelled) {
        tasks.remove(task);
      } else if (--task.ticksLeft <= 0) {
        task.ticksLeft = task.period;
        task.task.run();
      }
    }
  }
}
