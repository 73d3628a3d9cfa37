package ca.valnotia.twitchintegration.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class TokenManagerTest {

    @Test
    void savedTokensAreReadBackByANewTokenManager() {
        new File("twitchIntegration.dat").delete();
        TokenManager missing = new TokenManager();
        assertFalse(missing.checkTokenFile());
        assertNull(missing.getAccessToken());

        missing.saveTokens("access1", "refresh1");

        TokenManager loaded = new TokenManager();
        assertTrue(loaded.checkTokenFile());
        assertEquals("access1", loaded.getAccessToken());
        assertEquals("refresh1", loaded.getRefreshToken());
    }
}
