// Stand-in for Minecraft's scoreboard Team.
package net.minecraft.world.scores;

import net.minecraft.ChatFormatting;

public abstract class Team {
    public abstract String m_5758_();

    public abstract ChatFormatting m_7414_();
}
