// Stand-in for VotingPlugin's com.bencodez.votingplugin.topvoter.TopVoter: the top-voter windows.
package com.bencodez.votingplugin.topvoter;

import java.util.Locale;

public enum TopVoter {
    AllTime, Monthly, Weekly, Daily;

    /** The window's key in the stand-in's data.yml. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
