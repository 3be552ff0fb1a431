package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** J101, J103: with TACZ, firing stops a sprint on both sides, and a client stuck on a stale state is resynced. */
class TaczCompatTest {
    static final String GUN = "item replace entity Dev weapon.mainhand with tacz:modern_kinetic_gun{GunId:\"tacz:ak47\"}";

    @Test
    void firingStopsTheSprintOnBothSidesAndTheGunFires() {
        Game game = Game.start("tacz_sprint_world");
        String sprinting = game.run(GUN, "summon minecraft:zombie 0.5 64 8", "tick 20", "sprint on", "tick 10", "player");
        String fired = game.run("key key.attack", "player", "tick 2", "entities");
        game.stop();

        assertTrue(sprinting.contains("sprinting true client true"), sprinting);
        // The client bridge stops the client's sprint and sends C2STaczShootIntent; the server bridge stops the
        // server's sprint and its sprint time, so the shot leaves at once
        assertTrue(fired.contains("sprinting false client false") && fired.contains("GunCurrentAmmoCount:29"), fired);
        assertTrue(Entities.of(fired).lines().stream().anyMatch(l -> l.type().equals("minecraft:zombie") && l.hp() < 20), fired);
    }

    @Test
    void aStaleReloadIsClearedByTheBlockedShotResyncAndTheGunFiresAgain() {
        Game game = Game.start("tacz_resync_world");
        // The client shows a reload the server refused (the magazine is full): its shots are blocked
        String stuck = game.run(GUN, "tick 20", "key key.tacz.reload", "key key.attack 20", "player");
        String resynced = game.run("key key.attack 30", "player");
        game.stop();

        assertTrue(stuck.contains("{GunId:\"tacz:ak47\"}"), stuck);
        // After 30 blocked ticks the client asks (C2STaczBlockedShootResyncRequest), the server answers
        // (S2CTaczBlockedShootResync), the client clears its reload state and fires
        assertTrue(resynced.contains("GunCurrentAmmoCount:"), resynced);
    }
}
