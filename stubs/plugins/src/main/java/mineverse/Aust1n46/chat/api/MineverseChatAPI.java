// Stand-in for VentureChat's mineverse.Aust1n46.chat.api.MineverseChatAPI: its players.
package mineverse.Aust1n46.chat.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** VentureChat's view of the online players. */
public final class MineverseChatAPI {
    private static final Map<UUID, MineverseChatPlayer> PLAYERS = new ConcurrentHashMap<>();

    private MineverseChatAPI() { }

    public static Collection<MineverseChatPlayer> getOnlineMineverseChatPlayers() {
        List<MineverseChatPlayer> out = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) out.add(getMineverseChatPlayer(p));
        return out;
    }

    /**
     * Never null here: unknown players are made on demand, unlike VentureChat, which gives null.
     */
    public static MineverseChatPlayer getMineverseChatPlayer(Player player) {
        return PLAYERS.compute(player.getUniqueId(),
                (id, known) -> known != null && known.getPlayer() == player ? known : new MineverseChatPlayer(player));
    }
}
