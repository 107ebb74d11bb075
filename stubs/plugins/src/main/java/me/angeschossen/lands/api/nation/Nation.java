// Stand-in for Lands' me.angeschossen.lands.api.nation.Nation: lands joined under one name.
package me.angeschossen.lands.api.nation;

/** A nation of lands. */
public final class Nation {
    private final String name;

    public Nation(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
