package com.example.teammanagement.team;

import java.util.Locale;

/**
 * Role of a team member. {@link #tag} is the value stored in the NBT keys {@code tm_role} and {@code sat:role};
 * {@link #name()} is the value sent to clients.
 */
public enum TeamRole {
    LEADER("leader"),
    EDGE("edge"),
    MEMBER("member"),
    DESERTER("deserter");

    public final String tag;

    TeamRole(String tag) {
        this.tag = tag;
    }

    /**
     * Parses a stored tag, an enum name or a role word typed by a user, ignoring case and surrounding blanks.
     * Returns {@link #MEMBER} for null, empty or unknown input.
     */
    public static TeamRole fromString(String s) {
        if (s == null) return MEMBER;
        String key = s.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty()) return MEMBER;
        for (TeamRole role : values()) {
            if (role.tag.equals(key) || role.name().toLowerCase(Locale.ROOT).equals(key)) return role;
        }
        return MEMBER;
    }
}
