package LordaVel;

import static LordaVel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The intro, the first-start language menu, the boot menu and the main menu. */
public class StartupTest {

    @Test
    public void firstStartChoosesLanguageAndSoundThenSecondStartKeepsThem() {
        wipeStore();
        Phone phone = Phone.start();
        MainPRG game = phone.game;
        phone.skipIntro().at("languageMenu", "DriveMenu");
        // An empty store starts on language 1, English.
        assertEquals(1, game.langIndex);
        assertEquals("English", game.messages[0]);
        // Left from the first language wraps to the last, right from it wraps back to the first.
        phone.press(LEFT);
        // Six languages: left from 1 gives 6.
        waitFor(() -> game.langIndex == 6, 5000);
        phone.press(RIGHT);
        waitFor(() -> game.langIndex == 1, 5000);
        phone.press(RIGHT);
        waitFor(() -> game.langIndex == 2 && !"English".equals(game.messages[0]), 5000);
        String second = game.messages[0];
        // Down to the second row, select leaves the menu.
        phone.press(DOWN).press(FIRE).at("BootMenu", "DriveMenu");
        // MicroEmulator's phone does not vibrate, so the boot menu has the sound row alone.
        assertTrue(game.cannotVibrate);
        int mode = game.sound.soundMode;
        phone.press(FIRE);
        waitFor(() -> game.sound.soundMode != mode, 5000);
        // Select toggles the sound between 0 and 100.
        assertEquals(mode > 0 ? 0 : 100, game.sound.soundMode);
        // Down to the last row and select leave the boot menu for the main menu.
        phone.press(DOWN).press(FIRE);
        waitFor(() -> game.hasStarted && phone.in("DriveMenu"), 10000);
        assertEquals("2", stored(8));
        assertEquals(String.valueOf(game.sound.soundMode), stored(4));

        // Row 7 leaves the game; a new start reads the stored language and skips its menu.
        phone.press(UP);
        // Up from row 1 wraps to row 7.
        waitFor(() -> game.menuRow == 7, 5000);
        phone.press(FIRE);
        waitFor(() -> !game.th.isAlive(), 10000);

        Phone again = Phone.start();
        // No language menu this time: the intro leads straight to the boot menu.
        again.skipIntro().at("BootMenu", "DriveMenu");
        assertEquals(2, again.game.langIndex);
        assertEquals(second, again.game.messages[0]);
        assertEquals(game.sound.soundMode, again.game.sound.soundMode);
    }

    @Test
    public void cheatCodeDuringIntroSetsCheatFlagAndWrongDigitRestartsIt() {
        wipeStore();
        Phone phone = Phone.start();
        MainPRG game = phone.game;
        phone.at("runIntro");
        phone.key('6').key('4').key('2');
        // Three right digits count 3; a wrong one sets the progress back to 0.
        waitFor(() -> game.cheatProgress == 3, 5000);
        phone.key('9');
        waitFor(() -> game.cheatProgress == 0, 5000);
        assertFalse(game.cheatActive);
        for (char c : "6427636786".toCharArray()) {
            phone.key(c);
        }
        waitFor(() -> game.cheatActive, 5000);
        // The progress stays at the code's length, 10.
        assertEquals(10, game.cheatProgress);
    }
}
