package LordaVel;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GraphicsManager;
import unnamed.MultiTapInput;
import unnamed.SceneRenderer;
import unnamed.SoundPlayer;

public class MainPRG extends MIDlet implements Runnable {

    public String[]				labels = new String[11];
    public int[]				entryScores = new int[11];

    public Display 				display;
    public String[]				messages;
    public String[]				menuItems;
    public String[]				menuHints;
    public int[]				carTypes;
    public int[]				carVariants;

    public int 					gameState = 1;
    public int 					difficulty = 1;
    public int 					menuIndex = 0;

    public GameScreen 					canvas ;
    public GraphicsManager 				canvas2 ;
    public SceneRenderer 						scene ;
    public SoundPlayer 					sound;
    public MultiTapInput				input;

    public int 					carIndex = 0;
    public int 					cameraX = 0;
    public int 					level = 0;
    public int 					farLimit = 2000;
    public int 				halfScale = trackLength/2;
    public int 				quarterScale = halfScale/2;
    public int 				area = trackLength*trackLength;
    public int 				halfArea = halfScale*halfScale;

    public int 					hitCount = 0;
    public int 					missCount = 0;
    public boolean 				paused = false;
    public int 					musicTimer = 0;

    public int 					frameDelay;
    public int 					speedFactor = 2;

    public int 				finishedCount;

    public Group[]    		carGroups2 = new Group[maxCars+1];

    public int 					maxAudioClips = 3;
    public boolean 				musicSuspended = false;
    public int 					bottomBound = 5;
    public int 					cameraMode2 = 0;
    public int					themeIndex = 0;
    public int					langIndex = 0;

    public boolean 				inMenu = false;
    public int 					dialogState = 0;
    public boolean				hasHelp = false;

    public boolean 				musicOn = false;
    public boolean 				inOptions = false;
    public boolean 				exitRequested = false;
    public boolean 				dirty = false;

    public String[] 					aboutLines;
    public int 					firstLine, menuBottom, lineOffset, menuRight, menuWidth;
    public int 					pulsePhase = 0;
    public boolean 				accelerating = false;
    public int 					lastKey = 0;
    public int 					logoX, logoY;
    public int 					flagSlot = 60;
	public boolean				hasPauseMenu = false;
    public boolean				inMenuLoop = false;

