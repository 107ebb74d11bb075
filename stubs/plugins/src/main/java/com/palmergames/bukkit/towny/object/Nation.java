// Stand-in for Towny's com.palmergames.bukkit.towny.object.Nation: towns joined under a capital.
package com.palmergames.bukkit.towny.object;

import com.palmergames.bukkit.towny.object.economy.BankAccount;

import java.util.ArrayList;
import java.util.List;

/** A nation; making one lists its towns as members. Its king is the capital's mayor. */
public final class Nation {
    private final String name;
    private final Town capital;
    private final List<Town> towns;
    private final String board;
    private final long registered;
    private final boolean open;
    private final BankAccount account;

    public Nation(String name, Town capital, List<Town> towns, String board, long registered,
                  boolean open, double balance) {
        this.name = name;
        this.capital = capital;
        this.towns = towns;
        this.board = board;
        this.registered = registered;
        this.open = open;
        // The balance is fixed when the nation is made, and getHoldingBalance returns that number;
        // Towny's bank account asks the server's economy for the balance on each read.
        this.account = new BankAccount(balance);
        for (Town town : towns) town.nation = this;
    }

    public String getName() { return name; }

    public Town getCapital() { return capital; }

    public Resident getKing() { return capital == null ? null : capital.getMayor(); }

    public int getNumTowns() { return towns.size(); }

    public List<Resident> getResidents() {
        List<Resident> out = new ArrayList<>();
        for (Town town : towns) out.addAll(town.getResidents());
        return out;
    }

    public int getNumResidents() { return getResidents().size(); }

    public List<TownBlock> getTownBlocks() {
        List<TownBlock> out = new ArrayList<>();
        for (Town town : towns) out.addAll(town.getTownBlocks());
        return out;
    }

    public String getBoard() { return board; }

    /** When the nation was founded, epoch millis. */
    public long getRegistered() { return registered; }

    public boolean isOpen() { return open; }

    public BankAccount getAccount() { return account; }
}
