package LordaVel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GraphicsManager;
import unnamed.MultiTapInput;
import unnamed.SceneRenderer;
import unnamed.SoundPlayer;

/**
 * MIDlet holding the game state; menus and the car and theme pickers run as blocking loops, each
 * paced by limitFrameRate.
 */
public class MainPRG extends MIDlet implements Runnable {
   public byte[] auxPal = new byte[768];
   public String[] labels = new String[11];
   public int[] entryScores = new int[11];
   public Display display;
   public String[] messages;
   public String[] menuItems;
   public String[] menuHints;
   public int[] carTypes;
   public int[] carVariants;
   public int gameState = 1;
   public int menuIndex = 0;
   public GameScreen canvas;
   public GraphicsManager canvas2;
   public SceneRenderer scene;
   public SoundPlayer sound;
   public MultiTapInput input;
   public int gameMode = 0;
   public int carType;
   public int carIndex = 0;
   public int cameraX = 0;
   public int cameraY = 0;
   public int level = 0;
   public int score = 0;
   public int farLimit = 2000;
   public int trackLength = 1000;
   /**
    * These are fixed when the object is built: 500, 250, 1,000,000 and 250,000 for a trackLength
    * of 1000. Changing trackLength later does not update them.
    */
   public int halfScale = this.trackLength / 2;
   public int quarterScale = this.halfScale / 2;
   public int area = this.trackLength * this.trackLength;
   public int halfArea = this.halfScale * this.halfScale;
   public int hitCount = 0;
   public boolean autoDrive = false;
   public int carRouteB = 0;
   public int musicTimer = 0;
   public int camTilt = 0;
   public boolean firstLoad = true;
   public int frameDelay;
   public int buttonRight;
   public int carsPassed = 0;
   public int activeMusic;
   /**
    * These arrays are sized once at construction; changing the index limits later does not resize
    * them.
    */
   public boolean[] smokeActive = new boolean[this.maxSmokeIndex + 1];
   public int maxCars = 3;
   public Group[] carGroups2 = new Group[this.maxCarIndex + 1];
   public int[] carAngle = new int[this.maxCarIndex + 1];
   public int[] carForce = new int[this.maxCarIndex + 1];
   public int[] carSpeed2 = new int[this.maxCarIndex + 1];
   public int[] carAccel = new int[this.maxCarIndex + 1];
   public int[] carX2 = new int[this.maxCarIndex + 1];
   public int[] carHeading2 = new int[this.maxCarIndex + 1];
   public int[] carDepth = new int[this.maxCarIndex + 1];
   public int[] carRoll = new int[this.maxCarIndex + 1];
   public int[] carAirState = new int[this.maxCarIndex + 1];
   public int[] carPitch = new int[this.maxCarIndex + 1];
   public int[] carAccel2 = new int[this.maxCarIndex + 1];
   public int[] accX = new int[this.maxCarIndex + 1];
   public int[] accFrames = new int[this.maxCarIndex + 1];
   public int[] carBaseHeight = new int[this.maxCarIndex + 1];
   public int[] gearRatios = new int[8];
   public int maxAudioClips = 3;
   public int activeCarSlots = 4;
   public int accMaxLevel = 2;
   public int leftBound = 4;
   public boolean accsLoaded = false;
   public int themeIndex = 0;
   public int maskLeft = 0;
   public int maskRight = 0;
   public int maskTop = 0;
   public int maskBottom = 0;
   public boolean maskActive;
   public int langIndex = 0;
   public boolean inMenu = false;
   public int dialogState = 0;
   public boolean hasStarted = false;
   public boolean hasHelp = false;
   public boolean showAboutScreen = false;
   public String platformName = "";
   public boolean musicOn = false;
   public int cloudPhase = 0;
   public String[] aboutLines;
   public int pulsePhase = 0;
   public boolean accelerating = false;
   public int logoX;
   public int logoY;
   public int cameraMode = 1;
   public int flagSlot = 60;
   public int[] carDirection = new int[10];
   public int lastSpeed;
   public boolean finished = false;
   public boolean crashed = false;
   public boolean autoSteer = false;
   public float cameraSpeed = 0.0F;
   public int navX = 0;
   public boolean inMenuLoop = false;
   public boolean finished2;
   public int idleCounter = 0;

