/*
 * Handles the potatorestart command by reading the first argument as a subcommand, checking that
 * subcommand's own permission or the shared admin permission, and passing the work to
 * RestartManager. Each reply is a key under "messages" in the plugin config with %prefix% filled
 * in, then formatted by RestartManager. Players also get placeholder expansion, while other
 * senders get formatting only. Tab completion offers the five subcommand names for the first
 * argument and nothing after it.
 */
package me.mileno.potatorestart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class AutoRestartCommand implements CommandExecutor, TabCompleter {
  private final PotatoRestart plugin;
  private final RestartManager restartManager;

  public AutoRestartCommand(PotatoRestart plugin, RestartManager restartManager) {
    this.plugin = plugin;
    this.restartManager = restartManager;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (args.length == 0) {
      sendHelp(sender);
      return true;
    }

    // Lowercasing makes subcommands case-insensitive; any unknown name falls through to the help
    // text at the end.
    String subcommand = args[0].toLowerCase();
    if ("reload".equals(subcommand)) {
      if (!hasPermission(sender, "potatorestart.reload")) return true;
      restartManager.reloadConfiguration();
      // After a reload, a pending configured restart is recalculated from the new times, but a
      // manual countdown is kept.
      restartManager.refreshConfiguredSchedule();
      send(sender, "reloaded");
      return true;
    }

    if ("now".equals(subcommand)) {
      if (!hasPermission(sender, "potatorestart.now")) return true;
      restartManager.forceRestart();
      send(sender, "restart-forced");
      return true;
    }

    if ("time".equals(subcommand)) {
      if (!hasPermission(sender, "potatorestart.time")) return true;
      // The "time" message depends on formatMessage replacing %potatorestart_time% with the
      // remaining time.
      send(sender, restartManager.isScheduled() ? "time" : "no-restart-scheduled");
      return true;
    }

    if ("cancel".equals(subcommand)) {
      if (!hasPermission(sender, "potatorestart.cancel")) return true;
      restartManager.cancelRestart();
      send(sender, "cancelled");
      return true;
    }

    if ("set".equals(subcommand)) {
      if (!hasPermission(sender, "potatorestart.set")) return true;
      // The duration must be a single argument, because the command line is split on spaces: "set
      // 1h30m" gives 5400 seconds, while "set 1h 30m" has three arguments and is rejected.
      if (args.length != 2) {
        send(sender, "invalid-time");
        return true;
      }

      long seconds = restartManager.parseDuration(args[1]);
      // parseDuration returns -1 for any malformed or zero duration, so this one check covers both
      // cases.
      if (seconds <= 0) {
        send(sender, "invalid-time");
        return true;
      }

      restartManager.setRestartIn(seconds);
      send(sender, "set");
      return true;
    }

    sendHelp(sender);
    return true;
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String alias, String[] args) {
    if (args.length == 1) {
      List<String> completions = new ArrayList<>();
      for (String value : Arrays.asList("reload", "now", "time", "cancel", "set")) {
        if (value.startsWith(args[0].toLowerCase())) completions.add(value);
      }
      return completions;
    }
    return Collections.emptyList();
  }

  private boolean hasPermission(CommandSender sender, String permission) {
    // The admin permission grants every subcommand, and a failed check already tells the sender
    // before returning false.
    if (sender.hasPermission("potatorestart.admin") || sender.hasPermission(permission)) return true;
    send(sender, "no-permission");
    return false;
  }

  private void send(CommandSender sender, String key) {
    String prefix = plugin.getConfig().getString("messages.prefix", "");
    // A missing key yields an empty string, so the sender still gets a blank line rather than an
    // error.
    String message = plugin.getConfig().getString("messages." + key, "").replace("%prefix%", prefix);
    if (sender instanceof Player) {
      restartManager.sendMessage((Player) sender, message);
    } else {
      // Non-player senders are formatted with a null player, which skips PlaceholderAPI.
      sender.sendMessage(restartManager.formatMessage(null, message));
    }
  }

  private void sendHelp(CommandSender sender) {
    // Help lines are sent as configured, and %prefix% is not replaced in them.
    for (String line : plugin.getConfig().getStringList("messages.help")) {
      if (sender instanceof Player) {
        restartManager.sendMessage((Player) sender, line);
      } else {
        sender.sendMessage(restartManager.formatMessage(null, line));
      }
    }
  }
}
