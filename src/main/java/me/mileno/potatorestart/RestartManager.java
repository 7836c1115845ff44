/*
 * Keeps a single pending restart, taken either from the configured "restarts" list or from a
 * manual countdown, and shuts the server down when it is due. start loads the config and the saved
 * schedule, then runs tick once per second. tick broadcasts each warning as the remaining time
 * crosses its threshold. At zero, tick broadcasts the restart message, schedules the next
 * configured time and calls Bukkit.shutdown. Each change to scheduled, temporaryRestart or
 * nextRestartAt is written to restart-data.yml, so a pending restart is kept across server
 * restarts.
 */
package me.mileno.potatorestart;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public final class RestartManager {
  /**
   * One number and unit (d, h, m or s); parseDuration adds up every match in the input.
   */
  private static final Pattern DURATION_PART =
      Pattern.compile("(\\d+)\\s*([dhms])", Pattern.CASE_INSENSITIVE);
  private static final Pattern HEX_COLOR = Pattern.compile("&#([A-Fa-f0-9]{6})");

  private final PotatoRestart plugin;
  private final File dataFile;
  /**
   * Warning thresholds, in seconds, already broadcast for the current countdown; cleared whenever
   * a new schedule is set.
   */
  private final Set<Long> sentWarnings = new HashSet<>();
  private final List<Warning> warnings = new ArrayList<>();
  private final List<RestartTime> restartTimes = new ArrayList<>();

  private BukkitTask ticker;
  /**
   * Epoch milliseconds of the pending restart, or 0 when none is set.
   */
  private long nextRestartAt;
  /**
   * Remaining seconds seen on the last tick; it is reset to Long.MAX_VALUE so that the first tick
   * counts as crossing any threshold the countdown already starts below.
   */
  private long previousRemaining;
  private long nowCountdown;
  private boolean scheduled;
  /**
   * True for a restart set by "now" or "set"; refreshConfiguredSchedule leaves such restarts
   * alone.
   */
  private boolean temporaryRestart;

  public RestartManager(PotatoRestart plugin) {
    this.plugin = plugin;
    this.dataFile = new File(plugin.getDataFolder(), "restart-data.yml");
  }

  public void start() {
    // Config must be loaded first, since loadSchedule may need restartTimes to replace an expired
    // restart.
    reloadConfiguration();
    loadSchedule();
    // A saved "not scheduled" state, such as one left by a cancel, is also replaced here by the
    // next configured time.
    if (!scheduled) scheduleNextConfiguredRestart();
    // A delay and period of 20 ticks gives about one tick call per second at normal server speed.
    ticker = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
      @Override
      public void run() {
        tick();
      }
    }, 20L, 20L);
  }

  public void stop() {
    if (ticker != null) {
      ticker.cancel();
      ticker = null;
    }
    saveSchedule();
  }

  public void reloadConfiguration() {
    plugin.reloadConfig();
    FileConfiguration config = plugin.getConfig();
    nowCountdown = parseDuration(config.getString("now-countdown", "10s"));
    if (nowCountdown <= 0) {
      nowCountdown = 10;
      plugin.getLogger().warning("Invalid now-countdown; using 10s.");
    }

    warnings.clear();
    for (Object entry : config.getList("warnings", new ArrayList<>())) {
      if (!(entry instanceof Map)) continue;
      // Wrap the raw map in a temporary section to read typed values, then remove it again.
      ConfigurationSection section = config.createSection("__potatorestart_warning", (Map<?, ?>) entry);
      long seconds = parseDuration(section.getString("time", ""));
      String message = section.getString("message", "");
      config.set("__potatorestart_warning", null);
      // Entries without a positive time or without a message are dropped without a log line.
      if (seconds > 0 && !message.isEmpty()) warnings.add(new Warning(seconds, message));
    }

    restartTimes.clear();
    // Each line has the form DAY;HOUR;MINUTE, and invalid lines are logged and skipped.
    for (String line : config.getStringList("restarts")) {
      RestartTime restartTime = parseRestartTime(line);
      if (restartTime == null) {
        plugin.getLogger().warning("Invalid restart entry: " + line);
      } else {
        restartTimes.add(restartTime);
      }
    }

    if (restartTimes.isEmpty()) plugin.getLogger().warning("No valid restart times are configured.");
  }

  public void refreshConfiguredSchedule() {
    // Only a pending configured restart is recalculated; nothing is added when none is pending.
    if (!scheduled || temporaryRestart) return;
    scheduleNextConfiguredRestart();
  }

  public void forceRestart() {
    scheduleIn(nowCountdown);
  }

  public void setRestartIn(long seconds) {
    scheduleIn(seconds);
  }

  public void cancelRestart() {
    scheduled = false;
    temporaryRestart = false;
    nextRestartAt = 0;
    previousRemaining = Long.MAX_VALUE;
    sentWarnings.clear();
    saveSchedule();
  }

  public boolean isScheduled() {
    return scheduled;
  }

  public long getRemainingSeconds() {
    if (!scheduled) return 0;
    // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, and past deadlines clamp
    // to 0.
    return Math.max(0, (nextRestartAt - System.currentTimeMillis() + 999) / 1000);
  }

  public long parseDuration(String input) {
    if (input == null || input.trim().isEmpty()) return -1;
    // Whitespace is removed first, so a config value like "1h 30m" parses as 5400.
    String normalized = input.replaceAll("\\s+", "").trim();
    Matcher matcher = DURATION_PART.matcher(normalized);
    StringBuilder matchedText = new StringBuilder();
    long total = 0;
    while (matcher.find()) {
      matchedText.append(matcher.group());
      long amount;
      try {
        // A digit run too long for a long fails here and the whole input is rejected.
        amount = Long.parseLong(matcher.group(1));
      } catch (NumberFormatException e) {
        return -1;
      }
      char unit = Character.toLowerCase(matcher.group(2).charAt(0));
      long multiplier = unit == 'd' ? 86_400 : unit == 'h' ? 3_600 : unit == 'm' ? 60 : 1;
      try {
        // Overflow from multiplying or adding gives -1 instead of a wrapped total.
        total = Math.addExact(total, Math.multiplyExact(amount, multiplier));
      } catch (ArithmeticException e) {
        return -1;
      }
    }
    // find skips text that does not match, so the joined matches must equal the whole input:
    // "1h30x" and "abc" are rejected, and "0s" fails the positive check.
    if (!matchedText.toString().equals(normalized) || total <= 0) return -1;
    return total;
  }

  public String formatRemainingTime(long seconds) {
    // Rounds up to whole minutes: 3601 s becomes (3601+59)/60 = 61 minutes, shown as "1h 1m".
    long minutes = Math.max(0, (seconds + 59) / 60);
    long hours = minutes / 60;
    return hours + "h " + (minutes % 60) + "m";
  }

  public void sendMessage(Player player, String message) {
    player.sendMessage(formatMessage(player, message));
  }

  public String formatMessage(Player player, String message) {
    String formatted = message.replace("%potatorestart_time%", formatRemainingTime(getRemainingSeconds()));
    // PlaceholderAPI is called by reflection only for a player when the plugin is loaded; if the
    // call fails, the text is kept as it was.
    if (player != null && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
      try {
        Class<?> placeholderApi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
        formatted = (String) placeholderApi
            .getMethod("setPlaceholders", Player.class, String.class)
            .invoke(null, player, formatted);
      } catch (ReflectiveOperationException ignored) {
      }
    }
    // Colour codes are translated last, so codes produced by placeholders are also applied.
    return colorize(formatted);
  }

  private void tick() {
    if (!scheduled) return;
    long remaining = getRemainingSeconds();
    for (Warning warning : warnings) {
      // A warning fires when the time moves from above its threshold to at or below it; with a
      // warning at 60, going from 61 to 60 fires it. Because sentWarnings is keyed by seconds,
      // only the first of two warnings with the same time is sent.
      if (previousRemaining > warning.seconds && remaining <= warning.seconds && sentWarnings.add(warning.seconds)) {
        broadcast(warning.message);
      }
    }
    previousRemaining = remaining;

    if (remaining <= 0) {
      // The next configured time is saved before shutdown, so the restarted server finds it in the
      // data file.
      scheduled = false;
      broadcast(plugin.getConfig().getString("restart-message", "&cServer is restarting now!"));
      scheduleNextConfiguredRestart();
      Bukkit.shutdown();
    }
  }

  private void scheduleIn(long seconds) {
    scheduled = true;
    temporaryRestart = true;
    // An absolute deadline is stored, so the saved schedule stays correct after a server restart.
    nextRestartAt = System.currentTimeMillis() + seconds * 1000;
    previousRemaining = Long.MAX_VALUE;
    sentWarnings.clear();
    saveSchedule();
  }

  private void scheduleNextConfiguredRestart() {
    long next = findNextConfiguredRestart();
    if (next <= 0) {
      scheduled = false;
      temporaryRestart = false;
      nextRestartAt = 0;
    } else {
      scheduled = true;
      temporaryRestart = false;
      nextRestartAt = next;
    }
    previousRemaining = Long.MAX_VALUE;
    sentWarnings.clear();
    saveSchedule();
  }

  private long findNextConfiguredRestart() {
    ZonedDateTime now = ZonedDateTime.now();
    ZonedDateTime next = null;
    for (RestartTime restartTime : restartTimes) {
      // Checking today and the next seven days lets a weekly time already past today fall on the
      // same weekday next week: a Monday 10:00 entry checked on Monday at 11:00 gives the
      // following Monday.
      for (int daysAhead = 0; daysAhead <= 7; daysAhead++) {
        ZonedDateTime candidate = now.toLocalDate()
            .plusDays(daysAhead)
            .atTime(restartTime.hour, restartTime.minute)
            .atZone(now.getZone());
        if (restartTime.day != null && candidate.getDayOfWeek() != restartTime.day) continue;
        // Keeps the earliest candidate across all entries that is strictly after now.
        if (candidate.isAfter(now) && (next == null || candidate.isBefore(next))) next = candidate;
      }
    }
    return next == null ? 0 : next.toInstant().toEpochMilli();
  }

  private RestartTime parseRestartTime(String raw) {
    // The limit of -1 keeps empty trailing fields, so "DAILY;4;" has three parts and then fails to
    // parse.
    String[] parts = raw.split(";", -1);
    if (parts.length != 3) return null;
    int hour;
    int minute;
    try {
      hour = Integer.parseInt(parts[1].trim());
      minute = Integer.parseInt(parts[2].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return null;
    // The day must be DAILY or a weekday name in any case, for example "monday;4;30"; Locale.ROOT
    // keeps uppercasing independent of the server locale.
    String day = parts[0].trim().toUpperCase(Locale.ROOT);
    if ("DAILY".equals(day)) return new RestartTime(null, hour, minute);
    try {
      return new RestartTime(DayOfWeek.valueOf(day), hour, minute);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  private void broadcast(String message) {
    for (Player player : Bukkit.getOnlinePlayers()) sendMessage(player, message);
    // The console copy is formatted without a player and has its colour codes stripped.
    Bukkit.getConsoleSender().sendMessage(ChatColor.stripColor(formatMessage(null, message)));
  }

  private void loadSchedule() {
    if (!dataFile.exists()) {
      scheduled = false;
      return;
    }
    YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
    scheduled = data.getBoolean("scheduled", false);
    temporaryRestart = data.getBoolean("temporary-restart", false);
    nextRestartAt = data.getLong("next-restart-at", 0);
    // A restart saved as pending whose time has already passed, even a manual one, is replaced by
    // the next configured time.
    if (scheduled && nextRestartAt <= System.currentTimeMillis()) {
      scheduleNextConfiguredRestart();
      return;
    }
    previousRemaining = Long.MAX_VALUE;
  }

  private void saveSchedule() {
    YamlConfiguration data = new YamlConfiguration();
    data.set("scheduled", scheduled);
    data.set("temporary-restart", temporaryRestart);
    data.set("next-restart-at", nextRestartAt);
    try {
      data.save(dataFile);
    } catch (IOException e) {
      // A failed save is only logged; the schedule in memory is unchanged.
      plugin.getLogger().warning("Could not save restart schedule: " + e.getMessage());
    }
  }

  private String colorize(String input) {
    Matcher matcher = HEX_COLOR.matcher(input);
    StringBuffer output = new StringBuffer();
    while (matcher.find()) {
      // "&#ff8800" becomes "§x§f§f§8§8§0§0", the §x form of a hex colour.
      StringBuilder replacement = new StringBuilder("§x");
      for (char character : matcher.group(1).toCharArray()) {
        replacement.append('§').append(character);
      }
      // quoteReplacement stops § and $ from being read as group references.
      matcher.appendReplacement(output, Matcher.quoteReplacement(replacement.toString()));
    }
    matcher.appendTail(output);
    return ChatColor.translateAlternateColorCodes('&', output.toString());
  }

  private static final class Warning {
    private final long seconds;
    private final String message;

    private Warning(long seconds, String message) {
      this.seconds = seconds;
      this.message = message;
    }
  }

  private static final class RestartTime {
    /**
     * A null day means the entry applies every day.
     */
    private final DayOfWeek day;
    private final int hour;
    private final int minute;

    private RestartTime(DayOfWeek day, int hour, int minute) {
      this.day = day;
      this.hour = hour;
      this.minute = minute;
    }
  }
}
