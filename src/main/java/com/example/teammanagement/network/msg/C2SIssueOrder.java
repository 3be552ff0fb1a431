/*
 * Handles a client's request to give a team an order, and turns that request into an order plus a
 * target on the server. The packet carries an order ordinal and an optional target team id. After
 * checks for leadership, config toggles and command rights, handle resolves the team and applies
 * the order by type. RETREAT and MARCH apply at once. ONSLAUGHT, AMBUSH and SUPPRESSION pick a
 * target from a ray-traced look, the newest stored threat, or the crosshair point. PINCER anchors
 * on the team's active ping target. Whatever order results is then shown as HUD text to every
 * online player whose team id equals the resolved team.
 */
package com.example.teammanagement.network.msg;

import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.team.TeamManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Immutable payload: encode writes both fields, decode rebuilds the object from them, and handle
 * acts on it.
 */
public class C2SIssueOrder {

    /**
     * Index into TeamOrders.Order.values() sent by the client; handle clamps it, so -3 becomes the
     * first constant and any value past the end becomes the last.
     */
    public final int orderOrdinal;
    // When > 0, the command is intended for the leader of this team.
    // Used for officer cross-team commands.
    public final int targetTeamId;

    /**
     * Leaves targetTeamId at 0, which handle reads as "order the sender's own team".
     */
    public C2SIssueOrder(int orderOrdinal) {
        this.orderOrdinal = orderOrdinal;
        this.targetTeamId = 0;
    }

    public C2SIssueOrder(int orderOrdinal, int targetTeamId) {
        this.orderOrdinal = orderOrdinal;
        this.targetTeamId = targetTeamId;
    }

