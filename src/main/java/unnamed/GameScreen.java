/*
 * Canvas that shows a back buffer held by the main program's graphics manager, and records key
 * state in three boolean tables shared with MultiTapInput. Key events pass through keyInput into
 * positiveKeys or negativeKeys by key code, and into gameActions by getGameAction. refresh forces
 * a synchronous repaint. The show and hide callbacks start the graphics timer, or pause the game
 * and stop sound slot 1. The constructor does not set keyInput, so it must be assigned before key
 * events arrive.
 */
package unnamed;

import LordaVel.MainPRG;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas
{
    /**
     * Positive key codes index this table directly, so only codes 1 to 299 fit; codes 0 and below
     * go to negativeKeys by their absolute value.
     */
    public boolean[] positiveKeys = new boolean[300];
    public boolean[] negativeKeys = new boolean[300];
    /**
     * Indexed by a key's Canvas game action; MultiTapInput clears single entries when it consumes
     * a direction.
     */
    public boolean[] gameActions = new boolean[200];

    public MainPRG mainProgram;
    public MultiTapInput keyInput;
    public boolean active;

    public GameScreen(MainPRG mainProgram) {
        this.active = true;
        this.mainProgram = mainProgram;
        System.out.println("Init Canv....");
    }

    public final void refresh() {
        // Width and height are swapped when the screen is rotated
        if (this.mainProgram.graphicsManager.orientation == 1) {
            repaint(0, 0, this.mainProgram.graphicsManager.canvasHeight, this.mainProgram.graphicsManager.canvasWidth);
        } else {
            repaint(0, 0, this.mainProgram.graphicsManager.canvasWidth, this.mainProgram.graphicsManager.canvasHeight);
        }
        // serviceRepaints blocks until the queued paint has run, so the frame is on screen when
        // refresh returns.
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Nothing is drawn while drawFrame is false or the graphics manager is not ready.
        if (this.mainProgram != null && this.mainProgram.graphicsManager != null && this.mainProgram.graphicsManager.graphics != null && this.mainProgram.graphicsManager.drawFrame) {
            if (this.mainProgram.graphicsManager.orientation == 1) {
                g.drawRegion(this.mainProgram.graphicsManager.backBuffer, 0, 0, this.mainProgram.graphicsManager.backBuffer.getWidth(), this.mainProgram.graphicsManager.backBuffer.getHeight(), 5, 0, 0, 20);
            } else {
                g.drawImage(this.mainProgram.graphicsManager.backBuffer, 0, 0, 20);
            }
        }
    }

    @Override // javax.microedition.lcdui.Canvas
    public final void sizeChanged(int w, int h) {
    }

    public final void keyReleased(int code) {
        if (this.active) {
            try {
                this.keyInput.setKeyState(code, false);
                // Runs after setKeyState, so a code outside the tables, such as 300, throws before
                // the game action is cleared, and the exception is dropped.
                this.gameActions[getGameAction(code)] = false;
            } catch (Exception exc) {
            }
        }
    }

    public final void keyPressed(int code) {
        try {
            this.keyInput.setKeyState(code, true);
            this.gameActions[getGameAction(code)] = true;
        } catch (Exception exc) {
        }
    }

    public final void showNotify() {
        if (this.mainProgram != null && this.mainProgram.graphicsManager != null) {
            this.mainProgram.graphicsManager.startTimer();
        }
    }

    public final void hideNotify() {
        // While either key -36 or -37 is held, hiding the canvas neither pauses nor stops sound
        // slot 1.
        if (this.mainProgram.hasStarted && !this.keyInput.isKeyDown(-36) && !this.keyInput.isKeyDown(-37)) {
            if (this.mainProgram != null && this.mainProgram.graphicsManager != null) {
                this.mainProgram.graphicsManager.paused = true;
                this.mainProgram.sound.stopSound(1);
            }
        }
    }
}
