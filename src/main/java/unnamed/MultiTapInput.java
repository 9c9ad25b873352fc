/*
 * Turns the key tables held by GameScreen into queries for two button groups, five directions, and
 * phone-style multi-tap text entry. setKeyState and isKeyDown split codes by sign between
 * positiveKeys and negativeKeys, and matchKey reads gameActions in a layout chosen by mode.
 * multiTap takes the current text on each call, counts the timer down, handles at most one held
 * key and clears key state so that a held key acts once. timer and lastKey carry over between
 * calls and decide whether a press appends a character or cycles the last one.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class MultiTapInput{

	public int mode;
	public GameScreen screen;
	public int timer;
	public int lastKey;

	public MultiTapInput(GameScreen screen) {
		mode = 0;
		timer = 0;
		// 60 matches no digit key, so the first press always appends.
		lastKey = 60;
		System.out.println("Init Input....");
		this.screen = screen;
	}

	public final boolean isPrimaryPressed() {
		// The non-short-circuit | looks up all five codes on every call; any one of them being
		// down is enough.
		return (isKeyDown(Canvas.KEY_STAR))|(isKeyDown(6))|(isKeyDown(21))|(isKeyDown(-6))|(isKeyDown(-21));
	}

	public final boolean isSecondaryPressed() {
		return (isKeyDown(Canvas.KEY_POUND))|(isKeyDown(7))|(isKeyDown(22))|(isKeyDown(-7))|(isKeyDown(-22));
	}

	/**
	 * Clears every code that isPrimaryPressed checks, so it reports false until one of them is
	 * pressed again.
	 */
	public final void releasePrimary() {
		setKeyState(6, false);
		setKeyState(21, false);
		setKeyState(-6, false);
		setKeyState(-21, false);
		setKeyState(Canvas.KEY_STAR, false);
	}

	public final void releaseSecondary() {
		setKeyState(7, false);
		setKeyState(22, false);
		setKeyState(-7, false);
		setKeyState(-22, false);
		setKeyState(Canvas.KEY_POUND, false);
	}

	// Mode 1 maps the directions differently (rotated screen)
	public final boolean matchKey(int direction, boolean consume) {
		// In mode 1, directions 1 to 4 read UP, DOWN, RIGHT, LEFT; otherwise they read LEFT,
		// RIGHT, UP, DOWN. Direction 5 is FIRE in both, and any other value returns false.
		if(mode == 1) {
			if(direction == 4 && screen.gameActions[Canvas.LEFT]) {
				if(consume) {
					// Consuming clears the action flag, so later calls return false until
					// keyPressed sets it again.
					consumeKey(Canvas.LEFT);
				}
				return true;
			}
			if(direction == 3 && screen.gameActions[Canvas.RIGHT]) {
				if(consume) {
					consumeKey(Canvas.RIGHT);
				}
				return true;
			}
			if(direction == 1 && screen.gameActions[Canvas.UP]) {
				if(consume) {
					consumeKey(Canvas.UP);
				}
				return true;
			}
			if(direction == 2 && screen.gameActions[Canvas.DOWN]) {
				if(consume) {
					consumeKey(Canvas.DOWN);
				}
				return true;
			}
			if(direction == 5 && screen.gameActions[Canvas.FIRE]) {
				if(consume) {
					consumeKey(Canvas.FIRE);
				}
				return true;
			}
		} else {
			if(direction == 1 && screen.gameActions[Canvas.LEFT]) {
				if(consume) {
					consumeKey(Canvas.LEFT);
				}
				return true;
			}
			if(direction == 2 && screen.gameActions[Canvas.RIGHT]) {
				if(consume) {
					consumeKey(Canvas.RIGHT);
				}
				return true;
			}
			if(direction == 3 && screen.gameActions[Canvas.UP]) {
				if(consume) {
					consumeKey(Canvas.UP);
				}
				return true;
			}
			if(direction == 4 && screen.gameActions[Canvas.DOWN]) {
				if(consume) {
					consumeKey(Canvas.DOWN);
				}
				return true;
			}
			if(direction == 5 && screen.gameActions[Canvas.FIRE]) {
				if(consume) {
					consumeKey(Canvas.FIRE);
				}
				return true;
			}
		}

		return false;
	}

	// Positive key codes go to one table, negative ones to the other
	public final void setKeyState(int keyCode, boolean down) {
		(keyCode > 0 ? screen.positiveKeys : screen.negativeKeys)[keyCode > 0 ? keyCode : -keyCode] = down;
	}

	/**
	 * Codes of 300 or more, or -300 or less, throw ArrayIndexOutOfBoundsException.
	 */
	public final boolean isKeyDown(int keyCode) {
		return (keyCode > 0 ? screen.positiveKeys : screen.negativeKeys)[keyCode > 0 ? keyCode : -keyCode];
	}

	private void consumeKey(int action) {
		screen.gameActions[action] = false;
	}

	public final void resetAllKeys() {
		for(int i = 0;i < screen.gameActions.length;i++) {
			screen.gameActions[i] = false;
		}
		for(int i = 0;i < screen.positiveKeys.length;i++) {
			screen.positiveKeys[i] = false;
		}
		for(int i = 0;i < screen.negativeKeys.length;i++) {
			screen.negativeKeys[i] = false;
		}
	}

	public final String multiTap(String text) {

		// Only the last character is edited. prefix holds everything before it, and both stay
		// empty for empty text, so a first press yields just the new character.
		int length = text.length();
		String prefix = "";
		String last = "";

		if(length > 0) {
			prefix = text.substring(0, length - 1);
			last = text.substring(length - 1, length);
		}

		// The timer stops at -10. Each handled digit sets it to 10, so ten calls without a press
		// bring it to 0 and set lastKey to -1. The next press of the same key then appends instead
		// of cycling.
		if(timer > -10) {
			timer--;
			if(timer == 0) {
				lastKey = -1;
			}
		}

		if(isKeyDown(Canvas.KEY_NUM0)) {
			// Clearing all keys makes a held key act only once, until a new keyPressed.
			resetAllKeys();
			timer = 10;
			// A fresh press appends a space; repeated presses toggle the last character between a
			// space and 0.
			if(lastKey != 0) {
				lastKey = 0;
				return prefix + last + " ";
			} else if(last.compareTo(" ") == 0) {
				return prefix + "0";
			} else {
				return prefix + " ";
			}
		}

		if(isKeyDown(Canvas.KEY_NUM1)) {
			// Only NUM1 is cleared here. Repeated presses cycle . to 1 to space and back to .
			setKeyState(Canvas.KEY_NUM1, false);
			timer = 10;
			if(lastKey != 1) {
				lastKey = 1;
				return prefix + last + ".";
			} else if(last.compareTo(".") == 0) {
				return prefix + "1";
			} else if(last.compareTo("1") == 0) {
				return prefix + " ";
			} else {
				return prefix + ".";
			}
		}

		if(isKeyDown(Canvas.KEY_NUM2)) {
			resetAllKeys();
			timer = 10;
			// Example: with text HI, a fresh press gives HIA. Repeated presses within the timer
			// give HIB, HIC, HI2, HI with C-cedilla, then HIA again, because C-cedilla falls to
			// the else branch.
			if(lastKey != 2) {
				lastKey = 2;
				return prefix + last + "A";
			} else if(last.compareTo("A") == 0) {
				return prefix + "B";
			} else if(last.compareTo("B") == 0) {
				return prefix + "C";
			} else if(last.compareTo("C") == 0) {
				return prefix + "2";
			} else if(last.compareTo("2") == 0) {
				return prefix + "\u00c7";
			} else {
				return prefix + "A";
			}
		}

		if(isKeyDown(Canvas.KEY_NUM3)) {
			resetAllKeys();
			timer = 10;
			if(lastKey != 3) {
				lastKey = 3;
				return prefix + last + "D";
			} else if(last.compareTo("D") == 0) {
				return prefix + "E";
			} else if(last.compareTo("E") == 0) {
				return prefix + "F";
			} else if(last.compareTo("F") == 0) {
				return prefix + "3";
			} else {
				return prefix + "D";
			}
		}

		if(isKeyDown(Canvas.KEY_NUM4)) {
			resetAllKeys();
			timer = 10;
			if(lastKey != 4) {
				lastKey = 4;
				return prefix + last + "G";
			} else if(last.compareTo("G") == 0) {
				return prefix + "H";
			} else if(last.compareTo("H") == 0) {
				return prefix + "I";
			} else if(last.compareTo("I") == 0) {
				return prefix + "4";
			} else {
				return prefix + "G";
			}
		}

		if(isKeyDown(Canvas.KEY_NUM5)) {
			resetAllKeys();
			timer = 10;
			if(lastKey != 5) {
				lastKey = 5;
				return prefix + last + "J";
			} else if(last.compareTo("J") == 0) {
				return prefix + "K";
			} else if(last.compareTo("K") == 0) {
				return prefix + "L";
			} else if(last.compareTo("L") == 0) {
				return prefix + "5";
			} else {
				return prefix + "J";
			}
		}

		if(isKeyDown(Canvas.KEY_NUM6)) {
			resetAllKeys();
			timer = 10;
			if(lastKey != 6) {
				lastKey = 6;
				return prefix + last + "M";
			} else if(last.compareTo("M") == 0) {
				return prefix + "N";
			} else if(last.compareTo("N") == 0) {
				return prefix + "O";
			} else if(last.compareTo("O") == 0) {
				return prefix + "6";
			} else if(last.compareTo("6") == 0) {
				// Key 6 likewise goes on to N-tilde after 6, then back to M.
				return prefix + "\u00d1";
			} else {
				return prefix + "M";
			}
		}

		// A last character outside a key's cycle restarts the cycle at its first letter.
		if(isKeyDown(Canvas.KEY_NUM7)) {
			resetAllKeys();
			timer = 10;
			if(lastKey != 7) {
				lastKey = 7;
				return prefix + last + "P";
			} else if(last.compareTo("P") == 0) {
				return prefix + "Q";
			} else if(last.compareTo("Q") == 0) {
				return prefix + "R";
			} else if(last.compareTo("R") == 0) {
				return prefix + "S";
			} else if(last.compareTo("S") == 0) {
				return prefix + "7";
			} else {
				return prefix + "P";
			}
		}

		if(isKeyDown(Canvas.KEY_NUM8)) {
			resetAllKeys();
			timer = 10;
			if(lastKey != 8) {
				lastKey = 8;
				return prefix + last + "T";
			} else if(last.compareTo("T") == 0) {
				return prefix + "U";
			} else if(last.compareTo("U") == 0) {
				return prefix + "V";
			} else if(last.compareTo("V") == 0) {
				return prefix + "8";
			} else {
				return prefix + "T";
			}
		}

		if(isKeyDown(Canvas.KEY_NUM9)) {
			resetAllKeys();
			timer = 10;
			if(lastKey != 9) {
				lastKey = 9;
				return prefix + last + "W";
			} else if(last.compareTo("W") == 0) {
				return prefix + "X";
			} else if(last.compareTo("X") == 0) {
				return prefix + "Y";
			} else if(last.compareTo("Y") == 0) {
				return prefix + "Z";
			} else if(last.compareTo("Z") == 0) {
				return prefix + "9";
			} else {
				return prefix + "W";
			}

		}

		// Delete the last character
		if(isKeyDown(-8) || isKeyDown(-3) || matchKey(1, true)) {
			// The || short-circuits, so matchKey(1, true) runs and consumes its action only when
			// neither -8 nor -3 is down; direction 1 is LEFT, or UP in mode 1.
			resetAllKeys();
			// The next digit then appends instead of cycling the new last character.
			lastKey = -1;
			if(length > 1) {
				return text.substring(0, length - 1);
			} else {
				return "";
			}
		}

		// With no key handled, the text returns unchanged; only the timer has moved.
		return text;
	}
}
