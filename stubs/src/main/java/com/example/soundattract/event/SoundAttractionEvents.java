// Stand-in for the Sound Attract mod's sound events: the sounds mobs hear. The host plays no sounds, so a living
// entity that is hurt makes one (its cry) at its position, heard within 16 blocks for 100 ticks. Sounds count
// once the initial delay (20 ticks after a server level loads) has passed. On a server level's load it also sets
// up the mod's per-level state: the scent manager capability, group and raid data. Each level tick it runs
// scents and raids.
package com.example.soundattract.event;

import com.example.soundattract.ai.MobGroupManager;
import com.example.soundattract.ai.RaidManager;
import com.example.soundattract.scents.ScentManager;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "soundattract")
public final class SoundAttractionEvents {
    public static final int INITIAL_DELAY_TICKS = 20;
    public static final double HEARING_RANGE = 16.0D;
    public static final long SOUND_TICKS = 100L;

    public static boolean initialDelayHasPassed;
    private static int levelTicks;
    private static final Map<ResourceLocation, List<Sound>> SOUNDS = new ConcurrentHashMap<>();
    private static final Map<UUID, Sound> RELAYED = new ConcurrentHashMap<>();

    /** A sound: where, when (game time), and who made it. */
    public record Sound(Vec3 pos, long tick, UUID source) {
    }

    private SoundAttractionEvents() {
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ResourceLocation dim = level.m_46472_().m_135782_();
        level.attachCapability(ScentManager.INSTANCE, new ScentManager());
        MobGroupManager.reset(dim);
        RaidManager.reset(dim);
        SOUNDS.remove(dim);
        RELAYED.clear();
        initialDelayHasPassed = false;
        levelTicks = 0;
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (++levelTicks >= INITIAL_DELAY_TICKS) initialDelayHasPassed = true;
        long now = level.m_46467_();
        List<Sound> sounds = SOUNDS.get(level.m_46472_().m_135782_());
        if (sounds != null) sounds.removeIf(s -> now - s.tick() > SOUND_TICKS);
        level.getCapability(ScentManager.INSTANCE).ifPresent(scents -> scents.tick(level));
        RaidManager.tick(level);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (!initialDelayHasPassed || !(victim.m_9236_() instanceof ServerLevel level)) return;
        SOUNDS.computeIfAbsent(level.m_46472_().m_135782_(), k -> new CopyOnWriteArrayList<>())
                .add(new Sound(victim.m_20182_(), level.m_46467_(), victim.m_20148_()));
    }

    /** The newest recent sound the mob can hear (within range, not its own), or null. */
    public static Sound heardBy(Mob mob) {
        List<Sound> sounds = SOUNDS.get(mob.m_9236_().m_46472_().m_135782_());
        Sound best = null;
        if (sounds != null) {
            long now = mob.m_9236_().m_46467_();
            for (Sound s : sounds) {
                if (s.source().equals(mob.m_20148_()) || now - s.tick() > SOUND_TICKS) continue;
                if (mob.m_20238_(s.pos()) > HEARING_RANGE * HEARING_RANGE) continue;
                if (best == null || s.tick() > best.tick()) best = s;
            }
        }
        Sound relayed = RELAYED.get(mob.m_20148_());
        if (relayed != null && mob.m_9236_().m_46467_() - relayed.tick() <= SOUND_TICKS && (best == null || relayed.tick() > best.tick())) {
            best = relayed;
        }
        return best;
    }

    /** Passes a sound on to a mob (an edge tells its leader), who then hears it as its own. */
    public static void relay(Mob to, Sound sound) {
        RELAYED.put(to.m_20148_(), sound);
    }
}
