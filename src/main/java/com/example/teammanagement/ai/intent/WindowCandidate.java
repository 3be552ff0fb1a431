/*
 * A value holding a landing cell, a climb height and a path cost.
 */
package com.example.teammanagement.ai.intent;

import net.minecraft.core.BlockPos;

public record WindowCandidate(BlockPos landingCell, int climbHeight, double cost) {}