   public void PutRadio( int x, int y, boolean displayOn ) {
      this.canvas2.drawImage( 26, x - 1, y - 1, 3 );
      if ( !displayOn ) {
         this.canvas2.graphics.setColor( 45, 51, 67 );
         this.canvas2.graphics.fillRect( x + 8, y + 7, 40, 20 );
      }
      int barX = x - 5;
      // The shift binds looser than the minus, so this is (y - 21) << 4, a 1/16-pixel fixed-point
      // value. Each bar adds 9/16 px, so the 26 bars drift about 14 px down across 52 px.
      int barY = y - 21 << 4;
      int count = 0;
      // Equalizer bars with random heights
      for ( int step = 0; step < 52; step += 2 ) {
         int height = this.canvas2.randomInt( 8 ) + 2;
         // Taller bars are brighter; at height 9, red reaches 100 + 144 = 244, still within 255.
         this.canvas2.graphics.setColor( 100 + ( height << 4 ), 100 + ( height << 3 ), 100 + ( height << 2 ) );
         barX += 2;
         barY += 9;
         this.canvas2.graphics.drawLine( barX, barY >> 4, barX + 1, ( barY >> 4 ) - height );
      }
      this.canvas2.graphics.setColor( 100, 100, 255 );
      int leftEdge = x - ( this.canvas2.getImageWidth( 26 ) >> 1 ) - 1;
      int rightEdge = x + ( this.canvas2.getImageWidth( 26 ) >> 1 );
      int topEdge = y - ( this.canvas2.getImageHeight( 26 ) >> 1 ) - 1;
      int bottomEdge = y + ( this.canvas2.getImageHeight( 26 ) >> 1 );
      // Frame lines are drawn only along axes where the picture is smaller than the screen.
      if ( this.canvas2.getImageWidth( 26 ) < this.canvas2.canvasWidth ) {
         this.canvas2.graphics.drawRect( leftEdge, 0, 1, this.canvas2.canvasHeight );
         this.canvas2.graphics.drawRect( rightEdge, 0, 1, this.canvas2.canvasHeight );
      }
      if ( this.canvas2.getImageHeight( 26 ) < this.canvas2.canvasHeight ) {
         this.canvas2.graphics.drawRect( 0, topEdge, this.canvas2.canvasWidth, 1 );
         this.canvas2.graphics.drawRect( 0, bottomEdge, this.canvas2.canvasWidth, 1 );
      }
   }

