package com.example.teammanagement.compat;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.teammanagement.Game;
import org.junit.jupiter.api.Test;

/** With Hyperslide, the separate crawl key is sent to the server (C2SHyperslideCrawlKeyState) and applied. */
class HyperslideCompatTest {
    @Test
    void holdingTheCrawlKeyCrawlsAndReleasingItStands() {
        Game game = Game.start("hyperslide_world");
        // The crawl key is held for 5 ticks, and crawling shows as pose SWIMMING.
        String held = game.run("tick 2", "key key.teammanagement.hyperslide_crawl 5", "player");
        String released = game.run("tick 3", "player");
        game.stop();

        // Held shows crawling and released shows standing, so the server follows both edges of the
        // key.
        assertTrue(held.contains("pose SWIMMING"), held);
        assertTrue(released.contains("pose STANDING"), released);
    }
}
