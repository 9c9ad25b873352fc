package LordaVel;

import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GraphicsManager;

/**
 * Runs the MIDlet in MicroEmulator without a window, in the test's JVM (the system class loader
 * lets the test reach the game's objects), with the record store kept in files under user.home,
 * and presses the phone's keys as a player does: down, held until the game has read it, then up.
 */
final class Phone {
    final MainPRG game;

    private Phone(MainPRG game) {
        this.game = game;
    }

    /** Deletes every stored record store, so the next start finds none. */
    static void wipeStore() {
        // MicroEmulator's file record stores are kept under ~/.microemulator.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        // A directory is deleted after its contents, as File.delete fails on a non-empty one.
        f.delete();
    }

    /**
     * The most recent start, whose game thread the next start stops.
     */
    private static Phone last;

    /** Starts the MIDlet; a game an earlier start left running in this JVM is stopped first. */
    @SuppressWarnings("deprecation")
    static Phone start() {
        if (last != null && last.game.th.isAlive()) {
            // A stop that lands while the JDK opens its MIDI synthesizer is caught there and the
            // game runs on, so it is sent again until the thread has ended.
            waitFor(() -> {
                last.game.th.stop();
                return !last.game.th.isAlive();
            }, 5000);
        }
        // The previous MIDlet can still be current, so the wait below needs a different one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // --rms file keeps stores as files so they outlive a restart; --usesystemclassloader lets
        // the cast below reach the test's MainPRG class.
        Headless.main(new String[] {"--rms", "file", "--propertiesjad", "target/MANIFEST.MF", "--usesystemclassloader", "LordaVel.MainPRG"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG && MIDletBridge.getCurrentMIDlet() != before, 20000);
        last = new Phone((MainPRG) MIDletBridge.getCurrentMIDlet());
        return last;
    }

    /** Field i of the stored settings record, as loadSettings numbers them. */
    static String stored(int i) {
        try {
            RecordStore store = RecordStore.openRecordStore("settings", false);
            // The settings are kept in record 1 as '#'-separated fields.
            String record = new String(store.getRecord(1), "ISO-8859-1");
            store.closeRecordStore();
            // Trimmed because the fields are padded with spaces.
            return GraphicsManager.getToken(record, i, '#').trim();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** True while the game thread runs inside the named method of MainPRG. */
    boolean in(String method) {
        // A snapshot of the game thread's stack; it can change at once, so callers wait on it
        // rather than test it once.
        for (StackTraceElement e : game.th.getStackTrace()) {
            // The class check keeps same-named methods of other classes from counting.
            if (e.getMethodName().equals(method) && e.getClassName().equals(MainPRG.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the game thread is inside all the named methods. */
    Phone at(String... methods) {
        waitFor(() -> {
            for (String m : methods) {
                if (!in(m)) {
                    return false;
                }
            }
            return true;
        }, 30000);
        return this;
    }

    /** True while the game is in a menu or picker, where a key is read once a frame. */
    private boolean inMenu() {
        // && binds tighter than ||: PauseMenu counts anywhere, MainLoop only outside the intro, a
        // race, text and name entry.
        return in("PauseMenu") || in("MainLoop") && !in("runIntro") && !in("runGameLoop") && !in("scrollLines") && !in("enterName");
    }

    /**
     * Presses the key of a game action (Canvas.UP, FIRE, ...) until the game has taken it. In a
     * menu it waits first for the menu's loop to run a frame, as a menu clears the keys when it
     * opens.
     */
    Phone press(int action) {
        settle();
        int code = game.canvas.getKeyCode(action);
        game.canvas.keyPressed(code);
        try {
            // The game clears the action's flag when it takes the key; the release in finally
            // keeps a timeout from leaving the key held.
            waitFor(() -> !game.canvas.gameActions[action], 5000);
        } finally {
            game.canvas.keyReleased(code);
        }
        return this;
    }

    private void settle() {
        if (inMenu()) {
            // These loops advance pulsePhase once a frame; a change proves a frame ran after the
            // menu opened and cleared its keys.
            waitFor(() -> in("DriveMenu") || in("selectCar") || in("selectRadioTheme"), 30000);
            int phase = game.pulsePhase;
            waitFor(() -> game.pulsePhase != phase, 30000);
        }
    }

    /** Presses a key by its code (a number key is '0' to '9') until the game has read it. */
    Phone key(int code) {
        settle();
        game.canvas.keyPressed(code);
        try {
            // The code indexes positiveKeys, so it must not be negative.
            waitFor(() -> !game.canvas.positiveKeys[code], 5000);
        } finally {
            game.canvas.keyReleased(code);
        }
        return this;
    }

    Phone press(int action, int times) {
        for (int i = 0; i < times; i++) {
            press(action);
        }
        return this;
    }

    /** Holds the key of a game action down for a while, as steering does. */
    Phone hold(int action, long millis) {
        // Unlike press, this neither waits for a menu frame nor checks that the key was taken.
        int code = game.canvas.getKeyCode(action);
        game.canvas.keyPressed(code);
        sleep(millis);
        game.canvas.keyReleased(code);
        return this;
    }

    /** From a new start on an empty store to the main menu, in the first language. */
    static Phone toMainMenu() {
        wipeStore();
        Phone phone = start();
        // Down to the second row and select leave the language menu in the first language.
        phone.skipIntro().at("languageMenu", "DriveMenu").press(DOWN).press(FIRE);
        // In the boot menu, down passes the sound row, so the sound stays as the start set it.
        phone.at("BootMenu", "DriveMenu").press(DOWN).press(FIRE);
        waitFor(() -> phone.game.hasStarted && phone.in("DriveMenu"), 10000);
        return phone;
    }

    /** Leaves the intro with select once the logos have settled. */
    Phone skipIntro() {
        at("runIntro");
        waitFor(() -> game.introSettled, 20000);
        press(Canvas.FIRE);
        return this;
    }

    static final int LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, UP = Canvas.UP, DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
}
