package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import com.example.teammanagement.Game;
import com.example.teammanagement.ai.Entities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;

/** J50: with Pehkui, routing reads a member's scale: a half-size member retreating under a one-block-high overhang
 *  walks straight under it; a full-size one is held there while it looks for a way around. */
class PehkuiCompatTest {
    @Test
    void aHalfSizeMemberRetreatsUnderAnOverhangThatHoldsAFullSizeOne() throws Exception {
        assertTrue(retreatZ("pehkui_full_world", "1.0") > 22.0);
        assertTrue(retreatZ("pehkui_half_world", "0.5") < 21.0);
    }

    /** Where the member is 20 ticks after the RETREAT order, coming from z 30.5 toward its leader at z 0.5. */
    private static double retreatZ(String world, String scale) throws Exception {
        Game first = Game.start(world);
        first.run("tick 1"); // the stand-in registers its blocks when they are first used
        first.stop();
        File levelDat = Game.DIR.resolve(world + "/level.dat").toFile();
        CompoundTag root = NbtIo.m_128937_(levelDat);
        ListTag blocks = new ListTag();
        for (int x = -8; x <= 8; x++) {
            for (int y = 65; y <= 66; y++) {
                CompoundTag b = new CompoundTag();
                b.m_128356_("Pos", new BlockPos(x, y, 22).m_121878_());
                b.m_128359_("Name", "minecraft:stone");
                blocks.add(b);
            }
        }
        root.m_128365_("Blocks", blocks);
        NbtIo.m_128944_(root, levelDat);
        Game game = Game.restart(world);
        String out = game.run("tmteam set Dev 21 Alpha", "summon minecraft:pillager 0.5 64 30.5",
                "tmteam setmob @e[type=minecraft:pillager] 21 Alpha", "scale set " + scale + " @e[type=minecraft:pillager]",
                "tick 5", "key key.teammanagement.retreat", "tick 20", "entities");
        game.stop();
        return Entities.of(out).team(21).get(0).z();
    }
}
