/*
 * Tests GameLock, which records in a files folder whether the game is running and keeps setup work
 * and the game from using those files at once. Each test gets a fresh temporary root, so the
 * "state/game-start" record and the close request and response files start absent. The first test
 * follows a start record from launch to the end of its process. The second checks that an open
 * hold and a game start shut each other out. The third checks that a close answer counts only when
 * it carries the id of its request.
 */
package com.torvovik.totk.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GameLockTest {
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Plants text that GameLock did not write itself, such as a garbled record, overwriting any
     * file already there.
     */
    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startRecordMakesTheGameRunUntilItsProcessIsGone() throws IOException {
        File files = tmp.getRoot();
        // The start time for the records below; taking one minute off it makes a record old enough
        // that a missing process means the game has ended.
        long now = System.currentTimeMillis();
        // The package's process alone is not the game: it was never started through start.
        assertTrue(GameLock.check(files, true).free());
        // Records a start for process 42 with a launcher that does nothing, so only the record is
        // tested.
        GameLock.start(files, now, 42, () -> {});
        assertEquals(GameLock.State.GAME, GameLock.check(files, true).state);
        // Just launched, the game's process may not be listed yet.
        assertEquals(GameLock.State.GAME, GameLock.check(files, false).state);
        // Rewriting the record with a start a minute back keeps the game running while its process
        // is listed, but it no longer counts as just launched.
        GameLock.start(files, now - 60_000, 42, () -> {});
        assertEquals(GameLock.State.GAME, GameLock.check(files, true).state);
        // The process is gone: the game has ended and its record goes with it.
        assertTrue(GameLock.check(files, false).free());
        // Once the record is removed, a listed process alone is not a game again.
        assertTrue(GameLock.check(files, true).free());
        // A record that cannot be read gives ERROR, neither free nor GAME.
        write(new File(files, "state/game-start"), "garbled");
        assertEquals(GameLock.State.ERROR, GameLock.check(files, true).state);
    }

    @Test
    public void holdsAndTheGameKeepEachOtherOut() throws IOException {
        File files = tmp.getRoot();
        long now = System.currentTimeMillis();
        AtomicBoolean launched = new AtomicBoolean();
        try (GameLock.Hold hold = GameLock.hold(files)) {
            hold.requireFree();
            // A second hold taken while the first is open reports the files as not free.
            try (GameLock.Hold second = GameLock.hold(files)) {
                assertFalse(second.result.free());
            }
            // Start is refused with an IOException while a hold is open, and its launcher is never
            // run, as checked after the hold closes.
            assertThrows(IOException.class, () -> GameLock.start(files, now, 1, () -> launched.set(true)));
        }
        assertFalse(launched.get());
        assertTrue(GameLock.check(files, true).free());
        // A launch that fails leaves no record behind.
        assertThrows(IllegalStateException.class, () -> GameLock.start(files, now, 1, () -> {
            throw new IllegalStateException("no activity");
        }));
        assertTrue(GameLock.check(files, true).free());
        GameLock.start(files, now, 1, () -> launched.set(true));
        assertTrue(launched.get());
        // A hold taken while the start record stands sees GAME, and requireFree throws with the
        // result's reason as its message, so the reason shown to the user and the exception's
        // message are the same text.
        try (GameLock.Hold hold = GameLock.hold(files)) {
            assertEquals(GameLock.State.GAME, hold.result.state);
            IOException refused = assertThrows(IOException.class, hold::requireFree);
            assertEquals(hold.result.reason, refused.getMessage());
        }
    }

    @Test
    public void closeAnswersBelongToTheirRequest() throws IOException {
        File files = tmp.getRoot();
        File request = new File(files, "state/close-request");
        File response = new File(files, "state/close-response");
        GameLock.requestClose(files, "7:2");
        // Before any answer is written, the result is the empty string.
        assertEquals("", GameLock.closeResponse(files, "7:2"));
        // An answer tagged with the earlier request "7:1" is ignored for "7:2".
        write(response, "7:1\nsaving");
        assertEquals("", GameLock.closeResponse(files, "7:2"));
        // The text after the matching id's line comes back as it stands, here "error:disk full".
        write(response, "7:2\nerror:disk full");
        assertEquals("error:disk full", GameLock.closeResponse(files, "7:2"));
        // Clearing with an id that does not match leaves both the request and the answer in place.
        GameLock.clearClose(files, "7:1");
        assertTrue(request.exists() && response.exists());
        GameLock.clearClose(files, "7:2");
        assertFalse(request.exists() || response.exists());
    }
}
