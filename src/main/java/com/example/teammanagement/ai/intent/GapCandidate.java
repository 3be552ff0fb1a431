/*
 * Result of a flat gap-jump scan: the landing cell and its path cost.
 */
package com.example.teammanagement.ai.intent;

import net.minecraft.core.BlockPos;

public record GapCandidate(BlockPos landingCell, double cost) {}