    public void OptionsMenu()
    {
        int selected = 1;
        InitMask();
        inOptions = true;
        // Left and right both close DriveMenu, so each value change redraws the whole menu through
        // this loop.
        while (selected != 7 || menuIndex != 0)
        {
            // Zeroing the slide offsets makes every row start from the left edge again when
            // DriveMenu eases them.
            carTypes[1] = 0;
            carTypes[2] = 0;
            carTypes[3] = 0;
            carTypes[4] = 0;
            carTypes[5] = 0;
            carTypes[6] = 0;
            carTypes[7] = 0;
            carTypes[8] = 0;

            int line = 1;
            {
                menuItems[1] = messages[13] + " : "+messages[0];
                line++;
            }
            // The camera row only exists when musicOn is false, so every row after it moves up by
            // one. The option counter below tracks this shift.
            if (!musicOn)
            {
                menuItems[2] = messages[40] + " : "+messages[34 - cameraMode2];
                line++;
            }
            {
                menuItems[line] = messages[41] + " : "+messages[39 - scene.ready];
                line++;
            }
            {
                menuItems[line] = messages[42] +" : ";
                {
                    for (int k = 0; k < bottomBound; k++) menuItems[line] = menuItems[line] + ">";

                }
                line++;
            }
            {
                menuItems[line] = messages[43] + " : "+messages[35 + speedFactor];
                line++;
            }
            {
                menuItems[line] = messages[44] + " : "+
                    ((sound.soundMode > 0) ? ((messages[33])) : (messages[34]));
                line++;
            }
            {
                menuItems[line] = messages[45]+ "";
            }
            // Seeding gameState keeps the highlight on the row just changed.
            gameState = selected;
            if (musicOn) {

            }
            // DriveMenu returns the highlighted row. menuIndex comes back as -1 or +1 for the
            // left/right keys and 0 for select, so this loop only ends when row 7 is selected.
            selected = DriveMenu(1, 68, 7);
            int option = 1;
            if(selected == 1 && menuIndex >= 0) {
                langIndex++;
            	// Stepping past the last language file that exists wraps to 1. Stepping down past
            	// the first wraps to 6.
            	if (!canvas2.openResource("/lang0"+langIndex+".txt"))
            		langIndex = 1;
                canvas2.wrapText("/lang0"+langIndex+".txt", -1, -1, messages, 0, 3000);
            }
            else if(selected == 1 && menuIndex < 0) {
                langIndex--;
                if (!canvas2.openResource("/lang0"+langIndex+".txt"))
                	langIndex = 6;
                canvas2.wrapText("/lang0"+langIndex+".txt", -1, -1, messages, 0, 3000);
            }
            option++;
            if (!musicOn) {
                if (selected == 2) cameraMode2 = 1 - cameraMode2;

                option++;
            }
            if(selected == option) {
                // Select (menuIndex 0) acts as a +1 step for the value rows.
                if(menuIndex == 0) menuIndex = 1;
                    scene.ready = scene.ready + menuIndex;
                    if(scene.ready > 3) scene.ready = maxAudioClips;
                    if(scene.ready < maxAudioClips) scene.ready = 3;
                    scene.meshes[10] = null;
            }
            if(selected == ++option) {
                if(menuIndex == 0) menuIndex = 1;
                // The value cycles 1..5 in either direction and is shown as that many '>' marks.
                bottomBound = bottomBound + menuIndex;
                if(bottomBound > 5) bottomBound = 1;
                if(bottomBound < 1) bottomBound = 5;
            }
            if(selected == ++option) {
                if(menuIndex == 0) menuIndex = 1;
                // The value is subtracted, so "right" lowers it. It cycles 1..3 and picks
                // messages[36..38].
                speedFactor = speedFactor - menuIndex;
                if(speedFactor > 3) speedFactor = 1;
                if(speedFactor < 1) speedFactor = 3;
            }
            if(selected == ++option) {
                if(menuIndex == 0) menuIndex = 1;
                // Switching off stops and unloads channel 1. Switching on reloads the current
                // theme and plays it with loop count -1.
                if(sound.soundMode > 0) {
                    sound.soundMode = 0;
                    sound.stopSound(1);
                    sound.unloadSound(1);
                } else
                {
                    sound.soundMode = 100;
                    sound.loadSound(1, "/sound/theme" + themeIndex + sound.mediaType, 1);
                    sound.playSound(1, sound.soundMode, -1);
                }
            }
        }
        inOptions = false;
        writeHudText();
    }


    public void BootMenu()
    {
        int index = 1;
        // Theme 0 is loaded up front so that startMusic has something to play once the boot menu
        // closes.
        sound.loadSound(1, "/sound/theme" + (0)+sound.mediaType, 1);
        InitMask();
        // On 208-pixel-wide screens, sound is flagged disabled and the camera row is dropped,
        // which leaves two rows instead of three.
        if(canvas2.screenWidth == 208) {
       		sound.enabled = false;
            musicOn = true;
        }        
        
        int  lastOption = musicOn?2:3;
        // This holds off startMusic while the boot menu is open.
        exitRequested = true;
        while (index != lastOption || menuIndex != 0)
        {
            carTypes[1] = 0;
            carTypes[2] = 0;
            carTypes[3] = 0;
            carTypes[4] = 0;
            carTypes[5] = 0;
            if (musicOn)
            {
            	if( sound.enabled)
            	{
                menuItems[1] = ((" : "));
				// The sound level is drawn as soundMode>>4 marks, so 100 gives 6.
				for( int p=0;p< sound.soundMode>>4;p++)
                    menuItems[1] +=">";
            	}	
                else
            	menuItems[1] = (" : " + (sound.soundMode> 0? messages[33]:messages[34]));
				
                menuItems[2] = "";

            }
            else
            {
                menuItems[1] = (" : " + messages[34 - cameraMode2]);
                menuItems[2] = (" : " + (sound.soundMode> 0?messages[33]:messages[34]));
            }
            menuItems[3] = ("");
            menuItems[4] = ("");
            menuItems[5] = ("");
            gameState = index;
            index = musicOn? DriveMenu(4, 59, 2):DriveMenu(4, 58, 3);
            if (musicOn)
            {
                if(index == 1)
                {
                    // Only the mode flips here. Playback is left to startMusic after exitRequested
                    // is cleared.
                    if(menuIndex == 0) menuIndex = 1;
                    if(sound.soundMode > 0) sound.soundMode = 0;
                    else
                        sound.soundMode = 100;

                }
            }
            else
            {
                if(index == 1) cameraMode2 = 1 - cameraMode2;
                if(index == 2)
                {
                    if(menuIndex == 0) menuIndex = 1;
                    if(sound.soundMode > 0) sound.soundMode = 0;
                    else
                        sound.soundMode = 100;
                }
            }
        }
        exitRequested = false;
        writeHudText();
    }

