/*
 * Presents mcMMO parties as a TownSource: it lists parties by level, maps a player to their party
 * and builds a uuid-to-party map. Every entry point re-checks isAvailable(), which needs the
 * config flag, the mcMMO plugin, the PartyManager class and a non-null manager from mcMMO.p. It
 * then fetches the manager again for the actual read. Read failures become an empty list or null,
 * and towns() logs one warning for each run of consecutive failures.
 */
package com.brinevia.plugin;

import com.brinevia.core.TownSource;
import com.gmail.nossr50.datatypes.party.Party;
import com.gmail.nossr50.datatypes.party.PartyLeader;
import com.gmail.nossr50.mcMMO;
import com.gmail.nossr50.party.PartyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Pulls mcMMO parties in <i>in place</i>, read through {@link PartyManager}.
 *
 * <p>The manager is obtained from {@code mcMMO.p} on every use; if it isn't there,
 * the source reports itself unavailable.
 */
final class McmmoParties implements TownSource {

    private final Logger log;
    private final boolean allowed;
    /**
     * Set after a failed party read and cleared after a successful one, so a lasting failure is
     * logged once.
     */
    private boolean warnedOnce;

    McmmoParties(Logger log, boolean allowed) {
        this.log = log;
        this.allowed = allowed;
    }

    /** mcMMO's PartyManager, or null if it can't be obtained. */
    private static PartyManager partyManager() {
        try {
            // mcMMO.p is read on each call. A null instance and a throwing getter both give null.
            return mcMMO.p == null ? null : mcMMO.p.getPartyManager();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    static boolean installed() {
        if (Bukkit.getPluginManager().getPlugin("mcMMO") == null) return false;
        // Resolving the class confirms the party API can be loaded. A missing or incompatible
        // class gives false instead of an error.
        try { Class.forName("com.gmail.nossr50.party.PartyManager"); return true; }
        catch (ClassNotFoundException | LinkageError e) { return false; }
    }

    @Override public String noun() { return "party"; }

    @Override public boolean isAvailable() {
        if (!allowed || !installed()) return false;
        return partyManager() != null;
    }

    /**
     * Up to {@code limit} parties, highest level first.
     */
    @Override public List<Town> towns(int limit) {
        List<Town> out = new ArrayList<Town>();
        if (!isAvailable()) return out;
        PartyManager manager = partyManager();
        // Checked again because the manager is fetched anew after isAvailable() and can be null by
        // this point.
        if (manager == null) return out;
        try {
            List<Party> parties = new ArrayList<Party>(manager.getParties()); // a copy — sort freely
            Collections.sort(parties, new Comparator<Party>() {
                @Override public int compare(Party a, Party b) {
                    // Highest level first; member count breaks the tie.
                    int byLevel = Integer.compare(b.getLevel(), a.getLevel());
                    // Example: a level-5 party and two level-3 parties with 4 and 6 members sort
                    // as level 5 first, then level 3 with 6 members, then level 3 with 4.
                    return byLevel != 0 ? byLevel : Integer.compare(b.getMembers().size(), a.getMembers().size());
                }
            });
            for (Party party : parties) {
                if (out.size() >= limit) break;
                out.add(convert(party));
            }
            warnedOnce = false;
        } catch (Exception | LinkageError e) {
            if (!warnedOnce) {
                log.warning("mcMMO is installed but its party list couldn't be read ("+e
                    +"). The party directory on your site will be empty until this is resolved.");
                warnedOnce = true;
            }
            // An empty directory is the right answer from here; an invented one isn't.
        }
        return out;
    }

    private static Town convert(Party party) {
        String leader = null;
        try {
            PartyLeader owner = party.getLeader();
            // A null leader or a failing getter leaves the leader null without affecting the rest
            // of the party.
            if (owner != null) leader = owner.getPlayerName();
        } catch (Exception ignored) { }

        String ally = null;
        try {
            Party allied = party.getAlly();          // null when unallied
            // The ally's name goes in the same position where LandsTowns passes a nation name.
            if (allied != null) ally = allied.getName();
        } catch (Exception | LinkageError ignored) { }

        // Area is -1 because parties claim none. The open flag is the inverse of isLocked, so a
        // locked party reports false, and the party level goes last. Name, members, lock state and
        // level are read outside any try, so a failure there ends the whole towns() read.
        return new Town(
            party.getName(),
            leader,
            party.getMembers().size(),
            -1,                                       // parties claim no area
            ally,
            null,                                     // no home
            null,                                     // no founding date
            Boolean.valueOf(!party.isLocked()),
            null,
            Integer.valueOf(party.getLevel())
        );
    }

    /**
     * The party this player is in, or null.
     */
    @Override public String groupOf(UUID uuid, String name) {
        if (!isAvailable()) return null;
        try {
            PartyManager manager = partyManager();
            if (manager == null) return null;
            // mcMMO is given both the name and the uuid to find the player's party.
            Party party = manager.getPlayerParty(name, uuid);
            return party == null ? null : party.getName();
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Uuid → party for every member of every party. Null if the membership couldn't be
     * read, so the site keeps the last map rather than concluding that nobody is in a
     * party — which would strip party tags that are in fact still correct.
     */
    @Override public Map<UUID,String> memberships() {
        Map<UUID,String> out = new HashMap<UUID,String>();
        if (!isAvailable()) return null;   // broken, not unaffiliated
        try {
            PartyManager manager = partyManager();
            if (manager == null) return null;
            for (Party party : manager.getParties()) {
                // Null parties are skipped. A player found in two parties keeps the one iterated
                // last.
                if (party == null) continue;
                for (UUID member : party.getMembers().keySet()) {
                    if (member != null) out.put(member, party.getName());
                }
            }
            return out;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

}