   public final boolean selectRadioTheme() {
      // In accelerating mode the theme screen is skipped and counts as accepted.
      if ( this.accelerating ) {
         return true;
      }
      boolean done = false;
      boolean accepted = false;
      int blinkTimer = 0;
      int theme = 0;
      int arrowOffset = 0;
      this.canvas2.loadImage( 26, "/pics/carstereo.png" );
      this.InitMask();
      this.canvas2.startTimer();
      while ( !done ) {
         // theme starts at 0, so entering with another themeIndex reloads theme 0 at once.
         // Entering with 0 keeps the music that is already playing.
         if ( theme != this.themeIndex ) {
            this.themeIndex = theme;
            this.sound.stopSound( 1 );
            this.sound.unloadSound( 1 );
            this.sound.loadSound( 1, "/sound/theme" + this.themeIndex + this.sound.mediaType, 1 );
            this.startMusic();
            blinkTimer = 0;
            this.clearKeys();
            this.canvas2.startTimer();
         }
         if ( this.input.matchKey( 2, true ) ) {
            if ( ++theme >= 3 ) {
               theme = 0;
            }
            this.canvas2.frameLagging = true;
         } else if ( this.input.matchKey( 1, true ) ) {
            if ( --theme < 0 ) {
               theme = 2;
            }
            this.canvas2.frameLagging = true;
         }
         // arrowOffset runs from 0 to 9 and then resets, sliding the arrows by up to 9 px.
         if ( arrowOffset++ > 8 ) {
            arrowOffset = 0;
         }
         this.pulsePhase += 25;
         if ( this.pulsePhase > 200 ) {
            this.pulsePhase -= 200;
         }
         if ( blinkTimer < 20 ) {
            ++blinkTimer;
         }
         // The mask keeps opening on every pass, including passes that draw nothing.
         this.HandleMask();
         if ( this.canvas2.frameLagging ) {
            // startMusic is called again on every 12th drawn frame, since the counter resets only
            // once it has passed 10.
            if ( this.musicTimer++ > 10 ) {
               this.musicTimer = 0;
               this.startMusic();
            }
            this.drawBackground();
            // For 20 frames after a switch the display blinks. pulsePhase steps by 25 and wraps
            // past 200, so it is above 100 on 4 of every 8 frames; after that the display stays
            // lit.
            this.PutRadio( this.canvas2.centerX, this.canvas2.centerY, this.pulsePhase > 100 || blinkTimer >= 20 );
            this.canvas2.drawImage( 27, this.canvas2.canvasWidth - 10 + arrowOffset, this.canvas2.centerY, 10 );
            this.canvas2.drawImage( 28, 10 - arrowOffset, this.canvas2.centerY, 6 );
            if ( this.canvas2.canvasWidth < 176 ) {
               this.drawBar(
                  this.canvas2.centerX - ( this.canvas2.getStringWidth( this.messages[ 64 + this.themeIndex ] ) >> 1 ) - 3, 0, this.canvas2.getStringWidth( this.messages[ 64 + this.themeIndex ] ) + 12
               );
            }
            this.canvas2.drawString( this.messages[ 64 + this.themeIndex ], this.canvas2.centerX, this.canvas2.currentLineHeight, 33 );
            this.drawBar( 5, this.canvas2.canvasHeight - this.canvas2.currentLineHeight - 2 );
            this.canvas2.drawString( this.messages[ 63 ], 10, this.canvas2.canvasHeight - this.canvas2.currentLineHeight - 2, 20 );
            this.DrawMask();
            this.drawTextBanner( this.messages[ 45 ], -1 );
            this.UpdateIMC();
         }
         // Key 5 accepts the theme. The primary key cancels and is released before leaving.
         if ( this.input.matchKey( 5, true ) ) {
            accepted = true;
            done = true;
         } else if ( this.input.isPrimaryPressed() ) {
            this.input.releasePrimary();
            accepted = false;
            done = true;
         }
         this.canvas2.limitFrameRate( this.frameDelay );
      }
      this.idleCounter = 0;
      // Slot 26 holds the stereo picture only here; selectCar and MainLoop load disk.png into the
      // same slot.
      this.canvas2.images[ 26 ] = null;
      System.gc();
      return accepted;
   }

   /**
    * Collapses the mask to a random point offset 10 px from the left and top; HandleMask then
    * opens it outward.
    */
   public void InitMask() {
      this.maskLeft = this.canvas2.randomInt( this.canvas2.canvasWidth - 20 ) + 10;
      this.maskTop = this.canvas2.randomInt( this.canvas2.canvasHeight - 20 ) + 10;
      this.maskRight = this.maskLeft;
      this.maskBottom = this.maskTop;
      this.maskActive = true;
   }

   public void HandleMask() {
      // Each call moves every edge a quarter of the remaining gap toward the screen border. The
      // shift binds looser than the minus, so this is (width - maskRight) >> 2. On the right the
      // step rounds toward zero and stalls within 3 px of the edge (176 wide: 173 gives 3 >> 2 =
      // 0). On the left, >> 2 of a negative number rounds down, so maskLeft does reach 0, which is
      // why the end test looks at maskLeft.
      this.maskRight += this.canvas2.canvasWidth - this.maskRight >> 2;
      this.maskLeft += 0 - this.maskLeft >> 2;
      this.maskBottom += this.canvas2.canvasHeight - this.maskBottom >> 2;
      this.maskTop += 0 - this.maskTop >> 2;
      if ( this.maskLeft < 5 ) {
         this.maskActive = false;
      }
   }