	public void PauseMenu() {
        // This only runs while canvas2.dirty is set. The flag is cleared on the way out.
        if(!canvas2.dirty)
        return;
		int choice = 0;
		// The caller's highlight, slide offsets and row texts are saved here and restored at the
		// end. This lets the pause menu reuse the same arrays.
		difficulty = gameState;
		for (int k = 1; k < carTypes.length; k++) {
			carVariants[k] = carTypes[k];
			menuHints[k] = menuItems[k];
		}
		InitMask();
        menuItems[1] = "";
        menuItems[2] = "";
        menuItems[3] = "";
        menuItems[4] = "";
        menuItems[5] = "";
        menuItems[6] = "";
        menuItems[7] = "";
        menuItems[8] = "";
		// dirty keeps scrollLines from dropping aboutLines and keeps startMusic silent while
		// paused.
		dirty = true;
		int lastOption = musicOn?3:4;
		while (choice != lastOption || menuIndex != 0) {
			carTypes[1] = 0;
			carTypes[2] = 0;
			carTypes[3] = 0;
			carTypes[4] = 0;
			carTypes[5] = 0;
			carTypes[6] = 0;
			carTypes[7] = 0;
			int line = 1;			
			{
				menuItems[line] = messages[57];
				line++;
			}
			if (!musicOn) {
				menuItems[line] = messages[58]
						+ " : " + messages[34 - cameraMode2];
				line++;
			}
			{
				menuItems[line] = messages[59] + " : "
						+ ((sound.soundMode > 0) ? messages[33] : messages[34]);
				line++;
			}
			{
				menuItems[line] = messages[60];
				line++;
			}
            menuItems[line] = hasPauseMenu? messages[61] : "";
            menuItems[6] = "";
            menuItems[7] = "";
            menuItems[7] = "";


			gameState = choice;
			// On the first pass, row 3 is highlighted.
			if (choice == 0 && menuIndex == 0)
				gameState = 3;
			int pauseOffset = 0;
			if (musicOn)
				pauseOffset = 1;
			// Without the optional last row there is one row fewer. pauseOffset removes the camera
			// row when musicOn is set.
			choice = hasPauseMenu? DriveMenu(3, 68, 5 - pauseOffset):DriveMenu(3, 68, 4 - pauseOffset);
			if (choice == 1 && menuIndex == 0)
            {
                if (hasHelp)
                {
                    // With help flagged, selecting row 1 is handled as if choice 4 had been
                    // selected.
                    choice = 4;
                    menuIndex = 0;
                }
                else
					showText ("/help0"+langIndex+".txt", 'D');				
            }
			if (!musicOn && choice == 2)
				cameraMode2 = 1 - cameraMode2;
			if (choice == 3 - pauseOffset) {
				if (menuIndex == 0)
					menuIndex = 1;
				if (sound.soundMode > 0) {
					sound.soundMode = 0;
					sound.stopSound(1);
					sound.unloadSound(1);
				} else {
					sound.soundMode = 100;
					sound.loadSound(1, "/sound/theme"+themeIndex+sound.mediaType, 1);
					sound.playSound(1, sound.soundMode, -1);
				}
			}
			if (choice == 5 - pauseOffset && hasPauseMenu) {
				if (menuIndex == 0) {
					// The last row runs onRaceWon and then ends the loop, because choice becomes
					// lastOption.
					choice = 4 - pauseOffset;
					onRaceWon();
				}
			}
		}
		dirty = false;
		for (int k = 1; k < carTypes.length; k++) {
			carTypes[k] = carVariants[k];
			menuItems[k] = menuHints[k];

		}
		gameState = difficulty;
		writeHudText();
		clearKeys();
		canvas2.startTimer();
        canvas2.dirty = false;
	}

