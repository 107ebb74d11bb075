// Stand-in for Towny's com.palmergames.bukkit.towny.object.Town: a town with its residents, claims and bank.
package com.palmergames.bukkit.towny.object;

import com.palmergames.bukkit.towny.object.economy.BankAccount;

import java.util.List;

/** A town; making one lists its residents as living there. */
public final class Town {
    private final String name;
    private final Resident mayor;
    private final List<Resident> residents;
    private final List<TownBlock> townBlocks;
    private final String board;
    private final long registered;
    private final boolean open;
    private final BankAccount account;
    Nation nation;

    public Town(String name, Resident mayor, List<Resident> residents, List<TownBlock> townBlocks,
                String board, long registered, boolean open, double balance) {
        this.name = name;
        this.mayor = mayor;
        this.residents = residents;
        this.townBlocks = townBlocks;
        this.board = board;
        this.registered = registered;
        this.open = open;
        // The bank balance is the number given here and never changes; Towny's bank account reads
        // it from the server's economy each time instead.
        this.account = new BankAccount(balance);
        for (Resident resident : residents) resident.town = this;
    }

    public String getName() { return name; }

    public Resident getMayor() { return mayor; }

    public List<Resident> getResidents() { return residents; }

    public int getNumResidents() { return residents.size(); }

    public List<TownBlock> getTownBlocks() { return townBlocks; }

    public String getBoard() { return board; }

    /** When the town was founded, epoch millis. */
    public long getRegistered() { return registered; }

    public boolean isOpen() { return open; }

    public BankAccount getAccount() { return account; }

    public boolean hasNation() { return nation != null; }

    public Nation getNation() { return nation; }
}
