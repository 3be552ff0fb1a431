/*
 * Grants time-limited claims on the nodes and edges of a route so that routes of different owners
 * don't share any. tryReserve first expires old claims, rejects the route if any of its resources
 * is held by someone else, and otherwise replaces the owner's previous claims with the new route,
 * so each owner holds one route's worth at a time. RESERVATIONS maps each resource to its holder,
 * and RESERVATIONS_BY_OWNER is the reverse index used by release and cleanup. Every public method
 * holds the class lock.
 */
package com.example.teammanagement.nav;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class RegionalTrafficCoordinator {
    public static final int DEFAULT_ROUTE_RESERVATION_TTL_TICKS = 120;
    private static final Map<ResourceKey, Reservation> RESERVATIONS = new HashMap<>();
    private static final Map<UUID, Set<ResourceKey>> RESERVATIONS_BY_OWNER = new HashMap<>();

    private RegionalTrafficCoordinator() {
    }

    public static synchronized ReservationResult tryReserve(
            UUID ownerUuid,
            RegionalRoute route,
            long nowTick,
            int ttlTicks
    ) {
        if (ownerUuid == null || route == null || route.regionId() == null) {
            return ReservationResult.rejected("missing owner or region");
        }
        // Expiring first stops stale claims of other owners from blocking this request.
        cleanupExpired(nowTick);

        Set<ResourceKey> desired = routeResources(route);
        if (desired.isEmpty()) {
            return ReservationResult.rejected("empty route");
        }

        // All resources are checked before anything changes, so a rejection leaves the caller's
        // existing claims untouched.
        for (ResourceKey key : desired) {
            Reservation reservation = RESERVATIONS.get(key);
            if (reservation != null && !ownerUuid.equals(reservation.ownerUuid())) {
                return ReservationResult.rejected("reserved by another owner");
            }
        }

        release(ownerUuid);
        // TTL is at least one tick: now 100 with ttl 0 gives 101, with 120 gives 220. Claims count
        // as expired once expiresAt <= now.
        long expiresAt = nowTick + Math.max(1, ttlTicks);
        for (ResourceKey key : desired) {
            RESERVATIONS.put(key, new Reservation(ownerUuid, expiresAt));
        }
        // The set stored here is the same one cleanupExpired later trims in place.
        RESERVATIONS_BY_OWNER.put(ownerUuid, desired);
        return ReservationResult.accepted(expiresAt);
    }

    public static synchronized void release(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }
        Set<ResourceKey> keys = RESERVATIONS_BY_OWNER.remove(ownerUuid);
        if (keys == null) {
            return;
        }
        // Only keys still held by this owner are removed, leaving any key now held by another
        // owner alone.
        for (ResourceKey key : keys) {
            Reservation reservation = RESERVATIONS.get(key);
            if (reservation != null && ownerUuid.equals(reservation.ownerUuid())) {
                RESERVATIONS.remove(key);
            }
        }
    }

    public static synchronized void clear() {
        RESERVATIONS.clear();
        RESERVATIONS_BY_OWNER.clear();
    }

    private static void cleanupExpired(long nowTick) {
        // Drops expired claims, then trims each owner's set to keys that still exist and removes
        // owners left with none.
        RESERVATIONS.entrySet().removeIf(entry -> entry.getValue().expiresAtTick() <= nowTick);
        RESERVATIONS_BY_OWNER.entrySet().removeIf(entry -> {
            entry.getValue().removeIf(key -> !RESERVATIONS.containsKey(key));
            return entry.getValue().isEmpty();
        });
    }

    private static Set<ResourceKey> routeResources(RegionalRoute route) {
        Set<ResourceKey> keys = new HashSet<>();
        UUID regionId = route.regionId();
        for (NavNode node : route.nodes()) {
            keys.add(ResourceKey.node(regionId, node.id()));
        }
        for (NavEdge edge : route.edges()) {
            // Edge keys are directional, so (a, b) and (b, a) are distinct resources, though their
            // shared nodes still collide.
            keys.add(ResourceKey.edge(regionId, edge.fromNodeId(), edge.toNodeId()));
        }
        return keys;
    }

    public record ReservationResult(boolean accepted, String reason, long expiresAtTick) {
        private static ReservationResult accepted(long expiresAtTick) {
            return new ReservationResult(true, "", expiresAtTick);
        }

        private static ReservationResult rejected(String reason) {
            return new ReservationResult(false, reason, 0L);
        }
    }

    private record Reservation(UUID ownerUuid, long expiresAtTick) {
    }

    private enum Kind {
        NODE,
        EDGE
    }

    /**
     * Node keys fill the second id with 0; the kind field keeps a node key apart from an edge key
     * with the same ids.
     */
    private record ResourceKey(UUID regionId, Kind kind, int firstNodeId, int secondNodeId) {
        private static ResourceKey node(UUID regionId, int nodeId) {
            return new ResourceKey(regionId, Kind.NODE, nodeId, 0);
        }

        private static ResourceKey edge(UUID regionId, int fromNodeId, int toNodeId) {
            return new ResourceKey(regionId, Kind.EDGE, fromNodeId, toNodeId);
        }
    }
}
