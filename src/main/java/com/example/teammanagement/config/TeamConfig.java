/*
 * Declares and builds the mod's common Forge config spec. A static initializer creates one
 * builder, lets the nested Common constructor define every entry table by table, and then builds
 * SPEC from it, so SPEC and the handles held by COMMON describe the same entries. Each handle is a
 * final field assigned once in the constructor, which opens each TOML table with push and closes
 * it with pop. Code elsewhere reads a value through the handle's get() once the spec has been
 * loaded. Two helpers at the end map team orders onto their directive switches.
 */
package com.example.teammanagement.config;

import com.example.teammanagement.orders.TeamOrders;
import net.minecraftforge.common.ForgeConfigSpec;

import java.util.List;

/**
 * The mod's COMMON config, registered by {@code TeamManagementMod} as
 * {@code config/team_management/sat-team-common.toml}.
 *
 * <p>Every value is read as {@code TeamConfig.COMMON.<name>.get()}. TOML keys are the snake_case form of the
 * field names, grouped in one table per subject.</p>
 */
public final class TeamConfig {
    /**
     * Filled before SPEC is built; its handles hold values only after SPEC has been registered and
     * the file has been loaded.
     */
    public static final Common COMMON;
    /**
     * Built after COMMON's constructor has defined every entry, so it carries all keys together
     * with their defaults, ranges and comments.
     */
    public static final ForgeConfigSpec SPEC;

    static {
        // One shared builder: the Common constructor adds entries to it, and build() then turns
        // what was added into the spec.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        // This must come before build(), because entries defined on the builder after build()
        // would not be part of SPEC.
        COMMON = new Common(builder);
        SPEC = builder.build();
    }

    /**
     * Private, because the class only holds the COMMON and SPEC pair.
     */
    private TeamConfig() {
    }

    /**
     * One final handle per config entry, declared in the same table order in which the constructor
     * pushes the tables; TeamConfig's static block creates the instance.
     */
    public static final class Common {
        // [general]
        public final ForgeConfigSpec.ConfigValue<String> configVersion;
        /**
         * Each BooleanValue's get() returns a Boolean taken from the loaded file, or the default
         * when the file has no entry yet.
         */
        public final ForgeConfigSpec.BooleanValue debug;
        public final ForgeConfigSpec.BooleanValue persistViaNbt;
        public final ForgeConfigSpec.BooleanValue useScoreboardGlowColor;
        /**
         * Kept separate from alliance_friendly_fire in the alliance table; both default to false,
         * and each can be switched on without the other.
         */
        public final ForgeConfigSpec.BooleanValue allowFriendlyFire;
        public final ForgeConfigSpec.BooleanValue preventPassiveTargeting;

        // [teams]
        public final ForgeConfigSpec.BooleanValue automaticTeamAssignment;
        /**
         * IntValue handles return Integer from get(); the bounds passed to defineInRange in the
         * constructor limit what the spec accepts.
         */
        public final ForgeConfigSpec.IntValue maxTeamSize;
        public final ForgeConfigSpec.IntValue maxTeamsPerCommand;
        public final ForgeConfigSpec.BooleanValue autoAssignLeaderAndEdge;
        public final ForgeConfigSpec.IntValue edgeCapPerTeam;
        public final ForgeConfigSpec.BooleanValue realLeaderMode;
        /**
         * The five faction entries are plain strings rather than lists, so splitting on commas and
         * telling #tags from ids is left to the code that reads them.
         */
        public final ForgeConfigSpec.ConfigValue<String> playerFaction;
        public final ForgeConfigSpec.ConfigValue<String> undeadFaction;
        public final ForgeConfigSpec.ConfigValue<String> pillagerFaction;
        public final ForgeConfigSpec.ConfigValue<String> villagerFaction;
        public final ForgeConfigSpec.ConfigValue<String> netherFaction;

        // [alliance]
        public final ForgeConfigSpec.BooleanValue allianceFriendlyFire;
        /**
         * Both prestige thresholds are validated only against their own range, and nothing in the
         * spec ties one to the other.
         */
        public final ForgeConfigSpec.IntValue alliancePrestigeToJoin;
        public final ForgeConfigSpec.IntValue alliancePrestigeToDetect;

        // [directives]
        public final ForgeConfigSpec.BooleanValue ordersEnabled;
        /**
         * Six of these seven flags are read through isDirectiveEnabled; directiveLookoutEnabled is
         * read through isLookoutDirectiveEnabled.
         */
        public final ForgeConfigSpec.BooleanValue directiveRetreatEnabled;
        public final ForgeConfigSpec.BooleanValue directiveOnslaughtEnabled;
        public final ForgeConfigSpec.BooleanValue directiveAmbushEnabled;
        public final ForgeConfigSpec.BooleanValue directiveMarchEnabled;
        public final ForgeConfigSpec.BooleanValue directiveSuppressionEnabled;
        public final ForgeConfigSpec.BooleanValue directivePincerEnabled;
        public final ForgeConfigSpec.BooleanValue directiveLookoutEnabled;
        /**
         * A single tick count shared by all orders, held in the directives table rather than in
         * any single order's table.
         */
        public final ForgeConfigSpec.IntValue orderContactTtlTicks;

        // [march]
        public final ForgeConfigSpec.BooleanValue marchEnabled;
        /**
         * The march speeds below share the range 0 to 10 and are stored as doubles.
         */
        public final ForgeConfigSpec.DoubleValue marchFollowRadius;
        public final ForgeConfigSpec.DoubleValue marchCatchupSpeed;
        public final ForgeConfigSpec.DoubleValue marchForwardSpeed;
        public final ForgeConfigSpec.DoubleValue marchBandSpeed;
        public final ForgeConfigSpec.DoubleValue marchFollowLeaderSpeed;
        public final ForgeConfigSpec.IntValue marchUpdateInterval;
        public final ForgeConfigSpec.DoubleValue marchEngageRadius;
        /**
         * Defaults to false, so march is gated like the other directive goals unless this is
         * switched on.
         */
        public final ForgeConfigSpec.BooleanValue marchBypassesDirectiveTpsGating;

        // [onslaught]
        public final ForgeConfigSpec.DoubleValue onslaughtMoveSpeed;
        /**
         * The five onslaught values are independent entries; a value of 0 in the last three turns
         * the behaviour off according to their own comments.
         */
        public final ForgeConfigSpec.DoubleValue onslaughtEngageDistance;
        public final ForgeConfigSpec.DoubleValue onslaughtExecuteHpFraction;
        public final ForgeConfigSpec.IntValue onslaughtRememberTargetTicks;
        public final ForgeConfigSpec.IntValue onslaughtRequireLostTargetTicks;

        // [retreat]
        public final ForgeConfigSpec.DoubleValue retreatMoveSpeed;
        public final ForgeConfigSpec.DoubleValue retreatMinimumPerimeter;
        /**
         * Lives in the retreat table even though it serves the flee goal, so its TOML key is
         * retreat.fallback_flee_speed.
         */
        public final ForgeConfigSpec.DoubleValue fallbackFleeSpeed;

        // [pincer]
        public final ForgeConfigSpec.BooleanValue pincerEnabled;
        /**
         * Pincer geometry and timing live in one table together with its own enable flag, separate
         * from directive_pincer_enabled in the directives table.
         */
        public final ForgeConfigSpec.DoubleValue pincerFlankAngleDegrees;
        public final ForgeConfigSpec.DoubleValue pincerRingRadiusBlocks;
        public final ForgeConfigSpec.DoubleValue pincerHoldRadiusBlocks;
        public final ForgeConfigSpec.DoubleValue pincerSpeed;
        public final ForgeConfigSpec.IntValue pincerActivateAfterTicks;
        public final ForgeConfigSpec.IntValue pincerSampleIntervalTicks;
        public final ForgeConfigSpec.IntValue pincerTtlTicks;
        public final ForgeConfigSpec.IntValue pincerCooldownTicks;
        public final ForgeConfigSpec.DoubleValue pincerAbortDriftRadiusBlocks;

        // [suppression]
        public final ForgeConfigSpec.DoubleValue suppressionMaxRange;
        /**
         * The suppression timings are all tick counts bounded at 1200, one minute at the standard
         * 20 ticks per second.
         */
        public final ForgeConfigSpec.IntValue suppressionWaveInitialDelay;
        public final ForgeConfigSpec.IntValue suppressionWaveHold;
        public final ForgeConfigSpec.IntValue suppressionPeekStopMargin;
        public final ForgeConfigSpec.IntValue suppressionPeekLead;
        public final ForgeConfigSpec.IntValue suppressionFocusLostToSuppressionDelayTicks;

        // [ambush]
        public final ForgeConfigSpec.DoubleValue ambushCoverSearchRadius;
        public final ForgeConfigSpec.IntValue ambushMinBlockingHeight;
        public final ForgeConfigSpec.IntValue ambushMaxSamples;
        public final ForgeConfigSpec.IntValue ambushCoverQualityThreshold;
        public final ForgeConfigSpec.BooleanValue ambushMultiAngleCheck;
        public final ForgeConfigSpec.BooleanValue ambushPreferEnclosed;
        public final ForgeConfigSpec.DoubleValue ambushDetectionRange;
        /**
         * The guerrilla minimum and maximum durations are separate entries, each checked only
         * against its own 0 to 12000 range, so the spec does not keep min at or below max.
         */
        public final ForgeConfigSpec.IntValue guerrillaShootDurationMin;
        public final ForgeConfigSpec.IntValue guerrillaShootDurationMax;
        public final ForgeConfigSpec.IntValue guerrillaHideDuration;
        public final ForgeConfigSpec.IntValue guerrillaEngageLostTargetGraceTicks;
        public final ForgeConfigSpec.DoubleValue guerrillaMeleeHoldDistance;
        public final ForgeConfigSpec.DoubleValue trackingScentMinStrength;

        // [triangulation]
        public final ForgeConfigSpec.BooleanValue triangulationEnabled;
        public final ForgeConfigSpec.BooleanValue triangulationDetectDirective;
        public final ForgeConfigSpec.BooleanValue triangulationDetectVoiceChat;
        public final ForgeConfigSpec.DoubleValue triangulationDirectiveRange;
        public final ForgeConfigSpec.DoubleValue triangulationVoiceChatRange;
        public final ForgeConfigSpec.IntValue triangulationScanIntervalTicks;
        public final ForgeConfigSpec.IntValue triangulationSignalTtlTicks;
        public final ForgeConfigSpec.DoubleValue triangulationRingMinBlocks;
        public final ForgeConfigSpec.DoubleValue triangulationRingMaxBlocks;
        public final ForgeConfigSpec.IntValue triangulationRepathIntervalTicks;
        public final ForgeConfigSpec.DoubleValue triangulationMoveSpeed;
        /**
         * Plain strings; triangulation_team_tags holds a comma-separated list inside a single
         * string rather than a TOML list.
         */
        public final ForgeConfigSpec.ConfigValue<String> triangulationGrantTag;
        public final ForgeConfigSpec.ConfigValue<String> triangulationTeamTags;

        // [ping]
        public final ForgeConfigSpec.BooleanValue enableTeamPingSystem;
        public final ForgeConfigSpec.BooleanValue enablePingWheelIntegration;
        public final ForgeConfigSpec.BooleanValue pingOnlyFromLeadersAndEdges;
        public final ForgeConfigSpec.BooleanValue pingFocusRequiresVisibility;
        public final ForgeConfigSpec.IntValue pingDisableWhenTeamSizeAtLeast;
        public final ForgeConfigSpec.BooleanValue pingSmartSwitchEnabled;
        public final ForgeConfigSpec.IntValue pingSmartSwitchUnseenTicks;
        public final ForgeConfigSpec.IntValue pingSmartSwitchMaxAgeTicks;
        public final ForgeConfigSpec.IntValue pingSmartSwitchCooldownTicks;
        public final ForgeConfigSpec.BooleanValue pingSmartSwitchAllowOverridePlayer;

        // [edge]
        public final ForgeConfigSpec.BooleanValue edgeReportEnabled;
        /**
         * Edge behaviour entries; regroup_enabled and coverage_support_speed also sit in this
         * table.
         */
        public final ForgeConfigSpec.BooleanValue edgeScoutToSound;
        public final ForgeConfigSpec.DoubleValue edgeReportArrivalRadius;
        public final ForgeConfigSpec.IntValue edgeReportCooldownTicks;
        public final ForgeConfigSpec.BooleanValue regroupEnabled;
        public final ForgeConfigSpec.DoubleValue coverageSupportSpeed;

        // [sound_attract]
        public final ForgeConfigSpec.BooleanValue lookAtSoundEnabled;
        public final ForgeConfigSpec.BooleanValue deserterDisableTeamGoals;
        /**
         * The sa_ prefix marks the entries of the sound_attract table; most of them default to 0,
         * which their comments describe as off.
         */
        public final ForgeConfigSpec.DoubleValue saFleeFromUnseenSpeed;
        public final ForgeConfigSpec.DoubleValue saFovCloseRangeBypassBlocks;
        public final ForgeConfigSpec.DoubleValue saSelfDefenseCloseRangeBlocks;
        public final ForgeConfigSpec.IntValue saSharedSeenCacheTtlTicks;
        public final ForgeConfigSpec.IntValue saSharedSeenMinTeamSize;
        public final ForgeConfigSpec.IntValue saSharedSeenSampleCount;
        public final ForgeConfigSpec.DoubleValue saSharedSeenShareRadiusBlocks;
        public final ForgeConfigSpec.BooleanValue saBypassOffscreen;
        public final ForgeConfigSpec.DoubleValue saOffscreenDistanceGateBlocks;
        /**
         * The three TPS tier thresholds are separate doubles in 0 to 20; with all three at the
         * default 0, every tier is off.
         */
        public final ForgeConfigSpec.DoubleValue saOffscreenDistanceTierMaxTps;
        public final ForgeConfigSpec.DoubleValue saOffscreenThrottleTierMaxTps;
        public final ForgeConfigSpec.DoubleValue saOffscreenFallbackTierMaxTps;
        public final ForgeConfigSpec.BooleanValue saOffscreenThrottleRequireTarget;
        public final ForgeConfigSpec.IntValue saOffscreenSharedCacheTtlTicks;
        public final ForgeConfigSpec.IntValue saOffscreenSharedCacheMaxEntries;

        // [downed]
        public final ForgeConfigSpec.BooleanValue downedEnabled;
        /**
         * Downed entries; the two override fields use 0 for the built-in value instead of giving a
         * number of their own.
         */
        public final ForgeConfigSpec.BooleanValue downedDesertersDieInsteadOfDowned;
        public final ForgeConfigSpec.IntValue downedHpOverride;
        public final ForgeConfigSpec.IntValue downedBleedOutTicksOverride;
        public final ForgeConfigSpec.DoubleValue downedCrawlSpeed;
        public final ForgeConfigSpec.DoubleValue downedReviveRange;
        public final ForgeConfigSpec.IntValue downedReviveTicks;
        public final ForgeConfigSpec.DoubleValue downedAllyReviveSeekRange;
        public final ForgeConfigSpec.IntValue downedAllyReviveScanIntervalTicks;
        public final ForgeConfigSpec.DoubleValue downedFieldReviveAcquireRange;
        public final ForgeConfigSpec.IntValue downedFieldReviveTargetHurtCooldownTicks;