    public final void showText(String s, int anchor)
    {
        aboutLines = new String[100];
        clearKeys();
        // Text wraps to the screen width less 1/32. For example, 240 gives 233.
        canvas2.wrapText(s, -1, -1, aboutLines, 0, canvas2.screenWidth - (canvas2.screenWidth >> 5));
        // The text area starts 4/9 down the screen. menuBottom is the number of lines that fit
        // below it, with a minimum of 3. For example, height 320 gives top 142.
        menuRight = (canvas2.screenHeight * 4) / 9;
        // Starting at line -5 leaves five blank lines, so the text scrolls in from below.
        firstLine = -5;
        lineOffset = 0;
        menuBottom = (canvas2.screenHeight - menuRight - canvas2.fontHeight) / canvas2.lineHeight;
        if(menuBottom < 3)
            menuBottom = 3;
        scrollLines(anchor);
        clearKeys();
    }

    public final void showScores(int anchor)
    {
        aboutLines = new String[100];
        clearKeys();
        aboutLines[0] = messages[46];
        aboutLines[1] = "-----------------------";
        for (int k = 0; k < 10; k++)
            aboutLines[k + 2] = (k + 1) + ") " + labels[k] + "     " + entryScores[k] + "$";

        // There are 12 lines: the title, the separator and ten entries.
        canvas2.lineCount = 12;
        menuRight = (canvas2.screenHeight * 4) / 9;
        firstLine = -5;
        lineOffset = 0;
        menuBottom = (canvas2.screenHeight - menuRight - (canvas2.screenHeight >> 6)) / canvas2.lineHeight;
        if(menuBottom < 3)
            menuBottom = 3;
        scrollLines(anchor);
        clearKeys();
    }

    public final int findScoreSlot()
    {
        for (int k = 0; k < 10; k++)
			System.out.println(labels[k] + " " + entryScores[k]);
		// The first entry that finishedCount strictly beats is the slot, so a tied score does not
		// push an older entry down.
		for (int k = 0; k < 10; k++)
			if (finishedCount > entryScores[k])
			{
				// Entries k..9 shift to k+1..10. The tenth entry drops into index 10, which is
				// never shown. Entries k and k+1 stay equal until the caller writes slot k.
				for (int i = 10; i > k; i--)
				{
					labels[i] = labels[i - 1];
					entryScores[i] = entryScores[i - 1];
				}
				for (int i = 0; i < 10; i++)
					System.out.println("Updating" + labels[i] + " " + entryScores[i]);

				return k;
			}

		// -1 means the score does not reach the table, and enterName then returns without input.
		return -1;
    }

    public final void enterName()
    {
        boolean done = false;
        inMenuLoop = true;
        canvas2.startTimer();
        menuWidth = canvas2.screenWidth >> 5;
        String name = "";
        String cursor = "";
        int slot;
        if((slot = findScoreSlot()) < 0)
            return;

        for ( ; !done; canvas2.limitFrameRate(frameDelay))
        {
            if (canvas2.frameLagging)
            {
                drawBackground();
                DrawLogo(1);
                canvas2.pushClip();
				// The cursor alternates between "<" and a space on each drawn frame. The
				// comparison works on references, which holds because both are literals.
				cursor = cursor == "<" ? " " : "<";

                int titleY = canvas2.headerY;
                canvas2.drawString(messages[47], canvas2.centerX, titleY, 3);
                canvas2.graphics.setColor(0);
                canvas2.graphics.fillRoundRect(5, titleY + canvas2.lineHeight - 5, canvas2.screenWidth - 9, canvas2.lineHeight + 6, 8, 8);
                canvas2.graphics.setColor(pulsePhase, pulsePhase, 255);
                canvas2.graphics.drawRoundRect(5, titleY + canvas2.lineHeight - 5, canvas2.screenWidth - 9, canvas2.lineHeight + 6, 8, 8);
                canvas2.drawString((slot + 1) + ") ", 10, canvas2.headerY + canvas2.lineHeight, 20);
                canvas2.drawString(name + cursor, canvas2.centerX - 25, canvas2.headerY + canvas2.lineHeight, 20);
                canvas2.drawString(finishedCount + "$", canvas2.screenWidth - 10, canvas2.headerY + canvas2.lineHeight, 24);
                canvas2.popClip();
                UpdateIMC();
            }
            name = input.multiTap(name);
            // While key 53 is reported down, completion is not checked. Entry ends on select, or
            // once the name is longer than 3 characters.
            if (!input.isKeyDown(53))
            {
                if (input.matchKey(5, true) || name.length() > 3) done = true;
            }
        }
        // A blank name becomes "AAA". Any other name is padded or cut to exactly 3 characters, so
        // "AB" is stored as "AB ".
        if (name.trim().compareTo("") == 0)
			name = "AAA";
        String substring = (name + "    ").substring(0, 3);
        labels[slot] = substring;
        entryScores[slot] = finishedCount;
		dialogState = 100;
		aboutLines = null;
    }

