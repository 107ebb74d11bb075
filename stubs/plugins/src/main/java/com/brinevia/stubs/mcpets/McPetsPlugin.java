// Stand-in for the MCPets plug-in: the pets and each player's pets, from plugins/MCPets/pets.yml.
package com.brinevia.stubs.mcpets;

import fr.nocsy.mcpets.data.Pet;
import fr.nocsy.mcpets.data.PetSkin;
import fr.nocsy.mcpets.events.PetDespawnEvent;
import fr.nocsy.mcpets.events.PetSpawnedEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * pets.yml holds the catalog (pets) and each player's available pets and the one they have out
 * (players); the file is read on every question, so an edit counts at once. {@code mcpets spawn}
 * and {@code mcpets despawn} change the pet a player has out, fire MCPets' events and write the
 * file back.
 */
public final class McPetsPlugin extends JavaPlugin {
    private static volatile McPetsPlugin running;

    /** The enabled plug-in; IllegalStateException when MCPets isn't running. */
    public static McPetsPlugin running() {
        McPetsPlugin p = running;
        if (p == null) throw new IllegalStateException("MCPets isn't enabled");
        return p;
    }

    @Override
    public void onEnable() {
        if (!file().exists()) saveResource("pets.yml", false);
        running = this;
    }

    @Override
    public void onDisable() {
        running = null;
    }

    private File file() {
        return new File(getDataFolder(), "pets.yml");
    }

    private synchronized YamlConfiguration read() {
        return YamlConfiguration.loadConfiguration(file());
    }

    /** The catalog's pet of this id, with an owner and skin when given; null when there is none. */
    private static Pet pet(YamlConfiguration yml, String id, UUID owner, String skin) {
        ConfigurationSection s = id == null ? null : yml.getConfigurationSection("pets." + id);
        if (s == null) return null;
        return new Pet(id, s.getString("name"), s.getString("mythic-mob"), owner,
                skin == null ? null : new PetSkin(skin));
    }

    public Pet pet(String id) {
        return pet(read(), id, null, null);
    }

    public List<Pet> available(UUID player) {
        YamlConfiguration yml = read();
        List<Pet> out = new ArrayList<>();
        for (String id : yml.getStringList("players." + player + ".available")) {
            Pet p = pet(yml, id, null, null);
            if (p != null) out.add(p);
        }
        return out;
    }

    public List<Pet> active(UUID owner) {
        YamlConfiguration yml = read();
        String at = "players." + owner;
        Pet p = pet(yml, yml.getString(at + ".active"), owner, yml.getString(at + ".skin"));
        return p == null ? List.of() : List.of(p);
    }

    /** mcpets spawn &lt;player&gt; &lt;pet&gt; [skin mob] | despawn &lt;player&gt; */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2) return false;
        Player player;
        try {
            player = Bukkit.getPlayer(UUID.fromString(args[1]));
        } catch (IllegalArgumentException e) {
            player = Bukkit.getPlayerExact(args[1]);
        }
        if (player == null) {
            sender.sendMessage("No player online called " + args[1]);
            return true;
        }
        UUID id = player.getUniqueId();
        String at = "players." + id;
        if (args[0].equalsIgnoreCase("spawn") && args.length >= 3) {
            Pet pet = pet(read(), args[2], id, args.length > 3 ? args[3] : null);
            if (pet == null) {
                sender.sendMessage("No pet " + args[2]);
                return true;
            }
            write(at, args[2], args.length > 3 ? args[3] : null);
            getServer().getPluginManager().callEvent(new PetSpawnedEvent(pet));
            sender.sendMessage(player.getName() + " has " + args[2] + " out");
            return true;
        }
        if (args[0].equalsIgnoreCase("despawn")) {
            List<Pet> out = active(id);
            if (out.isEmpty()) {
                sender.sendMessage(player.getName() + " has no pet out");
                return true;
            }
            write(at, null, null);
            getServer().getPluginManager().callEvent(new PetDespawnEvent(out.getFirst()));
            sender.sendMessage(player.getName() + "'s pet is back");
            return true;
        }
        return false;
    }

    /** Sets the pet a player has out and its skin (null removes either), and writes pets.yml. */
    private synchronized void write(String player, String active, String skin) {
        YamlConfiguration yml = read();
        yml.set(player + ".active", active);
        yml.set(player + ".skin", skin);
        try {
            yml.save(file());
        } catch (IOException e) {
            getLogger().warning("Couldn't write pets.yml: " + e.getMessage());
        }
    }
}