        // [combat]
        public final ForgeConfigSpec.BooleanValue rangedMaintainEyeContact;
        /**
         * The turn speeds are degrees per tick: the default 30 turns 180 degrees in 6 ticks.
         */
        public final ForgeConfigSpec.DoubleValue rangedLookYawSpeed;
        public final ForgeConfigSpec.DoubleValue rangedLookPitchSpeed;
        public final ForgeConfigSpec.BooleanValue predictiveAimingEnabled;
        public final ForgeConfigSpec.DoubleValue predictiveAimingBaseSpeed;
        public final ForgeConfigSpec.DoubleValue predictiveAimingInaccuracy;
        public final ForgeConfigSpec.BooleanValue lookAtAttackerEnabled;
        public final ForgeConfigSpec.IntValue lookAtAttackerWindowTicks;
        public final ForgeConfigSpec.DoubleValue lookAtAttackerMaxRange;
        public final ForgeConfigSpec.BooleanValue enableMalice;
        public final ForgeConfigSpec.DoubleValue maliceEnemyRadius;
        public final ForgeConfigSpec.DoubleValue maliceEnemyWeight;
        /**
         * The two list entries are typed as List<? extends String>, matching the instanceof String
         * element check passed to defineList.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> directFireBlockingBlocks;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> directFireBlockingBlockTags;

        // [cover]
        public final ForgeConfigSpec.IntValue coverSamplesPerTick;
        public final ForgeConfigSpec.DoubleValue fleeCoverSearchRadius;
        public final ForgeConfigSpec.IntValue fleeCoverMinBlockingHeight;
        public final ForgeConfigSpec.IntValue fleeCoverMaxSamples;

        // [gun]
        public final ForgeConfigSpec.BooleanValue gunUnderFireEnabled;
        public final ForgeConfigSpec.IntValue gunUnderFireWindowTicks;
        /**
         * The three gun trigger windows are tick counts capped at 1200 and default to 40, 40 and
         * 30.
         */
        public final ForgeConfigSpec.IntValue gunNoLosThresholdTicks;
        public final ForgeConfigSpec.IntValue gunEnemySeesMeThresholdTicks;
        public final ForgeConfigSpec.DoubleValue gunSkirmishNavSpeed;
        public final ForgeConfigSpec.IntValue gunSkirmishCoverDurationTicks;
        public final ForgeConfigSpec.IntValue gunSkirmishSideDurationTicks;
        /**
         * The strafe interval is the only gun timing whose lower bound is above 0, at 6 ticks.
         */
        public final ForgeConfigSpec.IntValue gunStrafeToggleInterval;
        public final ForgeConfigSpec.DoubleValue gunStrafeForwardPush;
        public final ForgeConfigSpec.DoubleValue gunStrafeSidewaysPush;
        public final ForgeConfigSpec.BooleanValue gunFeintEnabled;
        /**
         * Soft and hard feints each have a tick range and two scales; the caps bound the resulting
         * pushes.
         */
        public final ForgeConfigSpec.IntValue gunFeintSoftTicksMin;
        public final ForgeConfigSpec.IntValue gunFeintSoftTicksMax;
        public final ForgeConfigSpec.IntValue gunFeintHardTicksMin;
        public final ForgeConfigSpec.IntValue gunFeintHardTicksMax;
        public final ForgeConfigSpec.DoubleValue gunFeintSoftSideScale;
        public final ForgeConfigSpec.DoubleValue gunFeintSoftForwardScale;
        public final ForgeConfigSpec.DoubleValue gunFeintHardSideScale;
        public final ForgeConfigSpec.DoubleValue gunFeintHardForwardScale;
        public final ForgeConfigSpec.DoubleValue gunFeintSideCap;
        public final ForgeConfigSpec.DoubleValue gunFeintHardForwardCap;
        /**
         * Tactical slide entries: an enable flag, a chance, timing, start and end speeds, impulse,
         * friction and grace ticks.
         */
        public final ForgeConfigSpec.BooleanValue gunTacticalSlideEnabled;
        public final ForgeConfigSpec.DoubleValue gunTacticalSlideChance;
        public final ForgeConfigSpec.IntValue gunTacticalSlideDuration;
        public final ForgeConfigSpec.IntValue gunTacticalSlideInterval;
        public final ForgeConfigSpec.DoubleValue gunTacticalSlideSpeedStart;
        public final ForgeConfigSpec.DoubleValue gunTacticalSlideSpeedEnd;
        public final ForgeConfigSpec.DoubleValue gunSlideImpulse;
        public final ForgeConfigSpec.DoubleValue gunSlideFriction;
        public final ForgeConfigSpec.IntValue gunSlideGraceTicks;
        /**
         * The bunny hop block defaults to disabled, and all three of its chances also default to
         * 0.0.
         */
        public final ForgeConfigSpec.BooleanValue gunBhopEnabled;
        public final ForgeConfigSpec.DoubleValue gunBhopStartChance;
        public final ForgeConfigSpec.DoubleValue gunBhopChanceBeforeSlide;
        public final ForgeConfigSpec.DoubleValue gunBhopChanceAfterSlide;
        public final ForgeConfigSpec.IntValue gunBhopWindowTicks;
        public final ForgeConfigSpec.IntValue gunBhopCooldownTicks;
        public final ForgeConfigSpec.IntValue gunBhopJumpCooldownTicks;
        public final ForgeConfigSpec.IntValue gunBhopCrouchTicksOnLand;
        public final ForgeConfigSpec.DoubleValue gunBhopJumpY;
        public final ForgeConfigSpec.DoubleValue gunBhopMaxHorizontalSpeed;
        public final ForgeConfigSpec.DoubleValue gunBhopAirStrafeScale;

        // [tacz]
        public final ForgeConfigSpec.BooleanValue taczGunTacticsEnabled;
        public final ForgeConfigSpec.IntValue taczGunTacticsRefreshIntervalTicks;
        public final ForgeConfigSpec.IntValue taczGunTacticsDebugLogIntervalTicks;
        /**
         * rpm_min and rpm_max mark the two ends of the fire rate scale; the slow and fast scales
         * below belong to those ends.
         */
        public final ForgeConfigSpec.IntValue taczGunTacticsRpmMin;
        public final ForgeConfigSpec.IntValue taczGunTacticsRpmMax;
        public final ForgeConfigSpec.DoubleValue taczGunTacticsStrafeScaleMin;
        public final ForgeConfigSpec.DoubleValue taczGunTacticsStrafeScaleMax;
        public final ForgeConfigSpec.DoubleValue taczGunTacticsToggleIntervalScaleSlow;
        public final ForgeConfigSpec.DoubleValue taczGunTacticsToggleIntervalScaleFast;
        public final ForgeConfigSpec.DoubleValue taczGunTacticsSkirmishDurationScaleSlow;
        public final ForgeConfigSpec.DoubleValue taczGunTacticsSkirmishDurationScaleFast;
        public final ForgeConfigSpec.BooleanValue taczGunPreferredRangeEnabled;
        public final ForgeConfigSpec.BooleanValue taczGunPreferredRangeRequireDetectionRange;
        public final ForgeConfigSpec.DoubleValue taczGunPreferredRangeAbsMin;
        public final ForgeConfigSpec.DoubleValue taczGunPreferredRangeAbsMax;
        /**
         * Each weapon class has a min and a max fraction in 0 to 1; the pairs are not checked
         * against each other.
         */
        public final ForgeConfigSpec.DoubleValue taczGunRangeShotgunMinFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeShotgunMaxFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeSmgMinFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeSmgMaxFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangePistolMinFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangePistolMaxFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeRifleMinFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeRifleMaxFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeMgMinFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeMgMaxFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeSniperMinFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeSniperMaxFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeRpgMinFrac;
        public final ForgeConfigSpec.DoubleValue taczGunRangeRpgMaxFrac;
        public final ForgeConfigSpec.BooleanValue taczGunPreferSkirmishWhenCantShoot;
        /**
         * The bolting resync and the blocked-shoot resync each have an enable flag, a stuck
         * threshold and a request interval.
         */
        public final ForgeConfigSpec.BooleanValue taczBoltingResyncEnabled;
        public final ForgeConfigSpec.IntValue taczBoltingResyncStuckTicks;
        public final ForgeConfigSpec.IntValue taczBoltingResyncRequestIntervalTicks;
        public final ForgeConfigSpec.BooleanValue taczBlockedShootResyncEnabled;
        public final ForgeConfigSpec.IntValue taczBlockedShootResyncStuckTicks;
        public final ForgeConfigSpec.IntValue taczBlockedShootResyncRequestIntervalTicks;

        // [movement]
        public final ForgeConfigSpec.BooleanValue enableSprintifyIntegration;
        public final ForgeConfigSpec.BooleanValue sprintifyApplyStepHeight;
        public final ForgeConfigSpec.BooleanValue hyperslideSeparateCrawlKey;
        public final ForgeConfigSpec.BooleanValue hyperslideCompatDebug;
        /**
         * The climb entries come in pairs: a height limit with a cooldown, and speed nudges with
         * rotation tick bounds.
         */
        public final ForgeConfigSpec.BooleanValue strategicClimbEnabled;
        public final ForgeConfigSpec.DoubleValue strategicClimbMaxBlocks;
        public final ForgeConfigSpec.IntValue strategicClimbCooldownTicks;
        public final ForgeConfigSpec.DoubleValue climbMaxSpeed;
        public final ForgeConfigSpec.DoubleValue climbNudgeUpward;
        public final ForgeConfigSpec.DoubleValue climbNudgeForward;
        public final ForgeConfigSpec.IntValue climbRotationTicksMin;
        public final ForgeConfigSpec.IntValue climbRotationTicksMax;
        public final ForgeConfigSpec.BooleanValue climbDebugLogging;
        /**
         * Gap jump limits in whole blocks: horizontal and upward limits cap at 16, downward at 64.
         */
        public final ForgeConfigSpec.BooleanValue gapJumpEnabled;
        public final ForgeConfigSpec.IntValue gapJumpMaxHorizontalDistance;
        public final ForgeConfigSpec.IntValue gapJumpMaxVerticalUp;
        public final ForgeConfigSpec.IntValue gapJumpMaxVerticalDown;
        public final ForgeConfigSpec.IntValue gapJumpCooldownTicks;
        public final ForgeConfigSpec.IntValue gapScanRange;
        public final ForgeConfigSpec.BooleanValue gapJumpDebugLogging;
        public final ForgeConfigSpec.IntValue windowScanRange;
        public final ForgeConfigSpec.BooleanValue sensorDebugLogging;
        /**
         * Vault settings: the enable flag, the cooldown and the forward speed.
         */
        public final ForgeConfigSpec.BooleanValue enableVaultAbility;
        public final ForgeConfigSpec.IntValue vaultCooldownTicks;
        public final ForgeConfigSpec.DoubleValue vaultForwardSpeed;

        // [navigation]
        public final ForgeConfigSpec.BooleanValue intentPathfindingEnabled;
        public final ForgeConfigSpec.BooleanValue intentFallbackToGroundAStar;
        public final ForgeConfigSpec.IntValue intentStuckTickThreshold;
        public final ForgeConfigSpec.IntValue intentCooldownTicks;
        public final ForgeConfigSpec.BooleanValue intentNavEnabled;
        public final ForgeConfigSpec.BooleanValue intentNavLearnMode;
        public final ForgeConfigSpec.IntValue intentNavLosThresholdTicks;
        public final ForgeConfigSpec.DoubleValue intentNavMaxDistance;
        public final ForgeConfigSpec.IntValue intentNavTimeoutTicks;
        /**
         * The only navigation distance with a lower bound above 0: at least 4 blocks.
         */
        public final ForgeConfigSpec.DoubleValue longDistanceThreshold;
        public final ForgeConfigSpec.DoubleValue openTerrainMinRayDistance;
        public final ForgeConfigSpec.DoubleValue terrainVarianceThreshold;
        public final ForgeConfigSpec.BooleanValue jpsDebugLogging;
        public final ForgeConfigSpec.DoubleValue borderRunSpeedMultiplier;
        public final ForgeConfigSpec.DoubleValue suddenDeathBorderThreshold;

        // [hud]
        public final ForgeConfigSpec.ConfigValue<String> hudPosition;
        public final ForgeConfigSpec.ConfigValue<String> hudOverlayAnchor;
        public final ForgeConfigSpec.BooleanValue hudUseRelativePosition;
        public final ForgeConfigSpec.DoubleValue hudRelativeX;
        public final ForgeConfigSpec.DoubleValue hudRelativeY;
        /**
         * Pixel sizes of the HUD panel; the defaults fit a 16-pixel head into a 24-pixel entry.
         */
        public final ForgeConfigSpec.IntValue hudPanelWidth;
        public final ForgeConfigSpec.IntValue hudPadding;
        public final ForgeConfigSpec.IntValue hudEntryHeight;
        public final ForgeConfigSpec.IntValue hudHeadSize;
        public final ForgeConfigSpec.IntValue hudHealthBarWidth;
        public final ForgeConfigSpec.IntValue hudHealthBarHeight;
        public final ForgeConfigSpec.BooleanValue hudShowHeader;
        public final ForgeConfigSpec.BooleanValue hudShowHealthPercentage;
        public final ForgeConfigSpec.BooleanValue hudShowTaskDisplay;
        public final ForgeConfigSpec.BooleanValue hudShowSelfInfo;
        public final ForgeConfigSpec.BooleanValue hudShowTeamInfo;
        public final ForgeConfigSpec.BooleanValue hudShowShieldBar;
        public final ForgeConfigSpec.ConfigValue<String> hudShieldBarPlacement;
        public final ForgeConfigSpec.IntValue hudShieldBarOffsetX;
        public final ForgeConfigSpec.IntValue hudShieldBarOffsetY;
        /**
         * Icon strings are given as escaped literals and accept any text.
         */
        public final ForgeConfigSpec.ConfigValue<String> hudCrownIcon;
        public final ForgeConfigSpec.ConfigValue<String> hudEyeIcon;
        public final ForgeConfigSpec.ConfigValue<String> hudMemberIcon;
        /**
         * Damage feedback timing in ticks: a step interval, a hold time and a catch-up time.
         */
        public final ForgeConfigSpec.IntValue hudDamageFeedbackIntervalTicks;
        public final ForgeConfigSpec.IntValue hudDamageFeedbackHoldTicks;
        public final ForgeConfigSpec.IntValue hudDamageFeedbackCatchupTicks;

        // [overlay]
        public final ForgeConfigSpec.ConfigValue<String> teamInfoOverlayMode;
        public final ForgeConfigSpec.DoubleValue teamInfoOverlayRange;
        public final ForgeConfigSpec.BooleanValue overlayInfoEnabled;
        public final ForgeConfigSpec.BooleanValue overlayInfoShowHealth;
        public final ForgeConfigSpec.BooleanValue overlayInfoShowEnemyHealth;
        public final ForgeConfigSpec.BooleanValue overlayInfoHealthOnDamageOnly;
        public final ForgeConfigSpec.IntValue overlayInfoHealthDisplayDurationTicks;
        public final ForgeConfigSpec.BooleanValue overlayInfoShowShieldBar;
        public final ForgeConfigSpec.BooleanValue overlayInfoShowDistance;
        public final ForgeConfigSpec.IntValue overlayInfoMaxDistance;
        /**
         * Colour entries are ints with the full signed range, because ARGB values with alpha 0x80
         * or above are negative as Java ints.
         */
        public final ForgeConfigSpec.IntValue overlayInfoDistanceColor;
        public final ForgeConfigSpec.DoubleValue overlayInfoDistanceScale;
        public final ForgeConfigSpec.BooleanValue overlayInfoHideDeserterDistance;
        public final ForgeConfigSpec.BooleanValue overlayInfoHideWhenInvisible;
        public final ForgeConfigSpec.BooleanValue overlayInfoHideWhenOccluded;
        public final ForgeConfigSpec.IntValue overlayInfoOcclusionCheckIntervalTicks;
        public final ForgeConfigSpec.DoubleValue overlayInfoHealthBarWidth;
        public final ForgeConfigSpec.DoubleValue overlayInfoHealthBarHeight;
        /**
         * Min and max scale are separate entries; the defaults, 0.0125 and 0.0375, are half and
         * one and a half times the 0.025 given for a name tag.
         */
        public final ForgeConfigSpec.DoubleValue overlayInfoHealthBarMinScale;
        public final ForgeConfigSpec.DoubleValue overlayInfoHealthBarMaxScale;
        public final ForgeConfigSpec.BooleanValue overlayInfoHealthBarFrameEnabled;
        public final ForgeConfigSpec.IntValue overlayInfoHealthBarFrameColor;
        public final ForgeConfigSpec.IntValue overlayInfoHealthBarBorderColor;
        public final ForgeConfigSpec.IntValue overlayInfoEnemyHealthBarColor;
        public final ForgeConfigSpec.BooleanValue overlaySyncNameColor;
        /**
         * Marker entries for allies and deserters; the deserter size and scale use 0 to mean the
         * normal values.
         */
        public final ForgeConfigSpec.BooleanValue allyMarkerEnabled;
        public final ForgeConfigSpec.ConfigValue<String> allyMarkerShape;
        public final ForgeConfigSpec.DoubleValue allyMarkerSize;
        public final ForgeConfigSpec.DoubleValue allyMarkerHeightOffset;
        public final ForgeConfigSpec.DoubleValue allyMarkerNameScale;
        public final ForgeConfigSpec.IntValue allyMarkerColor;
        public final ForgeConfigSpec.IntValue allyMarkerDeserterColor;
        public final ForgeConfigSpec.DoubleValue allyMarkerDeserterRange;
        public final ForgeConfigSpec.DoubleValue deserterMarkerSize;
        public final ForgeConfigSpec.DoubleValue deserterMarkerNameScale;
        public final ForgeConfigSpec.BooleanValue longDistanceMarkersEnabled;
        public final ForgeConfigSpec.IntValue longDistanceSyncIntervalTicks;

        // [offscreen]
        public final ForgeConfigSpec.BooleanValue offscreenOptimizationEnabled;
        public final ForgeConfigSpec.IntValue offscreenOptimizationMarginBlocks;
        public final ForgeConfigSpec.DoubleValue offscreenTpsHysteresisTps;
        public final ForgeConfigSpec.DoubleValue offscreenTpsTier1MaxTps;
        /**
         * Tier boosts accept negative values, from -1024 blocks and -64 chunks, so a tier can
         * shrink the margin or the view distance as well as widen it.
         */
        public final ForgeConfigSpec.IntValue offscreenTpsTier1MarginBoostBlocks;
        public final ForgeConfigSpec.IntValue offscreenTpsTier1ViewBoostChunks;
        public final ForgeConfigSpec.DoubleValue offscreenTpsTier2MaxTps;
        public final ForgeConfigSpec.IntValue offscreenTpsTier2MarginBoostBlocks;
        public final ForgeConfigSpec.IntValue offscreenTpsTier2ViewBoostChunks;
        public final ForgeConfigSpec.DoubleValue offscreenTpsTier3MaxTps;
        public final ForgeConfigSpec.IntValue offscreenTpsTier3MarginBoostBlocks;
        public final ForgeConfigSpec.IntValue offscreenTpsTier3ViewBoostChunks;
        public final ForgeConfigSpec.DoubleValue offscreenTpsTier4MaxTps;
        public final ForgeConfigSpec.IntValue offscreenTpsTier4MarginBoostBlocks;
        public final ForgeConfigSpec.IntValue offscreenTpsTier4ViewBoostChunks;
        public final ForgeConfigSpec.DoubleValue offscreenTpsTier5MaxTps;
        public final ForgeConfigSpec.IntValue offscreenTpsTier5MarginBoostBlocks;
        public final ForgeConfigSpec.IntValue offscreenTpsTier5ViewBoostChunks;

