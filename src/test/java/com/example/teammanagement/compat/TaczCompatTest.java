package com.example.teammanagement.compat;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import org.junit.jupiter.api.Test;

/** TaczShotEventHandler, EnemyWeaponObserver: with TACZ, firing stops a sprint on both sides, a client
 *  stuck on a stale state is resynced, held fire is logged, shots are part of player demonstrations and team mobs see
 *  a target reload. */
class TaczCompatTest {
    /**
     * This is package-visible because PlayerReviveCompatTest draws the same gun.
     */
    static final String GUN = "item replace entity Dev weapon.mainhand with tacz:modern_kinetic_gun{GunId:\"tacz:ak47\"}";

    @Test
    void firingStopsTheSprintOnBothSidesAndTheGunFires() {
        Game game = Game.start("tacz_sprint_world");
        // Both sides must report sprinting before the shot, or the sprint stop below proves
        // nothing.
        String sprinting = game.run(GUN, "summon minecraft:zombie 0.5 64 8", "tick 20", "sprint on", "tick 10", "player");
        String fired = game.run("key key.attack", "player", "tick 2", "entities");
        game.stop();

        assertTrue(sprinting.contains("sprinting true client true"), sprinting);
        // The client bridge stops the client's sprint and sends C2STaczShootIntent; the server bridge stops the
        // server's sprint and its sprint time, so the shot leaves at once
        assertTrue(fired.contains("sprinting false client false") && fired.contains("GunCurrentAmmoCount:29"), fired);
        // A zombie starts at 20 health, so anything lower means a bullet hit it.
        assertTrue(Entities.of(fired).lines().stream().anyMatch(l -> l.type().equals("minecraft:zombie") && l.hp() < 20), fired);
    }

    @Test
    void holdingFireWithAGunLogsTheClientsShootInput() {
        // This runs as a separate process whose output carries the shoot-input log lines checked
        // below.
        String out = Game.process("tacz_log_game", true, GUN, "tick 20", "key key.attack 5", "tick 2", "stop");
        assertTrue(out.contains("shoot-input down: held=tacz:modern_kinetic_gun") && out.contains("taczShootDown=true")
                && out.contains("shoot-input released"), out);
    }

    @Test
    void aStaleReloadIsClearedByTheBlockedShotResyncAndTheGunFiresAgain() {
        Game game = Game.start("tacz_resync_world");
        // The client shows a reload the server refused (the magazine is full): its shots are blocked
        String stuck = game.run(GUN, "tick 20", "key key.tacz.reload", "key key.attack 20", "player");
        // The 20 blocked ticks before plus these 30 pass the 30-tick threshold.
        String resynced = game.run("key key.attack 30", "player");
        game.stop();

        // The item still carries only its GunId, so no shot has changed it.
        assertTrue(stuck.contains("{GunId:\"tacz:ak47\"}"), stuck);
        // After 30 blocked ticks the client asks (C2STaczBlockedShootResyncRequest), the server answers
        // (S2CTaczBlockedShootResync), the client clears its reload state and fires
        assertTrue(resynced.contains("GunCurrentAmmoCount:"), resynced);
    }

    @Test
    void aStaleBoltIsClearedByTheBoltingResyncWhileTheBlockedShotResyncIsOff() {
        Game game = Game.start("tacz_bolting_world");
        // With this resync off, only the bolting resync can free the client. It is restored in
        // finally.
        Game.config("taczBlockedShootResyncEnabled", false);
        try {
            // An empty pump shotgun: the client predicts the bolting after a shot the server refuses, and keeps it
            String stuck = game.run("item replace entity Dev weapon.mainhand with tacz:modern_kinetic_gun{GunId:\"tacz:m870\",GunCurrentAmmoCount:0}",
                    "tick 20", "key key.attack 5", "key key.tacz.reload", "tick 70", "player");
            // After 30 blocked ticks the client asks (C2STaczBoltingResyncRequest), the server answers
            // (S2CTaczBoltingResync) that it is not bolting, the client clears its bolting and fires
            String resynced = game.run("key key.attack 45", "player");
            // The reload left 5 rounds and the refused shot took none.
            assertTrue(stuck.contains("GunCurrentAmmoCount:5"), stuck);
            // One shot after the resync takes the count from 5 to 4.
            assertTrue(resynced.contains("GunCurrentAmmoCount:4"), resynced);
        } finally {
            Game.config("taczBlockedShootResyncEnabled", true);
            game.stop();
        }
    }

    @Test
    void shotsWhileHoppingInAnArenaMakeABunnyHopDemonstration() throws Exception {
        Game game = Game.start("tacz_demo_world");
        // The first arena of the grid built at the player's feet spans x and z 8..23; a zombie there is the enemy
        game.run("tmtrain build", "tp Dev 12.5 65 12.5", "summon minecraft:zombie 20.5 65 12.5", GUN, "tick 25");
        // Three hops with the trigger held: each bullet entering the level is a shot of the player's session
        for (int i = 0; i < 3; i++) game.run("tp Dev 12.5 66 12.5", "key key.attack 3");
        // Leaving the arena commits the session's inferred actions; the world's save writes them
        game.run("tick 10", "tp Dev 0.5 64 0.5", "tick 1");
        // Stopping saves the world, and only then is the demos file written.
        game.stop();
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(
                Game.DIR.resolve("tacz_demo_world/data/team_management/tm_player_demos.dat")))) {
            // ISO_8859_1 maps every byte to one char, so searching the raw NBT bytes cannot fail
            // on decoding.
            assertTrue(new String(in.readAllBytes(), ISO_8859_1).contains("BHOP"));
        }
    }

    @Test
    void aTeamMobsCortexSensesItsTargetReloading() {
        Game game = Game.start("tacz_enemy_reload_world");
        // The earlier shot uses a round, so the later reload is not refused as with a full
        // magazine. Dev on team 6 is an enemy of team 5.
        String summoned = game.run(GUN, "tick 20", "key key.attack", "tick 10", "tmteam set Dev 6 Blue",
                "summon minecraft:pillager 0.5 64 15.5", "tmteam setmob @e[type=minecraft:pillager] 5 Red");
        UUID pillager = UUID.fromString(summoned.replaceAll("(?s).*Summoned new minecraft:pillager (\\S+).*", "$1"));
        String target = "-";
        // This runs up to 100 single ticks until the team 5 mob reports a target; "-" means none
        // yet.
        for (int i = 0; i < 100 && target.equals("-"); i++) target = Entities.of(game.run("tick", "entities")).team(5).get(0).target();
        Object before = Game.sensed(pillager, "enemyReloading");
        // Past EnemyWeaponObserver's 10-tick cache, the player's reload (40 ticks) is read from TACZ's synced state
        game.run("key key.tacz.reload", "tick 11");
        // Read 11 ticks into the 40-tick reload, one tick past the observer's cache.
        Object during = Game.sensed(pillager, "enemyReloading");
        game.stop();
        assertTrue(!target.equals("-") && before.equals(false) && during.equals(true), target + " " + before + " " + during);
    }
}
