/*
 * Keeps a static table of learned values, with one row per encoded state key and one value per
 * action. update moves a value toward each new reward, and getBestAction reads the highest-valued
 * action for a state. saveNbt and loadNbt turn the table into a list of compounds and back, using
 * the names "stateKey" and "actions" on both sides.
 */
package com.example.teammanagement.cortex.close;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Long-term memory for close-combat state/action values with NBT persistence. */
public final class CloseCombatLongTermMemory {
    /**
     * Keyed by CloseCombatAbstractState.stableKey(). A row only holds actions that have been
     * updated or loaded.
     */
    private static final Map<String, EnumMap<CloseCombatAction, Double>> TABLE = new ConcurrentHashMap<>();

    private CloseCombatLongTermMemory() {}

    public static void update(CloseCombatAbstractState state, CloseCombatAction action, double reward, double alpha) {
        EnumMap<CloseCombatAction, Double> row = TABLE.computeIfAbsent(state.stableKey(),
                key -> new EnumMap<>(CloseCombatAction.class));
        // The first reward for an action is stored as is. After that, the value moves by alpha
        // toward the reward: old 10, reward 20 and alpha 0.1 give 11.
        row.merge(action, reward, (oldValue, newValue) -> oldValue + alpha * (newValue - oldValue));
    }

    public static CloseCombatAction getBestAction(CloseCombatAbstractState state) {
        EnumMap<CloseCombatAction, Double> row = TABLE.get(state.stableKey());
        // States never seen, or rows with no actions, fall back to HOLD_TRACK, which also keeps
        // orElseThrow below from throwing.
        if (row == null || row.isEmpty()) {
            return CloseCombatAction.HOLD_TRACK;
        }

        return row.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .orElseThrow()
                .getKey();
    }

    public static int getStateCount() {
        return TABLE.size();
    }

    public static void clear() {
        TABLE.clear();
    }

    public static ListTag saveNbt() {
        ListTag states = new ListTag();
        for (Map.Entry<String, EnumMap<CloseCombatAction, Double>> entry : TABLE.entrySet()) {
            CompoundTag stateTag = new CompoundTag();
            stateTag.m_128359_("stateKey", entry.getKey());

            CompoundTag actionsTag = new CompoundTag();
            for (Map.Entry<CloseCombatAction, Double> actionEntry : entry.getValue().entrySet()) {
                // Action values are keyed by enum name, which loadNbt turns back into actions with
                // valueOf.
                actionsTag.m_128347_(actionEntry.getKey().name(), actionEntry.getValue());
            }
            stateTag.m_128365_("actions", actionsTag);
            states.add(stateTag);
        }
        return states;
    }

    public static void loadNbt(ListTag states) {
        // Loading replaces the whole table rather than merging into it.
        TABLE.clear();
        for (int i = 0; i < states.size(); i++) {
            CompoundTag stateTag = states.m_128728_(i);
            String stateKey = stateTag.m_128461_("stateKey");
            CompoundTag actionsTag = stateTag.m_128469_("actions");
            EnumMap<CloseCombatAction, Double> row = new EnumMap<>(CloseCombatAction.class);
            for (String actionName : actionsTag.m_128431_()) {
                try {
                    row.put(CloseCombatAction.valueOf(actionName), actionsTag.m_128459_(actionName));
                } catch (IllegalArgumentException ignored) {
                    // ignore unknown action names
                }
            }
            // A state whose action names are all unknown is still put in as an empty row, which
            // getBestAction treats as HOLD_TRACK.
            TABLE.put(stateKey, row);
        }
    }
}
