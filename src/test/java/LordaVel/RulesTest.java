package LordaVel;

import static LordaVel.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules races rest on, called on a game that was started, reached its main menu and was
 * left with Exit, so that its thread no longer touches it.
 */
public class RulesTest {
    /**
     * Shared by every test here, so each test sets the fields it reads; their order is not fixed.
     */
    private static MainPRG game;

    @BeforeClass
    public static void startAndExit() {
        Phone phone = toMainMenu();
        // Up from row 1 wraps to row 7, which leaves the game.
        phone.press(UP).press(FIRE);
        waitFor(() -> !phone.game.th.isAlive(), 10000);
        game = phone.game;
    }

    private static void place(int car, int x, int z, int speed) {
        game.carX[car] = x;
        game.carZ[car] = z;
        game.carSpeed[car] = speed;
    }

    @Test
    public void collisionPushesTrafficApartAndExchangesSpeeds() {
        // Apart by 330 along the road, or by 160 across it, is no contact.
        place(1, 0, 1000, 200);
        place(2, 0, 1330, 100);
        assertFalse(game.checkCollision(1, 2));
        // Close along the road (100) but 160 across: still no contact, and the speeds stay.
        place(2, 160, 1100, 100);
        assertFalse(game.checkCollision(1, 2));
        assertEquals(200, game.carSpeed[1]);

        // An overlap of 100 moves each car 50; the speeds are exchanged less a tenth of the gap.
        place(2, 0, 1230, 100);
        assertTrue(game.checkCollision(1, 2));
        assertEquals(1050, game.carZ[1]);
        assertEquals(1180, game.carZ[2]);
        // The cars end 130 apart, so a tenth is 13.
        assertEquals(100 + 13, game.carSpeed[1]);
        assertEquals(200 - 13, game.carSpeed[2]);
    }

    @Test
    public void collisionOfThePlayerCarDependsOnItsSpeed() {
        // Fast: the player's car overturns and is not pushed.
        game.carAirState[0] = 0;
        place(0, 0, 1000, 320);
        place(1, 100, 1100, 100);
        // The gap along the road is 100; its tenth, 10, comes off the exchanged speeds.
        assertTrue(game.checkCollision(0, 1));
        assertEquals(1, game.carAirState[0]);
        assertEquals(1000, game.carZ[0]);
        assertEquals(100 + 10, game.carSpeed[0]);
        assertEquals(320 - 10, game.carSpeed[1]);

        // Quicker than 250: a full roll away from the other car.
        game.carHeading[0] = 0;
        place(0, 0, 1000, 280);
        place(1, 100, 1000, 100);
        game.checkCollision(0, 1);
        assertEquals(360, game.carHeading[0]);

        // Quicker than 100: steered by half the offset.
        game.carAngle[0] = 0;
        place(0, 100, 1000, 200);
        place(1, 0, 1000, 100);
        game.checkCollision(0, 1);
        // Half of the offset of 100, signed -50 for a car at x 100 beside one at x 0.
        assertEquals(-50, game.carAngle[0]);
    }

    @Test
    public void respawnKeepsTrafficWithinTheLanes() {
        game.roadWidening = 100;
        // Repeated because the respawn speed is drawn at random.
        for (int i = 0; i < 20; i++) {
            game.carX[0] = 5000;
            // Player far right: the car comes back in lane 3, at 3 * 425 - 225 + 100 = 1150.
            game.respawnCar(1);
            assertEquals(3.0f, game.carTargetLane[1], 0f);
            assertEquals(3 * 425 - 225 + 100, game.carX[1]);
            game.carX[0] = -5000;
            // Player far left: lane -2, at -2 * 425 - 225 - 100 = -1175.
            game.respawnCar(1);
            assertEquals(-2.0f, game.carTargetLane[1], 0f);
            assertEquals(-2 * 425 - 225 - 100, game.carX[1]);
            assertTrue(game.carSpeed[1] == 100 || game.carSpeed[1] == 150 || game.carSpeed[1] == 200);
        }
    }

    @Test
    public void scoreSlotIsTheFirstEntryBeatenAndTiesStayBehind() {
        for (int k = 0; k < 10; k++) {
            game.scoreNames[k] = "L" + k;
            // Scores run from 21000 down to 3000 in steps of 2000.
            game.entryScores[k] = 21000 - 2000 * k;
        }
        game.score = 2000;
        assertEquals(-1, game.findScoreSlot());
        game.score = 3000;
        // Equal to the last entry is not enough.
        assertEquals(-1, game.findScoreSlot());

        // A tie with entry 1 comes after it; the entries below move down one place.
        game.score = 19000;
        // findScoreSlot also shifts the table: entries from slot 2 move down one, the tenth into
        // index 10.
        assertEquals(2, game.findScoreSlot());
        assertEquals("L1", game.scoreNames[1]);
        assertEquals("L2", game.scoreNames[3]);
        assertEquals(17000, game.entryScores[3]);
        assertEquals("L9", game.scoreNames[10]);

        game.score = 30000;
        // Above every entry gives slot 0.
        assertEquals(0, game.findScoreSlot());
    }