   public void DrawLogo( int rows ) {
      // Example: a 208-high screen with 12-px lines gives logoX 14 and, for rows 1, logoY 208 - 28
      // = 180.
      this.logoX = this.canvas2.currentLineHeight + this.canvas2.canvasHeight / 80;
      this.logoY = this.canvas2.canvasHeight - this.logoX * ( rows + 1 );
      this.canvas2.drawImage( 25, this.canvas2.centerX, 0, 17 );
   }

   public void DrawMask() {
      if ( !this.maskActive ) {
         return;
      }
      int brightness;
      if ( ( brightness = 100 - 100 * ( this.maskLeft - this.maskRight ) / this.canvas2.canvasWidth ) > 100 ) {
         brightness = 100;
      }
      if ( brightness < 0 ) {
         brightness = 0;
      }
      this.canvas2.graphics.setColor( 40 * brightness / 100, 40 * brightness / 100, 50 * brightness / 100 );
      // The four fills cover everything outside the window: full-height strips on the left and
      // right, then the top and bottom pieces between them.
      this.canvas2.graphics.fillRect( 0, 0, this.maskLeft, this.canvas2.canvasHeight );
      this.canvas2.graphics.fillRect( this.maskRight, 0, this.canvas2.canvasWidth - this.maskRight, this.canvas2.canvasHeight );
      this.canvas2.graphics.fillRect( this.maskLeft, 0, this.maskRight - this.maskLeft, this.maskTop );
      this.canvas2.graphics.fillRect( this.maskLeft, this.maskBottom, this.maskRight - this.maskLeft, this.canvas2.canvasHeight - this.maskBottom );
      int red = 150 * brightness / 100;
      int green = 150 * brightness / 100;
      int blue = 180 * brightness / 100;
      this.canvas2.graphics.setColor( red, green, blue );
      this.canvas2.graphics.drawRect( this.maskLeft, 0, 1, this.canvas2.canvasHeight );
      this.canvas2.graphics.drawRect( this.maskRight, 0, 1, this.canvas2.canvasHeight );
      this.canvas2.graphics.drawRect( 0, this.maskTop, this.canvas2.canvasWidth, 1 );
      this.canvas2.graphics.drawRect( 0, this.maskBottom, this.canvas2.canvasWidth, 1 );
   }

