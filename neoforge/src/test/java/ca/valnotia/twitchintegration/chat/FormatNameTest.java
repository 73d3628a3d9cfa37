/*
 * Checks that EmoteManager.formatName keeps a plain emote name unchanged and replaces each
 * character a font cannot load with letters, in order and with no separators.
 */
package ca.valnotia.twitchintegration.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormatNameTest {

    @Test
    void charactersAFontCannotLoadAreSpelledOut() {
        EmoteManager emoteManager = new EmoteManager();
        assertEquals("Kappa", emoteManager.formatName("Kappa"));
        assertEquals("ltgtcollbrbsemiappspaticktilexcathashdolperchatampastpluseququelcrclsrs",
                emoteManager.formatName("<>:();' `~!@#$%^&*+=?{}[]"));
    }
}
