/*
 * Checks that the engine is set up by starting the service. Before the start there is neither a
 * ready flag nor a settings instance; after it the ready flag, the core and the settings all
 * exist.
 */
package org.norrira;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.norrira.settings.LinphoneSettings;

public class LinphoneServiceTest extends AppTestCase {

    @Test
    public void startedServiceCreatesTheEngineAndIsReady() {
        assertFalse(LinphoneService.isReady());
        assertNull(LinphoneSettings.getInstance());

        startLinphoneService();

        assertTrue(LinphoneService.isReady());
        assertNotNull(CoreHolder.getCore());
        assertNotNull(LinphoneSettings.getInstance());
    }
}