   /**
    * Car picker; returns false when cancelled with the primary key. Model cycles from 1 to maxCars
    * and color from 0 to 4, and changing the model resets color to 0.
    */
   public final boolean selectCar() {
      this.level = this.scene.ready;
      boolean accepted = true;
      this.initGame();
      this.canvas2.loadImage( 26, "/pics/disk.png" );
      this.canvas2.loadImage( 29, "/pics/color.png" );
      this.setupCamera();
      this.cameraMode = 5;
      this.accsLoaded = true;
      boolean done = false;
      this.finished2 = true;
      int model = 1;
      int color = 0;
      int arrowOffset = 0;
      this.cameraX = 0;
      this.cameraY = 0;
      this.inMenuLoop = true;
      this.KillCar( 0 );
      this.KillSmoke();
      this.canvas.active = true;
      this.InitMask();
      this.InitStart();
      this.navX = 0;
      this.cameraSpeed = 0.0F;
      // Let the car settle before the preview is shown
      while ( this.navX < 8 ) {
         this.carAccel[ 0 ] = 100;
         this.canvas2.frameLagging = true;
         this.updateRace( true );
      }
      this.SetLightCar( 0, false );
      this.SetFogCar();
      this.canvas2.startTimer();
      if ( this.accelerating ) {
         this.changeCar( this.canvas2.randomInt( 3 ) + 1, this.canvas2.randomInt( 5 ) );
         this.canvas2.startTimer();
      } else {
         while ( !done ) {
            this.carIndex = 0;
            if ( model != this.cameraX || color != this.cameraY ) {
               this.cameraY = color;
               this.changeCar( model, color );
               this.canvas2.startTimer();
            }
            // The preview car's pose and motion state are reset on every pass, before ControlCam
            // and HandleCarVars run.
            this.lastSpeed = this.carSpeed2[ 0 ];
            this.carX2[ 0 ] = 0;
            this.carDepth[ 0 ] = 0;
            this.carHeading2[ 0 ] = 90 + this.carBaseHeight[ 0 ];
            this.carAirState[ 0 ] = 0;
            this.carRoll[ 0 ] = 0;
            this.carAccel2[ 0 ] = 0;
            this.carPitch[ 0 ] = 0;
            this.carAngle[ 0 ] = 0;
            this.carForce[ 0 ] = -30;
            this.accFrames[ 0 ] = model;
            this.activeCarSlots = 4;
            if ( this.accFrames[ 0 ] < this.activeCarSlots ) {
               this.accX[ 0 ] = -10;
            } else {
               this.accX[ 0 ] = 0;
            }
            this.ControlCam( 0 );
            this.HandleCarVars( 0, false );
            int prevModel = model;
            int prevColor = color;
            if ( this.input.matchKey( 3, true ) ) {
               if ( ++color > 4 ) {
                  color = 0;
               }
               this.canvas2.frameLagging = true;
            } else if ( this.input.matchKey( 4, true ) ) {
               if ( --color < 0 ) {
                  color = 4;
               }
               this.canvas2.frameLagging = true;
            } else if ( this.input.matchKey( 2, true ) ) {
               model++;
               color = 0;
               if ( model > this.maxCars ) {
                  model = 1;
               }
               this.canvas2.frameLagging = true;
            } else if ( this.input.matchKey( 1, true ) ) {
               model--;
               color = 0;
               if ( model < 1 ) {
                  model = this.maxCars;
               }
               this.canvas2.frameLagging = true;
            } else if ( this.input.isPrimaryPressed() ) {
               this.input.releasePrimary();
               accepted = false;
               done = true;
            }
            this.cameraSpeed = 1500.0F;
            this.updateRace( false );
            this.HandleMask();
            this.pulsePhase += 25;
            if ( this.pulsePhase > 200 ) {
               this.pulsePhase -= 200;
            }
            if ( arrowOffset++ > 8 ) {
               arrowOffset = 0;
            }
            if ( this.canvas2.frameLagging ) {
               this.camTilt = 100;
               this.HandleCam();
               this.HandleCar( 0, false );
               ( (Transformable)this.carGroups2[ 0 ] ).setOrientation( 0.0F, 0.0F, 1.0F, 0.0F );
               if ( this.musicTimer++ > 10 ) {
                  this.musicTimer = 0;
                  this.startMusic();
               }
               this.renderScene( true, 0 );
               this.drawBar( 5, this.canvas2.canvasHeight - this.canvas2.currentLineHeight - 2 );
               this.canvas2.drawString( this.messages[ 49 ], 10, this.canvas2.canvasHeight - this.canvas2.currentLineHeight - 2, 20 );
               // Message 48 is shown whenever the current choice fails the acceptance test below.
               if ( this.accFrames[ 0 ] >= this.activeCarSlots || this.cameraY >= this.accMaxLevel ) {
                  this.canvas2.drawString( this.messages[ 48 ], this.canvas2.centerX, this.canvas2.canvasHeight * 2 / 3, 3 );
               }
               if ( prevModel != model || prevColor != color ) {
                  // The disk image appears on the frame where the model or color changed; the
                  // matching changeCar runs at the top of the next pass.
                  this.canvas2.drawImage( 26, this.canvas2.canvasWidth - 1, this.canvas2.canvasHeight - 1, 40 );
               }
               int swatchY = this.canvas2.canvasHeight - this.canvas2.currentLineHeight - 5;
               this.canvas2.graphics.setColor( GraphicsManager.packRgb( this.auxPal[ 168 ], this.auxPal[ 169 ], this.auxPal[ 170 ] ) );
               this.canvas2.graphics.fillRect( this.canvas2.centerX - 8, swatchY - 18, 16, 16 );
               this.canvas2.graphics.setColor( 0 );
               this.canvas2.graphics.drawRect( this.canvas2.centerX - 8, swatchY - 18, 16, 16 );
               this.canvas2.drawImage( 29, this.canvas2.centerX, swatchY, 33 );
               this.canvas2.drawImage( 27, this.canvas2.canvasWidth - 10 + arrowOffset, this.canvas2.canvasHeight * 2 / 3, 10 );
               this.canvas2.drawImage( 28, 10 - arrowOffset, this.canvas2.canvasHeight * 2 / 3, 6 );
               this.DrawMask();
               this.DrawLogo( 1 );
               this.drawTextBanner( this.messages[ 45 ], -1 );
               this.UpdateIMC();
            }
            // A car can be taken only when its model is below activeCarSlots (forced to 4 above)
            // and its color is below accMaxLevel (2). With maxCars at 3 every model passes, so
            // only colors 0 and 1 are selectable. In accelerating mode the same test accepts
            // without a key press.
            if ( this.accFrames[ 0 ] < this.activeCarSlots && this.cameraY < this.accMaxLevel && ( this.input.matchKey( 5, true ) || this.accelerating ) ) {
               accepted = true;
               done = true;
            }
            this.canvas2.limitFrameRate( this.frameDelay );
         }
      }
      // leftBound takes activeCarSlots, which the picker loop forces to 4.
      this.leftBound = this.activeCarSlots;
      this.idleCounter = 0;
      this.canvas.active = true;
      this.accsLoaded = false;
      return accepted;
   }

