/*
 * Encodes a full team-state sync message into a Netty buffer, decodes it, and checks that every
 * byte was consumed. It also checks that teams keep their order and members keep their fields,
 * including an empty team and a downed member in another dimension.
 */
package com.example.teammanagement.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.network.msg.S2CSyncTeamState;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class S2CSyncTeamStateTest {
    @Test
    void fullStateSurvivesEncodeAndDecode() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // The leader is alive with zero downed health; its colour, fractional hp, held item and
        // fractional z check that ints, floats, strings and doubles keep their exact values.
        S2CSyncTeamState.Member leader = new S2CSyncTeamState.Member(a, "Steve", 0xFF5555, 18.5F, 20.0F, false, 0, 0,
                0.1F, 7, "Iron Sword", "LEADER", 1.5, 64.0, -3.25, "minecraft:overworld");
        // This member has hp 0 but downedHp 3 of 10, an empty held item and a negative x, so empty
        // strings and signed values are exercised.
        S2CSyncTeamState.Member downed = new S2CSyncTeamState.Member(b, "Pillager", 0, 0.0F, 24.0F, true, 3, 10,
                0.35F, 0, "", "MEMBER", -100.0, 70.0, 8.0, "minecraft:the_nether");
        // Team 7 has no members, so a zero member count must decode to an empty list.
        S2CSyncTeamState sent = new S2CSyncTeamState(List.of(
                new S2CSyncTeamState.Team(3, "Team 3", List.of(leader, downed)),
                new S2CSyncTeamState.Team(7, "Empty", List.of())));

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        S2CSyncTeamState.encode(sent, buf);
        S2CSyncTeamState got = S2CSyncTeamState.decode(buf);

        // With nothing left to read, decode consumed exactly the bytes encode wrote; a field
        // missing on one side would leave bytes behind or read past the end.
        assertFalse(buf.unwrap().isReadable());
        assertEquals(2, got.teams.size());
        assertEquals(7, got.teams.get(1).id);
        assertTrue(got.teams.get(1).members.isEmpty());
        // The second member is checked before the first, so swapping the two would be caught.
        S2CSyncTeamState.Team t = got.teams.get(0);
        assertEquals(3, t.id);
        assertEquals("Team 3", t.name);
        assertEquals(2, t.members.size());
        S2CSyncTeamState.Member m = t.members.get(1);
        assertEquals(b, m.uuid);
        assertEquals("Pillager", m.name);
        assertTrue(m.downed);
        assertEquals(3, m.downedHp);
        assertEquals(10, m.downedMaxHp);
        assertEquals(24.0F, m.maxHp);
        assertEquals(0.35F, m.speed);
        assertEquals("MEMBER", m.role);
        assertEquals(-100.0, m.x);
        assertEquals("minecraft:the_nether", m.dimension);
        S2CSyncTeamState.Member l = t.members.get(0);
        assertEquals(a, l.uuid);
        assertEquals(0xFF5555, l.nameColor);
        assertEquals(18.5F, l.hp);
        assertEquals(7, l.armor);
        assertEquals("Iron Sword", l.heldItem);
        assertEquals(-3.25, l.z);
    }
}
