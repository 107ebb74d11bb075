// Stand-in for mcMMO's com.gmail.nossr50.party.PartyManager: the parties of plugins/mcMMO/data.yml.
package com.gmail.nossr50.party;

import com.brinevia.stubs.standin.YamlData;
import com.gmail.nossr50.datatypes.party.Party;
import com.gmail.nossr50.datatypes.party.PartyLeader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

public final class PartyManager {
    private final YamlData data;

    public PartyManager(YamlData data) {
        this.data = data;
    }

    /** Every party, as the file lists them, allies joined up. */
    public List<Party> getParties() {
        // Parties are built afresh from the file on every call, so two calls give different
        // objects and an ally set on one is lost; mcMMO hands out the parties it holds in memory.
        ConfigurationSection parties = data.section("parties");
        Map<String, Party> byName = new LinkedHashMap<>();
        for (String name : parties.getKeys(false)) {
            ConfigurationSection party = parties.getConfigurationSection(name);
            if (party == null) continue;
            LinkedHashMap<UUID, String> members = new LinkedHashMap<>();
            for (String member : party.getStringList("members")) {
                UUID uuid = UUID.fromString(member);
                members.put(uuid, nameOf(uuid));
            }
            String leader = party.getString("leader");
            PartyLeader owner = leader == null ? null : new PartyLeader(nameOf(UUID.fromString(leader)));
            byName.put(name, new Party(name, owner, members, party.getBoolean("locked"), party.getInt("level")));
        }
        for (Party party : byName.values()) {
            String ally = parties.getString(party.getName() + ".ally");
            if (ally != null) party.setAlly(byName.get(ally));
        }
        return new ArrayList<>(byName.values());
    }

    /** The party holding this uuid, else one holding a member of this name; null when none does. */
    public Party getPlayerParty(String playerName, UUID uuid) {
        List<Party> parties = getParties();
        for (Party party : parties) {
            if (uuid != null && party.getMembers().containsKey(uuid)) return party;
        }
        for (Party party : parties) {
            for (String member : party.getMembers().values()) {
                if (member != null && member.equalsIgnoreCase(playerName)) return party;
            }
        }
        return null;
    }

    /** The name data.yml gives the player, else the server's. */
    private String nameOf(UUID uuid) {
        String name = data.get().getString("players." + uuid + ".name");
        return name != null ? name : Bukkit.getOfflinePlayer(uuid).getName();
    }
}
