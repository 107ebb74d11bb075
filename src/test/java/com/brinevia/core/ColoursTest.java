/*
 * The text rules of the new core classes: colour codes, descriptions and update versions.
 */
package com.brinevia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;



import org.junit.jupiter.api.Test;

class ColoursTest {

    @Test
    void stripRemovesEveryCodeForm() {
        // Both the ampersand and the section-sign forms go, reset included, while the lone
        // ampersand in "Tom & Jerry" stays because no code letter follows it.
        assertEquals("Owner Tom & Jerry", Colours.strip("&l&cOwner \u00a7rTom & Jerry"));
        // The section-sign hex run (an x and six digit codes) and the ampersand-hash hex form are
        // each removed whole, leaving only the visible words.
        assertEquals("Gold Blue", Colours.strip("\u00a7x\u00a7F\u00a7f\u00a7a\u00a7a\u00a70\u00a70Gold &#5555FFBlue"));
        // An ampersand before a letter that is no code is kept as text.
        assertEquals("&zkeep", Colours.strip("&zkeep"));
        assertEquals("", Colours.strip(null));
    }

    @Test
    void firstColourSkipsFormatsAndGivesHex() {
        // Bold is skipped, so the first colour found is the gold code, given as lower-case hex.
        assertEquals("#ffaa00", Colours.firstColour("&l&6Gold &cred"));
        assertEquals("#ffaa00", Colours.firstColour("\u00a7x\u00a7F\u00a7F\u00a7a\u00a7a\u00a70\u00a70Gold"));
        assertEquals("#5555ff", Colours.firstColour("[&#5555FFAdmin]"));
        // Only formats and a reset appear, so there is no colour to report.
        assertNull(Colours.firstColour("&l&rplain"));
        // A rank text that is blank once its codes are stripped yields no style at all.
        assertNull(RankStyle.of("&l ", 1));
        assertEquals("Mod", RankStyle.of("&9Mod ", 1).text);
    }

    @Test
    void descriptionsAreCleanOrNull() {
        assertEquals("Welcome home", Descriptions.clean("  &aWelcome &fhome "));
        // Text that strips down to blank gives null rather than an empty string.
        assertNull(Descriptions.clean("&c "));
        assertNull(Descriptions.clean(null));
    }

    @Test
    void updateIsNewerNumberByNumber() {
        UpdateNotice notice = new UpdateNotice();
        assertNull(notice.message());
        notice.heard("0.16.0");
        assertFalse(notice.updateAvailable());
        notice.heard("0.9.9");
        assertFalse(notice.updateAvailable());
        // Parts compare as numbers: 10 beats 0 in the third part, while "0.9.9" lost above because
        // 9 is below 16 in the second.
        notice.heard("0.16.10");
        assertTrue(notice.updateAvailable());
        assertTrue(notice.message().contains("0.16.10"));
        // A blank version leaves the newer one heard before in place.
        notice.heard(" ");
        assertTrue(notice.updateAvailable());
        assertTrue(UpdateNotice.compare("1.0", "0.16.0") > 0);
        // The missing third part matches 0, and the "-beta" suffix makes no difference to the
        // result.
        assertEquals(0, UpdateNotice.compare("0.16", "0.16.0-beta"));
    }
}
