/*
 * Checks how players are placed into teams and the rules for parties. A lobby is filled and team
 * choices are made before the match starts. Players without a choice are placed afterwards. Party
 * commands are run through players' chat lines, and the replies each player gets are checked.
 */
package it.mrt.battleroyale;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.mrt.battleroyale.game.Game;

import org.junit.jupiter.api.Test;

/** Team assignment (choices, parties, fill) and the party rules. */
class TeamRulesTest extends RulesBase {

    @Test
    void choicesComeFirstAndOthersFillTheLowestTeamWithRoom() {
        // In a duo arena each team holds two players.
        lobby("VorticeDuo", "A", "B", "C");
        // A picks team 1 and B team 0. C makes no choice, so C goes to the lowest team with room,
        // which is team 0 with B.
        choose("A", 1);
        choose("B", 0);
        start("VorticeDuo");
        Game g = game("VorticeDuo");
        assertTrue(g.sameTeam(id("B"), id("C")));
        assertFalse(g.sameTeam(id("A"), id("B")));
    }

    @Test
    void aFullTeamRefusesMoreChoices() {
        lobby("VorticeDuo", "A", "B", "C");
        choose("A", 0);
        choose("B", 0);
        // Team 0 already holds A and B, its two places.
        assertTrue(choose("C", 0).contains("[C] [BR] Questa squadra è piena."));
    }

    @Test
    void nobodyInvitesThemselves() {
        assertTrue(run("join A", "A: /br party invite A").contains("[A] [BR] Non puoi invitare te stesso."));
    }

    @Test
    void aFullPartyRefusesInvites() {
        // With a squad size of 2, the party of A and B is already full.
        configure("game.yml", "game.squad-size", 2);
        run("join A", "join B", "join C", "A: /br party invite B", "B: /br party accept A");
        assertTrue(run("A: /br party invite C").contains("[A] [BR] Il party è pieno."));
    }

    @Test
    void aLeaderLeavingDisbandsTheParty() {
        run("join A", "join B", "A: /br party invite B", "B: /br party accept A");
        // B is told of the break-up, and afterwards B belongs to no party.
        assertTrue(run("A: /br party leave").contains("[B] [BR] Il party è stato sciolto."));
        assertTrue(run("B: /br party info").contains("[B] [BR] Non sei in un party."));
    }

    @Test
    void anInviteDiesWithItsParty() {
        run("join A", "join B", "A: /br party invite B", "A: /br party disband");
        // Disbanding also drops the invite A had sent to B.
        assertTrue(run("B: /br party accept A").contains("[B] [BR] Non hai inviti in sospeso."));
    }

    @Test
    void acceptingAnotherInviteLeavesTheOldParty() {
        // B first joins A, then accepts C's invite. B must leave A's party, so A is alone at 1/4
        // and C's party has 2/4.
        run("join A", "join B", "join C", "A: /br party invite B", "B: /br party accept A",
                "C: /br party invite B", "B: /br party accept C");
        assertTrue(run("A: /br party info").contains("Party di A (1/4)"));
        assertTrue(run("B: /br party info").contains("Party di C (2/4)"));
    }

    @Test
    void aLeaderCannotKickThemselves() {
        run("join A", "join B", "A: /br party invite B", "B: /br party accept A");
        // Kicking oneself is answered as if the player were unknown, and the party still counts
        // two.
        assertTrue(run("A: /br party kick A").contains("[A] [BR] Giocatore non trovato."));
        assertTrue(run("A: /br party info").contains("Party di A (2/4)"));
    }

    @Test
    void partiesCannotChangeDuringAMatch() {
        lobby("Vortice", "A", "B");
        start("Vortice");
        // Once the match has started, party changes are refused.
        assertTrue(run("A: /br party invite B").contains("[A] [BR] Non puoi farlo durante una partita."));
    }
}