   public final void languageMenu() {
      int selection = 1;
      this.InitMask();
      this.input.resetAllKeys();
      this.inMenu = true;

      // Loops until DriveMenu returns 2 with menuIndex 0. Choice 1 with a non-negative menuIndex
      // steps to the next language; a negative menuIndex steps back.
      while ( selection != 2 || this.menuIndex != 0 ) {
         this.carTypes[ 1 ] = 0;
         this.carTypes[ 2 ] = 0;
         this.carTypes[ 3 ] = 0;
         this.carTypes[ 4 ] = 0;
         this.carTypes[ 5 ] = 0;
         this.carTypes[ 6 ] = 0;
         // menuItems[1] is rebuilt on each pass so that it shows messages[0] from the language
         // just loaded.
         this.menuItems[ 1 ] = " : " + this.messages[ 0 ];
         this.menuItems[ 2 ] = "";
         this.menuItems[ 3 ] = "";
         this.menuItems[ 4 ] = "";
         this.menuItems[ 5 ] = "";
         this.menuItems[ 6 ] = "";
         this.gameState = selection;
         if ( ( selection = this.DriveMenu( 2, 13, 2 ) ) == 1 && this.menuIndex >= 0 ) {
            ++this.langIndex;
            // When the next file is missing the index wraps to 1. File names are "/lang0" plus the
            // index, so index 10 would ask for "/lang010".
            if ( !this.canvas2.openResource( "/lang0" + this.langIndex + ".txt" ) ) {
               this.langIndex = 1;
            }

            this.canvas2.wrapText( "/lang0" + this.langIndex + ".txt", -1, -1, this.messages, 0, 3000 );
         } else if ( this.menuIndex < 0 && this.menuIndex < 0 ) {
            --this.langIndex;
            // Stepping back past the first file wraps to 6.
            if ( !this.canvas2.openResource( "/lang0" + this.langIndex + ".txt" ) ) {
               this.langIndex = 6;
            }

            this.canvas2.wrapText( "/lang0" + this.langIndex + ".txt", -1, -1, this.messages, 0, 3000 );
         }
      }

      this.inMenu = false;
   }

   public final String randomPlayerName() {
      int pick = this.canvas2.randomInt( 11 );
      if ( pick == 0 ) {
         return "AXE";
      } else if ( pick == 1 ) {
         return "BUG";
      } else if ( pick == 2 ) {
         return "COG";
      } else if ( pick == 3 ) {
         return "DOT";
      } else if ( pick == 4 ) {
         return "ELK";
      } else if ( pick == 5 ) {
         return "FIG";
      } else if ( pick == 6 ) {
         return "GUM";
      } else if ( pick == 7 ) {
         return "HAT";
      } else if ( pick == 8 ) {
         return "INK";
      } else if ( pick == 9 ) {
         return "JET";
      } else {
         // LOG is returned only for a pick outside 0 to 10.
         return pick == 10 ? "KIT" : "LOG";
      }
   }

