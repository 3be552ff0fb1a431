/*
 * Checks that a SUPPRESSION order given to a team pillager puts up armor stands that are flagged
 * as markers. The test reads the saved level file after the game stops and counts the stand
 * entries.
 */
package com.example.teammanagement.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import com.example.teammanagement.Game;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

/** ArmorStandAccessor: the stands a SUPPRESSION order puts up are markers (saved with the world). */
class ArmorStandAccessorTest {
    @Test
    void suppressionStandsAreMarkers() throws IOException {
        Game game = Game.start("stands_world");
        game.run("tmteam set Dev 77 Romeo", "summon minecraft:pillager 0.5 64 3", "tmteam setmob @e[type=minecraft:pillager] 77 Romeo",
                "tp Dev 0.5 64 0.5 0 12", "key key.teammanagement.suppression", "tick 2");
        game.stop();

        ListTag entities = NbtIo.m_128937_(Game.DIR.resolve("stands_world/level.dat").toFile()).m_128437_("Entities", 10);
        int stands = 0, markers = 0;
        for (int i = 0; i < entities.size(); i++) {
            // Entries with any other id are skipped, so only stands count toward either total.
            if (!entities.m_128728_(i).m_128461_("id").equals("minecraft:armor_stand")) continue;
            stands++;
            if (entities.m_128728_(i).m_128471_("Marker")) markers++;
        }
        // Exactly 12 stands are expected, and every one of them must carry the Marker flag.
        assertEquals(12, stands);
        assertEquals(stands, markers);
    }
}
