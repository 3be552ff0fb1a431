// Stand-in for Minecraft's PlayerTeam: a named scoreboard team with a colour and members.
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(String name) {
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    @Override
    public ChatFormatting m_7414_() {
        return color;
    }

    /**
     * The change is not reported to any scoreboard, unlike Minecraft's team setters.
     */
    public void m_83351_(ChatFormatting color) {
        this.color = color;
    }

    public void m_83362_(boolean value) {
        seeFriendlyInvisibles = value;
    }

    public Set<String> m_6809_() {
        return players;
    }
}
