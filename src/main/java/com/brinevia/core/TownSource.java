/*
 * Abstracts over a plugin that groups players into towns, and serialises every available source
 * into one JSON document. Each implementation gives its grouping's noun, says whether it can
 * answer, and lists towns up to a caller-chosen limit. json writes
 * {"sources":[{"noun":...,"entries":[...]}]} with one group per available source. Optional fields
 * are boxed so that a null can be written as JSON null.
 */
package com.brinevia.core;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface TownSource {

  int MAX = 200;

  /**
   * Immutable snapshot of one town; level is the only field the shorter constructor leaves null.
   */
  final class Town {
    public final Integer level;

    public final String name;
    public final String leader;
    public final int residents;
    public final int claims;
    public final String nation;
    public final String board;
    public final Long foundedAt;
    public final Boolean open;
    public final Double balance;

    public Town(final String name, final String leader, final int residents,
        final int claims, final String nation, final String board, final Long foundedAt,
        final Boolean open, final Double balance) {
      this(name, leader, residents, claims, nation, board, foundedAt, open, balance, null);
    }

    public Town(final String name, final String leader, final int residents,
        final int claims, final String nation, final String board, final Long foundedAt,
        final Boolean open, final Double balance, final Integer level) {
      this.level = level;

      this.name = name;
      this.leader = leader;
      this.residents = residents;
      this.claims = claims;
      this.nation = nation;
      this.board = board;
      this.foundedAt = foundedAt;
      this.open = open;
      this.balance = balance;
    }
  }

  String noun();

  boolean isAvailable();

  List<Town> towns(int limit);

  /**
   * Unless a source overrides these defaults, it reports no per-player grouping and no membership
   * map, only null.
   */
  default String groupOf(final java.util.UUID uuid, final String name) {
    return null;
  }

  default java.util.Map<java.util.UUID, String> memberships() {
    return null;
  }

  static String json(final List<TownSource> sources, final int limit) {
    final StringBuilder out = new StringBuilder("{\"sources\":[");
    boolean firstGroup = true;
    for (final TownSource source : sources) {
      // A skipped source writes no group at all. The comma flag changes only after a group is
      // started, so no stray commas appear.
      if (source == null || !source.isAvailable()) continue;
      if (!firstGroup) out.append(',');
      firstGroup = false;
      out.append("{\"noun\":\"").append(Feeds.escape(source.noun())).append("\",\"entries\":[");
      boolean first = true;
      for (final Town town : source.towns(limit)) {
        // Towns with a null or blank name are dropped, and such a dropped town does not affect
        // comma placement.
        if (town == null || town.name == null || town.name.trim().isEmpty()) continue;
        if (!first) out.append(',');
        first = false;
        // A negative claim count means unknown.
        out.append("{\"name\":\"").append(Feeds.escape(town.name)).append('"')
            .append(",\"leader\":").append(quoteOrNull(town.leader))
            .append(",\"residents\":").append(town.residents)
            .append(",\"claims\":").append(town.claims < 0 ? "null" : Integer.toString(town.claims))
            .append(",\"nation\":").append(quoteOrNull(town.nation))
            .append(",\"board\":").append(quoteOrNull(town.board))
            .append(",\"foundedAt\":").append(town.foundedAt == null ? "null" : town.foundedAt.toString())
            .append(",\"open\":").append(town.open == null ? "null" : town.open.toString())
            .append(",\"balance\":").append(town.balance == null ? "null" : town.balance.toString())
            .append(",\"level\":").append(town.level == null ? "null" : town.level.toString())
            .append('}');
      }
      // Closes this source's entries array and its object; the final append closes the outer array
      // and the root object.
      out.append("]}");
    }
    return out.append("]}").toString();
  }

  /**
   * Text goes through Feeds.escape inside quotes, while a null string becomes the bare literal
   * null rather than a quoted word.
   */
  static String quoteOrNull(final String text) {
    return text == null ? "null" : "\"" + Feeds.escape(text) + "\"";
  }
}
