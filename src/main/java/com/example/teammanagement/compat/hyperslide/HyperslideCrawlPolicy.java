/*
 * Pure decision table: with compat off or Hyperslide absent it does nothing. Otherwise a held key
 * forces crawl, and with the key up a crawl flag that is still set gets cleared.
 */
package com.example.teammanagement.compat.hyperslide;

public final class HyperslideCrawlPolicy {
    public enum Action {
        NONE,
        CLEAR_CRAWL_AND_RESET_POSE,
        ENABLE_CRAWL
    }

    private HyperslideCrawlPolicy() {
    }

    public static Action decide(
            boolean integrationEnabled,
            boolean hyperslideLoaded,
            boolean crawlKeyDown,
            boolean crawlStateFromSlide) {
        if (!integrationEnabled || !hyperslideLoaded) {
            return Action.NONE;
        }
        // The key outranks the crawl flag from the slide, so holding it re-asserts crawl each
        // tick.
        if (crawlKeyDown) {
            return Action.ENABLE_CRAWL;
        }
        return crawlStateFromSlide ? Action.CLEAR_CRAWL_AND_RESET_POSE : Action.NONE;
    }
}
