// Stand-in for Towny's com.palmergames.bukkit.towny.object.economy.BankAccount: a town's or nation's bank.
package com.palmergames.bukkit.towny.object.economy;

/** The money a town or nation holds. */
public final class BankAccount {
    private final double balance;

    public BankAccount(double balance) {
        this.balance = balance;
    }

    public double getHoldingBalance() { return balance; }
}