    /**
     * Field order on the wire is fixed; decode reads in this same order, so the two methods must
     * change together.
     */
    public static void encode(C2SIssueOrder msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.orderOrdinal);
        buf.m_130130_(msg.targetTeamId);
    }

    public static C2SIssueOrder decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the first read fills orderOrdinal and the
        // second fills targetTeamId.
        return new C2SIssueOrder(buf.m_130242_(), buf.m_130242_());
    }

    /**
     * setPacketHandled is called at once, before the queued work runs; every early return inside
     * the work only skips the order, never the acknowledgement.
     */
    public static void handle(C2SIssueOrder msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        // A packet with no player sender is acknowledged and dropped without queueing any work.
        if (sender == null) { ctx.setPacketHandled(true); return; }
        // Queued so the team, world and entity state is touched on the server thread rather than
        // the network thread.
        ctx.enqueueWork(() -> {
            // Enforce: only current leader can issue
            if (!TeamOrders.isLeader(sender)) return;
            // Clamp ordinal to known range
            TeamOrders.Order order = TeamOrders.Order.values()[Math.max(0, Math.min(TeamOrders.Order.values().length - 1, msg.orderOrdinal))];
            // Respect config toggles for directives
            if (!com.example.teammanagement.config.TeamConfig.COMMON.isDirectiveEnabled(order)) return;
            // Record directive usage
            try {
                // Runs after the leader and config checks but before the cross-team permission
                // check; any exception is swallowed so recording cannot stop the order.
                com.example.teammanagement.orders.TeamTriangulationManager.recordDirectiveSignal(sender);
            } catch (Throwable ignored) {}
            // Resolve target team id: officer cross-team command or leader's own team
            int teamId;
            // Only a positive id counts as cross-team; 0 or a negative id falls back to the
            // sender's own team.
            if (msg.targetTeamId > 0) {
                // Verify sender may command the target team
                if (!TeamOrders.canCommandTeam(sender, msg.targetTeamId)) return;
                teamId = msg.targetTeamId;
            } else {
                teamId = TeamManager.getTeamId(sender.m_20148_());
            }

            // newOrder holds the order actually applied and drives the HUD text; an ONSLAUGHT with
            // no target leaves it NONE, so players see "Hold".
            TeamOrders.Order newOrder = TeamOrders.Order.NONE;
            long now = 0L;
            // If reading the game time throws, the order is stamped with time 0.
            try { now = sender.m_9236_().m_46467_(); } catch (Throwable ignored) { now = 0L; }
            switch (order) {
                // Suppression targets are removed before retreating; the sender's UUID fills both
                // player arguments.
                case RETREAT -> {
                    newOrder = TeamOrders.Order.RETREAT;
                    com.example.teammanagement.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                    TeamOrders.setRetreatOrderFromPlayer(teamId, sender.m_20148_(), sender.m_20148_(), now);
                }
                case MARCH -> {
                    newOrder = TeamOrders.Order.MARCH;
                    com.example.teammanagement.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                    TeamOrders.setMarchOrderFromPlayer(teamId, sender.m_20148_(), sender.m_20148_(), now);
                }
                // Target priority is: a visible non-allied entity along the look ray, then the
                // newest stored threat (not for SUPPRESSION), then a crosshair position
                // (AMBUSH/SUPPRESSION only); ONSLAUGHT with none of these clears the order.
                case ONSLAUGHT, AMBUSH, SUPPRESSION -> {
                    // Resolve target: prefer looked-at living entity, else last threat, else crosshair position (AMBUSH/SUPPRESSION) or clear order
                    com.example.teammanagement.orders.TeamOrders.ThreatInfo t = com.example.teammanagement.orders.TeamOrders.getLastThreat(teamId);
                    // Get own team ID for ally checking
                    int ownTeam = com.example.teammanagement.team.TeamManager.getTeamId(sender.m_20148_());
                    
                    // First, try to find an entity the player is looking at (using ray trace for better accuracy)
                    net.minecraft.world.entity.LivingEntity lookedAtEntity = null;
                    net.minecraft.world.phys.Vec3 from = sender.m_20299_(1.0F);
                    net.minecraft.world.phys.Vec3 look = sender.m_20154_();
                    double reach = 48.0; // Extended range for ray tracing
                    // The ray end lies reach (48) blocks along the look direction; for example,
                    // looking along +X from (0,64,0) puts it at (48,64,0).
                    net.minecraft.world.phys.Vec3 to = from.m_82549_(look.m_82490_(reach));
                    
                    // Raytrace to find what the player is actually looking at (with line-of-sight check)
                    net.minecraft.world.phys.BlockHitResult entityHit = sender.m_9236_().m_45547_(
                        new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, sender)
                    );
                    
                    // The block hit bounds the entity search, so an entity behind the first block
                    // on the ray is never a candidate.
                    if (entityHit != null) {
                        // Check for entities along the path before the block (or up to full reach on a miss)
                        net.minecraft.world.phys.Vec3 entityCheckTo = entityHit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK ? entityHit.m_82450_() : to;
                        // The box spans from the start to the end point, so it also holds entities
                        // well off the ray; the filter drops the sender and any entity for which
                        // m_6084_ is false.
                        java.util.List<net.minecraft.world.entity.LivingEntity> entities = sender.m_9236_().m_6443_(
                            net.minecraft.world.entity.LivingEntity.class,
                            new net.minecraft.world.phys.AABB(from, entityCheckTo),
                            e -> e != sender && e.m_6084_()
                        );
                        // Order candidates by how close they are to the crosshair direction
                        entities = new java.util.ArrayList<>(entities);
                        // The key is the gap between the entity and the ray point at the entity's
                        // own range, divided by that range. An entity 10 blocks away and 1 block
                        // off the ray scores 0.1, and one 2 blocks away and 1 block off scores
                        // 0.5, so the better-aimed entity comes first. The 1e-6 floor prevents
                        // division by zero.
                        entities.sort(java.util.Comparator.comparingDouble(e -> {
                            double d = e.m_20299_(1.0F).m_82554_(from);
                            return e.m_20299_(1.0F).m_82554_(from.m_82549_(look.m_82490_(d))) / Math.max(d, 1.0e-6);
                        }));
                        // Pick the first visible entity that is not allied/same team
                        for (net.minecraft.world.entity.LivingEntity e : entities) {
                            // Verify line-of-sight to entity
                            net.minecraft.world.level.ClipContext entityCheck = new net.minecraft.world.level.ClipContext(
                                from, e.m_20299_(1.0F), net.minecraft.world.level.ClipContext.Block.COLLIDER, 
                                net.minecraft.world.level.ClipContext.Fluid.NONE, sender);
                            // A second clip runs from the start point to this entity, to check
                            // that no block hides it.
                            net.minecraft.world.phys.BlockHitResult entityBlockHit = sender.m_9236_().m_45547_(entityCheck);
                            
                            // The entity counts as visible when there is no block hit, or when the
                            // block hit lies farther away than the entity.
                            if (entityBlockHit == null || entityBlockHit.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK ||
                                    entityBlockHit.m_82450_().m_82554_(from) > e.m_20299_(1.0F).m_82554_(from)) {
                                // Clear line-of-sight to this entity, filter out allied/same-team entities
                                int entityTeam = com.example.teammanagement.team.TeamManager.getTeamId(e.m_20148_());
                                // This is the same value as ownTeam, recomputed for each
                                // candidate.
                                int senderTeam = com.example.teammanagement.team.TeamManager.getTeamId(sender.m_20148_());
                                // Allow unassigned entities and enemy entities
                                if (entityTeam != senderTeam) {
                                    // If entity has a team, check if it's an enemy
                                    // Secret alliances should be treated as hostile
                                    boolean isAlly = entityTeam != 0 && com.example.teammanagement.alliance.AllianceManager.isAllied(senderTeam, entityTeam);
                                    // Checked only for allies; the entity is taken if it is not
                                    // allied, or if it is allied but secretly hostile. An
                                    // unassigned entity (team 0) is never allied, so it is taken
                                    // whenever the sender has a team.
                                    boolean isSecretHostile = entityTeam != 0 && isAlly && com.example.teammanagement.alliance.AllianceManager.isSecretHostile(senderTeam, entityTeam);
                                    if (!isAlly || isSecretHostile) {
                                        lookedAtEntity = e;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    // Fallback threats: 1) Entity they're looking at, 2) Recent threat, 3) Crosshair position
                    // For cross-team orders, also consider the officer's own team's last threat
                    if (msg.targetTeamId > 0) {
                        // Get the officer's own team's last threat as fallback
                        com.example.teammanagement.orders.TeamOrders.ThreatInfo ownThreat = 
                            com.example.teammanagement.orders.TeamOrders.getLastThreat(ownTeam);
                        // For cross-team orders, the newer of the target team's threat and the
                        // officer's own team's threat wins, compared by time.
                        if (ownThreat != null && (t == null || ownThreat.time > t.time)) {
                            t = ownThreat;
                        }
                    } else {
                        // Also check allied teams for threats to coordinate strikes
                        java.util.Set<Integer> alliedTeams = com.example.teammanagement.alliance.AllianceManager.getAllianceMembers(ownTeam);
                        // A null or empty alliance set leaves t as the resolved team's own last
                        // threat.
                        if (alliedTeams != null && !alliedTeams.isEmpty()) {
                            for (int allyTeamId : alliedTeams) {
                                // Own team is skipped here; it is not compared against t.
                                if (allyTeamId == ownTeam) continue; // Skip own team
                                com.example.teammanagement.orders.TeamOrders.ThreatInfo allyThreat = 
                                    com.example.teammanagement.orders.TeamOrders.getLastThreat(allyTeamId);
                                // Strictly newer allied threats replace t, so the most recent
                                // threat across the alliance wins.
                                if (allyThreat != null && (t == null || allyThreat.time > t.time)) {
                                    t = allyThreat;
                                }
                            }
                        }
                    }
                    
                    // Priority 1: Use entity if found directly (most accurate targeting)
                    if (lookedAtEntity != null) {
                        // Unlike the read at the top, this re-read of game time is not guarded.
                        now = sender.m_9236_().m_46467_();
                        // The looked-at entity is stored as the team's threat before the order is
                        // set, so the order uses this new target.
                        com.example.teammanagement.orders.TeamOrders.reportThreat(teamId, lookedAtEntity.m_20182_(), lookedAtEntity.m_5446_().getString(), now, lookedAtEntity.m_20148_());
                        newOrder = order;
                        TeamOrders.setOrderFromPlayer(teamId, newOrder, sender.m_20148_(), now);
                        
                        // For SUPPRESSION order with direct entity target, spawn suppression targets
                        if (order == TeamOrders.Order.SUPPRESSION) {
                            net.minecraft.world.level.Level level = sender.m_9236_();
                            // Suppression targets spawn only when the level is a ServerLevel;
                            // otherwise the order is still set.
                            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                                // For direct entity targeting, spawn suppression target at entity's position
                                net.minecraft.world.phys.Vec3 spawnPos = lookedAtEntity.m_20182_();
                                if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                                    com.example.teammanagement.TeamManagementMod.LOGGER.info("[Orders] SUPPRESSION (Entity Target): Player {} targeting entity {} at position {}", 
                                        sender.m_7755_().getString(), lookedAtEntity.m_7755_().getString(), spawnPos);
                                }
                                com.example.teammanagement.ai.TeamSuppressionGoal.spawnSuppressionTargets(teamId, spawnPos, serverLevel);
                            }
                        }
                        
                        if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                            com.example.teammanagement.TeamManagementMod.LOGGER.info("[Orders] {} issued to team {} with entity target: {}", 
                                order, teamId, lookedAtEntity.m_5446_().getString());
                        }
                        // break leaves the switch case, skipping priorities 2 and 3 but still
                        // reaching the HUD broadcast.
                        break; // Early exit
                    }
                    
                    // Priority 2: Use last threat if available (recent damage source)
                    if (t != null && order != TeamOrders.Order.SUPPRESSION) {
                        now = sender.m_9236_().m_46467_();
                        // Re-reports the stored threat under the resolved team with a fresh time,
                        // keeping its position, name and entity UUID.
                        com.example.teammanagement.orders.TeamOrders.reportThreat(teamId, t.pos, t.name, now, t.entityUuid);
                        newOrder = order;
                        TeamOrders.setOrderFromPlayer(teamId, newOrder, sender.m_20148_(), now);
                        if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                            com.example.teammanagement.TeamManagementMod.LOGGER.info("[Orders] {} issued to team {} with entity target: {}", 
                                order, teamId, t.name);
                        }
                        break; // Early exit
                    }
                    
                    // Priority 3: Special handling for AMBUSH and SUPPRESSION orders - use position target at crosshair
                    if (order == TeamOrders.Order.AMBUSH || order == TeamOrders.Order.SUPPRESSION) {
                        // Raytrace for blocks only (entity search was done above)
                        net.minecraft.world.phys.BlockHitResult hit = sender.m_9236_().m_45547_(
                            new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, sender)
                        );
                        
                        // On a block hit the point on the block is used; on a miss the full-reach
                        // ray end is used, for example (48,64,0) in the earlier case.
                        net.minecraft.world.phys.Vec3 dirPos;
                        if (hit != null && hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                            // Hit a block - use the hit position
                            dirPos = hit.m_82450_();
                        } else {
                            // Miss (air) - use the end of the ray (max reach position)
                            dirPos = to;
                        }
                        
                        now = sender.m_9236_().m_46467_();
                        // Use special name for SUPPRESSION positions
                        String posName = order == TeamOrders.Order.SUPPRESSION ? "Target Position" : "Ambush Position";
                        // A null entity UUID marks this threat as a position only.
                        TeamOrders.reportThreat(teamId, dirPos, posName, now, null);
                        newOrder = order;
                        TeamOrders.setOrderFromPlayer(teamId, newOrder, sender.m_20148_(), now);
                        
                        // For SUPPRESSION order, spawn suppression targets around the position
                        if (order == TeamOrders.Order.SUPPRESSION) {
                            net.minecraft.world.level.Level level = sender.m_9236_();
                            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                                if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                                    com.example.teammanagement.TeamManagementMod.LOGGER.info("[Orders] SUPPRESSION: Player {} looking from {} towards {} (reach: {})", 
                                        sender.m_7755_().getString(), from, to, reach);
                                    com.example.teammanagement.TeamManagementMod.LOGGER.info("[Orders] SUPPRESSION: Hit result = {}, spawning at position {}", 
                                        hit.m_6662_(), dirPos);
                                }
                                // Suppression targets spawn at the crosshair point rather than at
                                // an entity.
                                com.example.teammanagement.ai.TeamSuppressionGoal.spawnSuppressionTargets(teamId, dirPos, serverLevel);
                            }
                        }
                        
                        if (com.example.teammanagement.config.TeamConfig.COMMON.debug.get()) {
                            com.example.teammanagement.TeamManagementMod.LOGGER.info("[Orders] {} issued to team {} with position target at {}", 
                                order, teamId, dirPos);
                        }
                    } else {
                        // No target found
                        if (order == TeamOrders.Order.ONSLAUGHT) {
                            // Onslaught falls back to holding position
                            com.example.teammanagement.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                            // Only ONSLAUGHT reaches here, because AMBUSH and SUPPRESSION always
                            // take the position branch; the sender is told the team will hold, and
                            // newOrder stays NONE.
                            sender.m_5661_(net.minecraft.network.chat.Component.m_237113_("\u00a7e[Team] No target found. Holding position."), true);
                            // now still holds the time read at the top, since this path never
                            // re-reads it.
                            TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                        } else {
                            // Any other order just clears
                            com.example.teammanagement.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                            TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                        }
                    }
                }
                // PINCER needs the team's active ping target as an anchor; if looking it up
                // throws, that counts as no target.
                case PINCER -> {
                    // Require a focus entity target from TeamPingManager's active target to establish the anchor.
                    net.minecraft.world.entity.LivingEntity focus = null;
                    try {
                        focus = com.example.teammanagement.orders.TeamPingManager.getActiveTargetEntity(teamId);
                    } catch (Throwable ignored) { focus = null; }
                    // A missing focus, or one failing m_6084_, clears the team's order and shows
                    // "Hold".
                    if (focus == null || !focus.m_6084_()) {
                        sender.m_5661_(net.minecraft.network.chat.Component.m_237113_("\u00a7e[Team] No focus target for PINCER."), true);
                        TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                        newOrder = TeamOrders.Order.NONE;
                        break;
                    }
                    // Basic sanity checks similar to suppression filters
                    boolean bad = false;
                    try {
                        if (focus instanceof net.minecraft.world.entity.decoration.ArmorStand) bad = true;
                        if (com.example.teammanagement.util.SuppressionDummyUtil.isSuppressionDummy(focus)) bad = true;
                        int tt = com.example.teammanagement.team.TeamManager.getTeamId(focus.m_20148_());
                        // For team 3, this rejects a focus whose team id is -4; the check applies
                        // only when teamId is positive.
                        if (teamId > 0 && tt == -(teamId + 1)) bad = true;
                    } catch (Throwable ignored) { }
                    if (bad) {
                        sender.m_5661_(net.minecraft.network.chat.Component.m_237113_("\u00a7e[Team] PINCER target invalid."), true);
                        TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                        newOrder = TeamOrders.Order.NONE;
                        break;
                    }
                    net.minecraft.world.phys.Vec3 anchor = focus.m_20182_();
                    // Direction from anchor to leader (horizontal only)
                    net.minecraft.world.phys.Vec3 baseFrom = sender.m_20182_();
                    try {
                        // The direction is measured from the team leader entity if it exists and
                        // passes m_6084_; otherwise it is measured from the sender.
                        net.minecraft.world.entity.LivingEntity leader = com.example.teammanagement.team.TeamManager.getLeaderEntity(teamId);
                        if (leader != null && leader.m_6084_()) baseFrom = leader.m_20182_();
                    } catch (Throwable ignored) {}
                    net.minecraft.world.phys.Vec3 baseDir = baseFrom.m_82546_(anchor);
                    // The vertical part is dropped, so only the horizontal bearing from the anchor
                    // is used.
                    baseDir = new net.minecraft.world.phys.Vec3(baseDir.f_82479_, 0, baseDir.f_82481_);
                    // When the leader stands almost straight above or below the anchor, the
                    // squared length falls under 1e-6 and the direction defaults to (0,0,1); this
                    // runs before m_82541_, so that call never sees a near-zero vector.
                    if (baseDir.m_82556_() < 1.0e-6) baseDir = new net.minecraft.world.phys.Vec3(0,0,1);
                    baseDir = baseDir.m_82541_();
                    TeamOrders.setPincerOrderFromPlayer(teamId, focus.m_20148_(), anchor, baseDir, sender.m_20148_(), now);
                    newOrder = TeamOrders.Order.PINCER;
                }
                // NONE and any other constant clear the order and remove suppression targets.
                default -> {
                    newOrder = TeamOrders.Order.NONE;
                    com.example.teammanagement.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                    TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
                }
            }
            // Broadcast HUD only to resolved team
            net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
            // With no running server, the order still stands but no HUD text is sent.
            if (server != null) {
                String s;
                // NONE and any constant not listed show "Hold".
                switch (newOrder) {
                    case RETREAT -> s = "RETREAT";
                    case MARCH -> s = "March!";
                    case ONSLAUGHT -> s = "Onslaught!";
                    case AMBUSH -> s = "Ambush";
                    case SUPPRESSION -> s = "Suppression!";
                    case PINCER -> s = "Pincer";
                    default -> s = "Hold";
                }
                final String text = s;
                for (ServerPlayer sp : server.m_6846_().m_11314_()) {
                    // Only players in the resolved team get the HUD; for a cross-team order, the
                    // officer's own team is not told unless it is the same team.
                    if (TeamManager.getTeamId(sp.m_20148_()) == teamId) {
                        NetworkHandler.sendTo(sp, new S2CShowOrderHud(text));
                    }
                }
            }
        });
        ctx.setPacketHandled(true);
    }
}