        // [perf]
        public final ForgeConfigSpec.BooleanValue perfEnabled;
        public final ForgeConfigSpec.BooleanValue perfUseQuantifiedProvider;
        public final ForgeConfigSpec.BooleanValue perfTickEntityCacheEnabled;
        public final ForgeConfigSpec.BooleanValue perfTickEnemyCacheEnabled;
        public final ForgeConfigSpec.IntValue perfTickEnemyCacheMaxEntries;
        public final ForgeConfigSpec.BooleanValue perfCoverCacheEnabled;
        public final ForgeConfigSpec.IntValue perfCoverCacheTtlTicks;
        public final ForgeConfigSpec.IntValue perfCoverCacheMaxEntries;
        public final ForgeConfigSpec.IntValue perfCoverThreatBucketBlocks;
        public final ForgeConfigSpec.BooleanValue perfUuidDimensionCacheEnabled;
        public final ForgeConfigSpec.IntValue perfUuidDimensionCacheTtlTicks;
        public final ForgeConfigSpec.IntValue perfUuidDimensionCacheMaxEntries;
        public final ForgeConfigSpec.BooleanValue perfExpensiveAiBudgetEnabled;
        public final ForgeConfigSpec.IntValue perfExpensiveAiBudgetPerTeamPerTick;
        /**
         * The async entries default to off; with 0 threads the worker count is described as
         * automatic.
         */
        public final ForgeConfigSpec.BooleanValue perfAsyncExecutionEnabled;
        public final ForgeConfigSpec.BooleanValue perfAsyncUseQuantifiedExecutor;
        public final ForgeConfigSpec.IntValue perfAsyncWorkerThreads;
        public final ForgeConfigSpec.IntValue perfAsyncQueueLimit;
        public final ForgeConfigSpec.BooleanValue perfAsyncNavGraphBuildEnabled;
        public final ForgeConfigSpec.IntValue perfAsyncNavGraphMinChunks;

        // [cortex]
        public final ForgeConfigSpec.BooleanValue enableTacticalCortex;
        public final ForgeConfigSpec.IntValue tacticalCortexTickInterval;
        public final ForgeConfigSpec.DoubleValue tacticalCortexAlpha;
        public final ForgeConfigSpec.DoubleValue tacticalCortexGamma;
        public final ForgeConfigSpec.DoubleValue tacticalCortexEpsilon;
        public final ForgeConfigSpec.DoubleValue tacticalCortexMinEpsilon;
        public final ForgeConfigSpec.DoubleValue tacticalCortexEpsilonDecay;
        public final ForgeConfigSpec.BooleanValue dashboardEnabled;
        public final ForgeConfigSpec.IntValue tacticalCortexDashboardPort;
        public final ForgeConfigSpec.BooleanValue cortexEnemyReloadAwareness;
        public final ForgeConfigSpec.DoubleValue cortexEnemyReloadRushBias;
        public final ForgeConfigSpec.IntValue enemyReloadCacheTtlTicks;
        /**
         * Reward and penalty terms share the range -1e6 to 1e6, so the sign of each is set only by
         * its default, not by the spec.
         */
        public final ForgeConfigSpec.DoubleValue cortexRewardHighGround;
        public final ForgeConfigSpec.DoubleValue cortexPenaltyEnemyLooking;
        public final ForgeConfigSpec.DoubleValue cortexRewardShieldBreak;
        public final ForgeConfigSpec.DoubleValue cortexPenaltyHealthLostMult;
        public final ForgeConfigSpec.DoubleValue cortexRewardReviveSuccess;
        public final ForgeConfigSpec.DoubleValue cortexRewardReviveProgress;
        public final ForgeConfigSpec.DoubleValue cortexPenaltyReviveFalse;
        public final ForgeConfigSpec.DoubleValue cortexRewardWeaponMatch;
        public final ForgeConfigSpec.DoubleValue cortexPenaltyWeaponMismatch;
        public final ForgeConfigSpec.DoubleValue cortexRewardRangeFallback;
        public final ForgeConfigSpec.DoubleValue cortexRewardFloorClip;
        public final ForgeConfigSpec.DoubleValue cortexPenaltyTimePressure;
        public final ForgeConfigSpec.DoubleValue cortexRewardDamageDealt;

        // [training]
        public final ForgeConfigSpec.BooleanValue trainingRuntimeEnabled;
        public final ForgeConfigSpec.BooleanValue trainingFrozen;
        public final ForgeConfigSpec.IntValue trainingMaxActiveArenas;
        public final ForgeConfigSpec.IntValue trainingArenaGridSpacing;
        public final ForgeConfigSpec.BooleanValue trainingStrictStructureReset;
        public final ForgeConfigSpec.IntValue trainingEpisodeApplyBudgetPerTick;
        public final ForgeConfigSpec.DoubleValue trainingEpsilonStart;
        public final ForgeConfigSpec.DoubleValue trainingMinEpsilon;
        public final ForgeConfigSpec.DoubleValue trainingEpsilonDecay;
        public final ForgeConfigSpec.DoubleValue trainingTerminalKillReward;
        public final ForgeConfigSpec.DoubleValue trainingTerminalDeathPenalty;
        public final ForgeConfigSpec.IntValue mobArenaHealthAmount;
        public final ForgeConfigSpec.IntValue mobArenaShieldAmount;

        // [player_arena]
        public final ForgeConfigSpec.BooleanValue playerArenaEnabled;
        public final ForgeConfigSpec.IntValue playerArenaHealthAmount;
        public final ForgeConfigSpec.IntValue playerArenaShieldAmount;
        public final ForgeConfigSpec.BooleanValue playerArenaEnableBatteryShield;
        public final ForgeConfigSpec.BooleanValue playerArenaClearInventory;
        public final ForgeConfigSpec.IntValue playerArenaAmmoCount;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> playerArenaGunLoadouts;
        public final ForgeConfigSpec.BooleanValue playerArenaAutoRejoin;
        public final ForgeConfigSpec.BooleanValue playerArenaAutoSelfPlay;

        // [player_demo]
        public final ForgeConfigSpec.BooleanValue playerDemoEnabled;
        public final ForgeConfigSpec.IntValue playerDemoInferenceIntervalTicks;
        public final ForgeConfigSpec.IntValue playerDemoInferenceWindowTicks;
        public final ForgeConfigSpec.DoubleValue playerDemoWalkThreshold;
        public final ForgeConfigSpec.DoubleValue playerDemoRunThreshold;
        public final ForgeConfigSpec.DoubleValue playerDemoWinWeight;
        public final ForgeConfigSpec.DoubleValue playerDemoTimeoutWeight;
        public final ForgeConfigSpec.DoubleValue playerDemoDeathWeight;
        public final ForgeConfigSpec.DoubleValue playerDemoGlobalScale;
        public final ForgeConfigSpec.DoubleValue playerDemoBaseBonus;
        public final ForgeConfigSpec.DoubleValue playerDemoFrequencyThreshold;
        public final ForgeConfigSpec.DoubleValue playerDemoScopedMultiplier;
        public final ForgeConfigSpec.DoubleValue playerDemoGlobalMultiplier;
        public final ForgeConfigSpec.IntValue playerDemoMaxGlobalStates;
        public final ForgeConfigSpec.IntValue playerDemoMaxScenarios;
        public final ForgeConfigSpec.IntValue playerDemoMaxStatesPerScenario;
        public final ForgeConfigSpec.IntValue playerDemoAutosaveIntervalMinutes;
        public final ForgeConfigSpec.IntValue playerDemoPruneAgeDays;

