/*
 * Tests drive the PotatoRestart plug-in end to end on the stub server. Each test writes a
 * config.yml into a fresh temporary server folder and starts the server with Main.load. It then
 * issues potatorestart subcommands as test players holding chosen permissions. Results are read
 * back from the players' messages, the restart manager's remaining seconds, and the
 * next-restart-at value saved in restart-data.yml. Expected restart times come independently from
 * next(), and standard output is captured around each test so the countdown's console lines can be
 * checked.
 */
package me.mileno.potatorestart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.Main;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

final class PotatoRestartTest {
  /**
   * A daily 4:00 restart, a 30 s countdown for "now", a 1 s warning mixing a hex colour with an &
   * code, and a 0 s warning that the countdown test expects never to arrive. The single-word
   * messages let assertions match exactly.
   */
  private static final String CONFIG = "restarts: ['DAILY;4;0']\nnow-countdown: 30s\n"
      + "warnings: [{time: 1s, message: '&#00FF00&cwarn'}, {time: 0s, message: never}]\nrestart-message: restart\n"
      + "messages: {prefix: 'P ', help: [h1, h2], reloaded: reloaded, restart-forced: forced,"
      + " time: '%prefix%%potatorestart_time%', no-restart-scheduled: none, cancelled: cancelled, set: set,"
      + " invalid-time: invalid, no-permission: denied}\n";

  /**
   * JUnit injects a new directory per test, so every test starts with no config or restart data.
   */
  @TempDir
  File server;
  private PotatoRestart plugin;
  /**
   * Filled by the console sender's println while captureConsole has System.out redirected; out
   * keeps the real stream for restoreConsole.
   */
  private final ByteArrayOutputStream console = new ByteArrayOutputStream();
  private final PrintStream out = System.out;

  /**
   * Records every message it is sent; a permission counts only on an exact string match, with no
   * wildcards or parent nodes.
   */
  private static final class TestPlayer implements Player {
    private final List<String> permissions;
    private final List<String> messages = new ArrayList<>();

    private TestPlayer(String... permissions) {
      this.permissions = Arrays.asList(permissions);
    }

    @Override
    public void sendMessage(String message) {
      messages.add(message);
    }

    @Override
    public boolean hasPermission(String name) {
      return permissions.contains(name);
    }
  }

  @BeforeEach
  void captureConsole() {
    System.setOut(new PrintStream(console, true));
  }

  @AfterEach
  void restoreConsole() {
    System.setOut(out);
  }

  /**
   * With null, whatever config.yml is on disk is used, or the plug-in saves its default, as the
   * first test checks; each load also resets the stub server's players and tasks.
   */
  private void enable(String config) throws Exception {
    if (config != null) writeConfig(config);
    plugin = (PotatoRestart) Main.load(server);
  }

  private void writeConfig(String config) throws Exception {
    File folder = new File(server, "plugins/PotatoRestart");
    folder.mkdirs();
    Files.writeString(new File(folder, "config.yml").toPath(), config);
  }

  private List<String> run(String... args) {
    return run(new TestPlayer("potatorestart.admin"), args);
  }

  /**
   * The returned list is the player's whole history, so reusing one player returns earlier
   * messages too, as the set-then-time assertion relies on.
   */
  private List<String> run(TestPlayer player, String... args) {
    plugin.getCommand("potatorestart").execute(player, "potatorestart", args);
    return player.messages;
  }

  private long remaining() {
    return plugin.getRestartManager().getRemainingSeconds();
  }

