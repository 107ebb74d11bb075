/*
 * Produces a readable title for an advancement, preferring the display title found by reflection
 * and otherwise deriving one from the last path segment of its key. Reflection lets getDisplay be
 * absent from the running API. After the first call, the lookup result, including its absence, is
 * cached in static volatile fields.
 */
package com.brinevia.plugin;

import com.brinevia.core.Colours;

import java.lang.reflect.Method;

import org.bukkit.advancement.Advancement;

final class Advancements {

  private static volatile Method displayMethod;
  private static volatile boolean resolved;

  private Advancements() {}

  static String titleOf(final Advancement advancement) {
    final String display = fromDisplay(advancement);
    if (display != null) return display;
    return fromKey(advancement.getKey().getKey());
  }

  private static String fromDisplay(final Advancement advancement) {
    try {
      // Concurrent first calls only repeat the same lookup. resolved is written after
      // displayMethod, so a thread that sees resolved true also sees the method.
      if (!resolved) {
        Method method;
        try {
          method = Advancement.class.getMethod("getDisplay");
        } catch (final NoSuchMethodException e) {
          method = null;
        }
        displayMethod = method;
        resolved = true;
      }
      if (displayMethod == null) return null;
      final Object display = displayMethod.invoke(advancement);
      if (display == null) return null;
      final Object title = display.getClass().getMethod("getTitle").invoke(display);
      if (title == null) return null;
      // A title that is not a String is turned to text with String.valueOf and passed through
      // Colours.strip. A blank result gives null, so the caller falls back to the key.
      String text = title instanceof String s ? s : String.valueOf(title);
      text = Colours.strip(text).trim();
      return text.isEmpty() ? null : text;
    } catch (final Exception | LinkageError e) {
      return null;
    }
  }

  static String fromKey(final String key) {
    // For example, "story/mine_stone" becomes "Mine Stone". A key ending in '/', such as "story/",
    // has an empty tail and is returned unchanged.
    final String tail = key.substring(key.lastIndexOf('/') + 1).replace('_', ' ').trim();
    if (tail.isEmpty()) return key;
    final StringBuilder out = new StringBuilder(tail.length());
    boolean startOfWord = true;
    for (int i = 0; i < tail.length(); i++) {
      final char c = tail.charAt(i);
      out.append(startOfWord ? Character.toUpperCase(c) : c);
      // Only the first character and each character after a space are upper-cased; the others keep
      // their case.
      startOfWord = c == ' ';
    }
    return out.toString();
  }
}
