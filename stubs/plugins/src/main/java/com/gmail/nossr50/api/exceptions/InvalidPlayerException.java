// Stand-in for mcMMO's com.gmail.nossr50.api.exceptions.InvalidPlayerException: a player mcMMO has no data for.
package com.gmail.nossr50.api.exceptions;

public final class InvalidPlayerException extends RuntimeException {
    public InvalidPlayerException() {
        super("That player does not exist in the database.");
    }
}
