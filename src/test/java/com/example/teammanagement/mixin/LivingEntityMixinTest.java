package com.example.teammanagement.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.example.teammanagement.Game;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

/** LivingEntityMixin drives the cortex of team mobs and gives downed mobs a small hitbox. */
class LivingEntityMixinTest {
    @Test
    void teamMobsTickingRunTheCortexWhoseStatesAreSaved() throws IOException {
        // An empty brain to start from (the cortex is shared by the tests of one process)
        Path brains = Game.DIR.resolve("config/team_management/brains");
        // The brains folder is created first so that "cortex import empty_brain" below finds the
        // file.
        Files.createDirectories(brains);
        CompoundTag empty = new CompoundTag();
        empty.m_128405_("version", 1);
        NbtIo.m_128944_(empty, brains.resolve("empty_brain.dat").toFile());

        Game game = Game.start("cortex_world");
        // Importing the empty brain clears the shared cortex, so any learned states counted later
        // come only from this world's 120 ticks.
        String cleared = game.run("cortex import empty_brain", "cortex stats");
        String stats = game.run("summon minecraft:pillager 5 64 20", "summon minecraft:pillager 8 64 20",
                "tmteam setmob @e[type=minecraft:pillager] 75 Lima", "tick 120", "cortex stats");
        game.stop();

        assertTrue(cleared.contains("States learned: 0"), cleared);
        // The regex needs a count whose first digit is 1 to 9, so any count of one or more passes.
        assertTrue(stats.matches("(?s).*States learned: [1-9].*"), stats);
        File warroom = Game.DIR.resolve("cortex_world/data/team_management/warroom.dat").toFile();
        // The warroom file is read only after game.stop(), and it must hold a non-empty "states"
        // list.
        assertTrue(NbtIo.m_128937_(warroom).m_128437_("states", 10).size() > 0);
    }

    @Test
    void aDownedMobIsSmallSoTheReviverLooksDownAtIt() {
        Game game = Game.start("hitbox_world");
        // Dev and the pillager share team 76, so the use key acts as a teammate's revive. 30
        // damage leaves the pillager downed, not dead.
        game.run("summon minecraft:pillager 0.5 64 2.5", "tmteam set Dev 76 Mike",
                "tmteam setmob @e[type=minecraft:pillager] 76 Mike", "tick 2", "damage @e[type=minecraft:pillager] 30", "tick 20");
        // Eye level, over the 0.6-block-high downed mob: nothing is aimed at; looking down at it revives it
        String over = game.run("tp Dev 0.5 64 0.5 0 0", "key key.use 50", "tick 2", "hud");
        String down = game.run("tp Dev 0.5 64 0.5 0 35", "key key.use 50", "tick 2", "hud");
        game.stop();

        assertTrue(over.contains("DOWN"), over);
        assertTrue(down.contains("Pillager") && !down.contains("DOWN"), down);
    }
}
