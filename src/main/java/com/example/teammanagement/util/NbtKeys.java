/*
 * Holds the string keys under which entity state is kept in the persistent data compound, plus a
 * shortcut to that compound. The keys cover team membership and role, the downed and reviving
 * states, deserter quarantine bookkeeping, team exposure, and two cover positions. Each cover
 * position is spread over a presence flag and separate X, Y and Z entries.
 */
package com.example.teammanagement.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public final class NbtKeys {
    /**
     * The private constructor blocks instantiation, since the class only carries constants and a
     * static helper.
     */
    private NbtKeys() {}
    
    public static final String TEAM_ID = "tm_team_id";
    public static final String TEAM_NAME = "tm_team_name";
    public static final String ROLE = "tm_role";
    /**
     * Unlike the other keys, this one uses a "sat:" prefix rather than "tm_", so it names a
     * different namespace inside the same compound.
     */
    public static final String SAT_ROLE = "sat:role";

    
    public static final String DOWNED = "tm_downed";
    public static final String DOWNED_HP = "tm_downed_hp";
    public static final String DOWNED_START_TICK = "tm_downed_start_tick";
    public static final String DOWNED_UNTIL_TICK = "tm_downed_until_tick";
    public static final String DOWNED_FORCE_DEATH = "tm_downed_force_death";
    public static final String DOWNED_ILLEGAL_RECOVERY = "tm_downed_illegal_recovery";
    
    
    public static final String REVIVING = "tm_reviving";
    public static final String REVIVING_LOCK = "tm_reviving_lock";
    
    
    public static final String DESERTER_QUARANTINE_NO_AI_APPLIED = "tm_deserter_quarantine_no_ai_applied";
    /**
     * Paired with the applied flag above, this key holds a separate earlier no-AI value alongside
     * it.
     */
    public static final String DESERTER_QUARANTINE_PREVIOUS_NO_AI = "tm_deserter_quarantine_previous_no_ai";

    
    public static final String EXPOSED_TO_TEAMS = "tm_exposed_to_teams";


    /**
     * A cover point takes four keys: a flag saying whether one is stored, and one entry per
     * coordinate.
     */
    public static final String BLEED_COVER_HAS = "tm_bleed_cover_has";
    public static final String BLEED_COVER_X = "tm_bleed_cover_x";
    public static final String BLEED_COVER_Y = "tm_bleed_cover_y";
    public static final String BLEED_COVER_Z = "tm_bleed_cover_z";


    public static final String DOWNED_COVER_HAS = "tm_downed_cover_has";
    public static final String DOWNED_COVER_X = "tm_downed_cover_x";
    public static final String DOWNED_COVER_Y = "tm_downed_cover_y";
    public static final String DOWNED_COVER_Z = "tm_downed_cover_z";

    
    /**
     * Every key above is meant for the compound this returns, so reads and writes through it share
     * one tag on the entity.
     */
    public static CompoundTag persistent(Entity e) {
        return e.getPersistentData();
    }
}