        /**
         * Package-private: only TeamConfig's static block builds it with the shared builder, and
         * each push here is matched by a pop before the next table.
         */
        Common(ForgeConfigSpec.Builder builder) {
            // push opens the general table, so the keys below are stored as general.debug and so
            // on until the pop.
            builder.comment("Config file version, debug output and general team settings.").push("general");
            // A plain string with no validator; new files receive the default literal.
            configVersion = builder.comment("Config file version; older files are migrated to the current version on start.")
                    .define("config_version", "1.6.1");
            // Default false, so the extra diagnostics stay off unless the entry is set to true.
            debug = builder.comment("Log extra diagnostics for team AI, HUD and integrations.").define("debug", false);
            // Default true; this only stores the flag, and reading or writing the named NBT keys
            // happens in the code that checks it.
            persistViaNbt = builder.comment("Store team roles in entity NBT (tm_role / sat:role) so they survive reloads.")
                    .define("persist_via_nbt", true);
            // Default true; both the team colour and the glow come from wherever this flag is
            // read.
            useScoreboardGlowColor = builder.comment("Give each team a scoreboard colour so glowing outlines show the team colour.")
                    .define("use_scoreboard_glow_color", true);
            // Default false, so members of the same team cannot hurt each other unless this is
            // switched on.
            allowFriendlyFire = builder.comment("Allow members of the same team to damage each other.")
                    .define("allow_friendly_fire", false);
            // Default true; the exception for being attacked is stated in the comment, not
            // enforced by the spec.
            preventPassiveTargeting = builder.comment("Team mobs do not target entities that belong to no team unless attacked.")
                    .define("prevent_passive_targeting", true);
            // Closes the general table; leaving out a pop would nest every following table inside
            // the previous one.
            builder.pop();

            builder.comment("Team assignment, team size and roles.").push("teams");
            // Default true; setting it to false leaves team membership to commands and other
            // explicit assignment.
            automaticTeamAssignment = builder.comment("Put mobs into faction teams automatically when they join the world.")
                    .define("automatic_team_assignment", true);
            // Default 8 within 0 to 1000; 0 is the unlimited case, so readers must not treat it as
            // a cap of zero.
            maxTeamSize = builder.comment("Maximum members per team (0 = unlimited).")
                    .defineInRange("max_team_size", 8, 0, 1000);
            // The minimum is 1, so a command can always create at least one team; the default is
            // 16.
            maxTeamsPerCommand = builder.comment("Upper limit of teams one /teamassign command may create.")
                    .defineInRange("max_teams_per_command", 16, 1, 1000);
            // Default true, so a team with no leader or edge gets new ones picked automatically.
            autoAssignLeaderAndEdge = builder.comment("Pick a new leader and edge when they are missing, dead or despawned.")
                    .define("auto_assign_leader_and_edge", true);
            // Default 1, so by default only one member per team can hold the edge role; 0 means no
            // limit.
            edgeCapPerTeam = builder.comment("Maximum edges (scouts) per team (0 = unlimited).")
                    .defineInRange("edge_cap_per_team", 1, 0, 100);
            // Default true; with false, the comment's player-led behaviour is off.
            realLeaderMode = builder.comment("Players lead their team; edges run their full goal set and report to the leader.")
                    .define("real_leader_mode", true);
            // The default is an empty string, which lists nothing, so players join this faction
            // only when the entry names them.
            playerFaction = builder.comment("Comma-separated entity ids or #tags whose entities join the player faction (players only if listed).")
                    .define("player_faction", "");
            // Five ids plus one tag in a single comma-separated string; the leading # marks the
            // last entry as a tag rather than an id.
            undeadFaction = builder.comment("Comma-separated entity ids or #tags of the undead faction.")
                    .define("undead_faction", "minecraft:zombie,minecraft:husk,minecraft:drowned,minecraft:zombie_villager,#minecraft:skeletons");
            // A single tag entry, so membership follows whatever the tag contains in the loaded
            // game data.
            pillagerFaction = builder.comment("Comma-separated entity ids or #tags of the pillager faction.")
                    .define("pillager_faction", "#minecraft:raiders");
            // Two ids separated by a comma, with no tags.
            villagerFaction = builder.comment("Comma-separated entity ids or #tags of the villager faction.")
                    .define("villager_faction", "minecraft:villager,minecraft:iron_golem");
            // Six ids; any of them can be replaced with a #tag in the same string.
            netherFaction = builder.comment("Comma-separated entity ids or #tags of the nether faction.")
                    .define("nether_faction", "minecraft:piglin,minecraft:piglin_brute,minecraft:zombified_piglin,minecraft:hoglin,minecraft:blaze,minecraft:ghast");
            // Closes the teams table before the alliance table is opened.
            builder.pop();

            builder.comment("Alliances between teams.").push("alliance");
            // Default false, matching allow_friendly_fire in the general table.
            allianceFriendlyFire = builder.comment("Allow allied teams to damage each other.")
                    .define("alliance_friendly_fire", false);
            // Default 50 within 0 to 100000; 0 would let any leader join or form an alliance.
            alliancePrestigeToJoin = builder.comment("Prestige a leader needs to form or join an alliance (new players start at 100).")
                    .defineInRange("alliance_prestige_to_join", 50, 0, 100000);
            // Default 100, twice the joining threshold, so accusing needs more prestige than
            // joining with the defaults.
            alliancePrestigeToDetect = builder.comment("Prestige a leader needs to accuse another team of secret hostility.")
                    .defineInRange("alliance_prestige_to_detect", 100, 0, 100000);
            builder.pop();

            builder.comment("Which team directives (orders) may be issued, and shared order settings.").push("directives");
            // Default true; with this off, none of the per-directive switches below have any
            // effect on whether orders run.
            ordersEnabled = builder.comment("Master switch for team orders and order goals.")
                    .define("orders_enabled", true);
            // Each directive flag defaults to true, so every directive can be issued until its
            // flag is set to false.
            directiveRetreatEnabled = builder.comment("Allow the RETREAT directive.")
                    .define("directive_retreat_enabled", true);
            // Read by isDirectiveEnabled for the ONSLAUGHT case.
            directiveOnslaughtEnabled = builder.comment("Allow the ONSLAUGHT directive.")
                    .define("directive_onslaught_enabled", true);
            // Read by isDirectiveEnabled for the AMBUSH case.
            directiveAmbushEnabled = builder.comment("Allow the AMBUSH directive.")
                    .define("directive_ambush_enabled", true);
            // Read by isDirectiveEnabled for the MARCH case; the march table's own march_enabled
            // is a separate switch.
            directiveMarchEnabled = builder.comment("Allow the MARCH directive.")
                    .define("directive_march_enabled", true);
            // Read by isDirectiveEnabled for the SUPPRESSION case.
            directiveSuppressionEnabled = builder.comment("Allow the SUPPRESSION directive.")
                    .define("directive_suppression_enabled", true);
            // Read by isDirectiveEnabled for the PINCER case; pincer_enabled in the pincer table
            // is a separate switch.
            directivePincerEnabled = builder.comment("Allow the PINCER directive.")
                    .define("directive_pincer_enabled", true);
            // Read only through isLookoutDirectiveEnabled, not through the isDirectiveEnabled
            // switch.
            directiveLookoutEnabled = builder.comment("Allow the LOOKOUT directive.")
                    .define("directive_lookout_enabled", true);
            // Default 300 ticks, 15 seconds at 20 ticks per second; the minimum of 1 keeps
            // contacts alive for at least one tick.
            orderContactTtlTicks = builder.comment("Ticks a reported enemy contact stays valid for orders and exposure.")
                    .defineInRange("order_contact_ttl_ticks", 300, 1, 1000000);
            builder.pop();

            builder.comment("MARCH directive: following the leader in formation.").push("march");
            // Default true; it sits apart from directive_march_enabled, so both have to be on for
            // marches to be issued and run.
            marchEnabled = builder.comment("Enable the march goal.").define("march_enabled", true);
            // Default 6 blocks within 0 to 256.
            marchFollowRadius = builder.comment("Distance from the leader members try to keep while marching.")
                    .defineInRange("march_follow_radius", 6.0, 0.0, 256.0);
            // Default 1.3, the fastest of the march speeds, so members who fell behind close the
            // gap faster than the column advances at 1.0.
            marchCatchupSpeed = builder.comment("Move speed for members that fell behind.")
                    .defineInRange("march_catchup_speed", 1.3, 0.0, 10.0);
            // Default 1.0, the baseline that the catch-up (1.3) and band (1.1) speeds are set
            // above.
            marchForwardSpeed = builder.comment("Move speed while advancing.")
                    .defineInRange("march_forward_speed", 1.0, 0.0, 10.0);
            // Default 1.1, between the forward and catch-up speeds.
            marchBandSpeed = builder.comment("Move speed while keeping inside the formation band.")
                    .defineInRange("march_band_speed", 1.1, 0.0, 10.0);
            // Default 1.0, equal to the forward speed.
            marchFollowLeaderSpeed = builder.comment("Move speed when following the leader directly.")
                    .defineInRange("march_follow_leader_speed", 1.0, 0.0, 10.0);
            // Default 10 ticks, two updates per second; the minimum of 1 keeps the interval
            // positive.
            marchUpdateInterval = builder.comment("Ticks between march path updates.")
                    .defineInRange("march_update_interval", 10, 1, 1200);
            // Default 12 blocks, twice the 6-block follow radius, so a target can pull members out
            // of formation before they reach the band.
            marchEngageRadius = builder.comment("Members break formation to fight targets within this distance.")
                    .defineInRange("march_engage_radius", 12.0, 0.0, 256.0);
            // Default false; with true, march keeps running under the low-TPS gating described in
            // its comment.
            marchBypassesDirectiveTpsGating = builder.comment("March keeps running when low TPS disables other directive goals.")
                    .define("march_bypasses_directive_tps_gating", false);
            // Closes the march table.
            builder.pop();

            builder.comment("ONSLAUGHT directive: all-out attack.").push("onslaught");
            // Default 1.2, faster than the march forward speed of 1.0.
            onslaughtMoveSpeed = builder.comment("Move speed while attacking.")
                    .defineInRange("onslaught_move_speed", 1.2, 0.0, 10.0);
            // Default 32 blocks within 0 to 512.
            onslaughtEngageDistance = builder.comment("Distance within which members engage the onslaught target.")
                    .defineInRange("onslaught_engage_distance", 32.0, 0.0, 512.0);
            // Default 0.0, which turns this trigger off; as a health fraction, 0.25 would fire
            // once the target is down to a quarter of its health.
            onslaughtExecuteHpFraction = builder.comment("Start an onslaught when the target's health fraction drops to this (0 = off).")
                    .defineInRange("onslaught_execute_hp_fraction", 0.0, 0.0, 1.0);
            // Default 0 ticks, so a lost target is forgotten at once unless this is raised.
            onslaughtRememberTargetTicks = builder.comment("Ticks the team remembers a lost onslaught target (0 = forget at once).")
                    .defineInRange("onslaught_remember_target_ticks", 0, 0, 1000000);
            // Default 0, so the leader may switch to onslaught as soon as the target is lost.
            onslaughtRequireLostTargetTicks = builder.comment("Ticks a target must be lost before the leader may switch to onslaught (0 = no wait).")
                    .defineInRange("onslaught_require_lost_target_ticks", 0, 0, 1000000);
            // Closes the onslaught table.
            builder.pop();

            builder.comment("RETREAT directive.").push("retreat");
            // Default 1.25, slightly above the onslaught speed of 1.2.
            retreatMoveSpeed = builder.comment("Move speed while retreating.")
                    .defineInRange("retreat_move_speed", 1.25, 0.0, 10.0);
            // Default 16 blocks within 0 to 512.
            retreatMinimumPerimeter = builder.comment("Minimum distance from the threat a retreat aims for.")
                    .defineInRange("retreat_minimum_perimeter", 16.0, 0.0, 512.0);
            // Default 1.2, the same as sa_flee_from_unseen_speed.
            fallbackFleeSpeed = builder.comment("Speed of the fallback flee goal when attacked by an unseen enemy.")
                    .defineInRange("fallback_flee_speed", 1.2, 0.0, 10.0);
            // Closes the retreat table.
            builder.pop();

            builder.comment("PINCER directive: flanking a focus target.").push("pincer");
            // Default true; this table's switch is independent of directive_pincer_enabled.
            pincerEnabled = builder.comment("Enable pincer attacks.").define("pincer_enabled", true);
            // Default 60 degrees within 0 to 180; at 0 both flanks would lie on the line to the
            // target.
            pincerFlankAngleDegrees = builder.comment("Angle of the flanking positions from the line to the target, in degrees.")
                    .defineInRange("pincer_flank_angle_degrees", 60.0, 0.0, 180.0);
            // Default 10 blocks, half the 20-block hold radius, so the flanks close in tighter
            // than the middle holds.
            pincerRingRadiusBlocks = builder.comment("Radius of the ring the flanks move to around the target.")
                    .defineInRange("pincer_ring_radius_blocks", 10.0, 0.0, 256.0);
            // Default 20 blocks.
            pincerHoldRadiusBlocks = builder.comment("Radius within which the middle holds while the flanks move.")
                    .defineInRange("pincer_hold_radius_blocks", 20.0, 0.0, 256.0);
            // Default 1.15.
            pincerSpeed = builder.comment("Move speed of flanking members.")
                    .defineInRange("pincer_speed", 1.15, 0.0, 10.0);
            // Default 200 ticks, 10 seconds at 20 ticks per second; 0 issues at once.
            pincerActivateAfterTicks = builder.comment("Ticks a focus target must persist before the leader issues a pincer (0 = at once).")
                    .defineInRange("pincer_activate_after_ticks", 200, 0, 1000000);
            // Default 50 ticks; the minimum of 1 keeps the interval positive.
            pincerSampleIntervalTicks = builder.comment("Ticks between pincer candidate samples.")
                    .defineInRange("pincer_sample_interval_ticks", 50, 1, 1000000);
            // Default 600 ticks, 30 seconds, three times the 200-tick activation delay.
            pincerTtlTicks = builder.comment("Ticks a pincer order lasts.")
                    .defineInRange("pincer_ttl_ticks", 600, 1, 1000000);
            // Default 0, so a new pincer may start right after one ends.
            pincerCooldownTicks = builder.comment("Ticks before a team may start another pincer.")
                    .defineInRange("pincer_cooldown_ticks", 0, 0, 1000000);
            // Default 28 blocks, beyond the 20-block hold radius; 0 disables the abort.
            pincerAbortDriftRadiusBlocks = builder.comment("Abort the pincer when the target drifts this far from its anchor (0 = never).")
                    .defineInRange("pincer_abort_drift_radius_blocks", 28.0, 0.0, 512.0);
            // Closes the pincer table.
            builder.pop();

            builder.comment("SUPPRESSION directive: covering fire.").push("suppression");
            // Default 48 blocks within 0 to 512.
            suppressionMaxRange = builder.comment("Maximum range for suppressive fire.")
                    .defineInRange("suppression_max_range", 48.0, 0.0, 512.0);
            // Default 20 ticks; with the 40-tick hold, the first wave ends 60 ticks after the
            // order starts.
            suppressionWaveInitialDelay = builder.comment("Ticks before the first suppression wave.")
                    .defineInRange("suppression_wave_initial_delay", 20, 0, 1200);
            // Default 40 ticks.
            suppressionWaveHold = builder.comment("Ticks a suppression wave holds fire on the zone.")
                    .defineInRange("suppression_wave_hold", 40, 0, 1200);
            // Default 5 ticks: in a 40-tick hold, peeking stops 35 ticks into the wave.
            suppressionPeekStopMargin = builder.comment("Ticks before the end of a wave at which shooters stop peeking.")
                    .defineInRange("suppression_peek_stop_margin", 5, 0, 1200);
            // Default 18 ticks; the range starts at 0, so the minimum of 8 stated in the comment
            // is not part of the spec's range.
            suppressionPeekLead = builder.comment("Ticks a shooter peeks out of cover (at least 8).")
                    .defineInRange("suppression_peek_lead", 18, 0, 1200);
            // Default 60 ticks, three seconds.
            suppressionFocusLostToSuppressionDelayTicks = builder.comment("Ticks after losing the focus target before switching to suppression.")
                    .defineInRange("suppression_focus_lost_to_suppression_delay_ticks", 60, 0, 1000000);
            // Closes the suppression table.
            builder.pop();

            builder.comment("AMBUSH directive and guerrilla tactics.").push("ambush");
            // Default 16 blocks, the same as flee_cover_search_radius in the cover table.
            ambushCoverSearchRadius = builder.comment("Radius searched for ambush cover.")
                    .defineInRange("ambush_cover_search_radius", 16.0, 0.0, 128.0);
            // Default 2 blocks within 0 to 16.
            ambushMinBlockingHeight = builder.comment("Minimum cover height in blocks for an ambush spot.")
                    .defineInRange("ambush_min_blocking_height", 2, 0, 16);
            // Default 48 samples, the same as flee_cover_max_samples; the minimum of 1 always
            // allows one sample.
            ambushMaxSamples = builder.comment("Maximum candidate positions sampled for ambush cover.")
                    .defineInRange("ambush_max_samples", 48, 1, 4096);
            // Default 12 within 0 to 1000.
            ambushCoverQualityThreshold = builder.comment("Minimum cover score for an ambush spot.")
                    .defineInRange("ambush_cover_quality_threshold", 12, 0, 1000);
            // Default true.
            ambushMultiAngleCheck = builder.comment("Check that cover blocks line of sight from several angles.")
                    .define("ambush_multi_angle_check", true);
            // Default true.
            ambushPreferEnclosed = builder.comment("Prefer enclosed cover spots.")
                    .define("ambush_prefer_enclosed", true);
            // Default 24 blocks.
            ambushDetectionRange = builder.comment("Range at which ambushers detect and spring on enemies.")
                    .defineInRange("ambush_detection_range", 24.0, 0.0, 256.0);
            // Default 40 ticks; with a 80-tick maximum, attacks last 2 to 4 seconds.
            guerrillaShootDurationMin = builder.comment("Minimum ticks a guerrilla attack lasts.")
                    .defineInRange("guerrilla_shoot_duration_min", 40, 0, 12000);
            // Default 80; nothing in the spec stops it from being set below the minimum.
            guerrillaShootDurationMax = builder.comment("Maximum ticks a guerrilla attack lasts.")
                    .defineInRange("guerrilla_shoot_duration_max", 80, 0, 12000);
            // Default 60 ticks.
            guerrillaHideDuration = builder.comment("Ticks guerrillas hide between attacks.")
                    .defineInRange("guerrilla_hide_duration", 60, 0, 12000);
            // Default 40 ticks.
            guerrillaEngageLostTargetGraceTicks = builder.comment("Ticks guerrillas keep engaging after losing sight of the target.")
                    .defineInRange("guerrilla_engage_lost_target_grace_ticks", 40, 0, 12000);
            // Default 6 blocks within 0 to 64.
            guerrillaMeleeHoldDistance = builder.comment("Distance melee guerrillas hold from the target while waiting.")
                    .defineInRange("guerrilla_melee_hold_distance", 6.0, 0.0, 64.0);
            // Default 0.2 on a 0 to 1 strength scale.
            trackingScentMinStrength = builder.comment("Minimum scent strength for tracking a hidden enemy.")
                    .defineInRange("tracking_scent_min_strength", 0.2, 0.0, 1.0);
            // Closes the ambush table.
            builder.pop();

            builder.comment("Locating enemy leaders from their directive and voice-chat signals.").push("triangulation");
            // Default false, so the whole table stays off until this is switched on.
            triangulationEnabled = builder.comment("Enable signal triangulation.")
                    .define("triangulation_enabled", false);
            // Default true.
            triangulationDetectDirective = builder.comment("Issuing a directive emits a signal.")
                    .define("triangulation_detect_directive", true);
            // Default false, so only directive signals count once triangulation is enabled.
            triangulationDetectVoiceChat = builder.comment("Voice chat emits a signal.")
                    .define("triangulation_detect_voice_chat", false);
            // Default 96 blocks, half again the 64-block voice range.
            triangulationDirectiveRange = builder.comment("Range at which a directive signal is picked up.")
                    .defineInRange("triangulation_directive_range", 96.0, 0.0, 1024.0);
            // Default 64 blocks.
            triangulationVoiceChatRange = builder.comment("Range at which a voice-chat signal is picked up.")
                    .defineInRange("triangulation_voice_chat_range", 64.0, 0.0, 1024.0);
            // Default 40 ticks; the 400-tick signal lifetime then spans 10 scans.
            triangulationScanIntervalTicks = builder.comment("Ticks between triangulation scans.")
                    .defineInRange("triangulation_scan_interval_ticks", 40, 1, 1000000);
            // Default 400 ticks, 20 seconds.
            triangulationSignalTtlTicks = builder.comment("Ticks a signal stays usable.")
                    .defineInRange("triangulation_signal_ttl_ticks", 400, 1, 1000000);
            // Default 8 blocks; with the 24-block maximum the ring spans 8 to 24 blocks, but the
            // two bounds are not checked against each other.
            triangulationRingMinBlocks = builder.comment("Minimum radius of the search ring around a signal.")
                    .defineInRange("triangulation_ring_min_blocks", 8.0, 0.0, 1024.0);
            // Default 24 blocks.
            triangulationRingMaxBlocks = builder.comment("Maximum radius of the search ring around a signal.")
                    .defineInRange("triangulation_ring_max_blocks", 24.0, 0.0, 1024.0);
            // Default 20 ticks, once a second.
            triangulationRepathIntervalTicks = builder.comment("Ticks between path updates of triangulating mobs.")
                    .defineInRange("triangulation_repath_interval_ticks", 20, 1, 1000000);
            // Default 1.15, the same as pincer_speed.
            triangulationMoveSpeed = builder.comment("Move speed of triangulating mobs.")
                    .defineInRange("triangulation_move_speed", 1.15, 0.0, 10.0);
            // A free string; the default tag name is matched literally wherever it is read.
            triangulationGrantTag = builder.comment("Entity tag that allows an entity to triangulate.")
                    .define("triangulation_grant_tag", "tm_triangulator");
            // Empty by default, which lists no tags.
            triangulationTeamTags = builder.comment("Comma-separated entity tags, one of which a triangulating entity must carry (empty = none).")
                    .define("triangulation_team_tags", "");
            // Closes the triangulation table.
            builder.pop();

            builder.comment("Team ping (shared target marking) system.").push("ping");
            // Default true.
            enableTeamPingSystem = builder.comment("Enable team pings.").define("enable_team_ping_system", true);
            // Default true.
            enablePingWheelIntegration = builder.comment("Accept pings from the Ping Wheel mod.")
                    .define("enable_ping_wheel_integration", true);
            // Default false, so any team member may ping.
            pingOnlyFromLeadersAndEdges = builder.comment("Only leaders and edges emit pings.")
                    .define("ping_only_from_leaders_and_edges", false);
            // Default true.
            pingFocusRequiresVisibility = builder.comment("A pinged focus target must be visible to be engaged.")
                    .define("ping_focus_requires_visibility", true);
            // Default 0 within 0 to 1000; 0 never disables, and 6 would turn pings off for teams
            // of six or more.
            pingDisableWhenTeamSizeAtLeast = builder.comment("Disable pings for teams of at least this size (0 = never).")
                    .defineInRange("ping_disable_when_team_size_at_least", 0, 0, 1000);
            // Default true.
            pingSmartSwitchEnabled = builder.comment("Switch to a newer ping when the current focus is lost.")
                    .define("ping_smart_switch_enabled", true);
            // Default 60 ticks, three seconds.
            pingSmartSwitchUnseenTicks = builder.comment("Ticks the focus must be unseen before smart switching.")
                    .defineInRange("ping_smart_switch_unseen_ticks", 60, 0, 1000000);
            // Default 200 ticks; a ping older than that is ignored for switching.
            pingSmartSwitchMaxAgeTicks = builder.comment("Maximum age in ticks of a ping considered for smart switching.")
                    .defineInRange("ping_smart_switch_max_age_ticks", 200, 0, 1000000);
            // Default 40 ticks between switches.
            pingSmartSwitchCooldownTicks = builder.comment("Ticks between smart switches.")
                    .defineInRange("ping_smart_switch_cooldown_ticks", 40, 0, 1000000);
            // Default false, so pings set by players are kept while switching.
            pingSmartSwitchAllowOverridePlayer = builder.comment("Smart switching may override a ping set by a player.")
                    .define("ping_smart_switch_allow_override_player", false);
            // Closes the ping table.
            builder.pop();

            builder.comment("Edge (scout) behaviour.").push("edge");
            // Default true.
            edgeReportEnabled = builder.comment("Edges report threats to their leader.")
                    .define("edge_report_enabled", true);
            // Default true.
            edgeScoutToSound = builder.comment("Edges scout toward sounds.").define("edge_scout_to_sound", true);
            // Default 3 blocks within 0 to 64.
            edgeReportArrivalRadius = builder.comment("Distance at which an edge counts as arrived at a report point.")
                    .defineInRange("edge_report_arrival_radius", 3.0, 0.0, 64.0);
            // Default 100 ticks, five seconds.
            edgeReportCooldownTicks = builder.comment("Ticks between edge reports.")
                    .defineInRange("edge_report_cooldown_ticks", 100, 0, 1000000);
            // Default true.
            regroupEnabled = builder.comment("Edges help the team regroup.").define("regroup_enabled", true);
            // Default 1.1, the same as march_band_speed.
            coverageSupportSpeed = builder.comment("Move speed of edges giving coverage support.")
                    .defineInRange("coverage_support_speed", 1.1, 0.0, 10.0);
            // Closes the edge table.
            builder.pop();

            builder.comment("Sound Attract integration: detection and offscreen handling.").push("sound_attract");
            // Default true.
            lookAtSoundEnabled = builder.comment("Mobs look toward sounds they hear.")
                    .define("look_at_sound_enabled", true);
            // Default false.
            deserterDisableTeamGoals = builder.comment("Deserters lose their team goals.")
                    .define("deserter_disable_team_goals", false);
            // Default 1.2, equal to fallback_flee_speed.
            saFleeFromUnseenSpeed = builder.comment("Flee speed when hurt by an unseen attacker.")
                    .defineInRange("sa_flee_from_unseen_speed", 1.2, 0.0, 10.0);
            // Default 0.0, off; 4.0 would count any target within 4 blocks as in view.
            saFovCloseRangeBypassBlocks = builder.comment("Targets within this distance always count as inside the field of view (0 = off).")
                    .defineInRange("sa_fov_close_range_bypass_blocks", 0.0, 0.0, 64.0);
            // Default 0.0, off.
            saSelfDefenseCloseRangeBlocks = builder.comment("The last attacker within this distance always counts as seen (0 = off).")
                    .defineInRange("sa_self_defense_close_range_blocks", 0.0, 0.0, 64.0);
            // Default 0, so no sharing takes place with the default values.
            saSharedSeenCacheTtlTicks = builder.comment("Ticks a team-shared \"seen\" result stays valid (0 = no sharing).")
                    .defineInRange("sa_shared_seen_cache_ttl_ticks", 0, 0, 1000000);
            // Default 0.
            saSharedSeenMinTeamSize = builder.comment("Minimum team size for sharing \"seen\" results.")
                    .defineInRange("sa_shared_seen_min_team_size", 0, 0, 1000);
            // Default 0.
            saSharedSeenSampleCount = builder.comment("Team members sampled for shared \"seen\" results.")
                    .defineInRange("sa_shared_seen_sample_count", 0, 0, 1000);
            // Default 0.0 blocks.
            saSharedSeenShareRadiusBlocks = builder.comment("Radius within which \"seen\" results are shared.")
                    .defineInRange("sa_shared_seen_share_radius_blocks", 0.0, 0.0, 512.0);
            // Default false.
            saBypassOffscreen = builder.comment("Apply the TPS gating to all mobs, not only offscreen ones.")
                    .define("sa_bypass_offscreen", false);
            // Default 64 blocks.
            saOffscreenDistanceGateBlocks = builder.comment("Distance beyond which offscreen detection is gated.")
                    .defineInRange("sa_offscreen_distance_gate_blocks", 64.0, 0.0, 1024.0);
            // TPS thresholds range 0 to 20, the standard server tick rate; the default 0 leaves
            // this tier off.
            saOffscreenDistanceTierMaxTps = builder.comment("TPS at or below which the distance-gate tier applies (0 = off).")
                    .defineInRange("sa_offscreen_distance_tier_max_tps", 0.0, 0.0, 20.0);
            // Default 0.0, off.
            saOffscreenThrottleTierMaxTps = builder.comment("TPS at or below which the throttle tier applies (0 = off).")
                    .defineInRange("sa_offscreen_throttle_tier_max_tps", 0.0, 0.0, 20.0);
            // Default 0.0, off.
            saOffscreenFallbackTierMaxTps = builder.comment("TPS at or below which vanilla targeting is used (0 = off).")
                    .defineInRange("sa_offscreen_fallback_tier_max_tps", 0.0, 0.0, 20.0);
            // Default true.
            saOffscreenThrottleRequireTarget = builder.comment("Throttle only mobs that have a target.")
                    .define("sa_offscreen_throttle_require_target", true);
            // Default 0, off.
            saOffscreenSharedCacheTtlTicks = builder.comment("Ticks an offscreen shared detection result stays valid (0 = off).")
                    .defineInRange("sa_offscreen_shared_cache_ttl_ticks", 0, 0, 1000000);
            // Default 0 entries.
            saOffscreenSharedCacheMaxEntries = builder.comment("Maximum entries of the offscreen shared detection cache.")
                    .defineInRange("sa_offscreen_shared_cache_max_entries", 0, 0, 1000000);
            // Closes the sound_attract table.
            builder.pop();

            builder.comment("Downed state and revives.").push("downed");
            // Default true.
            downedEnabled = builder.comment("Enable the downed state instead of instant death.")
                    .define("downed_enabled", true);
            // Default true.
            downedDesertersDieInsteadOfDowned = builder.comment("Deserters die instead of going down.")
                    .define("downed_deserters_die_instead_of_downed", true);
            // Default 0, which selects the built-in health instead of a zero-health downed state.
            downedHpOverride = builder.comment("Health of a downed entity (0 = built-in value).")
                    .defineInRange("downed_hp_override", 0, 0, 100000);
            // Default 0, which selects the built-in bleed-out time.
            downedBleedOutTicksOverride = builder.comment("Ticks until a downed entity bleeds out (0 = built-in value).")
                    .defineInRange("downed_bleed_out_ticks_override", 0, 0, 1000000);
            // Default 0.35.
            downedCrawlSpeed = builder.comment("Crawl speed of downed entities.")
                    .defineInRange("downed_crawl_speed", 0.35, 0.0, 10.0);
            // Default 3.5 blocks.
            downedReviveRange = builder.comment("Maximum distance for reviving.")
                    .defineInRange("downed_revive_range", 3.5, 0.0, 64.0);
            // Default 40 ticks, two seconds; the minimum of 1 keeps a revive from taking zero
            // time.
            downedReviveTicks = builder.comment("Ticks a revive takes.")
                    .defineInRange("downed_revive_ticks", 40, 1, 1000000);
            // Default 64 blocks, far larger than the 10-block field revive range.
            downedAllyReviveSeekRange = builder.comment("Range within which allies go to revive a downed member.")
                    .defineInRange("downed_ally_revive_seek_range", 64.0, 0.0, 512.0);
            // Default 10 ticks; the minimum of 1 keeps scans spaced by at least one tick.
            downedAllyReviveScanIntervalTicks = builder.comment("Ticks between scans for downed allies.")
                    .defineInRange("downed_ally_revive_scan_interval_ticks", 10, 1, 1000000);
            // Default 10 blocks.
            downedFieldReviveAcquireRange = builder.comment("Range for reviving during combat.")
                    .defineInRange("downed_field_revive_acquire_range", 10.0, 0.0, 256.0);
            // Default 40 ticks.
            downedFieldReviveTargetHurtCooldownTicks = builder.comment("Ticks after the downed ally was hurt before a field revive starts.")
                    .defineInRange("downed_field_revive_target_hurt_cooldown_ticks", 40, 0, 1000000);
            // Closes the downed table.
            builder.pop();

            builder.comment("Ranged and melee combat behaviour.").push("combat");
            // Default true.
            rangedMaintainEyeContact = builder.comment("Ranged mobs keep looking at their target.")
                    .define("ranged_maintain_eye_contact", true);
            // Default 30 degrees per tick within 0 to 360.
            rangedLookYawSpeed = builder.comment("Yaw turn speed of ranged mobs in degrees per tick.")
                    .defineInRange("ranged_look_yaw_speed", 30.0, 0.0, 360.0);
            // Default 30, equal to the yaw speed.
            rangedLookPitchSpeed = builder.comment("Pitch turn speed of ranged mobs in degrees per tick.")
                    .defineInRange("ranged_look_pitch_speed", 30.0, 0.0, 360.0);
            // Default true.
            predictiveAimingEnabled = builder.comment("Lead moving targets when aiming.")
                    .define("predictive_aiming_enabled", true);
            // Default 3.0 blocks per tick; the minimum of 0.01 keeps the assumed speed above zero.
            predictiveAimingBaseSpeed = builder.comment("Assumed projectile speed in blocks per tick for aim prediction.")
                    .defineInRange("predictive_aiming_base_speed", 3.0, 0.01, 100.0);
            // Default 0.05.
            predictiveAimingInaccuracy = builder.comment("Random aim error added to predicted aim.")
                    .defineInRange("predictive_aiming_inaccuracy", 0.05, 0.0, 10.0);
            // Default true.
            lookAtAttackerEnabled = builder.comment("Mobs turn toward their last attacker.")
                    .define("look_at_attacker_enabled", true);
            // Default 40 ticks.
            lookAtAttackerWindowTicks = builder.comment("Ticks after being hit during which a mob looks at its attacker.")
                    .defineInRange("look_at_attacker_window_ticks", 40, 0, 1000000);
            // Default 8 blocks.
            lookAtAttackerMaxRange = builder.comment("Maximum distance to the attacker for looking at it.")
                    .defineInRange("look_at_attacker_max_range", 8.0, 0.0, 256.0);
            // Default true.
            enableMalice = builder.comment("Enable the malice heatmap of enemy presence.")
                    .define("enable_malice", true);
            // Default 8 blocks.
            maliceEnemyRadius = builder.comment("Radius of the malice contribution of an enemy.")
                    .defineInRange("malice_enemy_radius", 8.0, 0.0, 128.0);
            // Default 1.0.
            maliceEnemyWeight = builder.comment("Weight of an enemy in the malice heatmap.")
                    .defineInRange("malice_enemy_weight", 1.0, 0.0, 100.0);
            // The default is an immutable List.of; the lambda accepts an element only if it is a
            // String, so a number in the TOML list fails validation.
            directFireBlockingBlocks = builder.comment("Block ids that block direct fire (glass is shot through when mob griefing is on).")
                    .defineList("direct_fire_blocking_blocks",
                            List.of("minecraft:glass", "minecraft:glass_pane", "minecraft:tinted_glass", "minecraft:iron_bars"),
                            o -> o instanceof String);
            // Tag names are written without a leading #, unlike the faction strings in the teams
            // table.
            directFireBlockingBlockTags = builder.comment("Block tags that block direct fire.")
                    .defineList("direct_fire_blocking_block_tags",
                            List.of("forge:glass", "forge:glass_panes"),
                            o -> o instanceof String);
            // Closes the combat table.
            builder.pop();

            builder.comment("Cover search.").push("cover");
            // Default 16 candidates per tick; with the 48-sample flee limit, a full search spans
            // three ticks.
            coverSamplesPerTick = builder.comment("Cover candidates examined per tick.")
                    .defineInRange("cover_samples_per_tick", 16, 1, 1024);
            // Default 16 blocks.
            fleeCoverSearchRadius = builder.comment("Radius searched for cover when fleeing.")
                    .defineInRange("flee_cover_search_radius", 16.0, 0.0, 128.0);
            // Default 2 blocks.
            fleeCoverMinBlockingHeight = builder.comment("Minimum cover height in blocks when fleeing.")
                    .defineInRange("flee_cover_min_blocking_height", 2, 0, 16);
            // Default 48.
            fleeCoverMaxSamples = builder.comment("Maximum candidate positions sampled when fleeing.")
                    .defineInRange("flee_cover_max_samples", 48, 1, 4096);
            // Closes the cover table.
            builder.pop();

            builder.comment("Gun mob tactics: skirmish, strafe, feint, slide and bunny hop.").push("gun");
            // Default true.
            gunUnderFireEnabled = builder.comment("Gun mobs react to being under fire.")
                    .define("gun_under_fire_enabled", true);
            // Default 40 ticks.
            gunUnderFireWindowTicks = builder.comment("Ticks after a hit during which a gun mob counts as under fire.")
                    .defineInRange("gun_under_fire_window_ticks", 40, 0, 1200);
            // Default 40 ticks.
            gunNoLosThresholdTicks = builder.comment("Ticks without line of sight before a gun mob skirmishes or seeks cover.")
                    .defineInRange("gun_no_los_threshold_ticks", 40, 0, 1200);
            // Default 30 ticks, shorter than the 40-tick no-sight threshold.
            gunEnemySeesMeThresholdTicks = builder.comment("Ticks the enemy must see a gun mob before it seeks cover.")
                    .defineInRange("gun_enemy_sees_me_threshold_ticks", 30, 0, 1200);
            // Default 1.2.
            gunSkirmishNavSpeed = builder.comment("Move speed while skirmishing.")
                    .defineInRange("gun_skirmish_nav_speed", 1.2, 0.0, 10.0);
            // Default 30 ticks.
            gunSkirmishCoverDurationTicks = builder.comment("Ticks a skirmishing mob stays in cover.")
                    .defineInRange("gun_skirmish_cover_duration_ticks", 30, 0, 1200);
            // Default 20 ticks.
            gunSkirmishSideDurationTicks = builder.comment("Ticks a skirmishing mob sidesteps.")
                    .defineInRange("gun_skirmish_side_duration_ticks", 20, 0, 1200);
            // Default 20 ticks; the lower bound of 6 in defineInRange enforces the minimum given
            // in the comment.
            gunStrafeToggleInterval = builder.comment("Ticks between strafe direction changes (at least 6).")
                    .defineInRange("gun_strafe_toggle_interval", 20, 6, 1200);
            // Range -1 to 1, so a negative value reverses the push; the default 0.0 means no
            // forward push.
            gunStrafeForwardPush = builder.comment("Forward push while strafing.")
                    .defineInRange("gun_strafe_forward_push", 0.0, -1.0, 1.0);
            // Default 0.5, half of the sideways range's upper end.
            gunStrafeSidewaysPush = builder.comment("Sideways push while strafing.")
                    .defineInRange("gun_strafe_sideways_push", 0.5, -1.0, 1.0);
            // Default false, so none of the feint values below take effect until this is on.
            gunFeintEnabled = builder.comment("Gun mobs feint sideways while fighting.")
                    .define("gun_feint_enabled", false);
            // Default 6 ticks; soft feints span 6 to 12 ticks with the defaults.
            gunFeintSoftTicksMin = builder.comment("Minimum ticks of a soft feint.")
                    .defineInRange("gun_feint_soft_ticks_min", 6, 0, 1200);
            // Default 12.
            gunFeintSoftTicksMax = builder.comment("Maximum ticks of a soft feint.")
                    .defineInRange("gun_feint_soft_ticks_max", 12, 0, 1200);
            // Default 4; hard feints span 4 to 8 ticks, shorter than soft ones.
            gunFeintHardTicksMin = builder.comment("Minimum ticks of a hard feint.")
                    .defineInRange("gun_feint_hard_ticks_min", 4, 0, 1200);
            // Default 8.
            gunFeintHardTicksMax = builder.comment("Maximum ticks of a hard feint.")
                    .defineInRange("gun_feint_hard_ticks_max", 8, 0, 1200);
            // Default 0.6.
            gunFeintSoftSideScale = builder.comment("Sideways scale of a soft feint.")
                    .defineInRange("gun_feint_soft_side_scale", 0.6, 0.0, 10.0);
            // Default 0.2.
            gunFeintSoftForwardScale = builder.comment("Forward scale of a soft feint.")
                    .defineInRange("gun_feint_soft_forward_scale", 0.2, 0.0, 10.0);
            // Default 1.0, equal to the side cap, so a hard feint reaches the cap at full scale.
            gunFeintHardSideScale = builder.comment("Sideways scale of a hard feint.")
                    .defineInRange("gun_feint_hard_side_scale", 1.0, 0.0, 10.0);
            // Default 0.4, just under the 0.5 hard forward cap.
            gunFeintHardForwardScale = builder.comment("Forward scale of a hard feint.")
                    .defineInRange("gun_feint_hard_forward_scale", 0.4, 0.0, 10.0);
            // Default 1.0.
            gunFeintSideCap = builder.comment("Cap on the sideways feint push.")
                    .defineInRange("gun_feint_side_cap", 1.0, 0.0, 10.0);
            // Default 0.5.
            gunFeintHardForwardCap = builder.comment("Cap on the forward push of a hard feint.")
                    .defineInRange("gun_feint_hard_forward_cap", 0.5, 0.0, 10.0);
            // Default false.
            gunTacticalSlideEnabled = builder.comment("Gun mobs slide tactically.")
                    .define("gun_tactical_slide_enabled", false);
            // Default 0.5, a one-in-two chance.
            gunTacticalSlideChance = builder.comment("Chance of a tactical slide when one is possible.")
                    .defineInRange("gun_tactical_slide_chance", 0.5, 0.0, 1.0);
            // Default 15 ticks within 1 to 200.
            gunTacticalSlideDuration = builder.comment("Ticks a tactical slide lasts.")
                    .defineInRange("gun_tactical_slide_duration", 15, 1, 200);
            // Default 100 ticks; the minimum of 1 keeps the interval positive.
            gunTacticalSlideInterval = builder.comment("Ticks between tactical slides.")
                    .defineInRange("gun_tactical_slide_interval", 100, 1, 12000);
            // Default 1.8, falling to 0.8 at the end of the slide.
            gunTacticalSlideSpeedStart = builder.comment("Speed at the start of a slide.")
                    .defineInRange("gun_tactical_slide_speed_start", 1.8, 0.0, 10.0);
            // Default 0.8.
            gunTacticalSlideSpeedEnd = builder.comment("Speed at the end of a slide.")
                    .defineInRange("gun_tactical_slide_speed_end", 0.8, 0.0, 10.0);
            // Default 1.2.
            gunSlideImpulse = builder.comment("Impulse applied when a slide starts.")
                    .defineInRange("gun_slide_impulse", 1.2, 0.0, 10.0);
            // Default 0.98 within 0 to 1; applied as a per-tick factor, 10 ticks would leave
            // 0.98^10 ≈ 0.82 of the speed.
            gunSlideFriction = builder.comment("Friction per tick while sliding.")
                    .defineInRange("gun_slide_friction", 0.98, 0.0, 1.0);
            // Default 5 ticks, a third of the 15-tick slide.
            gunSlideGraceTicks = builder.comment("Ticks at the start of a slide during which it is not cancelled.")
                    .defineInRange("gun_slide_grace_ticks", 5, 0, 200);
            // Default false.
            gunBhopEnabled = builder.comment("Gun mobs bunny hop.").define("gun_bhop_enabled", false);
            // Default 0.0.
            gunBhopStartChance = builder.comment("Chance to start bunny hopping.")
                    .defineInRange("gun_bhop_start_chance", 0.0, 0.0, 1.0);
            // Default 0.0.
            gunBhopChanceBeforeSlide = builder.comment("Chance to bunny hop before a slide.")
                    .defineInRange("gun_bhop_chance_before_slide", 0.0, 0.0, 1.0);
            // Default 0.0.
            gunBhopChanceAfterSlide = builder.comment("Chance to bunny hop after a slide.")
                    .defineInRange("gun_bhop_chance_after_slide", 0.0, 0.0, 1.0);
            // Default 40 ticks.
            gunBhopWindowTicks = builder.comment("Ticks a bunny hop sequence lasts.")
                    .defineInRange("gun_bhop_window_ticks", 40, 0, 1200);
            // Default 100 ticks.
            gunBhopCooldownTicks = builder.comment("Ticks between bunny hop sequences.")
                    .defineInRange("gun_bhop_cooldown_ticks", 100, 0, 12000);
            // Default 0, so hops may follow each other without a gap.
            gunBhopJumpCooldownTicks = builder.comment("Ticks between hops.")
                    .defineInRange("gun_bhop_jump_cooldown_ticks", 0, 0, 200);
            // Default 0.
            gunBhopCrouchTicksOnLand = builder.comment("Ticks to crouch after landing.")
                    .defineInRange("gun_bhop_crouch_ticks_on_land", 0, 0, 200);
            // Default 0.42, the same value as climb_nudge_upward.
            gunBhopJumpY = builder.comment("Vertical velocity of a hop.")
                    .defineInRange("gun_bhop_jump_y", 0.42, 0.0, 2.0);
            // Default 0.24 blocks per tick.
            gunBhopMaxHorizontalSpeed = builder.comment("Maximum horizontal speed while hopping.")
                    .defineInRange("gun_bhop_max_horizontal_speed", 0.24, 0.0, 2.0);
            // Default 1.0.
            gunBhopAirStrafeScale = builder.comment("Scale of air strafing while hopping.")
                    .defineInRange("gun_bhop_air_strafe_scale", 1.0, 0.0, 10.0);
            // Closes the gun table.
            builder.pop();

            builder.comment("TACZ gun integration.").push("tacz");
            // Default true.
            taczGunTacticsEnabled = builder.comment("Tune tactics from the TACZ gun's data.")
                    .define("tacz_gun_tactics_enabled", true);
            // Default 40 ticks; the minimum of 1 keeps the interval positive.
            taczGunTacticsRefreshIntervalTicks = builder.comment("Ticks between gun data refreshes.")
                    .defineInRange("tacz_gun_tactics_refresh_interval_ticks", 40, 1, 12000);
            // Default 100 ticks.
            taczGunTacticsDebugLogIntervalTicks = builder.comment("Ticks between debug log lines of gun tactics.")
                    .defineInRange("tacz_gun_tactics_debug_log_interval_ticks", 100, 1, 12000);
            // Default 60 rounds per minute, one shot a second.
            taczGunTacticsRpmMin = builder.comment("Rounds per minute mapped to the slowest tactics.")
                    .defineInRange("tacz_gun_tactics_rpm_min", 60, 0, 10000);
            // Default 900, fifteen shots a second; the two ends are not checked against each
            // other.
            taczGunTacticsRpmMax = builder.comment("Rounds per minute mapped to the fastest tactics.")
                    .defineInRange("tacz_gun_tactics_rpm_max", 900, 0, 10000);
            // Default 0.7 for slow guns, rising to 1.3 for fast ones.
            taczGunTacticsStrafeScaleMin = builder.comment("Strafe scale for slow-firing guns.")
                    .defineInRange("tacz_gun_tactics_strafe_scale_min", 0.7, 0.0, 3.0);
            // Default 1.3.
            taczGunTacticsStrafeScaleMax = builder.comment("Strafe scale for fast-firing guns.")
                    .defineInRange("tacz_gun_tactics_strafe_scale_max", 1.3, 0.0, 3.0);
            // Default 1.5 for slow guns; fast guns use 0.75, so their toggle scale is half the
            // slow one.
            taczGunTacticsToggleIntervalScaleSlow = builder.comment("Strafe toggle interval scale for slow-firing guns.")
                    .defineInRange("tacz_gun_tactics_toggle_interval_scale_slow", 1.5, 0.0, 5.0);
            // Default 0.75.
            taczGunTacticsToggleIntervalScaleFast = builder.comment("Strafe toggle interval scale for fast-firing guns.")
                    .defineInRange("tacz_gun_tactics_toggle_interval_scale_fast", 0.75, 0.0, 5.0);
            // Default 1.5.
            taczGunTacticsSkirmishDurationScaleSlow = builder.comment("Skirmish duration scale for slow-firing guns.")
                    .defineInRange("tacz_gun_tactics_skirmish_duration_scale_slow", 1.5, 0.0, 5.0);
            // Default 0.75.
            taczGunTacticsSkirmishDurationScaleFast = builder.comment("Skirmish duration scale for fast-firing guns.")
                    .defineInRange("tacz_gun_tactics_skirmish_duration_scale_fast", 0.75, 0.0, 5.0);
            // Default true.
            taczGunPreferredRangeEnabled = builder.comment("Keep a preferred range depending on the gun type.")
                    .define("tacz_gun_preferred_range_enabled", true);
            // Default true.
            taczGunPreferredRangeRequireDetectionRange = builder.comment("Only keep a preferred range when the detection range is known.")
                    .define("tacz_gun_preferred_range_require_detection_range", true);
            // Default 3 blocks.
            taczGunPreferredRangeAbsMin = builder.comment("Absolute minimum preferred range in blocks.")
                    .defineInRange("tacz_gun_preferred_range_abs_min", 3.0, 0.0, 1024.0);
            // Default 64 blocks.
            taczGunPreferredRangeAbsMax = builder.comment("Absolute maximum preferred range in blocks.")
                    .defineInRange("tacz_gun_preferred_range_abs_max", 64.0, 0.0, 1024.0);
            // With these fractions of a 48-block detection range, a shotgun's preferred range is 0
            // to 12 blocks.
            taczGunRangeShotgunMinFrac = builder.comment("Shotgun: preferred range minimum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_shotgun_min_frac", 0.0, 0.0, 1.0);
            // Default 0.25.
            taczGunRangeShotgunMaxFrac = builder.comment("Shotgun: preferred range maximum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_shotgun_max_frac", 0.25, 0.0, 1.0);
            // Default 0.1, matching the pistol pair.
            taczGunRangeSmgMinFrac = builder.comment("SMG: preferred range minimum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_smg_min_frac", 0.1, 0.0, 1.0);
            // Default 0.4.
            taczGunRangeSmgMaxFrac = builder.comment("SMG: preferred range maximum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_smg_max_frac", 0.4, 0.0, 1.0);
            // Default 0.1.
            taczGunRangePistolMinFrac = builder.comment("Pistol: preferred range minimum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_pistol_min_frac", 0.1, 0.0, 1.0);
            // Default 0.4.
            taczGunRangePistolMaxFrac = builder.comment("Pistol: preferred range maximum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_pistol_max_frac", 0.4, 0.0, 1.0);
            // Default 0.3; with a 48-block detection range, rifles prefer 14.4 to 33.6 blocks.
            taczGunRangeRifleMinFrac = builder.comment("Rifle: preferred range minimum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_rifle_min_frac", 0.3, 0.0, 1.0);
            // Default 0.7.
            taczGunRangeRifleMaxFrac = builder.comment("Rifle: preferred range maximum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_rifle_max_frac", 0.7, 0.0, 1.0);
            // Default 0.3, the same pair as rifles.
            taczGunRangeMgMinFrac = builder.comment("Machine gun: preferred range minimum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_mg_min_frac", 0.3, 0.0, 1.0);
            // Default 0.7.
            taczGunRangeMgMaxFrac = builder.comment("Machine gun: preferred range maximum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_mg_max_frac", 0.7, 0.0, 1.0);
            // Default 0.6; with a 48-block detection range, snipers prefer 28.8 to 48 blocks.
            taczGunRangeSniperMinFrac = builder.comment("Sniper: preferred range minimum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_sniper_min_frac", 0.6, 0.0, 1.0);
            // Default 1.0, the whole detection range.
            taczGunRangeSniperMaxFrac = builder.comment("Sniper: preferred range maximum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_sniper_max_frac", 1.0, 0.0, 1.0);
            // Default 0.4.
            taczGunRangeRpgMinFrac = builder.comment("RPG: preferred range minimum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_rpg_min_frac", 0.4, 0.0, 1.0);
            // Default 0.8.
            taczGunRangeRpgMaxFrac = builder.comment("RPG: preferred range maximum as a fraction of the detection range.")
                    .defineInRange("tacz_gun_range_rpg_max_frac", 0.8, 0.0, 1.0);
            // Default false.
            taczGunPreferSkirmishWhenCantShoot = builder.comment("Skirmish instead of standing still when the gun cannot shoot.")
                    .define("tacz_gun_prefer_skirmish_when_cant_shoot", false);
            // Default true; its comment ties it to the blocked-shoot resync, which also defaults
            // to true.
            taczBoltingResyncEnabled = builder.comment("Resync a TACZ gun stuck in bolting (off while the blocked-shoot resync is on).")
                    .define("tacz_bolting_resync_enabled", true);
            // Default 30 ticks; the minimum of 1 keeps the threshold positive.
            taczBoltingResyncStuckTicks = builder.comment("Ticks in bolting before a resync is requested.")
                    .defineInRange("tacz_bolting_resync_stuck_ticks", 30, 1, 12000);
            // Default 20 ticks.
            taczBoltingResyncRequestIntervalTicks = builder.comment("Ticks between bolting resync requests.")
                    .defineInRange("tacz_bolting_resync_request_interval_ticks", 20, 1, 12000);
            // Default true.
            taczBlockedShootResyncEnabled = builder.comment("Resync a TACZ gun whose shots are blocked.")
                    .define("tacz_blocked_shoot_resync_enabled", true);
            // Default 30, the same as the bolting threshold.
            taczBlockedShootResyncStuckTicks = builder.comment("Ticks of blocked shooting before a resync is requested.")
                    .defineInRange("tacz_blocked_shoot_resync_stuck_ticks", 30, 1, 12000);
            // Default 20 ticks.
            taczBlockedShootResyncRequestIntervalTicks = builder.comment("Ticks between blocked-shoot resync requests.")
                    .defineInRange("tacz_blocked_shoot_resync_request_interval_ticks", 20, 1, 12000);
            // Closes the tacz table.
            builder.pop();

            builder.comment("Movement abilities: climbing, gap jumps, vaulting, sprinting and sliding.").push("movement");
            // Default true; SprintifyCompat's own presence check also decides whether any boost is
            // applied.
            enableSprintifyIntegration = builder.comment("Use Sprintify sprint boosts for gun mobs.")
                    .define("enable_sprintify_integration", true);
            // Default true.
            sprintifyApplyStepHeight = builder.comment("Also apply Sprintify's step height boost.")
                    .define("sprintify_apply_step_height", true);
            // Default true.
            hyperslideSeparateCrawlKey = builder.comment("Use a separate key for crawling when Hyperslide is installed.")
                    .define("hyperslide_separate_crawl_key", true);
            // Default false.
            hyperslideCompatDebug = builder.comment("Log Hyperslide compatibility details.")
                    .define("hyperslide_compat_debug", false);
            // Default true.
            strategicClimbEnabled = builder.comment("Mobs climb walls to reach strategic positions.")
                    .define("strategic_climb_enabled", true);
            // Default 3 blocks within 0.5 to 64, so at least half a block is always allowed.
            strategicClimbMaxBlocks = builder.comment("Maximum climb height in blocks.")
                    .defineInRange("strategic_climb_max_blocks", 3.0, 0.5, 64.0);
            // Default 20 ticks.
            strategicClimbCooldownTicks = builder.comment("Ticks between climbs.")
                    .defineInRange("strategic_climb_cooldown_ticks", 20, 0, 12000);
            // Default 0.2 blocks per tick.
            climbMaxSpeed = builder.comment("Maximum climb speed in blocks per tick.")
                    .defineInRange("climb_max_speed", 0.2, 0.0, 2.0);
            // Default 0.42.
            climbNudgeUpward = builder.comment("Upward velocity applied at the top of a climb.")
                    .defineInRange("climb_nudge_upward", 0.42, 0.0, 2.0);
            // Default 0.2.
            climbNudgeForward = builder.comment("Forward velocity applied at the top of a climb.")
                    .defineInRange("climb_nudge_forward", 0.2, 0.0, 2.0);
            // Default 5 ticks; with the maximum of 10, turning takes 5 to 10 ticks, and the pair
            // is not checked against each other.
            climbRotationTicksMin = builder.comment("Minimum ticks to turn toward the wall.")
                    .defineInRange("climb_rotation_ticks_min", 5, 0, 200);
            // Default 10.
            climbRotationTicksMax = builder.comment("Maximum ticks to turn toward the wall.")
                    .defineInRange("climb_rotation_ticks_max", 10, 0, 200);
            // Default false.
            climbDebugLogging = builder.comment("Log climbing details.").define("climb_debug_logging", false);
            // Default true.
            gapJumpEnabled = builder.comment("Mobs jump over gaps.").define("gap_jump_enabled", true);
            // Default 3 blocks within 0 to 16.
            gapJumpMaxHorizontalDistance = builder.comment("Maximum gap width in blocks.")
                    .defineInRange("gap_jump_max_horizontal_distance", 3, 0, 16);
            // Default 2 blocks.
            gapJumpMaxVerticalUp = builder.comment("Maximum height gained by a gap jump in blocks.")
                    .defineInRange("gap_jump_max_vertical_up", 2, 0, 16);
            // Default 1 block; the range allows up to 64.
            gapJumpMaxVerticalDown = builder.comment("Maximum height lost by a gap jump in blocks.")
                    .defineInRange("gap_jump_max_vertical_down", 1, 0, 64);
            // Default 20 ticks.
            gapJumpCooldownTicks = builder.comment("Ticks between gap jumps.")
                    .defineInRange("gap_jump_cooldown_ticks", 20, 0, 12000);
            // Default 3 blocks, within 1 to 32.
            gapScanRange = builder.comment("Range in blocks scanned for gaps.")
                    .defineInRange("gap_scan_range", 3, 1, 32);
            // Default false.
            gapJumpDebugLogging = builder.comment("Log gap jump details.").define("gap_jump_debug_logging", false);
            // Default 3 blocks, equal to gap_scan_range.
            windowScanRange = builder.comment("Range in blocks scanned for windows to vault through.")
                    .defineInRange("window_scan_range", 3, 1, 32);
            // Default false.
            sensorDebugLogging = builder.comment("Log terrain sensor details.").define("sensor_debug_logging", false);
            // Default true.
            enableVaultAbility = builder.comment("Mobs vault over low obstacles.").define("enable_vault_ability", true);
            // Default 40 ticks.
            vaultCooldownTicks = builder.comment("Ticks between vaults.")
                    .defineInRange("vault_cooldown_ticks", 40, 0, 12000);
            // Default 0.4.
            vaultForwardSpeed = builder.comment("Forward speed of a vault.")
                    .defineInRange("vault_forward_speed", 0.4, 0.0, 2.0);
            // Closes the movement table.
            builder.pop();

            builder.comment("Path finding and intent navigation.").push("navigation");
            // Default true.
            intentPathfindingEnabled = builder.comment("Use intent-based path finding.")
                    .define("intent_pathfinding_enabled", true);
            // Default true.
            intentFallbackToGroundAStar = builder.comment("Fall back to ground A* when intent path finding fails.")
                    .define("intent_fallback_to_ground_astar", true);
            // Default 40 ticks; the minimum of 1 keeps the threshold positive.
            intentStuckTickThreshold = builder.comment("Ticks without progress before a mob counts as stuck.")
                    .defineInRange("intent_stuck_tick_threshold", 40, 1, 12000);
            // Default 40 ticks.
            intentCooldownTicks = builder.comment("Ticks between intent navigation attempts.")
                    .defineInRange("intent_cooldown_ticks", 40, 0, 12000);
            // Default true.
            intentNavEnabled = builder.comment("Gun mobs navigate to regain line of sight.")
                    .define("intent_nav_enabled", true);
            // Default false.
            intentNavLearnMode = builder.comment("Use the learning intent mode instead of the fixed one.")
                    .define("intent_nav_learn_mode", false);
            // Default 60 ticks.
            intentNavLosThresholdTicks = builder.comment("Ticks without line of sight before intent navigation starts.")
                    .defineInRange("intent_nav_los_threshold_ticks", 60, 0, 12000);
            // Default 32 blocks.
            intentNavMaxDistance = builder.comment("Maximum distance of an intent navigation target.")
                    .defineInRange("intent_nav_max_distance", 32.0, 0.0, 512.0);
            // Default 200 ticks.
            intentNavTimeoutTicks = builder.comment("Ticks before an intent navigation gives up.")
                    .defineInRange("intent_nav_timeout_ticks", 200, 1, 12000);
            // Default 32 blocks within 4 to 4096.
            longDistanceThreshold = builder.comment("Distance beyond which regional (macro) path planning is used.")
                    .defineInRange("long_distance_threshold", 32.0, 4.0, 4096.0);
            // Default 8 blocks.
            openTerrainMinRayDistance = builder.comment("Minimum clear ray distance for terrain to count as open.")
                    .defineInRange("open_terrain_min_ray_distance", 8.0, 0.0, 256.0);
            // Default 25.
            terrainVarianceThreshold = builder.comment("Height variance above which terrain counts as rough.")
                    .defineInRange("terrain_variance_threshold", 25.0, 0.0, 1000.0);
            // Default false.
            jpsDebugLogging = builder.comment("Log jump point search details.").define("jps_debug_logging", false);
            // Default 1.0, no change in speed.
            borderRunSpeedMultiplier = builder.comment("Speed multiplier when running from the world border.")
                    .defineInRange("border_run_speed_multiplier", 1.0, 0.0, 10.0);
            // Default 16 blocks.
            suddenDeathBorderThreshold = builder.comment("Distance to a shrinking world border at which mobs move inward.")
                    .defineInRange("sudden_death_border_threshold", 16.0, 0.0, 4096.0);
            // Closes the navigation table.
            builder.pop();

            builder.comment("Team HUD panel.").push("hud");
            // The default TOP_LEFT is a plain string, so a misspelt corner passes the spec
            // unchanged.
            hudPosition = builder.comment("Panel corner: TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT or BOTTOM_RIGHT.")
                    .define("hud_position", "TOP_LEFT");
            // Default HOTBAR; any string is accepted.
            hudOverlayAnchor = builder.comment("Vanilla overlay the HUD is drawn after: HOTBAR, CHAT, CROSSHAIR, EXPERIENCE_BAR, FOOD_LEVEL, HEALTH or AIR_LEVEL.")
                    .define("hud_overlay_anchor", "HOTBAR");
            // Default false, so the corner from hud_position is used.
            hudUseRelativePosition = builder.comment("Place the panel by relative X/Y instead of a corner.")
                    .define("hud_use_relative_position", false);
            // Default 0.0 within 0 to 1.
            hudRelativeX = builder.comment("Relative horizontal panel position (0 = left, 1 = right).")
                    .defineInRange("hud_relative_x", 0.0, 0.0, 1.0);
            // Default 0.0.
            hudRelativeY = builder.comment("Relative vertical panel position (0 = top, 1 = bottom).")
                    .defineInRange("hud_relative_y", 0.0, 0.0, 1.0);
            // Default 120 pixels within 16 to 2000.
            hudPanelWidth = builder.comment("Panel width in pixels.").defineInRange("hud_panel_width", 120, 16, 2000);
            // Default 4 pixels.
            hudPadding = builder.comment("Panel padding in pixels.").defineInRange("hud_padding", 4, 0, 100);
            // Default 24 pixels.
            hudEntryHeight = builder.comment("Height of one member entry in pixels.")
                    .defineInRange("hud_entry_height", 24, 4, 200);
            // Default 16 pixels.
            hudHeadSize = builder.comment("Size of a member's head icon in pixels.")
                    .defineInRange("hud_head_size", 16, 4, 128);
            // Default 80 pixels; with 4-pixel padding and the 16-pixel head, the defaults add up
            // to the 120-pixel panel width.
            hudHealthBarWidth = builder.comment("Width of a member's health bar in pixels.")
                    .defineInRange("hud_health_bar_width", 80, 4, 1000);
            // Default 4 pixels, at least 1.
            hudHealthBarHeight = builder.comment("Height of a member's health bar in pixels.")
                    .defineInRange("hud_health_bar_height", 4, 1, 100);
            // Default true.
            hudShowHeader = builder.comment("Show the team header.").define("hud_show_header", true);
            // Default false.
            hudShowHealthPercentage = builder.comment("Show health as a percentage.")
                    .define("hud_show_health_percentage", false);
            // Default true.
            hudShowTaskDisplay = builder.comment("Show each member's current task.")
                    .define("hud_show_task_display", true);
            // Default true.
            hudShowSelfInfo = builder.comment("Show your own entry.").define("hud_show_self_info", true);
            // Default true.
            hudShowTeamInfo = builder.comment("Show your team mates' entries.").define("hud_show_team_info", true);
            // Default true.
            hudShowShieldBar = builder.comment("Show Battery Shield bars.").define("hud_show_shield_bar", true);
            // Default BELOW; any string is accepted.
            hudShieldBarPlacement = builder.comment("Shield bar placement relative to the health bar: ABOVE or BELOW.")
                    .define("hud_shield_bar_placement", "BELOW");
            // Offsets range from -1000 to 1000 pixels, so the bar can move either way.
            hudShieldBarOffsetX = builder.comment("Horizontal shield bar offset in pixels.")
                    .defineInRange("hud_shield_bar_offset_x", 0, -1000, 1000);
            // Default 0.
            hudShieldBarOffsetY = builder.comment("Vertical shield bar offset in pixels.")
                    .defineInRange("hud_shield_bar_offset_y", 0, -1000, 1000);
            // Icon defaults are escaped string literals, and any string is accepted.
            hudCrownIcon = builder.comment("Icon shown for the leader.").define("hud_crown_icon", "\u265b");
            hudEyeIcon = builder.comment("Icon shown for an edge.").define("hud_eye_icon", "\ud80c\udc80");
            hudMemberIcon = builder.comment("Icon shown for a member.").define("hud_member_icon", "\ud800\udc2a");
            // Default 3 ticks.
            hudDamageFeedbackIntervalTicks = builder.comment("Ticks between damage feedback steps of health bars.")
                    .defineInRange("hud_damage_feedback_interval_ticks", 3, 0, 200);
            // Default 8 ticks.
            hudDamageFeedbackHoldTicks = builder.comment("Ticks lost health stays shown before it drains.")
                    .defineInRange("hud_damage_feedback_hold_ticks", 8, 0, 200);
            // Default 12 ticks.
            hudDamageFeedbackCatchupTicks = builder.comment("Ticks the lost-health bar takes to catch up.")
                    .defineInRange("hud_damage_feedback_catchup_ticks", 12, 0, 200);
            // Closes the hud table.
            builder.pop();

            builder.comment("World overlay: info panels and markers over team mates and enemies.").push("overlay");
            // Default TOGGLE; the spec accepts any string here.
            teamInfoOverlayMode = builder.comment("Overlay mode: ALWAYS_ON, TOGGLE (key cycles info/markers/off) or DISABLED.")
                    .define("team_info_overlay_mode", "TOGGLE");
            // Default 64 blocks.
            teamInfoOverlayRange = builder.comment("Range of the info overlay in blocks.")
                    .defineInRange("team_info_overlay_range", 64.0, 0.0, 1024.0);
            // Default true.
            overlayInfoEnabled = builder.comment("Show info panels over team mates.")
                    .define("overlay_info_enabled", true);
            // Default true.
            overlayInfoShowHealth = builder.comment("Show health in info panels.")
                    .define("overlay_info_show_health", true);
            // Default true.
            overlayInfoShowEnemyHealth = builder.comment("Show health bars over enemies your team hit.")
                    .define("overlay_info_show_enemy_health", true);
            // Default true.
            overlayInfoHealthOnDamageOnly = builder.comment("Show health bars only after recent damage.")
                    .define("overlay_info_health_on_damage_only", true);
            // Default 100 ticks, five seconds.
            overlayInfoHealthDisplayDurationTicks = builder.comment("Ticks a health bar stays after damage.")
                    .defineInRange("overlay_info_health_display_duration_ticks", 100, 0, 12000);
            // Default true.
            overlayInfoShowShieldBar = builder.comment("Show Battery Shield bars in info panels.")
                    .define("overlay_info_show_shield_bar", true);
            // Default true.
            overlayInfoShowDistance = builder.comment("Show the distance to team mates.")
                    .define("overlay_info_show_distance", true);
            // Default 999, within 1 to 100000.
            overlayInfoMaxDistance = builder.comment("Distances above this are shown as \"N+\".")
                    .defineInRange("overlay_info_max_distance", 999, 1, 100000);
            // 0xFFFFFFFF is -1 as a Java int, so the range must include negative values for opaque
            // colours.
            overlayInfoDistanceColor = builder.comment("Colour of the distance text (ARGB).")
                    .defineInRange("overlay_info_distance_color", 0xFFFFFFFF, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Default 1.0 within 0.25 to 10.
            overlayInfoDistanceScale = builder.comment("Scale of the distance text.")
                    .defineInRange("overlay_info_distance_scale", 1.0, 0.25, 10.0);
            // Default true.
            overlayInfoHideDeserterDistance = builder.comment("Hide the distance to deserters.")
                    .define("overlay_info_hide_deserter_distance", true);
            // Default true.
            overlayInfoHideWhenInvisible = builder.comment("Hide info of invisible entities.")
                    .define("overlay_info_hide_when_invisible", true);
            // Default false.
            overlayInfoHideWhenOccluded = builder.comment("Hide info of entities behind walls.")
                    .define("overlay_info_hide_when_occluded", false);
            // Default 10 ticks; the minimum of 1 keeps the interval positive.
            overlayInfoOcclusionCheckIntervalTicks = builder.comment("Ticks between occlusion checks.")
                    .defineInRange("overlay_info_occlusion_check_interval_ticks", 10, 1, 1200);
            // Default 40 units within 1 to 1000.
            overlayInfoHealthBarWidth = builder.comment("Width of overhead health bars.")
                    .defineInRange("overlay_info_health_bar_width", 40.0, 1.0, 1000.0);
            // Default 4 units.
            overlayInfoHealthBarHeight = builder.comment("Height of overhead health bars.")
                    .defineInRange("overlay_info_health_bar_height", 4.0, 1.0, 100.0);
            // Default 0.0125, half of the 0.025 name tag figure in the comment; the minimum is
            // 0.01.
            overlayInfoHealthBarMinScale = builder.comment("Minimum scale of overhead health bars and names (blocks per pixel; a name tag is 0.025).")
                    .defineInRange("overlay_info_health_bar_min_scale", 0.0125, 0.01, 10.0);
            // Default 0.0375, one and a half times 0.025; min and max are not checked against each
            // other.
            overlayInfoHealthBarMaxScale = builder.comment("Maximum scale of overhead health bars and names (blocks per pixel; a name tag is 0.025).")
                    .defineInRange("overlay_info_health_bar_max_scale", 0.0375, 0.01, 10.0);
            // Default true.
            overlayInfoHealthBarFrameEnabled = builder.comment("Draw a frame around health bars.")
                    .define("overlay_info_health_bar_frame_enabled", true);
            // 0xA0000000 has its top bit set, so as an int it is negative and needs the full
            // signed range.
            overlayInfoHealthBarFrameColor = builder.comment("Frame colour of health bars (ARGB).")
                    .defineInRange("overlay_info_health_bar_frame_color", 0xA0000000, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // 0x805A6470 is negative as an int for the same reason.
            overlayInfoHealthBarBorderColor = builder.comment("Border colour of health bars (ARGB).")
                    .defineInRange("overlay_info_health_bar_border_color", 0x805A6470, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Default 0xFFFF5555, the same value as the deserter marker colour.
            overlayInfoEnemyHealthBarColor = builder.comment("Fill colour of enemy health bars (ARGB).")
                    .defineInRange("overlay_info_enemy_health_bar_color", 0xFFFF5555, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Default true.
            overlaySyncNameColor = builder.comment("Use the team's name colour for markers and names.")
                    .define("overlay_sync_name_color", true);
            // Default true.
            allyMarkerEnabled = builder.comment("Show markers over team mates and allies.")
                    .define("ally_marker_enabled", true);
            // Default REVERSE_TRIANGLE; any string is accepted.
            allyMarkerShape = builder.comment("Marker shape: REVERSE_TRIANGLE or CIRCLE.")
                    .define("ally_marker_shape", "REVERSE_TRIANGLE");
            // Default 8 pixels within 2 to 128.
            allyMarkerSize = builder.comment("Marker size in pixels.")
                    .defineInRange("ally_marker_size", 8.0, 2.0, 128.0);
            // Default 0.5 blocks.
            allyMarkerHeightOffset = builder.comment("Marker height above the entity in blocks.")
                    .defineInRange("ally_marker_height_offset", 0.5, 0.0, 16.0);
            // Default 0.6.
            allyMarkerNameScale = builder.comment("Scale of the name under a marker.")
                    .defineInRange("ally_marker_name_scale", 0.6, 0.25, 10.0);
            // Default 0xFF55FF55, an opaque colour stored as a negative int.
            allyMarkerColor = builder.comment("Marker colour (ARGB).")
                    .defineInRange("ally_marker_color", 0xFF55FF55, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Default 0xFFFF5555; per its comment, only a value with alpha 0 falls back to the
            // normal colour.
            allyMarkerDeserterColor = builder.comment("Marker colour for deserters (ARGB; alpha 0 = use the normal colour).")
                    .defineInRange("ally_marker_deserter_color", 0xFFFF5555, Integer.MIN_VALUE, Integer.MAX_VALUE);
            // Default 32 blocks.
            allyMarkerDeserterRange = builder.comment("Range within which deserter markers are shown.")
                    .defineInRange("ally_marker_deserter_range", 32.0, 0.0, 1024.0);
            // Default 0.0, which its comment maps to the normal marker size.
            deserterMarkerSize = builder.comment("Marker size for deserters in pixels (0 = normal size).")
                    .defineInRange("deserter_marker_size", 0.0, 0.0, 128.0);
            // Default 0.0, the normal scale.
            deserterMarkerNameScale = builder.comment("Name scale for deserters (0 = normal scale).")
                    .defineInRange("deserter_marker_name_scale", 0.0, 0.0, 10.0);
            // Default true.
            longDistanceMarkersEnabled = builder.comment("Show markers for team mates beyond render distance.")
                    .define("long_distance_markers_enabled", true);
            // Default 20 ticks, once a second.
            longDistanceSyncIntervalTicks = builder.comment("Ticks between position syncs for long-distance markers.")
                    .defineInRange("long_distance_sync_interval_ticks", 20, 1, 1200);
            // Closes the overlay table.
            builder.pop();

            builder.comment("Reduced AI for mobs no player can see, scaled by server TPS.").push("offscreen");
            // Default false, so none of the tier settings below apply unless this is on.
            offscreenOptimizationEnabled = builder.comment("Reduce AI work of offscreen mobs.")
                    .define("offscreen_optimization_enabled", false);
            // Default 16 blocks.
            offscreenOptimizationMarginBlocks = builder.comment("Extra blocks beyond view distance that still count as onscreen.")
                    .defineInRange("offscreen_optimization_margin_blocks", 16, 0, 1024);
            // Default 0.0 TPS, no hysteresis.
            offscreenTpsHysteresisTps = builder.comment("TPS above a threshold needed before a gated tier is lifted again.")
                    .defineInRange("offscreen_tps_hysteresis_tps", 0.0, 0.0, 20.0);
            // Each tier's TPS threshold defaults to 0.0, which leaves that tier off.
            offscreenTpsTier1MaxTps = builder.comment("TPS at or below which tier 1 applies (0 = off).")
                    .defineInRange("offscreen_tps_tier1_max_tps", 0.0, 0.0, 20.0);
            // Boosts may be negative, down to -1024 blocks.
            offscreenTpsTier1MarginBoostBlocks = builder.comment("Tier 1: blocks added to the onscreen margin.")
                    .defineInRange("offscreen_tps_tier1_margin_boost_blocks", 0, -1024, 1024);
            // Chunk boosts range from -64 to 64.
            offscreenTpsTier1ViewBoostChunks = builder.comment("Tier 1: chunks added to the view distance.")
                    .defineInRange("offscreen_tps_tier1_view_boost_chunks", 0, -64, 64);
            // Default 0.0, off.
            offscreenTpsTier2MaxTps = builder.comment("TPS at or below which tier 2 applies (0 = off).")
                    .defineInRange("offscreen_tps_tier2_max_tps", 0.0, 0.0, 20.0);
            // Default 0.
            offscreenTpsTier2MarginBoostBlocks = builder.comment("Tier 2: blocks added to the onscreen margin.")
                    .defineInRange("offscreen_tps_tier2_margin_boost_blocks", 0, -1024, 1024);
            // Default 0.
            offscreenTpsTier2ViewBoostChunks = builder.comment("Tier 2: chunks added to the view distance.")
                    .defineInRange("offscreen_tps_tier2_view_boost_chunks", 0, -64, 64);
            // Default 0.0, off.
            offscreenTpsTier3MaxTps = builder.comment("TPS at or below which tier 3 applies (0 = off).")
                    .defineInRange("offscreen_tps_tier3_max_tps", 0.0, 0.0, 20.0);
            // Default 0.
            offscreenTpsTier3MarginBoostBlocks = builder.comment("Tier 3: blocks added to the onscreen margin.")
                    .defineInRange("offscreen_tps_tier3_margin_boost_blocks", 0, -1024, 1024);
            // Default 0.
            offscreenTpsTier3ViewBoostChunks = builder.comment("Tier 3: chunks added to the view distance.")
                    .defineInRange("offscreen_tps_tier3_view_boost_chunks", 0, -64, 64);
            // Default 0.0, off.
            offscreenTpsTier4MaxTps = builder.comment("TPS at or below which tier 4 applies (0 = off).")
                    .defineInRange("offscreen_tps_tier4_max_tps", 0.0, 0.0, 20.0);
            // Default 0.
            offscreenTpsTier4MarginBoostBlocks = builder.comment("Tier 4: blocks added to the onscreen margin.")
                    .defineInRange("offscreen_tps_tier4_margin_boost_blocks", 0, -1024, 1024);
            // Default 0.
            offscreenTpsTier4ViewBoostChunks = builder.comment("Tier 4: chunks added to the view distance.")
                    .defineInRange("offscreen_tps_tier4_view_boost_chunks", 0, -64, 64);
            // Default 0.0, off.
            offscreenTpsTier5MaxTps = builder.comment("TPS at or below which tier 5 applies (0 = off).")
                    .defineInRange("offscreen_tps_tier5_max_tps", 0.0, 0.0, 20.0);
            // Default 0.
            offscreenTpsTier5MarginBoostBlocks = builder.comment("Tier 5: blocks added to the onscreen margin.")
                    .defineInRange("offscreen_tps_tier5_margin_boost_blocks", 0, -1024, 1024);
            // Default 0.
            offscreenTpsTier5ViewBoostChunks = builder.comment("Tier 5: chunks added to the view distance.")
                    .defineInRange("offscreen_tps_tier5_view_boost_chunks", 0, -64, 64);
            // Closes the offscreen table.
            builder.pop();

            builder.comment("Performance: caches, budgets and async work.").push("perf");
            // Default true.
            perfEnabled = builder.comment("Master switch for the performance features below.")
                    .define("perf_enabled", true);
            // Default false.
            perfUseQuantifiedProvider = builder.comment("Use the Quantified API provider when installed.")
                    .define("perf_use_quantified_provider", false);
            // Default true.
            perfTickEntityCacheEnabled = builder.comment("Cache entity queries within a tick.")
                    .define("perf_tick_entity_cache_enabled", true);
            // Default true.
            perfTickEnemyCacheEnabled = builder.comment("Cache team enemy queries within a tick.")
                    .define("perf_tick_enemy_cache_enabled", true);
            // Default 0, the built-in size.
            perfTickEnemyCacheMaxEntries = builder.comment("Maximum entries of the enemy cache (0 = built-in value).")
                    .defineInRange("perf_tick_enemy_cache_max_entries", 0, 0, 1000000);
            // Default true.
            perfCoverCacheEnabled = builder.comment("Cache cover search results.")
                    .define("perf_cover_cache_enabled", true);
            // Default 40 ticks.
            perfCoverCacheTtlTicks = builder.comment("Ticks a cached cover result stays valid.")
                    .defineInRange("perf_cover_cache_ttl_ticks", 40, 0, 1000000);
            // Default 512 entries.
            perfCoverCacheMaxEntries = builder.comment("Maximum entries of the cover cache.")
                    .defineInRange("perf_cover_cache_max_entries", 512, 0, 1000000);
            // Default 4 blocks; the minimum of 1 keeps the bucket size positive.
            perfCoverThreatBucketBlocks = builder.comment("Threat position bucket size in blocks for the cover cache key.")
                    .defineInRange("perf_cover_threat_bucket_blocks", 4, 1, 256);
            // Default true.
            perfUuidDimensionCacheEnabled = builder.comment("Cache entity lookups by UUID per dimension.")
                    .define("perf_uuid_dimension_cache_enabled", true);
            // Default 20 ticks.
            perfUuidDimensionCacheTtlTicks = builder.comment("Ticks a cached UUID lookup stays valid.")
                    .defineInRange("perf_uuid_dimension_cache_ttl_ticks", 20, 0, 1000000);
            // Default 1024 entries.
            perfUuidDimensionCacheMaxEntries = builder.comment("Maximum entries of the UUID lookup cache.")
                    .defineInRange("perf_uuid_dimension_cache_max_entries", 1024, 0, 1000000);
            // Default false.
            perfExpensiveAiBudgetEnabled = builder.comment("Limit expensive AI work per team per tick.")
                    .define("perf_expensive_ai_budget_enabled", false);
            // Default 4 operations; 0 means unlimited.
            perfExpensiveAiBudgetPerTeamPerTick = builder.comment("Expensive AI operations per team per tick (0 = unlimited).")
                    .defineInRange("perf_expensive_ai_budget_per_team_per_tick", 4, 0, 10000);
            // Default false.
            perfAsyncExecutionEnabled = builder.comment("Run heavy computations on worker threads.")
                    .define("perf_async_execution_enabled", false);
            // Default false.
            perfAsyncUseQuantifiedExecutor = builder.comment("Use the Quantified API executor when installed.")
                    .define("perf_async_use_quantified_executor", false);
            // Default 0 within 0 to 64; 0 means automatic.
            perfAsyncWorkerThreads = builder.comment("Worker threads (0 = automatic).")
                    .defineInRange("perf_async_worker_threads", 0, 0, 64);
            // Default 64 tasks; the minimum of 1 always allows one queued task.
            perfAsyncQueueLimit = builder.comment("Maximum queued async tasks.")
                    .defineInRange("perf_async_queue_limit", 64, 1, 100000);
            // Default false.
            perfAsyncNavGraphBuildEnabled = builder.comment("Build regional navigation graphs on worker threads.")
                    .define("perf_async_nav_graph_build_enabled", false);
            // Default 4 chunks.
            perfAsyncNavGraphMinChunks = builder.comment("Minimum region size in chunks for an async graph build.")
                    .defineInRange("perf_async_nav_graph_min_chunks", 4, 1, 10000);
            // Closes the perf table.
            builder.pop();

            builder.comment("Tactical cortex: per-mob Q-learning of tactics.").push("cortex");
            // Default true.
            enableTacticalCortex = builder.comment("Enable the tactical cortex.")
                    .define("enable_tactical_cortex", true);
            // Default 20 ticks, one decision a second.
            tacticalCortexTickInterval = builder.comment("Ticks between cortex decisions.")
                    .defineInRange("tactical_cortex_tick_interval", 20, 1, 1200);
            // Default 0.1 within 0 to 1.
            tacticalCortexAlpha = builder.comment("Learning rate.")
                    .defineInRange("tactical_cortex_alpha", 0.1, 0.0, 1.0);
            // Default 0.9.
            tacticalCortexGamma = builder.comment("Discount factor.")
                    .defineInRange("tactical_cortex_gamma", 0.9, 0.0, 1.0);
            // Default 0.3; multiplied by 0.995 each decision, it reaches the 0.05 floor after
            // about 358 decisions, roughly six minutes at one decision per 20 ticks.
            tacticalCortexEpsilon = builder.comment("Initial exploration rate.")
                    .defineInRange("tactical_cortex_epsilon", 0.3, 0.0, 1.0);
            // Default 0.05.
            tacticalCortexMinEpsilon = builder.comment("Minimum exploration rate.")
                    .defineInRange("tactical_cortex_min_epsilon", 0.05, 0.0, 1.0);
            // Default 0.995 within 0 to 1.
            tacticalCortexEpsilonDecay = builder.comment("Exploration rate decay factor per decision.")
                    .defineInRange("tactical_cortex_epsilon_decay", 0.995, 0.0, 1.0);
            // Default false.
            dashboardEnabled = builder.comment("Start the cortex web dashboard with the server.")
                    .define("dashboard_enabled", false);
            // Default 8080 within the TCP port range 1 to 65535.
            tacticalCortexDashboardPort = builder.comment("Port of the cortex web dashboard.")
                    .defineInRange("tactical_cortex_dashboard_port", 8080, 1, 65535);
            // Default true.
            cortexEnemyReloadAwareness = builder.comment("Notice when enemies reload.")
                    .define("cortex_enemy_reload_awareness", true);
            // Default 0.5.
            cortexEnemyReloadRushBias = builder.comment("Bias toward rushing an enemy that is reloading.")
                    .defineInRange("cortex_enemy_reload_rush_bias", 0.5, 0.0, 10.0);
            // Default 10 ticks; the minimum of 1 keeps entries alive for at least a tick.
            enemyReloadCacheTtlTicks = builder.comment("Ticks an observed enemy reload stays known.")
                    .defineInRange("enemy_reload_cache_ttl_ticks", 10, 1, 12000);
            // Rewards and penalties share the range -1e6 to 1e6; the defaults set their signs,
            // e.g. +2.0 here.
            cortexRewardHighGround = builder.comment("Reward for holding high ground.")
                    .defineInRange("cortex_reward_high_ground", 2.0, -1000000.0, 1000000.0);
            // Default -0.5, a penalty given as a negative number.
            cortexPenaltyEnemyLooking = builder.comment("Penalty while an enemy looks at the mob.")
                    .defineInRange("cortex_penalty_enemy_looking", -0.5, -1000000.0, 1000000.0);
            // Default 25.0.
            cortexRewardShieldBreak = builder.comment("Reward for breaking an enemy shield.")
                    .defineInRange("cortex_reward_shield_break", 25.0, -1000000.0, 1000000.0);
            // Default 100.0, a positive multiplier although it is named as a penalty.
            cortexPenaltyHealthLostMult = builder.comment("Penalty multiplier for health lost.")
                    .defineInRange("cortex_penalty_health_lost_mult", 100.0, -1000000.0, 1000000.0);
            // Default 15.0.
            cortexRewardReviveSuccess = builder.comment("Reward for a successful revive.")
                    .defineInRange("cortex_reward_revive_success", 15.0, -1000000.0, 1000000.0);
            // Default 2.0.
            cortexRewardReviveProgress = builder.comment("Reward for revive progress.")
                    .defineInRange("cortex_reward_revive_progress", 2.0, -1000000.0, 1000000.0);
            // Default -5.0.
            cortexPenaltyReviveFalse = builder.comment("Penalty for a failed or false revive.")
                    .defineInRange("cortex_penalty_revive_false", -5.0, -1000000.0, 1000000.0);
            // Default 50.0, the largest default reward.
            cortexRewardWeaponMatch = builder.comment("Reward for fighting at the weapon's preferred range.")
                    .defineInRange("cortex_reward_weapon_match", 50.0, -1000000.0, 1000000.0);
            // Default -20.0.
            cortexPenaltyWeaponMismatch = builder.comment("Penalty for fighting outside the weapon's preferred range.")
                    .defineInRange("cortex_penalty_weapon_mismatch", -20.0, -1000000.0, 1000000.0);
            // Default 1.0.
            cortexRewardRangeFallback = builder.comment("Reward for a reasonable range when the weapon type is unknown.")
                    .defineInRange("cortex_reward_range_fallback", 1.0, -1000000.0, 1000000.0);
            // Default -50.0; step rewards below it are clipped to it.
            cortexRewardFloorClip = builder.comment("Lowest reward of one step (rewards are clipped to this).")
                    .defineInRange("cortex_reward_floor_clip", -50.0, -1000000.0, 1000000.0);
            // Default -0.05 per decision.
            cortexPenaltyTimePressure = builder.comment("Penalty per decision for passing time.")
                    .defineInRange("cortex_penalty_time_pressure", -0.05, -1000000.0, 1000000.0);
            // Default 0.5 per damage point.
            cortexRewardDamageDealt = builder.comment("Reward per point of damage dealt.")
                    .defineInRange("cortex_reward_damage_dealt", 0.5, -1000000.0, 1000000.0);
            // Closes the cortex table.
            builder.pop();

            builder.comment("Training arenas for the tactical cortex.").push("training");
            // Default false.
            trainingRuntimeEnabled = builder.comment("Allow training arenas to run.")
                    .define("training_runtime_enabled", false);
            // Default false.
            trainingFrozen = builder.comment("Freeze learning: mobs only exploit what they learned (set by /tmtrain freeze).")
                    .define("training_frozen", false);
            // Default 4 arenas; 0 allows none.
            trainingMaxActiveArenas = builder.comment("Maximum arenas running at once.")
                    .defineInRange("training_max_active_arenas", 4, 0, 1000);
            // Default 64 blocks; the range's minimum of 16 enforces the lower limit given in the
            // comment.
            trainingArenaGridSpacing = builder.comment("Spacing of arenas on the grid in blocks (at least 16).")
                    .defineInRange("training_arena_grid_spacing", 64, 16, 4096);
            // Default false.
            trainingStrictStructureReset = builder.comment("Rebuild arena structures fully between episodes.")
                    .define("training_strict_structure_reset", false);
            // Default 4 episodes per tick, at least 1.
            trainingEpisodeApplyBudgetPerTick = builder.comment("Finished episodes applied per tick.")
                    .defineInRange("training_episode_apply_budget_per_tick", 4, 1, 1000);
            // Default 0.5; at 0.995 per episode it takes about 460 episodes to reach 0.05.
            trainingEpsilonStart = builder.comment("Exploration rate at the start of training.")
                    .defineInRange("training_epsilon_start", 0.5, 0.0, 1.0);
            // Default 0.05.
            trainingMinEpsilon = builder.comment("Minimum exploration rate in training.")
                    .defineInRange("training_min_epsilon", 0.05, 0.0, 1.0);
            // Default 0.995.
            trainingEpsilonDecay = builder.comment("Exploration rate decay per finished episode.")
                    .defineInRange("training_epsilon_decay", 0.995, 0.0, 1.0);
            // Default 10.0.
            trainingTerminalKillReward = builder.comment("Reward for a kill that ends an episode.")
                    .defineInRange("training_terminal_kill_reward", 10.0, -1000000.0, 1000000.0);
            // Default -10.0, equal in size to the kill reward.
            trainingTerminalDeathPenalty = builder.comment("Penalty for a death that ends an episode.")
                    .defineInRange("training_terminal_death_penalty", -10.0, -1000000.0, 1000000.0);
            // Default 20 within 1 to 1024.
            mobArenaHealthAmount = builder.comment("Health of mobs in training arenas.")
                    .defineInRange("mob_arena_health_amount", 20, 1, 1024);
            // Default 0.
            mobArenaShieldAmount = builder.comment("Shield of mobs in training arenas.")
                    .defineInRange("mob_arena_shield_amount", 0, 0, 1024);
            // Closes the training table.
            builder.pop();

            builder.comment("Player arenas: players fight trained mobs.").push("player_arena");
            // Default true.
            playerArenaEnabled = builder.comment("Allow players to join arenas.").define("player_arena_enabled", true);
            // Default 20, the same as mob_arena_health_amount.
            playerArenaHealthAmount = builder.comment("Health of players in arenas.")
                    .defineInRange("player_arena_health_amount", 20, 1, 1024);
            // Default 0.
            playerArenaShieldAmount = builder.comment("Shield of players in arenas.")
                    .defineInRange("player_arena_shield_amount", 0, 0, 1024);
            // Default true.
            playerArenaEnableBatteryShield = builder.comment("Apply a Battery Shield to players in arenas.")
                    .define("player_arena_enable_battery_shield", true);
            // Default true.
            playerArenaClearInventory = builder.comment("Save and clear the player's inventory for the arena and restore it after.")
                    .define("player_arena_clear_inventory", true);
            // Default 120 rounds.
            playerArenaAmmoCount = builder.comment("Reserve ammo given with the arena gun.")
                    .defineInRange("player_arena_ammo_count", 120, 0, 10000);
            // Five default entries weighted 10, 10, 8, 5 and 5, a total of 38, so the first entry
            // has weight 10 out of 38; none of them gives the optional ammo id.
            playerArenaGunLoadouts = builder.comment("Arena guns as \"gun_id,weight[,ammo_id]\".")
                    .defineList("player_arena_gun_loadouts",
                            List.of("tacz:ak47,10", "tacz:m4a1,10", "tacz:hk_mp5a5,8", "tacz:m870,5", "tacz:glock_17,5"),
                            o -> o instanceof String);
            // Default false.
            playerArenaAutoRejoin = builder.comment("Offer to queue again after an arena ends.")
                    .define("player_arena_auto_rejoin", false);
            // Default false.
            playerArenaAutoSelfPlay = builder.comment("Start a self-play episode after an arena ends.")
                    .define("player_arena_auto_self_play", false);
            // Closes the player_arena table.
            builder.pop();

            builder.comment("Learning from player demonstrations.").push("player_demo");
            // Default true.
            playerDemoEnabled = builder.comment("Record player demonstrations.").define("player_demo_enabled", true);
            // Default 10 ticks.
            playerDemoInferenceIntervalTicks = builder.comment("Ticks between player action inferences.")
                    .defineInRange("player_demo_inference_interval_ticks", 10, 1, 1200);
            // Default 20 ticks, two inference intervals.
            playerDemoInferenceWindowTicks = builder.comment("Ticks of movement history used for inference.")
                    .defineInRange("player_demo_inference_window_ticks", 20, 1, 1200);
            // Default 0.10 blocks per tick, 2 blocks per second.
            playerDemoWalkThreshold = builder.comment("Average blocks per tick above which a player counts as walking.")
                    .defineInRange("player_demo_walk_threshold", 0.10, 0.0, 10.0);
            // Default 0.18 blocks per tick, 3.6 blocks per second; not checked against the walk
            // threshold.
            playerDemoRunThreshold = builder.comment("Average blocks per tick above which a player counts as running.")
                    .defineInRange("player_demo_run_threshold", 0.18, 0.0, 10.0);
            // Default 3.0, ten times the death weight.
            playerDemoWinWeight = builder.comment("Weight of demonstrations from won episodes.")
                    .defineInRange("player_demo_win_weight", 3.0, 0.0, 1000.0);
            // Default 1.0.
            playerDemoTimeoutWeight = builder.comment("Weight of demonstrations from timed-out episodes.")
                    .defineInRange("player_demo_timeout_weight", 1.0, 0.0, 1000.0);
            // Default 0.3.
            playerDemoDeathWeight = builder.comment("Weight of demonstrations from lost or left episodes.")
                    .defineInRange("player_demo_death_weight", 0.3, 0.0, 1000.0);
            // Default 1.0.
            playerDemoGlobalScale = builder.comment("Overall scale of the demonstration bonus.")
                    .defineInRange("player_demo_global_scale", 1.0, 0.0, 1000.0);
            // Default 2.0.
            playerDemoBaseBonus = builder.comment("Base bonus for an action players chose.")
                    .defineInRange("player_demo_base_bonus", 2.0, 0.0, 1000.0);
            // Default 5.0.
            playerDemoFrequencyThreshold = builder.comment("Demonstration count at which the bonus is full.")
                    .defineInRange("player_demo_frequency_threshold", 5.0, 0.0, 1000000.0);
            // Default 1.0.
            playerDemoScopedMultiplier = builder.comment("Multiplier for demonstrations from the same scenario.")
                    .defineInRange("player_demo_scoped_multiplier", 1.0, 0.0, 1000.0);
            // Default 0.5, half the scoped multiplier.
            playerDemoGlobalMultiplier = builder.comment("Multiplier for demonstrations from other scenarios.")
                    .defineInRange("player_demo_global_multiplier", 0.5, 0.0, 1000.0);
            // Default 5000.
            playerDemoMaxGlobalStates = builder.comment("Maximum states in the global demonstration store.")
                    .defineInRange("player_demo_max_global_states", 5000, 1, 10000000);
            // Default 100.
            playerDemoMaxScenarios = builder.comment("Maximum scenarios in the demonstration store.")
                    .defineInRange("player_demo_max_scenarios", 100, 1, 100000);
            // Default 500; 100 scenarios at 500 states each would hold ten times the 5000 global
            // states.
            playerDemoMaxStatesPerScenario = builder.comment("Maximum states per scenario.")
                    .defineInRange("player_demo_max_states_per_scenario", 500, 1, 10000000);
            // Default 5 minutes within 1 to 1440, one day.
            playerDemoAutosaveIntervalMinutes = builder.comment("Minutes between demonstration autosaves.")
                    .defineInRange("player_demo_autosave_interval_minutes", 5, 1, 1440);
            // Default 30 days within 1 to 3650.
            playerDemoPruneAgeDays = builder.comment("Days after which demonstrations are pruned.")
                    .defineInRange("player_demo_prune_age_days", 30, 1, 3650);
            // Closes the player_demo table; this is the last pop, so every push in the constructor
            // has been matched before build() runs.
            builder.pop();
        }

        /** Whether the given directive may be issued; NONE (no directive) is always allowed. */
        public boolean isDirectiveEnabled(TeamOrders.Order order) {
            // A null order counts as allowed, so callers need not check for null first.
            if (order == null) return true;
            // Each listed order returns its own flag; get() reads the loaded value on every call.
            return switch (order) {
                case RETREAT -> directiveRetreatEnabled.get();
                case ONSLAUGHT -> directiveOnslaughtEnabled.get();
                case AMBUSH -> directiveAmbushEnabled.get();
                case MARCH -> directiveMarchEnabled.get();
                case SUPPRESSION -> directiveSuppressionEnabled.get();
                case PINCER -> directivePincerEnabled.get();
                // Every constant without its own case, including LOOKOUT, lands here and returns
                // true.
                default -> true;
            };
        }

        /** Whether the LOOKOUT directive may be issued. */
        public boolean isLookoutDirectiveEnabled() {
            // The lookout flag is read only here; isDirectiveEnabled has no case for it.
            return directiveLookoutEnabled.get();
        }
    }
}