  /**
   * Reads the file from disk each time; a missing file or key gives 0.
   */
  private long saved() {
    return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "restart-data.yml"))
        .getLong("next-restart-at", 0);
  }

  private List<String> complete(String... args) {
    return plugin.getCommand("potatorestart").tabComplete(new TestPlayer(), "pr", args);
  }

  /**
   * Steps a day at a time until the time is strictly after now and on the given weekday (any day
   * if null). Example: at 10:00 asking 4:00 with null, today's 4:00 has passed, so tomorrow's 4:00
   * is returned.
   */
  private static long next(DayOfWeek day, int hour, int minute) {
    ZonedDateTime now = ZonedDateTime.now();
    ZonedDateTime next = now.toLocalDate().atTime(hour, minute).atZone(now.getZone());
    while (!next.isAfter(now) || (day != null && next.getDayOfWeek() != day)) next = next.plusDays(1);
    return next.toInstant().toEpochMilli();
  }

  @Test
  void enableSavesTheDefaultConfigRegistersTheCommandAndPlansTheNextRestart() throws Exception {
    enable(null);
    assertTrue(new File(server, "plugins/PotatoRestart/config.yml").exists());
    assertTrue(run("time").get(0).contains("Next restart in"));
    assertEquals(next(null, 4, 0), saved());
  }

  @Test
  void helpForNoOrAnUnknownSubcommand() throws Exception {
    enable(CONFIG);
    // Both no arguments and an unknown subcommand fall back to the help lines.
    assertEquals(List.of("h1", "h2"), run());
    assertEquals(List.of("h1", "h2"), run("foo"));
  }

  @Test
  void reloadMovesTheConfiguredRestartAndKeepsAPendingOne() throws Exception {
    enable(CONFIG);
    writeConfig(CONFIG.replace("DAILY;4;0", "DAILY;5;30"));
    assertEquals(List.of("reloaded"), run("reload"));
    assertEquals(next(null, 5, 30), saved());
    run("set", "1h");
    writeConfig(CONFIG);
    run("reload");
    // The manual one-hour restart survives the reload, within one second.
    assertEquals(3600, remaining(), 1);
  }

  @Test
  void nowRestartsAfterTheCountdown() throws Exception {
    enable(CONFIG);
    assertEquals(List.of("forced"), run("now"));
    // "now" takes its delay from now-countdown: 30 s.
    assertEquals(30, remaining(), 1);
  }

  @Test
  void timeShowsTheRemainingTimeUntilCancelled() throws Exception {
    enable(CONFIG.replace("DAILY;4;0", "DAILY;0;0"));
    // Adding 59_999 before dividing rounds up to whole minutes: 61 s left gives (61_000 + 59_999)
    // / 60_000 = 2.
    long minutes = (next(null, 0, 0) - System.currentTimeMillis() + 59_999) / 60_000;
    assertEquals(List.of("P " + minutes / 60 + "h " + minutes % 60 + "m"), run("time"));
    assertEquals(List.of("cancelled"), run("cancel"));
    assertEquals(List.of("none"), run("time"));
  }

  @Test
  void setTakesADurationAndRefusesAnythingElse() throws Exception {
    enable(CONFIG);
    TestPlayer admin = new TestPlayer("potatorestart.admin");
    run(admin, "set", "1h30m");
    assertEquals(List.of("set", "P 1h 30m"), run(admin, "time"));
    assertEquals(List.of("invalid"), run("set", "abc"));
    assertEquals(List.of("invalid"), run("set", "10"));
    assertEquals(List.of("invalid"), run("set"));
    // The three rejected sets leave 1h30m = 5400 s in place.
    assertEquals(5400, remaining(), 1);
  }

  @Test
  void permissionsGuardEachSubcommand() throws Exception {
    enable(CONFIG);
    long planned = saved();
    assertEquals(List.of("denied"), run(new TestPlayer("potatorestart.time"), "set", "1h"));
    // The refused set must not touch the saved restart time.
    assertEquals(planned, saved());
    assertEquals(List.of("set"), run(new TestPlayer("potatorestart.set"), "set", "1h"));
    assertEquals(List.of("cancelled"), run(new TestPlayer("potatorestart.admin"), "cancel"));
  }

  @Test
  void tabCompletesTheFirstArgument() throws Exception {
    enable(CONFIG);
    assertEquals(List.of("cancel"), complete("c"));
    assertEquals(List.of("reload", "now", "time", "cancel", "set"), complete(""));
    assertEquals(List.of(), complete("set", ""));
  }

  @Test
  void countdownWarnsThenRestartsAndPlansTheNextRestart() throws Exception {
    enable(CONFIG);
    TestPlayer player = new TestPlayer();
    // Only players in this list receive the countdown's broadcasts.
    Bukkit.getOnlinePlayers().add(player);
    run("set", "2s");
    // At most 100 ticks of about 50 ms, roughly 5 s, which is enough for the 2 s countdown; the
    // loop ends early once the server is shut down.
    for (int tick = 0; tick < 100 && Bukkit.isRunning(); tick++) {
      Bukkit.getScheduler().tick();
      Thread.sleep(50);
    }
    assertFalse(Bukkit.isRunning());
    // &#00FF00 becomes §x§0§0§F§F§0§0 and &c becomes §c; the 0 s warning never appears.
    assertEquals(List.of("§x§0§0§F§F§0§0§cwarn", "restart"), player.messages);
    assertEquals("warn\nrestart\n", console.toString());
    // After the restart fires, the daily 4:00 is planned again.
    assertEquals(next(null, 4, 0), saved());
  }

  @Test
  void pendingRestartSurvivesARestartUnlessItsTimeHasPassed() throws Exception {
    enable(CONFIG);
    run("set", "1h");
    plugin.onDisable();
    enable(null);
    assertEquals(3600, remaining(), 1);
    plugin.onDisable();
    // A pending restart at epoch millisecond 1000 is long past, so enabling drops it in favour of
    // the daily entry.
    Files.writeString(new File(plugin.getDataFolder(), "restart-data.yml").toPath(),
        "scheduled: true\ntemporary-restart: true\nnext-restart-at: 1000\n");
    enable(null);
    assertEquals(next(null, 4, 0), saved());
  }

  @Test
  void coloursReachPlayersAsCodes() throws Exception {
    enable(CONFIG.replace("cancelled: cancelled", "cancelled: '&lcan&#FF00aacelled'"));
    assertEquals(List.of("§lcan§x§F§F§0§0§a§acelled"), run("cancel"));
  }

  @Test
  void parseDurationRules() throws Exception {
    enable(CONFIG);
    RestartManager manager = plugin.getRestartManager();
    assertEquals(5400, manager.parseDuration("1h30m"));
    // Units ignore case and spaces are skipped: 86_400 + 7_200 + 180 + 4 = 93_784.
    assertEquals(93_784, manager.parseDuration(" 1d 2H 3m 4s "));
    assertEquals(-1, manager.parseDuration("10"));
    assertEquals(-1, manager.parseDuration("5x"));
    // 106751991167301 × 86400 = 9_223_372_036_854_806_400 seconds, just above Long.MAX_VALUE, so
    // the result is rejected.
    assertEquals(-1, manager.parseDuration("106751991167301d"));
    assertEquals(-1, manager.parseDuration(""));
  }

  @Test
  void restartEntriesGiveTheNearestFutureTimeAndBadOnesAreSkipped() throws Exception {
    DayOfWeek today = ZonedDateTime.now().getDayOfWeek();
    enable(CONFIG.replace("DAILY;4;0", today + ";0;0"));
    // Today's 0:00 has normally already passed, so next() gives the same weekday one week on.
    assertEquals(next(today, 0, 0), saved());
    final List<String> log = new ArrayList<>();
    plugin.getLogger().setFilter(new Filter() {
      @Override
      public boolean isLoggable(LogRecord record) {
        // ArrayList.add returns true, so every record is both collected and still logged.
        return log.add(record.getMessage());
      }
    });
    // An unknown day, hour 24, minute 60 and a missing minute are each logged and skipped, while
    // the valid 4:00 entry still sets the plan.
    writeConfig(CONFIG.replace("'DAILY;4;0'", "'FUNDAY;1;0', 'DAILY;24;0', 'DAILY;1;60', 'DAILY;1', 'DAILY;4;0'"));
    run("reload");
    assertEquals(next(null, 4, 0), saved());
    assertEquals(List.of("Invalid restart entry: FUNDAY;1;0", "Invalid restart entry: DAILY;24;0",
        "Invalid restart entry: DAILY;1;60", "Invalid restart entry: DAILY;1"), log);
  }
}
