// Stand-in for the Bukkit server API: Minecraft's '§' colour codes.
package org.bukkit;

public final class ChatColor {
  private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";

  public static String translateAlternateColorCodes(char altColorChar, String text) {
    char[] chars = text.toCharArray();
    for (int i = 0; i + 1 < chars.length; i++) {
      if (chars[i] != altColorChar || CODES.indexOf(chars[i + 1]) < 0) continue;
      chars[i] = '§';
      chars[i + 1] = Character.toLowerCase(chars[i + 1]);
    }
    return new String(chars);
  }

  /** Removes every '§' code; a hex colour '§x§R§R§G§G§B§B' is seven of them. */
  public static String stripColor(String text) {
    return text.replaceAll("(?i)§[0-9a-fk-orx]", "");
  }
}
