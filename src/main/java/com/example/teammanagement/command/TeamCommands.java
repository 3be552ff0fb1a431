/*
 * Registers the server's Brigadier command tree for the team features: reviving downed mobs,
 * handing out team sticks, opening client screens, printing navigation and performance
 * diagnostics, alliance and betrayal actions, and the tmteam administration set. Each executes
 * lambda reads its arguments from the command context and passes the real work to static managers
 * such as TeamManager, AllianceManager, DownedManager and TeamVisibilityExposure. It then turns
 * the outcome into a chat reply and an integer result. Private helpers at the end resolve a team
 * id from an entity, apply joins and visibility exposure, supply the default exposure lifetime and
 * perform a revive. register must be called on the dispatcher before any of these commands exist,
 * and it ends by passing the same dispatcher to QLearningCommand.
 */
package com.example.teammanagement.command;

import com.example.teammanagement.ai.PFStats;
import com.example.teammanagement.ai.TeamVisibilityExposure;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.network.NetworkHandler;
import com.example.teammanagement.network.msg.S2COpenTeamScreen;
import com.example.teammanagement.perf.PerfDebug;
import com.example.teammanagement.perf.PerfExecutor;
import com.example.teammanagement.registry.ModItems;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class TeamCommands {
    /**
     * The class only holds static registration code and helpers, so the private constructor keeps
     * it from being instantiated.
     */
    private TeamCommands(){}

    /**
     * Builds each root literal in turn. A requires predicate on a node gates only that node's
     * subtree, so an op-level check on a child hides just that branch while a level-0 root stays
     * usable by everyone. Level 2 is the usual operator level.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // 复活附近的倒地生物（tmrevive）
        dispatcher.register(Commands.literal("tmrevive")
            .requires(src -> src.hasPermission(2))
            .executes(ctx -> {
                // The no-argument form searches around the executing entity, so it works only when
                // a living entity runs it, such as a player or a mob through execute as.
                CommandSourceStack src = ctx.getSource();
                Entity self = src.getEntity();
                if (self instanceof LivingEntity le) {
                    // best and bestD2 track the nearest candidate so far. Starting bestD2 at
                    // Double.MAX_VALUE lets the first eligible downed mob always win its
                    // comparison.
                    LivingEntity best = null; double bestD2 = Double.MAX_VALUE;
                    net.minecraft.world.level.Level level = le.level();
                    // Without a level there is nothing to search, so the command fails early with
                    // result 0 instead of calling into a null level.
                    if (level == null) { src.sendFailure(Component.literal("No level")); return 0; }
                    // The search area is the executor's bounding box grown by 16 blocks on every
                    // side. It is an axis-aligned box, so a mob near a corner can be farther than
                    // 16 blocks in straight-line distance and still be considered.
                    double r = 16.0;
                    net.minecraft.world.phys.AABB box = le.getBoundingBox().inflate(r);
                    // The query already drops null and dead entities. The loop below also requires
                    // DownedManager to report the mob as both eligible and downed.
                    List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, e -> e != null && e.isAlive());
                    for (LivingEntity cand : list) {
                        if (!DownedManager.isEligible(cand) || !DownedManager.isDowned(cand)) continue;
                        // Squared distance gives the same ordering as real distance without a
                        // square root. For example, candidates 3 and 5 blocks away give 9 and 25,
                        // so the 3-block one is kept. The strict less-than keeps the first one
                        // found on a tie.
                        double d2 = le.distanceToSqr(cand);
                        if (d2 < bestD2) { bestD2 = d2; best = cand; }
                    }
                    if (best == null) { src.sendFailure(Component.literal("No downed mob found nearby")); return 0; }
                    // tmReviveEntity clears the downed state and restores health. It reports false
                    // only when the downed state itself cannot be cleared.
                    boolean ok = tmReviveEntity(best);
                    if (ok) {
                        // The display name is read into a local before the lambda, so the supplier
                        // builds its text from a fixed value.
                        Component revivedName = best.getDisplayName();
                        // Returning 1 reports the single revived mob as the command result. The
                        // true flag lets the feedback also go to other operators and the log.
                        src.sendSuccess(() -> Component.literal("Revived ").append(revivedName), true); return 1;
                    } else {
                        src.sendFailure(Component.literal("Revive failed")); return 0;
                    }
                } else {
                    // A console or command block has no executing entity, so this branch points
                    // the caller to the form that takes explicit targets.
                    src.sendFailure(Component.literal("No executor entity; use /tmrevive <targets>"));
                    return 0;
                }
            })
            .then(Commands.argument("targets", EntityArgument.entities())
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // The targets form takes an entity selector. Non-living, ineligible and
                    // not-downed entries are skipped silently, so only real revives are counted.
                    java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                    int count = 0;
                    for (Entity e : targets) {
                        if (!(e instanceof LivingEntity le)) continue;
                        if (!DownedManager.isEligible(le)) continue;
                        if (!DownedManager.isDowned(le)) continue;
                        if (tmReviveEntity(le)) count++;
                    }
                    // count is reassigned inside the loop, so a copy that is effectively final is
                    // needed before the Supplier lambda can capture it.
                    int fCount = count;
                    // Unlike most commands here, this one returns the number of revived mobs. For
                    // example, if the selector matches four entities and two are downed and
                    // revived, the result is 2. With none revived it fails with 0.
                    if (fCount > 0) { src.sendSuccess(() -> Component.literal("Revived " + fCount + " mobs"), true); return fCount; }
                    src.sendFailure(Component.literal("No downed mobs revived"));
                    return 0;
                })
            )
        );
        // /teamassign <num>
        dispatcher.register(Commands.literal("teamassign")
            .requires(src -> src.hasPermission(2))
            .then(Commands.argument("num", IntegerArgumentType.integer(1, TeamConfig.COMMON.maxTeamsPerCommand.get()))
                .executes(ctx -> {
                    // The upper bound on num was read from TeamConfig when register ran, so the
                    // parser rejects larger values before this lambda runs. A later config change
                    // applies only if the tree is registered again.
                    int num = IntegerArgumentType.getInteger(ctx, "num");
                    CommandSourceStack src = ctx.getSource();
                    // getPlayerOrException throws a command exception when the source is not a
                    // player, and Brigadier reports that as an error. Console execution therefore
                    // stops here.
                    net.minecraft.server.level.ServerPlayer player = src.getPlayerOrException();
                    // Sticks are numbered from 1 to num inclusive. For example, num 3 gives three
                    // separate sticks bound to teams 1, 2 and 3, named "Team 1", "Team 2" and
                    // "Team 3".
                    for (int i=1;i<=num;i++) {
                        ItemStack stick = new ItemStack(ModItems.TEAM_STICK.get());
                        com.example.teammanagement.item.TeamStickItem.setTeam(stick, i, "Team " + i);
                        // addItem returns false when the inventory cannot take the stick. Dropping
                        // it at the player then keeps every requested stick in the world.
                        if(!player.addItem(stick)) { player.drop(stick, false); }
                    }
                    src.sendSuccess(() -> Component.literal("Gave " + num + " Team Sticks"), true);
                    // The result is 1 whatever num was, so callers cannot read the stick count
                    // from the return value.
                    return 1;
                })
            )
        );

        // /teammanagement GUI
        dispatcher.register(Commands.literal("teammanagement")
            .requires(src -> src.hasPermission(0))
            .executes(ctx -> {
                CommandSourceStack src = ctx.getSource();
                net.minecraft.server.level.ServerPlayer player = src.getPlayerOrException();
                // The server only sends a packet that asks the client to open the team screen.
                // Nothing in server state changes here.
                NetworkHandler.sendTo(player, new S2COpenTeamScreen());
                return 1;
            })
            // /teammanagement navmap
            .then(Commands.literal("navmap")
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    net.minecraft.server.level.ServerPlayer player = src.getPlayerOrException();
                    // 打开导航地图UI
                    NetworkHandler.sendTo(player, new com.example.teammanagement.network.msg.S2COpenNavMapScreen());
                    // The result is 1 once the packet has been queued. Whether the client opens
                    // the map is not reported back.
                    return 1;
                })
            )
            // /teammanagement navregions
            .then(Commands.literal("navregions")
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    net.minecraft.server.level.ServerPlayer player = src.getPlayerOrException();
                    
                    // This is the resource location string of the player's current dimension, such
                    // as "minecraft:overworld". The region, route and saved-data reports below are
                    // scoped to it, while the build scheduler report takes no dimension.
                    String dimensionKey = player.level().dimension().location().toString();
                    
                    // 获取统计信息
                    src.sendSuccess(() -> Component.literal(
                        com.example.teammanagement.nav.NavRegionManager.diagnostics(dimensionKey)
                    ), false);
                    
                    // Each report goes out as its own message with the broadcast flag false, so
                    // only the caller sees them. Each text is built inside its supplier.
                    src.sendSuccess(() -> Component.literal(
                        com.example.teammanagement.nav.RegionalRoutePlanner.diagnostics(dimensionKey)
                    ), false);
                    
                    // 显示.dat文件诊断信息
                    src.sendSuccess(() -> Component.literal(
                        com.example.teammanagement.nav.NavGraphSavedData.diagnostics(
                            dimensionKey,
                            com.example.teammanagement.nav.NavRegionManager.list(dimensionKey),
                            com.example.teammanagement.nav.NavGraphSavedData.get(src.getServer()).graphs()
                        )
                    ), false);
                    
                    // 显示构建队列诊断信息
                    src.sendSuccess(() -> Component.literal(
                        com.example.teammanagement.nav.NavRegionBuildScheduler.diagnostics()
                    ), false);
                    
                    // The command always succeeds once the player check passes. Empty or missing
                    // data shows up only in the report text.
                    return 1;
                })
            )
            // /teammanagement pfstats
            .then(Commands.literal("pfstats")
                .executes(ctx -> {
                    // The snapshot is taken into a local before the reply, so the message text is
                    // fixed at that moment. perfstats calls the same method as its last step.
                    String msg = PFStats.snapshotAndReset();
                    ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
                    return 1;
                })
            )
            .then(Commands.literal("perfstats")
                .executes(ctx -> {
                    // 量化统计输出
                    String q = PerfDebug.getQuantifiedStatsLine();
                    // The quantified line is sent only when it has text, so a null or empty result
                    // adds no blank chat line. The executor and pathfinding lines are always sent.
                    if (q != null && !q.isEmpty()) {
                        ctx.getSource().sendSuccess(() -> Component.literal(q), false);
                    }
                    
                    // 执行器统计输出
                    String executor = PerfExecutor.diagnosticsLine();
                    // The executor diagnostics follow the quantified stats, so the reply order is
                    // quantified, executor, then pathfinding.
                    ctx.getSource().sendSuccess(() -> Component.literal(executor), false);
                    
                    // PathNavigation统计输出
                    String msg = PFStats.snapshotAndReset();
                    // The pathfinding snapshot comes last and uses the same call as pfstats, so
                    // perfstats output includes what pfstats prints.
                    ctx.getSource().sendSuccess(() -> Component.literal(msg), false);
                    return 1;
                })
            )
        );

        // /alliance ... and related betray commands
        dispatcher.register(Commands.literal("alliance")
            .requires(src -> src.hasPermission(0))
                // /alliance invite <leader>
                .then(Commands.literal("invite")
                    .then(Commands.argument("leader", EntityArgument.player())
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // Alliance commands require the caller to be a player, because
                            // AllianceManager receives a ServerPlayer as the actor.
                            net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                            net.minecraft.server.level.ServerPlayer target = EntityArgument.getPlayer(ctx, "leader");
                            // AllianceManager.invite makes the whole decision. The failure text
                            // below lists likely causes, but the checks themselves are in that
                            // method.
                            boolean ok = com.example.teammanagement.alliance.AllianceManager.invite(actor, target);
                            // target is captured by the reply lambda. It is a local that is never
                            // reassigned, so it can be used directly without a copy.
                            if (ok) { src.sendSuccess(() -> Component.literal("Invited ").append(target.getDisplayName()).append(Component.literal(" to form an alliance")), true); return 1; }
                            src.sendFailure(Component.literal("Invite failed (check leader status and teams)")); return 0;
                        })
                    )
                )
                // /alliance accept <leader>
                .then(Commands.literal("accept")
                    .then(Commands.argument("leader", EntityArgument.player())
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                            net.minecraft.server.level.ServerPlayer inviter = EntityArgument.getPlayer(ctx, "leader");
                            // In accept the selected player is the one whose invite is being
                            // answered, and the caller is the accepting side.
                            boolean ok = com.example.teammanagement.alliance.AllianceManager.accept(actor, inviter);
                            if (ok) { src.sendSuccess(() -> Component.literal("Alliance accepted with ").append(inviter.getDisplayName()), true); return 1; }
                            src.sendFailure(Component.literal("Accept failed (check invite and prestige)")); return 0;
                        })
                    )
                )
                // /alliance invite_team <teamId>
                .then(Commands.literal("invite_team")
                    .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                            int targetTeam = IntegerArgumentType.getInteger(ctx, "teamId");
                            // This variant names the target by team number instead of by a leader
                            // player. The argument only enforces a value of at least 1.
                            boolean ok = com.example.teammanagement.alliance.AllianceManager.inviteTeamId(actor, targetTeam);
                            if (ok) {
                                // After a successful invite the alliance state is read back. If
                                // the caller's team and the target team are now allied, the reply
                                // reports an auto-accepted alliance; otherwise it reports a
                                // pending invite.
                                int myTeam = TeamManager.getTeamId(actor.getUUID());
                                boolean allied = com.example.teammanagement.alliance.AllianceManager.isAllied(myTeam, targetTeam);
                                if (allied) {
                                    src.sendSuccess(() -> Component.literal("Alliance formed with Team " + targetTeam + " (auto-accepted)"), true);
                                } else {
                                    src.sendSuccess(() -> Component.literal("Invite sent to Team " + targetTeam), true);
                                }
                                return 1;
                            }
                            src.sendFailure(Component.literal("Invite failed (check leader status, teams, or prestige)")); return 0;
                        })
                    )
                )
                // /alliance leave
                .then(Commands.literal("leave")
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                        // leave reports only success or failure. The reply text names not being in
                        // an alliance or not being leader as the usual reasons.
                        boolean ok = com.example.teammanagement.alliance.AllianceManager.leave(actor);
                        if (ok) { src.sendSuccess(() -> Component.literal("Left alliance"), true); return 1; }
                        src.sendFailure(Component.literal("Leave failed (not in alliance or not leader)")); return 0;
                    })
                )
                // /alliance info
                .then(Commands.literal("info")
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                        // A team id of 0 or less is read as having no team. Prestige is looked up
                        // first so it can be shown in every branch.
                        int teamId = TeamManager.getTeamId(actor.getUUID());
                        int prestige = com.example.teammanagement.alliance.AllianceManager.getPrestige(actor);
                        if (teamId <= 0) {
                            int fPrestige = prestige;
                            src.sendSuccess(() -> Component.literal("Not in a team. Prestige: " + fPrestige), false);
                            return 1;
                        }
                        java.util.Set<Integer> members = com.example.teammanagement.alliance.AllianceManager.getAllianceMembers(teamId);
                        // An empty member set means the team belongs to no alliance. Only the
                        // prestige line is sent, and the command still succeeds.
                        if (members.isEmpty()) {
                            int fPrestige = prestige;
                            src.sendSuccess(() -> Component.literal("Not in any alliance. Prestige: " + fPrestige), false);
                            return 1;
                        }
                        int fPrestige = prestige;
                        int fCount = members.size();
                        // A header with the member count and the caller's prestige comes first,
                        // followed by one line per team id in the set.
                        src.sendSuccess(() -> Component.literal("Alliance members: " + fCount + ", Your prestige: " + fPrestige), false);
                        for (Integer mid : members) {
                            // When no leader entity is returned for a team, the line shows
                            // "(unknown)" instead of failing the whole listing.
                            net.minecraft.world.entity.LivingEntity leaderEnt = TeamManager.getLeaderEntity(mid);
                            String leaderName = (leaderEnt == null) ? "(unknown)" : leaderEnt.getName().getString();
                            String line = " - Team " + mid + ": " + leaderName;
                            // Each team gets its own chat message. line is a new local on each
                            // pass, so every lambda captures its own text.
                            src.sendSuccess(() -> Component.literal(line), false);
                        }
                        return 1;
                    })
                )
        );

        // /betray - declare secret betrayal intent
        dispatcher.register(Commands.literal("betray")
            .requires(src -> src.hasPermission(0))
            .executes(ctx -> {
                CommandSourceStack src = ctx.getSource();
                net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                // AllianceManager.betray decides eligibility. The command only turns its boolean
                // into a reply and a 1 or 0 result.
                boolean ok = com.example.teammanagement.alliance.AllianceManager.betray(actor);
                if (ok) { src.sendSuccess(() -> Component.literal("You have secretly left the alliance"), true); return 1; }
                src.sendFailure(Component.literal("Betray failed (not in alliance or not leader)")); return 0;
            })
        );
        
        // /betray_detected <leader> - declare detection of another's betrayal
        dispatcher.register(Commands.literal("betray_detected")
            .requires(src -> src.hasPermission(0))
            .then(Commands.argument("leader", EntityArgument.player())
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                    net.minecraft.server.level.ServerPlayer suspected = EntityArgument.getPlayer(ctx, "leader");
                    // The caller accuses the selected leader. The outcome of the check lives in
                    // AllianceManager, and this command only reports that it was processed.
                    boolean ok = com.example.teammanagement.alliance.AllianceManager.betrayDetected(actor, suspected);
                    if (ok) { src.sendSuccess(() -> Component.literal("Betrayal check processed for ").append(suspected.getDisplayName()), true); return 1; }
                    src.sendFailure(Component.literal("Betrayal check failed (check leader status and prestige)")); return 0;
                })
            )
        );

        // /tmteam ... administrative and common team commands
        dispatcher.register(Commands.literal("tmteam")
            .requires(src -> src.hasPermission(0))
            .then(Commands.literal("leave")
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // Any living entity that executes this can leave its team, not only players,
                    // so execute as a mob works. A source with no entity gets the last failure.
                    Entity ent = src.getEntity();
                    if (ent instanceof LivingEntity le) {
                        // leaveTeam returning false is read as not being in a team.
                        boolean ok = TeamManager.leaveTeam(le);
                        if (ok) { src.sendSuccess(() -> Component.literal("Left team"), true); return 1; }
                        src.sendFailure(Component.literal("Leave failed (not in a team)")); return 0;
                    }
                    src.sendFailure(Component.literal("Only living entities can leave a team"));
                    return 0;
                })
            )
            .then(Commands.literal("kick")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        // kick needs operator level on its own node, while the tmteam root is open
                        // at level 0.
                        java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                        int count = 0;
                        for (Entity e : targets) {
                            // Non-living entities in the selection are ignored. The result is 1 if
                            // at least one entity was removed, not the number removed.
                            if (e instanceof LivingEntity le) {
                                if (TeamManager.leaveTeam(le)) count++;
                            }
                        }
                        int fCount = count;
                        if (fCount > 0) { src.sendSuccess(() -> Component.literal("Removed " + fCount + " entities from their teams"), true); return 1; }
                        src.sendFailure(Component.literal("No entities were removed (not in team or invalid targets)"));
                        return 0;
                    })
                )
            )
            .then(Commands.argument("joiners", EntityArgument.entities())
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("join")
                    .then(Commands.argument("teamSource", EntityArgument.entity())
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // The syntax is /tmteam <joiners> join <teamSource>: every living
                            // joiner is put into whatever team the teamSource entity belongs to.
                            java.util.Collection<? extends Entity> joiners = EntityArgument.getEntities(ctx, "joiners");
                            Entity teamSource = EntityArgument.getEntity(ctx, "teamSource");
                            return tmJoinEntityTeam(src, joiners, teamSource);
                        })
                    )
                )
            )
            .then(Commands.literal("expose")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                    .then(Commands.literal("to")
                        .then(Commands.argument("teamSource", EntityArgument.entity())
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                                Entity teamSource = EntityArgument.getEntity(ctx, "teamSource");
                                // This form uses the configured default lifetime, which
                                // tmDefaultExposureTtlTicks keeps at 1 tick or more.
                                return tmExposeToEntityTeam(src, targets, teamSource, tmDefaultExposureTtlTicks());
                            })
                            .then(Commands.argument("ttlTicks", IntegerArgumentType.integer(1))
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                                    Entity teamSource = EntityArgument.getEntity(ctx, "teamSource");
                                    // The explicit lifetime must be at least 1 tick, and the
                                    // argument parser enforces that before this line runs.
                                    int ttlTicks = IntegerArgumentType.getInteger(ctx, "ttlTicks");
                                    return tmExposeToEntityTeam(src, targets, teamSource, ttlTicks);
                                })
                            )
                        )
                        .then(Commands.literal("team")
                            .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                                .then(Commands.argument("ttlTicks", IntegerArgumentType.integer(1))
                                    .executes(ctx -> {
                                        CommandSourceStack src = ctx.getSource();
                                        java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                                        // The team-id form takes the team number directly. No
                                        // lookup checks that the team exists, and the lifetime is
                                        // required here.
                                        int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                        int ttlTicks = IntegerArgumentType.getInteger(ctx, "ttlTicks");
                                        long nowTick = 0L;
                                        // The exposure start time is the current game time of the
                                        // command's level. If reading it throws, the start is
                                        // taken as tick 0.
                                        try { nowTick = src.getLevel().getGameTime(); } catch (Throwable ignored) { nowTick = 0L; }

                                        int count = 0;
                                        for (Entity e : targets) {
                                            // Every non-null target is exposed, whether living or
                                            // not, because the exposure data is written to
                                            // persistent data and tags that any entity has.
                                            if (e == null) continue;
                                            // Each target gets its own exposure entry for teamId,
                                            // starting at nowTick and lasting ttlTicks ticks.
                                            TeamVisibilityExposure.expose(e.getPersistentData(), e.getTags(), teamId, nowTick, ttlTicks);
                                            count++;
                                        }
                                        int fCount = count;
                                        int fTeamId = teamId;
                                        int fTtlTicks = ttlTicks;
                                        src.sendSuccess(() -> Component.literal("Exposed " + fCount + " entities to Team " + fTeamId + " for " + fTtlTicks + " ticks"), true);
                                        // Unlike the helper used by the entity forms, this path
                                        // always sends a success reply, even for 0 entities. Only
                                        // the result of 1 or 0 shows whether anything was exposed.
                                        return (count > 0) ? 1 : 0;
                                    })
                                )
                            )
                            .then(Commands.argument("teamSource", EntityArgument.entity())
                                .executes(ctx -> {
                                    CommandSourceStack src = ctx.getSource();
                                    java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                                    Entity teamSource = EntityArgument.getEntity(ctx, "teamSource");
                                    // The entity form under the team literal does the same thing
                                    // as the form without it: the team is taken from the
                                    // teamSource entity.
                                    return tmExposeToEntityTeam(src, targets, teamSource, tmDefaultExposureTtlTicks());
                                })
                                .then(Commands.argument("ttlTicks", IntegerArgumentType.integer(1))
                                    .executes(ctx -> {
                                        CommandSourceStack src = ctx.getSource();
                                        java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                                        Entity teamSource = EntityArgument.getEntity(ctx, "teamSource");
                                        int ttlTicks = IntegerArgumentType.getInteger(ctx, "ttlTicks");
                                        // This is the explicit-lifetime variant of the entity
                                        // form, with the same helper and the same behavior.
                                        return tmExposeToEntityTeam(src, targets, teamSource, ttlTicks);
                                    })
                                )
                            )
                        )
                    )
                )
            )
            // /tmteam set <player> <teamId> [teamName]
            .then(Commands.literal("set")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // The actor must be a player, because set calls getPlayerOrException
                            // before assigning. The target player is chosen separately.
                            net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                            net.minecraft.server.level.ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                            int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                            // A null team name is passed, so assignToTeam handles the naming when
                            // no name was given.
                            TeamManager.AssignResult res = TeamManager.assignToTeam(actor, target, teamId, null);
                            // Only INVALID and TEAM_FULL count as failure. Any other AssignResult
                            // value is reported as a successful assignment.
                            if (res == TeamManager.AssignResult.INVALID || res == TeamManager.AssignResult.TEAM_FULL) {
                                src.sendFailure(Component.literal("Assign failed (team full or invalid)"));
                                return 0;
                            }
                            // With no name given, the reply names the team as "Team N" twice.
                            src.sendSuccess(() -> Component.literal("Assigned ").append(target.getDisplayName()).append(Component.literal(" to Team " + teamId + " (Team " + teamId + ")")), true);
                            return 1;
                        })
                        .then(Commands.argument("teamName", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                                net.minecraft.server.level.ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                // greedyString takes the rest of the input, spaces included, so
                                // the team name must be the last argument.
                                String teamName = StringArgumentType.getString(ctx, "teamName");
                                TeamManager.AssignResult res = TeamManager.assignToTeam(actor, target, teamId, teamName);
                                if (res == TeamManager.AssignResult.INVALID || res == TeamManager.AssignResult.TEAM_FULL) {
                                    src.sendFailure(Component.literal("Assign failed (team full or invalid)"));
                                    return 0;
                                }
                                src.sendSuccess(() -> Component.literal("Assigned ").append(target.getDisplayName()).append(Component.literal(" to " + teamName)), true);
                                return 1;
                            })
                        )
                    )
                )
            )
            // /tmteam role <player> <teamId> <role>
            .then(Commands.literal("role")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                        .then(Commands.argument("role", StringArgumentType.word())
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                net.minecraft.server.level.ServerPlayer actor = src.getPlayerOrException();
                                net.minecraft.server.level.ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
                                int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                String roleStr = StringArgumentType.getString(ctx, "role");
                                // An unrecognized role string falls back to MEMBER instead of
                                // failing. For example, a misspelled role still sets MEMBER, and
                                // the reply shows that.
                                TeamRole role = TeamRole.fromString(roleStr);
                                if (role == null) role = TeamRole.MEMBER;
                                // changeRole gets the target's UUID and the team id. A false
                                // result gets one generic failure message that covers membership,
                                // cap and permission.
                                boolean ok = TeamManager.changeRole(actor, target.getUUID(), teamId, role);
                                if (ok) {
                                    String roleName = role.name();
                                    src.sendSuccess(() -> Component.literal("Set role of ").append(target.getDisplayName()).append(Component.literal(" to " + roleName + " in team " + teamId)), true);
                                    return 1;
                                }
                                src.sendFailure(Component.literal("Failed to set role (check team membership/cap/permission)"));
                                return 0;
                            })
                        )
                    )
                )
            )

            // /tmteam setmob <targets> <teamId> [teamName]
            .then(Commands.literal("setmob")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                    .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                        .executes(ctx -> {
                            CommandSourceStack src = ctx.getSource();
                            // Unlike set, setmob does not require a player: actor is null when a
                            // console or command block runs it, and that null is passed on to
                            // assignToTeam.
                            net.minecraft.server.level.ServerPlayer actor = src.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
                            java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                            int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                            int count = 0;
                            for (Entity e : targets) {
                                if (!(e instanceof LivingEntity le)) continue;
                                // Players are skipped, so a selector such as @e affects only
                                // non-player living entities. Players are assigned through set
                                // instead.
                                if (le instanceof net.minecraft.server.level.ServerPlayer) continue;
                                TeamManager.AssignResult res = TeamManager.assignToTeam(actor, le, teamId, null);
                                // A target counts as assigned unless the result is INVALID or
                                // TEAM_FULL.
                                if (res != TeamManager.AssignResult.INVALID && res != TeamManager.AssignResult.TEAM_FULL) count++;
                            }
                            int resultCount = count; int resultTeamId = teamId;
                            // The reply is always a success message, even for 0 entities. Only the
                            // result of 1 or 0 shows whether any target was assigned.
                            src.sendSuccess(() -> Component.literal("Assigned " + resultCount + " entities to Team " + resultTeamId), true);
                            return (count > 0) ? 1 : 0;
                        })
                        .then(Commands.argument("teamName", StringArgumentType.greedyString())
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                net.minecraft.server.level.ServerPlayer actor = src.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
                                java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                                int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                String teamName = StringArgumentType.getString(ctx, "teamName");
                                int count = 0;
                                for (Entity e : targets) {
                                    if (!(e instanceof LivingEntity le)) continue;
                                    if (le instanceof net.minecraft.server.level.ServerPlayer) continue;
                                    // This is the named variant. Every assigned target gets the
                                    // same teamName.
                                    TeamManager.AssignResult res = TeamManager.assignToTeam(actor, le, teamId, teamName);
                                    if (res != TeamManager.AssignResult.INVALID && res != TeamManager.AssignResult.TEAM_FULL) count++;
                                }
                                int resultCount = count; String resultTeamName = teamName;
                                src.sendSuccess(() -> Component.literal("Assigned " + resultCount + " entities to " + resultTeamName), true);
                                return (count > 0) ? 1 : 0;
                            })
                        )
                    )
                )
            )

            // /tmteam rolemob <targets> <teamId> <role>
            .then(Commands.literal("rolemob")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                    .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                        .then(Commands.argument("role", StringArgumentType.word())
                            .executes(ctx -> {
                                CommandSourceStack src = ctx.getSource();
                                net.minecraft.server.level.ServerPlayer actor = src.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
                                java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                                int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                                String roleStr = StringArgumentType.getString(ctx, "role");
                                TeamRole role = TeamRole.fromString(roleStr);
                                if (role == null) role = TeamRole.MEMBER;
                                int count = 0;
                                for (Entity e : targets) {
                                    if (!(e instanceof LivingEntity le)) continue;
                                    if (le instanceof net.minecraft.server.level.ServerPlayer) continue;
                                    // rolemob first moves an entity into the given team when it is
                                    // in another team or none. The result of that assignment is
                                    // not checked.
                                    int current = TeamManager.getTeamId(le.getUUID());
                                    if (current != teamId) {
                                        TeamManager.assignToTeam(actor, le, teamId, null);
                                    }
                                    // Whether an entity is counted depends only on changeRole. If
                                    // the assignment above did not take effect, changeRole decides
                                    // the outcome.
                                    boolean ok = TeamManager.changeRole(actor, le.getUUID(), teamId, role);
                                    if (ok) count++;
                                }
                                // role.name() is the enum constant name, so the reply shows MEMBER
                                // even when the typed role was not recognized.
                                int resultCount = count; String resultRoleName = role.name(); int resultTeamId = teamId;
                                src.sendSuccess(() -> Component.literal("Set role of " + resultCount + " entities to " + resultRoleName + " in team " + resultTeamId), true);
                                return (count > 0) ? 1 : 0;
                            })
                        )
                    )
                )
            )

            // /tmteam syncfromnbt <targets>
            .then(Commands.literal("syncfromnbt")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("targets", EntityArgument.entities())
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        net.minecraft.server.level.ServerPlayer actor = src.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
                        java.util.Collection<? extends Entity> targets = EntityArgument.getEntities(ctx, "targets");
                        int count = 0;
                        java.util.Set<Integer> touchedTeams = new java.util.HashSet<>();
                        for (Entity e : targets) {
                            if (!(e instanceof LivingEntity le)) continue;
                            if (le instanceof net.minecraft.server.level.ServerPlayer) continue;
                            // Team data is read from the entity's persistent data under
                            // tm_team_id, tm_team_name and tm_role. Entities without tm_team_id
                            // are skipped entirely.
                            net.minecraft.nbt.CompoundTag tag = le.getPersistentData();
                            if (!tag.contains("tm_team_id")) continue;
                            int id = tag.getInt("tm_team_id");
                            // A missing name or role key becomes null. assignToTeam then receives
                            // no name, and no role change is attempted.
                            String name = tag.contains("tm_team_name") ? tag.getString("tm_team_name") : null;
                            String roleS = tag.contains("tm_role") ? tag.getString("tm_role") : null;
                            // The assignment result is ignored. Every entity with the id key is
                            // counted and its team is marked for repair.
                            TeamManager.assignToTeam(actor, le, id, name);
                            TeamRole r = TeamRole.fromString(roleS);
                            // A null role, from a missing or unrecognized tm_role, skips
                            // changeRole and leaves the role as assignToTeam set it.
                            if (r != null) TeamManager.changeRole(actor, le.getUUID(), id, r);
                            count++;
                            touchedTeams.add(id);
                        }
                        // Leaders are repaired after all assignments, so the repair sees final
                        // membership. The set runs each team once. For example, ids 2, 2 and 3
                        // lead to repairLeaders(2) and repairLeaders(3).
                        for (int tid : touchedTeams) TeamManager.repairLeaders(tid);
                        int resultCount = count;
                        src.sendSuccess(() -> Component.literal("Synced " + resultCount + " entities from ForgeData NBT"), true);
                        return (count > 0) ? 1 : 0;
                    })
                )
            )

            // /tmteam purge <teamId>
            .then(Commands.literal("purge")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                        // purgeTeam returns how many stale entries it removed. The sync broadcast
                        // runs only when that is positive, so no update is sent when nothing
                        // changed.
                        int removed = TeamManager.purgeTeam(teamId);
                        if (removed > 0) {
                            TeamManager.broadcastSync();
                        }
                        int fRemoved = removed; int fTeamId = teamId;
                        // The reply reports the removed count, which may be 0. The command still
                        // returns 1.
                        src.sendSuccess(() -> Component.literal("Purged " + fRemoved + " stale entries from Team " + fTeamId), true);
                        return 1;
                    })
                )
            )

            // /tmteam purgeall
            .then(Commands.literal("purgeall")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // The total across all teams comes from TeamManager and is only reported here.
                    int removed = TeamManager.purgeAllTeams();
                    int fRemoved = removed;
                    src.sendSuccess(() -> Component.literal("Purged " + fRemoved + " stale entries across all teams"), true);
                    return 1;
                })
            )
            // /tmteam clearall [wipenbt]
            .then(Commands.literal("clearall")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // A bare clearall passes false, so it never wipes NBT. Wiping needs the
                    // explicit boolean argument.
                    int affected = TeamManager.clearAllTeams(false);
                    int fAffected = affected;
                    src.sendSuccess(() -> Component.literal("Cleared all teams (wipenbt=false). Affected entities: " + fAffected), true);
                    return 1;
                })
                .then(Commands.argument("wipeNbt", BoolArgumentType.bool())
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        boolean wipe = BoolArgumentType.getBool(ctx, "wipeNbt");
                        // The boolean argument is passed as given, and the reply echoes it with
                        // the affected entity count.
                        int affected = TeamManager.clearAllTeams(wipe);
                        int fAffected = affected;
                        src.sendSuccess(() -> Component.literal("Cleared all teams (wipenbt=" + wipe + ") Affected entities: " + fAffected), true);
                        return 1;
                    })
                )
            )

            // /tmteam repairleaders [teamId]
            .then(Commands.literal("repairleaders")
                .requires(src -> src.hasPermission(2))
                .executes(ctx -> {
                    CommandSourceStack src = ctx.getSource();
                    // A null id asks TeamManager to repair every team. The reply shows how many
                    // teams it reports as repaired.
                    int repaired = TeamManager.repairLeaders(null);
                    int fRepaired = repaired;
                    src.sendSuccess(() -> Component.literal("Repaired leaders for " + fRepaired + " team(s)"), true);
                    return 1;
                })
                .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                        // This variant limits the repair to one team id and shows the count
                        // TeamManager returns for it.
                        int repaired = TeamManager.repairLeaders(teamId);
                        int fTeamId = teamId; int fRepaired = repaired;
                        src.sendSuccess(() -> Component.literal("Repaired leaders for team " + fTeamId + " (" + fRepaired + ")"), true);
                        return 1;
                    })
                )
            )

            // /tmteam dumbteam <teamId>
            .then(Commands.literal("dumbteam")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                        
                        // setDumbTeam with true returns false when the team is not found, which
                        // gives result 0.
                        boolean success = TeamManager.setDumbTeam(teamId, true);
                        if (success) {
                            src.sendSuccess(
                                () -> Component.literal("Team " + teamId + " set as DUMB team - members converted to deserters"),
                                true
                            );
                            return 1;
                        } else {
                            src.sendFailure(Component.literal("Failed to set team " + teamId + " as dumb (team not found)"));
                            return 0;
                        }
                    })
                )
            )

            // /tmteam smartteam <teamId>
            .then(Commands.literal("smartteam")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("teamId", IntegerArgumentType.integer(1))
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        int teamId = IntegerArgumentType.getInteger(ctx, "teamId");
                        
                        // The same call with false reverts the team. A false return is reported as
                        // the team not being found.
                        boolean success = TeamManager.setDumbTeam(teamId, false);
                        if (success) {
                            src.sendSuccess(
                                () -> Component.literal("Team " + teamId + " reverted to SMART team - deserters converted back"),
                                true
                            );
                            return 1;
                        } else {
                            src.sendFailure(Component.literal("Failed to revert team " + teamId + " (team not found)"));
                            return 0;
                        }
                    })
                )
            )

            // /tmteam dumbmember <target>
            .then(Commands.literal("dumbmember")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        Entity entity = EntityArgument.getEntity(ctx, "target");
                        
                        if (entity instanceof net.minecraft.world.entity.LivingEntity le) {
                            // The member is found by UUID. The failure reply names not being in a
                            // team, or being a leader or edge, as reasons.
                            boolean success = TeamManager.setDumbMember(le.getUUID(), true);
                            if (success) {
                                src.sendSuccess(
                                    () -> Component.literal(le.getName().getString() + " converted to DUMB member (deserter)"),
                                    true
                                );
                                return 1;
                            } else {
                                src.sendFailure(Component.literal("Failed to convert member (not in team, or is leader/edge)"));
                                return 0;
                            }
                        } else {
                            src.sendFailure(Component.literal("Target must be a living entity"));
                            return 0;
                        }
                    })
                )
            )

            // /tmteam smartmember <target>
            .then(Commands.literal("smartmember")
                .requires(src -> src.hasPermission(2))
                .then(Commands.argument("target", EntityArgument.entity())
                    .executes(ctx -> {
                        CommandSourceStack src = ctx.getSource();
                        Entity entity = EntityArgument.getEntity(ctx, "target");
                        
                        if (entity instanceof net.minecraft.world.entity.LivingEntity le) {
                            // Reverting uses the same method with false. Non-living targets are
                            // rejected before it is called.
                            boolean success = TeamManager.setDumbMember(le.getUUID(), false);
                            if (success) {
                                src.sendSuccess(
                                    () -> Component.literal(le.getName().getString() + " reverted to SMART member"),
                                    true
                                );
                                return 1;
                            } else {
                                src.sendFailure(Component.literal("Failed to revert member (not in team)"));
                                return 0;
                            }
                        } else {
                            src.sendFailure(Component.literal("Target must be a living entity"));
                            return 0;
                        }
                    })
                )
            )
        );

        // More commands are added to the same dispatcher after all the trees above.
        QLearningCommand.register(dispatcher);
}

    /**
     * Shared by the entity-based join form. The team is taken from the source entity, and the
     * joiners are assigned one by one.
     */
    private static int tmJoinEntityTeam(CommandSourceStack src, java.util.Collection<? extends Entity> joiners, Entity teamSource) {
        int teamId = tmTeamIdFromEntity(teamSource);
        // A source entity with no team, or a null one, resolves to 0 or less, and the command
        // fails before any assignment.
        if (teamId <= 0) {
            src.sendFailure(Component.literal("Team source is not in a team"));
            return 0;
        }

        // actor is null for non-player sources, the same as in setmob, so console and command
        // block callers work.
        net.minecraft.server.level.ServerPlayer actor =
            src.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp ? sp : null;
        int count = 0;
        for (Entity e : joiners) {
            if (!(e instanceof LivingEntity le)) continue;
            TeamManager.AssignResult res = TeamManager.assignToTeam(actor, le, teamId, null);
            // A joiner counts unless its assignment returns INVALID or TEAM_FULL. Non-living
            // joiners are skipped before the call.
            if (res != TeamManager.AssignResult.INVALID && res != TeamManager.AssignResult.TEAM_FULL) {
                count++;
            }
        }

        int fCount = count; int fTeamId = teamId;
        // The result is 1 when anyone joined, not the number who joined. The count appears only in
        // the reply.
        if (fCount > 0) {
            src.sendSuccess(() -> Component.literal("Assigned " + fCount + " entities to Team " + fTeamId), true);
            return 1;
        }

        src.sendFailure(Component.literal("No entities joined Team " + fTeamId));
        return 0;
    }

    /**
     * Shared by the entity-based expose forms. It finds the team from teamSource and then exposes
     * every target to that team for ttlTicks.
     */
    private static int tmExposeToEntityTeam(
        CommandSourceStack src,
        java.util.Collection<? extends Entity> targets,
        Entity teamSource,
        int ttlTicks
    ) {
        // A teamSource with no team stops the command before any exposure is written.
        int teamId = tmTeamIdFromEntity(teamSource);
        if (teamId <= 0) {
            src.sendFailure(Component.literal("Team source is not in a team"));
            return 0;
        }

        long nowTick = 0L;
        // The start tick comes from the command's level. If reading it throws, the start falls
        // back to 0.
        try { nowTick = src.getLevel().getGameTime(); } catch (Throwable ignored) { nowTick = 0L; }

        int count = 0;
        for (Entity e : targets) {
            // Null entries are skipped. Every other target, living or not, is exposed and counted.
            if (e == null) continue;
            TeamVisibilityExposure.expose(e.getPersistentData(), e.getTags(), teamId, nowTick, ttlTicks);
            count++;
        }

        int fCount = count; int fTeamId = teamId; int fTtlTicks = ttlTicks;
        // Unlike the team-id form, this helper sends a failure reply when nothing was exposed.
        if (fCount > 0) {
            src.sendSuccess(
                () -> Component.literal("Exposed " + fCount + " entities to Team " + fTeamId + " for " + fTtlTicks + " ticks"),
                true
            );
            return 1;
        }

        src.sendFailure(Component.literal("No entities exposed to Team " + fTeamId));
        return 0;
    }

    /**
     * Gives the entity's team id by UUID. A null entity gives 0, which callers read as having no
     * team.
     */
    private static int tmTeamIdFromEntity(Entity entity) {
        if (entity == null) return 0;
        return TeamManager.getTeamId(entity.getUUID());
    }

    private static int tmDefaultExposureTtlTicks() {
        try {
            // The configured lifetime is raised to at least 1 tick. For example, a configured 0 or
            // a negative value becomes 1.
            return Math.max(1, TeamConfig.COMMON.orderContactTtlTicks.get());
        } catch (Throwable ignored) {
            // If reading the config throws, a lifetime of 300 ticks is used instead.
            return 300;
        }
    }

    /**
     * Revives one mob by clearing its downed state, then restoring health, then broadcasting a
     * team sync. Both revive command forms use it.
     */
    private static boolean tmReviveEntity(net.minecraft.world.entity.LivingEntity target) {
        if (target == null) return false;
        try {
            // The downed state is cleared first. If that throws, the outer catch returns false and
            // health is left unchanged.
            com.example.teammanagement.downed.DownedManager.clearDowned(target);
            try {
                float max = target.getMaxHealth();
                // Health is restored to half of max, with a floor of 1. For example, max 20 gives
                // 10, and max 1.5 gives 0.75, which is raised to 1.
                float heal = Math.max(1.0f, max * 0.5f);
                target.setHealth(heal);
            } catch (Throwable ignored) { try { target.setHealth(1.0f); } catch (Throwable ignored2) {} }
            // A failed sync broadcast does not undo the revive. The method still returns true,
            // because only a failure to clear the downed state makes it false.
            try { com.example.teammanagement.team.TeamManager.broadcastSync(); } catch (Throwable ignored) {}
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