   public void MainLoop() {
      // Used memory divided by 1024.
      this.cloudPhase = SceneRenderer.usedMemory() >> 10;

      // A missing platform property makes toLowerCase throw, and the catch then stores "ERROR".
      try {
         this.platformName = System.getProperty( "microedition.platform" ).toLowerCase();
      } catch ( Exception ex ) {
         this.platformName = "ERROR";
      }

      // musicOn ends up true only when vibrate reports that it did not vibrate. Motorola platforms
      // get a 100 ms pulse and others 200 ms. If vibrate throws, musicOn keeps its current value.
      try {
         if ( this.platformName.indexOf( "motorola" ) > -1 ) {
            this.musicOn = !this.display.vibrate( 100 );
         } else {
            this.musicOn = !this.display.vibrate( 200 );
         }
      } catch ( Exception ex ) {
      }

      ( (Canvas)this.canvas ).setFullScreenMode( true );
      this.canvas2.loadImage( 11, "/pics/back.png" );
      this.canvas2.loadImage( 19, "/pics/chart.png" );
      this.canvas2.loadImage( 20, "/pics/gauges.png" );
      this.canvas2.loadImage( 21, "/pics/ggauge.png" );
      this.canvas2.loadImage( 22, "/pics/signal.png" );
      this.canvas2.loadImage( 23, "/pics/gear.png" );
      this.canvas2.loadImage( 24, "/pics/star.png" );
      this.canvas2.loadImage( this.flagSlot, "/pics/flags.png" );
      this.canvas2.loadImage( 26, "/pics/disk.png" );
      this.canvas2.loadImage( 27, "/pics/arrow_dx.png" );
      this.canvas2.loadImage( 28, "/pics/arrow_sx.png" );
      System.out.println( "1" );
      this.messages = new String[ 150 ];
      this.menuItems = new String[ 10 ];
      this.carTypes = new int[ 10 ];
      this.menuHints = new String[ 10 ];
      this.carVariants = new int[ 10 ];
      System.out.println( "2" );
      this.canvas2.wrapText( "/lang01.txt", -1, -1, this.messages, 0, 3000 );
      int selection = 1;
      System.out.println( "3" );
      this.writeDefaultSettings();
      System.out.println( "4" );
      this.loadSettings();
      System.out.println( "5" );
      this.writeHudText();
      this.ReinitRotationScreen();
      this.level = 1;
      this.leftBound = this.activeCarSlots;
      if ( this.canvas2.canvasWidth < 176 ) {
         this.canvas2.loadImage( 25, "/data/acc/plate/T_64X64b.png" );
      } else {
         this.canvas2.loadImage( 25, "/data/acc/plate/T_64X64.png" );
      }

      this.loadGameData();
      this.clearKeys();
      // With maxAudioClips at 3, these two clamps leave ready at 3 for any value: 5 becomes 3 and
      // 0 becomes 3. If maxAudioClips changes, the literal 3s no longer agree with it (at 2, a
      // value of 1 becomes 3).
      if ( this.scene.ready > 3 ) {
         this.scene.ready = this.maxAudioClips;
      }

      if ( this.scene.ready < this.maxAudioClips ) {
         this.scene.ready = 3;
      }

      this.level = this.scene.ready;
      // Index 7 of gearRatios is left at 0.
      this.gearRatios[ 0 ] = 70;
      this.gearRatios[ 1 ] = 80;
      this.gearRatios[ 2 ] = 140;
      this.gearRatios[ 3 ] = 200;
      this.gearRatios[ 4 ] = 240;
      this.gearRatios[ 5 ] = 260;
      this.gearRatios[ 6 ] = 270;
      // A langIndex below 1 after loading settings opens the language menu, starting from language
      // 1.
      if ( this.langIndex < 1 ) {
         this.langIndex = 1;
         this.languageMenu();
      } else {
         this.canvas2.wrapText( "/lang0" + this.langIndex + ".txt", -1, -1, this.messages, 0, 3000 );
         this.inMenu = false;
      }

      this.clearKeys();
      if ( this.canvas2.canvasWidth == 208 ) {
         this.sound.enabled = false;
      }

      this.BootMenu();
      if ( this.sound.soundMode > 0 ) {
         this.startMusic();
      } else {
         this.sound.stopSound( 1 );
      }

      this.hasStarted = true;
      this.clearKeys();
      this.InitMask();

      // Main menu; loops until entry 7 is chosen with menuIndex 0. Entries 1 to 3 start a race in
      // gameMode 0, 1 or 2. Entry 2 takes carType from the clock and passes it to chooseStage.
      while ( selection != 7 || this.menuIndex != 0 ) {
         this.carTypes[ 1 ] = 0;
         this.carTypes[ 2 ] = 0;
         this.carTypes[ 3 ] = 0;
         this.carTypes[ 4 ] = 0;
         this.carTypes[ 5 ] = 0;
         this.carTypes[ 6 ] = 0;
         this.carTypes[ 7 ] = 0;
         this.menuItems[ 1 ] = "";
         this.menuItems[ 2 ] = "";
         this.menuItems[ 3 ] = "";
         this.menuItems[ 4 ] = "";
         this.menuItems[ 5 ] = "";
         this.menuItems[ 6 ] = "";
         this.menuItems[ 7 ] = "";
         this.gameState = selection;
         this.inMenuLoop = true;
         selection = this.DriveMenu( 0, 1, 7 );
         this.autoDrive = false;
         if ( selection == 1 && this.menuIndex == 0 ) {
            this.gameMode = 0;
            this.carType = 0;
         }

         if ( selection == 2 && this.menuIndex == 0 ) {
            this.gameMode = 1;
            this.carType = (int)System.currentTimeMillis();
         }

         if ( selection == 3 && this.menuIndex == 0 ) {
            this.gameMode = 2;
            this.carType = 2;
            this.autoDrive = true;
         }

         if ( ( selection == 1 || selection == 2 || selection == 3 ) && this.menuIndex == 0 ) {
            this.buttonRight = 0;
            this.carsPassed = 1;
            this.carDirection[ 0 ] = 1;
            this.chooseStage( this.carType );
            // The race runs only if both the car and the theme are accepted; the flags below are
            // reset either way.
            if ( this.selectCar() && this.selectRadioTheme() ) {
               this.firstLoad = true;
               this.runRace();
               this.InitMask();
            }

            this.accelerating = false;
            this.dialogState = 0;
            this.finished = false;
            this.crashed = false;
            this.autoSteer = false;
         }

         if ( selection == 4 && this.menuIndex == 0 ) {
            this.OptionsMenu();
         }

         if ( selection == 5 && this.menuIndex == 0 ) {
            this.hasHelp = true;
            this.showText( "/help0" + this.langIndex + ".txt", 68 );
            this.hasHelp = false;
            // aboutLines is cleared after help or about, so the text is not kept referenced.
            this.aboutLines = null;
         }

         if ( selection == 6 && this.menuIndex == 0 ) {
            this.showAboutScreen = true;
            this.showText( "/about0" + this.langIndex + ".txt", 68 );
            this.showAboutScreen = false;
            this.aboutLines = null;
         }
      }

      this.sound.stopSound( 1 );
      this.sound.unloadSound( 1 );
   }

   /**
    * Rebuilds what depends on the screen after a rotation. Cars, accessories, smoke and sprites
    * are released before the buffers and scene are rebuilt. Fonts are chosen by width (small under
    * 176), and font slot 2 is always small. updateLayout runs last, after font 0 is selected.
    */
   public void ReinitRotationScreen() {
      this.input.mode = this.canvas2.orientation;
      this.KillCar( 0 );
      this.KillCar( 1 );
      this.KillCar( 2 );
      this.KillAccs();
      this.KillSmoke();
      this.releaseSprite( 10 );
      this.releaseSprite( this.activeMusic );
      this.canvas2.initBuffers();
      this.scene.dispose();
      this.scene.initScene();
      if ( this.canvas2.canvasWidth < 176 ) {
         this.canvas2.loadFontImage( 0, "/font/small.png" );
      } else {
         this.canvas2.loadFontImage( 0, "/font/large.png" );
      }

      this.canvas2.createFont( 1, 0, 1, 0 );
      this.canvas2.loadFontImage( 2, "/font/small.png" );
      this.canvas2.selectFont( 0 );
      this.updateLayout();
   }
}
