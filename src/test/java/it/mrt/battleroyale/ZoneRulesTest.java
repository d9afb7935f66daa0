/*
 * Checks the rules of the shrinking zone. Phases are configured, a match is started and seconds
 * are advanced. The world border shown by look, or players' health and death messages, show the
 * result. Border size is twice the radius, so the arena radius of 80 reads as 160.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Zone phases, the outside test, zone deaths and drift. */
class ZoneRulesTest extends RulesBase {

    /**
     * Builds one zone phase from its three values.
     */
    private static Map<String, Integer> phase(int wait, int shrink, int radius) {
        return Map.of("wait-seconds", wait, "shrink-seconds", shrink, "target-radius", radius);
    }

    @Test
    void missingPhaseValuesFallBackToDefaults() {
        // Only the wait is given. After one second, the border shrinks from 160 to 20 over 30
        // seconds, so the shrink time and target come from defaults.
        configure("game.yml", "zone.phases", List.of(Map.of("wait-seconds", 1)));
        lobby("Vortice", "A", "B");
        start("Vortice");
        seconds(1);
        assertTrue(run("look A").contains("size 20.0 (from 160.0 over 30s)"));
    }

    @Test
    void outsideMeansOutsideTheSquareInTheMatchWorld() {
        lobby("Vortice", "A", "B");
        start("Vortice");
        // Centre 0.5, 0.5 and radius 80: a corner of the square is inside, and so is any other world.
        tp("Vortice", "A", 75, 75);
        run("tp B world 500 64 500");
        seconds(1);
        assertEquals(20.0, player("A").getHealth());
        assertEquals(20.0, player("B").getHealth());
    }

    @Test
    void dyingOutsideIsAZoneDeath() {
        lobby("Vortice", "A", "B");
        start("Vortice");
        // B is left with 1 health, then placed at x 85, past the edge at 80.5, so one second of
        // zone damage kills B.
        run("hurt B FALL 19");
        tp("Vortice", "B", 85, 0.5);
        String out = seconds(1);
        assertTrue(out.contains("[B] [BR] Sei morto fuori dalla zona."));
        assertTrue(out.contains("[A] [BR] B è morto nella zona. 1 rimasti."));
    }

    @Test
    void theCentreDriftsFromTheConfiguredPhase() {
        // There are two one-second phases, to radius 40 and then 20. Drift starts at phase 2, and
        // the deathmatch timeout is 0.
        configure("game.yml", "zone.phases", List.of(phase(1, 1, 40), phase(1, 1, 20)),
                "zone.move.enabled", true, "zone.move.from-phase", 2, "game.deathmatch-timeout-seconds", 0);
        lobby("Vortice", "A", "B");
        start("Vortice");
        seconds(2);
        // After the first phase the border is 80 wide, and its centre has not moved yet.
        assertTrue(run("look A").contains("world border: center 0.5, 0.5 size 80.0"));
        seconds(2);
        String look = run("look A");
        // After the second phase the border is 40 wide and its centre has left 0.5, 0.5.
        assertTrue(look.contains("size 40.0") && !look.contains("center 0.5, 0.5"), look);
    }
}