    public final void showPause()
    {
        clearKeys();
        canvas2.startTimer();
        PauseMenu();
        clearKeys();
    }

    public final void scrollLines(int state) {
		boolean done = false;
		inMenuLoop = true;
		InitMask();
		canvas2.startTimer();
		// Anchor 65 ('A') draws lines from the screen centre. Any other anchor uses a left margin
		// of 1/32 of the width.
		menuWidth = state != 65 ? canvas2.screenWidth >> 5 : canvas2.centerX;
		do {
			if (done)
				break;
			HandleMask();
			if (canvas2.frameLagging) {
				drawBackground();
				canvas2.pushClip();
				int k = 0;
				canvas2.graphics.setClip(0, 0, canvas2.screenWidth,
						canvas2.screenHeight);
				for (int line = firstLine; line < firstLine
						+ menuBottom - 1; line++) {
					k++;
					// Indices before 0 or past lineCount are left blank. The second test skips a
					// line that has scrolled above the top, where k*lineHeight <= lineOffset.
					if ((line >= 0) & (line < canvas2.lineCount))
						if (canvas2.getImageHeight(25) + (k
								* canvas2.lineHeight - lineOffset) > canvas2
								.getImageHeight(25))
							canvas2.drawString(aboutLines[line],
									menuWidth, canvas2.getImageHeight(25)
											+ (k * canvas2.lineHeight - lineOffset),
									state);
				}

				canvas2.popClip();
				DrawMask();
				DrawLogo(menuBottom + 1);
				UpdateIMC();
			}
			int step;
			// The scroll speed is fontHeight/16+1 pixels per frame, so 16 gives 2. Once the offset
			// passes one line height, the text advances a line. It finishes two lines past the
			// end.
			if ((step = (canvas2.fontHeight >> 4) + 1) < 1)
				step = 1;
			lineOffset += step;
			if (lineOffset > canvas2.lineHeight) {
				lineOffset -= canvas2.lineHeight;
				firstLine++;
				if (firstLine > canvas2.lineCount + 1)
					done = true;
			}

			canvas2.limitFrameRate(frameDelay);
			if (input.matchKey(3, false))//UP
				firstLine--;
			if (input.matchKey(4, false))//DOWN
				firstLine++;
			if (input.matchKey(5, true))//SELECT
				done = true;
		} while (true);
		// When called from the pause menu, the lines are kept so the menu's state survives.
		if (!dirty)
			aboutLines = null;
	}

    public final void clearKeys()
    {
		input.resetAllKeys();
    }

    public final void drawBackground()
    {
		// Image 11 is tiled over the whole screen. It needs a nonzero width and height, or these
		// loops never end.
		for (int j = 0; j < canvas2.screenHeight; j += canvas2.getImageHeight(11))
			for (int k = 0; k < canvas2.screenWidth; k += canvas2.getImageWidth(11))
                canvas2.drawImage(11, k, j, 20);
    }

    public void startMusic()
    {
        // Music does not restart while paused, suspended, in the pause menu or in the boot menu.
        // Otherwise it only restarts when channel 1 is idle and sound is on.
        if(canvas2.dirty | musicSuspended | dirty | exitRequested) return;
            if(!sound.isPlaying(1) && sound.soundMode > 0)
                sound.playSound(1, sound.soundMode, 10);
    }


