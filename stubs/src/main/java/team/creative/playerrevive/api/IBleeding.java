// Stand-in for PlayerRevive's IBleeding: a player's bleeding state (the capability PlayerRevive.BLEEDING).
package team.creative.playerrevive.api;

public interface IBleeding {
    boolean isBleeding();
}
