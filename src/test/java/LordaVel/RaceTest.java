package LordaVel;

import static LordaVel.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Races started from the main menu, run to their end, the name entry and the score table. */
public class RaceTest {

    /** Starts main menu row `row`, takes paint 0 of model 1 and theme 0, and returns in the race. */
    private static Phone startRace(int row) {
        Phone phone = toMainMenu();
        // Row 1 is the fixed stage, 2 the random stage, 3 the duel, as the tests below use them.
        phone.press(DOWN, row - 1).press(FIRE);
        // Select takes the model and paint each picker shows first.
        phone.at("selectCar").press(FIRE);
        phone.at("selectRadioTheme").press(FIRE);
        phone.at("runGameLoop");
        // Driving is tested only once the countdown has reached 0.
        waitFor(() -> phone.game.startCountdown == 0, 30000);
        return phone;
    }

    /** Drives, lets the clock run out with a score for the table's top, and enters a name. */
    private static void driveToTheEnd(Phone phone, int mode) {
        MainPRG game = phone.game;
        assertEquals(mode, game.gameMode);
        phone.hold(RIGHT, 1500);
        assertTrue(game.carSpeed[0] > 0);
        assertTrue(game.carRevs[0] > 0);
        // 25000 with timeLeft 1 ends the race soon with a score for the top of the table.
        game.score = 25000;
        game.timeLeft = 1;
        phone.at("enterName");
        // Key 2 twice gives "B", key 3 then gives "BD"; select ends the entry.
        phone.key('2');
        phone.key('2');
        phone.key('3');
        phone.press(FIRE);
        // Up to 30 s to leave the race and save.
        waitFor(() -> phone.in("DriveMenu") && !phone.in("runGameLoop"), 30000);
        assertEquals("BD", stored(10));
        // At least 25000, as the score may still rise before the end.
        assertTrue(game.entryScores[0] >= 25000);
        // Field 11 holds entry 1's score, field 10 its name.
        assertEquals(game.entryScores[0], Integer.parseInt(stored(11)));
        assertEquals("021000", stored(13));
    }

    @Test
    public void fixedStageRace() {
        Phone phone = startRace(1);
        assertEquals(0, phone.game.raceSeed);
        assertEquals(1, phone.game.sideImageB);
        assertEquals(9, phone.game.carModel[1]);
        driveToTheEnd(phone, 0);
    }

    @Test
    public void randomStageRace() {
        driveToTheEnd(startRace(2), 1);
    }

    @Test
    public void duelAgainstRival() {
        Phone phone = startRace(3);
        assertTrue(phone.game.rivalActive);
        // The rival takes model 1 to 3, never the player's.
        assertTrue(phone.game.carModel[1] >= 1 && phone.game.carModel[1] <= 3);
        assertNotEquals(phone.game.carModel[0], phone.game.carModel[1]);
        driveToTheEnd(phone, 2);
    }

    @Test
    public void pickersLockPaintsAndBackOut() {
        Phone phone = toMainMenu();
        MainPRG game = phone.game;
        phone.press(FIRE).at("selectCar");
        // Paints from unlockedColors (2) on are locked: select does not take them.
        phone.press(UP).press(UP);
        waitFor(() -> game.chosenColor == 2, 10000);
        phone.hold(FIRE, 500);
        assertTrue(phone.in("selectCar"));
        phone.press(DOWN);
        waitFor(() -> game.chosenColor == 1, 10000);
        phone.press(FIRE).at("selectRadioTheme");
        phone.press(RIGHT);
        waitFor(() -> game.themeIndex == 1, 5000);
        // The primary key backs out of either picker to the main menu, and no race runs.
        phone.key('*');
        waitFor(() -> !phone.in("selectRadioTheme") && phone.in("DriveMenu"), 10000);
        phone.press(FIRE).at("selectCar");
        phone.key('*');
        waitFor(() -> !phone.in("selectCar") && phone.in("DriveMenu"), 10000);
        assertFalse(game.raceRunning);
        assertEquals(1, game.menuRow);
    }
}