    public void drawBar(int x, int y)
    {
        drawBar(x, y, canvas2.screenWidth);
    }
    public void drawBar(int x, int y, int width)
    {
            canvas2.graphics.setColor(10, 10, 20);
            canvas2.graphics.fillRoundRect(x, y-2, width - 9, canvas2.lineHeight+3, 8, 8);
            canvas2.graphics.setColor(70, 70, 80);
            canvas2.graphics.fillRoundRect(x, y-2, width-9, canvas2.fontHeight+1, 8, 8);
            canvas2.graphics.setColor(100, 100, 120);
            canvas2.graphics.drawRoundRect(x, y-2, width-9, canvas2.fontHeight+1, 8, 8);
            canvas2.graphics.setColor(225-pulsePhase, 225-pulsePhase, 255-pulsePhase);
            canvas2.graphics.drawRoundRect(x, y-2, width - 9, canvas2.lineHeight+3, 8, 8);
    }


    public int DriveMenu(int state, int titleBase, int itemCount)
    {
        setupCamera();
        boolean done = false;
        inMenuLoop = true;
        clearKeys();
        canvas.active = true;
        this.menuIndex = 0;
        dialogState = 0;
       	canvas2.startTimer();
        while(!done) {
            // On screens under 200 pixels high, three rows of logoX are reserved below the items
            // instead of one.
            int y = (canvas2.screenHeight < 200 ? (canvas2.screenHeight-logoX*(itemCount+3)) : canvas2.screenHeight-logoX*(itemCount+1));
        	if(input.matchKey(1, true)) {
                dialogState = 0;
                this.menuIndex--;
                done = true;
            } else if(input.matchKey(2, true)) {
                dialogState = 0;
                this.menuIndex++;
                done = true;
            } else if(input.matchKey(4, true)) {
                dialogState = 0;
                gameState++;
                if(gameState > itemCount) gameState = 1;
            } else if(input.matchKey(3, true)) {
                dialogState = 0;
                gameState--;
                if(gameState < 1) gameState = itemCount;
            } else if(input.matchKey(5, true)) { //SELECT
                dialogState = 0;
                done = true;
            }
            // idle on the main menu: alternate between the score table and leaving with 1
            if(state == 0 && dialogState++ > 100)
            {
                lastKey = 1 - lastKey;
                if(lastKey == 1)
                {
                    showScores('A');
                    InitMask();
                    dialogState = 0;
                    canvas2.startTimer();
                } else {
                    accelerating = true;
                    return 1;                        
                }
            }
            pulsePhase += 25;
            // pulsePhase cycles through 25..200 in steps of 25, which makes the bar outline pulse.
            if(pulsePhase > 200) pulsePhase -= 200;

            HandleMask();
            if (canvas2.frameLagging) {
                if(musicTimer++>10) {
                    musicTimer = 0;
                    startMusic();
                }
                drawBackground();
                DrawMask();

                DrawLogo(itemCount);
                for (int j = 1; j <= itemCount; j++)
                {
                    logoY += logoX;
                    if (j == gameState)
                        drawBar(5, logoY);
                    // Each frame, the offset moves halfway toward its target. The target
                    // right-aligns the highlighted row with a 15-pixel margin and is 0 for the
                    // other rows.
                    carTypes[j] += (((j == gameState
                            ? ((canvas2.screenWidth - 15 - canvas2.getStringWidth(
                                messages[(titleBase + j) - 1] + "" + menuItems[j])))
                            : 0) - carTypes[j]) >> 1);
                    {
                        canvas2.drawString(messages[(titleBase + j) - 1] + "" + menuItems[j], carTypes[j] + 10, logoY, 20);
                    }
                }
                if((inOptions | inMenu) && !canvas2.dirty && !musicSuspended)
                {
                    canvas2.graphics.setClip(0, 0, canvas2.screenWidth, canvas2.screenHeight);
                    canvas2.drawImageRepeat(flagSlot, 10, y,  20, 20, langIndex-1);
                    canvas2.graphics.setClip(0, 0, canvas2.screenWidth, canvas2.screenHeight);
                }
                if (canvas2.dirty| musicSuspended)
                    canvas2.drawString(messages[10], canvas2.centerX, 0, 17);
                if(canvas2.dirty && musicSuspended)
			canvas.refresh();
		else
		    UpdateIMC();
            }
            canvas2.limitFrameRate(frameDelay);
        }
        canvas.active = true;
        return gameState;
    }

}
