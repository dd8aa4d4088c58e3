/*
 * Checks that, once enabled, the plugin infects a joined player from a console command: Alex gets
 * stage 1 and a 50-gene genome, the mutation key reads in its namespaced form, and the console
 * gets a success reply.
 */
package org.veltalio.totemPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest extends PluginTestBase {

    @Test
    void enabledPluginInfectsAJoinedPlayerFromTheConsole() {
        console("tpv infect Alex");

        assertEquals(1.0, stage(alex));
        assertEquals(50, genome(alex).length);
        assertEquals("totemplugin:mutation", plugin.getMutationKey().toString());
        assertTrue(lastConsoleMessage().contains("Alex успешно заражен"));
    }
}
