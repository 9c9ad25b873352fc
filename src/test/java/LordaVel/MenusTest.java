package LordaVel;

import static LordaVel.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Options, pause, help, about, the idle main menu and its demo race. */
public class MenusTest {

    @Test
    public void optionsChangeTheSettingsAndTheNextStartReadsThem() {
        Phone phone = toMainMenu();
        MainPRG game = phone.game;
        // Three downs from row 1 reach row 4, the options, which run inside the main menu's
        // DriveMenu.
        phone.press(DOWN, 3).press(FIRE).at("OptionsMenu", "DriveMenu");
        // Row 1, the language, steps both ways and wraps.
        phone.press(LEFT);
        waitFor(() -> game.langIndex == 6 && game.menuStep == 0, 5000);
        phone.press(RIGHT);
        waitFor(() -> game.langIndex == 1, 5000);
        phone.press(RIGHT);
        waitFor(() -> game.langIndex == 2, 5000);
        // Row 2, the detail, starts at this phone's default 1 and cycles 1 to 3 both ways.
        assertEquals(1, game.scene.detailSetting);
        phone.press(DOWN).press(LEFT);
        waitFor(() -> game.scene.detailSetting == 3, 5000);
        phone.press(RIGHT);
        waitFor(() -> game.scene.detailSetting == 1, 5000);
        phone.press(RIGHT);
        waitFor(() -> game.scene.detailSetting == 2, 5000);
        // Row 3, the steering, cycles 1 to 5.
        phone.press(DOWN).press(RIGHT);
        // Steering stood at 3, so one right gives 4; two more give 5 and then wrap to 1.
        waitFor(() -> game.steering == 4, 5000);
        phone.press(RIGHT).press(RIGHT);
        waitFor(() -> game.steering == 1, 5000);
        // Row 4, the speed: right lowers it.
        phone.press(DOWN).press(RIGHT);
        waitFor(() -> game.difficulty == 1, 5000);
        // Row 5, the sound, off unloads the theme.
        phone.press(DOWN).press(FIRE);
        waitFor(() -> game.sound.soundMode == 0, 5000);
        assertNull(game.sound.players[1]);
        // The phone does not vibrate, so row 6, OK, is the last and leaves.
        phone.press(DOWN).press(FIRE);
        waitFor(() -> !phone.in("OptionsMenu") && phone.in("DriveMenu"), 5000);
        // Settings record fields as loadSettings numbers them: 8 language, 2 detail, 6 steering, 3
        // speed, 4 sound.
        assertEquals("2", stored(8));
        assertEquals("2", stored(2));
        assertEquals("1", stored(6));
        assertEquals("1", stored(3));
        assertEquals("0", stored(4));

        // The main menu keeps row 4 lit; row 7 leaves the game.
        phone.press(DOWN, 3).press(FIRE);
        waitFor(() -> !game.th.isAlive(), 10000);
        // The store is not wiped, so this start reads the saved settings and goes from the intro
        // to the boot menu.
        MainPRG next = Phone.start().skipIntro().at("BootMenu").game;
        assertEquals(2, next.langIndex);
        assertEquals(2, next.scene.detailSetting);
        assertEquals(1, next.steering);
        assertEquals(1, next.difficulty);
        assertEquals(0, next.sound.soundMode);
    }

    @Test
    public void settingsOutOfRangeFallBack() throws Exception {
        wipeStore();
        Phone first = Phone.start();
        // The game is already in its intro when the store is replaced and loadSettings is called
        // directly.
        first.at("runIntro");
        // A stored steering of 9 and orientation of 4 are out of range.
        RecordStore.deleteRecordStore("settings");
        RecordStore store = RecordStore.openRecordStore("settings", true);
        // Each field follows a '#' and is padded with spaces to four characters.
        byte[] record = "#3   #2   #50  #2   #9   #4   #3   #F   ".getBytes("ISO-8859-1");
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        // Out-of-range steering and orientation fall back to 2 and 0; the language 3 and a sound
        // mode of 50 are kept.
        first.game.loadSettings();
        assertEquals(2, first.game.steering);
        assertEquals(0, first.game.graphicsManager.orientation);
        assertEquals(3, first.game.langIndex);
        assertEquals(50, first.game.sound.soundMode);
    }