    /** Presses a key for one call of multiTap. */
    private static String tap(int key, String text) {
        game.canvas.keyPressed(key);
        String out = game.input.multiTap(text);
        game.canvas.keyReleased(key);
        return out;
    }

    @Test
    public void multiTapCyclesTheLettersOfAKeyAndDeletes() {
        // -1 makes the first tap start a new letter.
        game.input.lastKey = -1;
        String s = tap('2', "");
        assertEquals("A", s);
        s = tap('2', s);
        assertEquals("B", s);
        s = tap('2', s);
        s = tap('2', s);
        // Key 2 cycles A, B, C and then the digit 2.
        assertEquals("2", s);
        // Another key starts a new letter.
        s = tap('3', s);
        assertEquals("2D", s);
        // 0 gives a space, then the digit; 1 a dot.
        s = tap('0', s);
        assertEquals("2D ", s);
        s = tap('0', s);
        assertEquals("2D0", s);
        s = tap('1', s);
        assertEquals("2D0.", s);
        // The clear key deletes the last letter, and the timer lets the same key start anew.
        s = tap(-8, s);
        assertEquals("2D0", s);
        s = tap('3', s);
        // Calls with no key run the timer out, so the next 3 adds a letter instead of cycling the
        // D.
        for (int i = 0; i < 10; i++) {
            s = game.input.multiTap(s);
        }
        s = tap('3', s);
        assertEquals("2D0DD", s);
        // Clearing a lone letter gives the empty string.
        assertEquals("", tap(-8, "D"));
    }

    @Test
    public void changingTheCarKeepsItsTypeAndOneCarInTheWorld() {
        // Without the loading screens, which need the running game.
        game.showLoading = false;
        game.carIndex = 0;
        game.changeCar(2, 1);
        assertEquals(2, game.carModel[0]);
        int children = game.scene.world.getChildCount();
        game.changeCar(3, 0);
        assertEquals(3, game.carModel[0]);
        // The same child count shows the old car left the world as the new one came in; Group
        // refuses a node that still has a parent.
        assertEquals(children, game.scene.world.getChildCount());
    }

    @Test
    public void smokeDriftsAlongItsAngle() {
        game.smokeAngle[0] = 90;
        game.smokeSpeed[0] = 40;
        game.smokeX[0] = 0;
        // carStepZ 0 keeps the car's motion out of the smoke's drift.
        game.carStepZ[0] = 0;
        game.ControlSmoke(0);
        // At angle 90, a speed of 40 moves x by 39, and this call slows it to 30.
        assertEquals(39, game.smokeX[0]);
        assertEquals(30, game.smokeSpeed[0]);
    }

    @Test
    public void textLinesEndAtALoneLineFeedAndTheLastNeedsNoBreak() {
        String[] lines = new String[4];
        game.graphicsManager.wrapText("/lf.txt", -1, -1, lines, 0, 3000);
        // Three lines fill the first three slots; the fourth stays null.
        assertArrayEquals(new String[] {"Ab", "Cd", "Ef", null}, lines);
        assertEquals(3, game.graphicsManager.lineCount);
    }

    @Test
    public void paletteSwapReplacesEveryEntryOfA128ColourImage() {
        byte[] palette = new byte[768];
        // 768 bytes are 256 RGB entries; entry 100 is bytes 300 to 302.
        palette[300] = 10;
        palette[301] = 20;
        palette[302] = 30;
        Image image = game.graphicsManager.loadImageOrResource("/pal128.png", palette, 1);
        int[] pixels = new int[2];
        image.getRGB(pixels, 0, 2, 0, 0, 2, 1);
        // 10, 20 and 30 make 0x0a141e.
        assertEquals(0x0a141e, pixels[1] & 0xffffff);
        assertEquals(0, pixels[0] & 0xffffff);
    }

    /** Draws the race overlay with the bonus strip at a timer value and reads the strip's clip. */
    private static int[] bonusStrip(int timer) {
        Image screen = Image.createImage(game.graphicsManager.canvasWidth, game.graphicsManager.canvasHeight);
        // Drawing goes to an offscreen image; the game's graphics are put back after.
        Graphics before = game.graphicsManager.graphics;
        game.graphicsManager.graphics = screen.getGraphics();
        game.bonusTimer = timer;
        game.drawHud();
        game.graphicsManager.graphics = before;
        int[] pixels = new int[128 * 32];
        // Reads the 128 by 32 area centred across the screen, at half the centre height.
        screen.getRGB(pixels, 0, 128, game.graphicsManager.centerX - 64, game.graphicsManager.centerY >> 1, 128, 32);
        return pixels;
    }

    @Test
    public void bonusStripFillsItsClipWhereverItHasScrolled() {
        game.bonusKind = 1;
        game.messageTimer = 0;
        game.section = 3;
        game.timeLeft = 0;
        // The timer runs from -112 to 128; 16 and -112 are one strip width apart.
        assertArrayEquals(bonusStrip(16), bonusStrip(-112));
    }
}