    @Test
    public void pauseInTheMenuAndInARace() {
        Phone phone = toMainMenu();
        MainPRG game = phone.game;
        // Paused by the phone in the main menu: continue returns to it.
        game.pauseApp();
        // The pause menu opens inside the main menu's frame and takes over its rows.
        phone.at("PauseMenu");
        // The pause in the menu has nothing in row 4, while in a race row 4 holds messages[61] and
        // ends the race.
        waitFor(() -> game.messages[60].equals(game.menuItems[3]), 5000);
        assertEquals("", game.menuItems[4]);
        phone.press(FIRE);
        waitFor(() -> !phone.in("PauseMenu") && phone.in("DriveMenu"), 5000);
        assertFalse(game.graphicsManager.paused);
        assertEquals(1, game.menuRow);

        // Hidden during a race: the last row ends the race.
        phone.press(FIRE).at("selectCar").press(FIRE).at("selectRadioTheme").press(FIRE).at("runGameLoop");
        // Up to 30 s of loading before the race runs.
        waitFor(() -> game.raceRunning, 30000);
        // hideNotify is the platform's call when the canvas is hidden; here it opens the pause
        // menu as pauseApp did above.
        game.canvas.hideNotify();
        phone.at("runGameLoop", "PauseMenu");
        waitFor(() -> game.messages[61].equals(game.menuItems[4]), 5000);
        // The pause menu opens on row 3, which resumes; one down reaches row 4.
        phone.press(DOWN).press(FIRE);
        // gameOver comes first; the way back to the main menu may take up to 30 s.
        waitFor(() -> game.gameOver, 5000);
        waitFor(() -> !phone.in("runGameLoop") && phone.in("DriveMenu"), 30000);
    }

    /** Opens row `row` of the main menu and checks that its text scrolls and select leaves. */
    private static void showText(int row, String file) {
        Phone phone = toMainMenu();
        MainPRG game = phone.game;
        // Main menu row n is n - 1 downs from row 1.
        phone.press(DOWN, row - 1).press(FIRE).at("scrollLines");
        assertEquals(firstLine(file), game.textLines[0]);
        int line = game.firstLine;
        // A held key keeps scrolling: half a second must move more than two lines.
        phone.hold(DOWN, 500);
        assertTrue(game.firstLine > line + 2);
        line = game.firstLine;
        phone.hold(UP, 1000);
        assertTrue(game.firstLine < line);
        phone.press(FIRE);
        waitFor(() -> !phone.in("scrollLines") && phone.in("DriveMenu"), 5000);
        // Leaving drops the lines.
        assertNull(game.textLines);
    }

    private static String firstLine(String file) {
        try (java.io.InputStream in = MenusTest.class.getResourceAsStream(file)) {
            // ISO-8859-1 maps each byte to one character, so no byte of the file fails to decode.
            return new java.io.BufferedReader(new java.io.InputStreamReader(in, "ISO-8859-1")).readLine();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void helpScrolls() {
        showText(5, "/help01.txt");
    }

    @Test
    public void aboutShowsTheVersion() {
        Phone phone = toMainMenu();
        MainPRG game = phone.game;
        phone.press(DOWN, 5).press(FIRE).at("scrollLines");
        assertEquals(firstLine("/about01.txt"), game.textLines[0]);
        // Phone.start passes target/MANIFEST.MF as the JAD, so the version comes from there.
        assertEquals("1.0.0", game.getAppProperty("MIDlet-Version"));
        assertTrue(java.util.Arrays.asList(game.textLines).contains("Version 1.0.0"));
        phone.press(FIRE);
        waitFor(() -> !phone.in("scrollLines") && phone.in("DriveMenu"), 5000);
    }

    @Test
    public void idleMainMenuShowsScoresThenADemoThatAKeyEnds() {
        Phone phone = toMainMenu();
        MainPRG game = phone.game;
        phone.at("showScores", "scrollLines");
        assertEquals(game.messages[46], game.textLines[0]);
        // For example, name AB with 21000 gives "1) AB     21000$", with five spaces between.
        assertEquals("1) " + game.scoreNames[0] + "     " + game.entryScores[0] + "$", game.textLines[2]);
        // The demo follows the score screen; allow up to two minutes.
        waitFor(() -> phone.in("runGameLoop") && game.demoMode && game.startCountdown == 0, 120000);
        // A second of driving gives the demo car speed.
        sleep(1000);
        assertTrue(game.carSpeed[0] > 0);
        phone.press(FIRE);
        waitFor(() -> game.gameOver, 5000);
        waitFor(() -> !phone.in("runGameLoop") && phone.in("DriveMenu"), 30000);
        assertFalse(game.demoMode);
    }
}
