/*
 * Runs a 3D racing game with the M3G scene API. The constructor starts a thread whose run method
 * builds the graphics, input, sound and scene helpers, plays the intro and boot menus, then serves
 * the main menu. Each race runs chooseStage, selectCar (which calls initGame and LoadMap),
 * selectRadioTheme and runGameLoop. Each frame, runGameLoop steers the cars, moves the camera,
 * scrolls the road through updateRace, renders and draws the HUD. All state sits in shared public
 * fields and parallel arrays indexed by car slot, human id or scene mesh slot. Settings and scores
 * persist as one '#'-separated record.
 */
package LordaVel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

import unnamed.MultiTapInput;
import unnamed.GameScreen;
import unnamed.SoundPlayer;
import unnamed.SceneRenderer;
import unnamed.GraphicsManager;

/**
 * The MIDlet is also the game thread's Runnable. Menus, physics, track building and rendering all
 * live here and talk through the public fields below rather than through parameters, so most
 * methods depend on fields that an earlier call set.
 */
public class MainPRG extends MIDlet implements Runnable {

    /**
     * Thread body: InitApplication must run first because MainLoop uses graphicsManager, input,
     * sound and scene. When the main menu finally exits, MainLoop returns and destroyApp ends the
     * MIDlet.
     */
    public void run() {
        InitApplication();
        MainLoop();
        destroyApp(false);
    }

    /**
     * Holds 256 RGB triples filled by graphicsManager.loadPalette. Car chassis and night or fog
     * backdrops are recolored through it, and selectCar reads bytes 168 to 170 (palette entry 56)
     * for the color swatch under the car.
     */
    public byte[] auxPal = new byte[768];
    /**
     * Holds ten score rows plus a spare entry at index 10, which findScoreSlot writes when it
     * shifts rows down to make room.
     */
    public String[] scoreNames = new String[11];
    /**
     * Holds the score of each row in scoreNames. saveSettings writes it as six digits.
     */
    public int[] entryScores = new int[11];
    public Display display;
    /**
     * Holds localized strings wrapped from /lang0N.txt. Menus, popups and HUD labels index into it
     * by fixed numbers.
     */
    public String[] messages;
    /**
     * Holds the value text appended after each row's title in DriveMenu. Rows are 1-based, so
     * index 0 is not drawn.
     */
    public String[] menuItems;
    /**
     * PauseMenu copies the interrupted menu's rows and offsets here and restores them on the way
     * out, so the menu underneath redraws unchanged.
     */
    public String[] savedMenuItems;
    /**
     * Holds the horizontal slide of each menu row. DriveMenu eases the highlighted row toward a
     * right-aligned position and the others back to 0.
     */
    public int[] rowOffsets;
    public int[] savedRowOffsets;

    /**
     * Holds the highlighted menu row, 1-based. Callers seed it before DriveMenu and read the
     * choice back from its return value.
     */
    public int menuRow = 1;
    public int savedMenuRow = 1;
    /**
     * DriveMenu resets this to 0 and sets it to -1 or +1 when left or right ends the menu. Select
     * leaves 0, so callers treat 0 as confirm and the sign as a value step.
     */
    public int menuStep = 0;
    /**
     * The full-screen canvas made in the constructor. UpdateScreen and DriveMenu push frames to it
     * through refresh.
     */
    public GameScreen canvas;
    public GraphicsManager graphicsManager;
    public SceneRenderer scene;
    public SoundPlayer sound;
    public MultiTapInput input;

    /**
     * Holds the race type chosen from main menu entries 1 to 3: 0 fixed stages, 1 random stages
     * with bonus scoring in handleScore, and 2 a race against a rival car.
     */
    public int gameMode = 0;
    /**
     * A value of 0 makes chooseStage use the fixed stage table and spawnCar use fixed models. Any
     * other value seeds random stages and random traffic.
     */
    public int raceSeed;
    /**
     * Holds the car the camera, HUD, road scroll and score follow. ControlCam stores its argument
     * here on every call.
     */
    public int carIndex = 0;
    public int chosenModel = 0;
    public int chosenColor = 0;

    /**
     * Holds the working copy of scene.detailSetting, from 1 to 3. Lower values enable fog, smoke,
     * extra car lights, wheel animation and more roadside sprites.
     */
    public int detailLevel = 0;
    public int smokeFrames = 0;
    public int camAngleOffset = 0;
    /**
     * Holds the Z length of one road row. UpdateSegmentCount recomputes it as 10000 /
     * segmentCount, so the road mesh always spans 10000 units.
     */
    public int segmentLength = 2000;
    /**
     * Holds the base world distance. Start positions, fog range, far plane, respawn limits and the
     * end-of-road markers are all multiples of it.
     */
    public int distanceUnit = 1000;
    /**
     * Initializers run in order, so this reads distanceUnit 1000 and gives 500; quarterSegment
     * becomes 250, distanceUnitSquared 1,000,000 and halfSegmentSquared 250,000.
     */
    public int halfSegment = distanceUnit / 2;

    public int quarterSegment = halfSegment / 2;
    public int distanceUnitSquared = distanceUnit * distanceUnit;
    public int halfSegmentSquared = halfSegment * halfSegment;
    /**
     * Holds the roadWidening used by the last updateTrackGeometry rebuild. initGame sets it to -1
     * so the first frame always rebuilds.
     */
    public int lastWidening = 0;
    /**
     * Holds the current sideways shift of the road's outer columns. updateRace eases it toward
     * targetWidening by at most 25 a call, and lane targets and roadside positions add or subtract
     * it.
     */
    public int roadWidening = 0;
    /**
     * Holds the widening updateRace aims for. It is picked per section as lane * 230 + 10, or -678
     * at the start and end of the road.
     */
    public int targetWidening = 0;
    /**
     * Set for gameMode 2. Car 1 then races with the rival logic, carries humans, and is shown on
     * the HUD with a place number and an arrow marker.
     */
    public boolean rivalActive = false;
    /**
     * Selects night lighting: headlights are shown, the backdrop uses its night palette and the
     * fog starts nearer. In chooseStage it is never set together with fogMode.
     */
    public boolean nightMode = false;
    public boolean fogMode = false;
    /**
     * Holds the city folder number for the backdrop image and its palettes. asfIndex picks the
     * road texture, sideImageA and sideImageB the two roadside sprites, and cityIndex the city
     * side model.
     */
    public int backdropIndex = 0;
    public int asfIndex = 0;
    public int sideImageA = 0;

    public int sideImageB = 0;
    public int cityIndex = 0;
    /**
     * Flips between 0 and 1 every race frame. CheckSlipstream tests car 1 and car 2 on alternate
     * frames, and HandleCar places roll or pitch smoke only on phase 0.
     */
    public int framePhase = 0;
    /**
     * Counts drawn frames so startMusic is retried only every few frames, after 10 in menus and
     * after 100 in a race.
     */
    public int musicTimer = 0;
    /**
     * Holds the road mesh's X translation. trackZ pairs with it; runGameLoop sets both to 0, and
     * updateRace places the mesh at trackX with its own Z.
     */
    public int trackX = 0;
    public int trackZ = 0;
    /**
     * Raises the camera by half its value and pitches it down by a sixteenth in HandleCam.
     * drawBackdrop lowers the backdrop by an eighth of it.
     */
    public int camTilt = 0;
    /**
     * Holds the camera yaw in degrees. It also scrolls the backdrop and turns sprites, smoke and
     * humans to face the camera.
     */
    public int camAngle = 0;
    public int camX = 0;
    /**
     * Holds the camera world position. ControlCam writes camX, camY and camZ, and HandleCam
     * applies them.
     */
    public int camY = 600;
    public int camZ = 0;
    /**
     * Holds the sine and cosine of camAngle, cached by ControlCam and runIntro.
     */
    public float cosAngle = 0.0f;

    public float sinAngle = 0.0f;
    /**
     * Holds the shared gear index into gearRatios, with 0 as neutral. There is one value for all
     * cars, so RecalcRevs and the demo branch of ControlCarCPU use the player's gear for any car.
     */
    public int gear = 0;
    /**
     * Counts down in ControlCarHum and is zeroed when the car is in the air.
     */
    public int shiftDelay = 0;
    /**
     * Holds the bottom-right anchor of the gauge image. updateLayout may push it past the canvas
     * edge on narrow screens so only part of the gauge shows.
     */
    public int gaugeX;
    public int gaugeY;
    /**
     * MainLoop sets this before each runGameLoop. While it is set, runGameLoop loads human and
     * smoke meshes, and it clears the flag after loading.
     */
    public boolean firstRun = true;
    /**
     * Holds the target milliseconds per frame passed to limitFrameRate.
     */
    public int frameTime;
    /**
     * Indexes the fixed stage table in chooseStage and seeds its random draws. updateRace advances
     * it through a fixed left/right tree at each checkpoint.
     */
    public int stageIndex;

    /**
     * Counts the checkpoints passed. From 5 on, updateRace straightens the road and runs the
     * finish.
     */
    public int checkpoints = 0;
    /**
     * Holds the difficulty, 1 to 3. Timer budgets divide by 25 + difficulty * 10, so a higher
     * value gives less time.
     */
    public int difficulty = 2;
    public int score;
    public int scorePanelX;
    public int scorePanelY;
    public int placePanelX;

    public int placePanelY;
    /**
     * Holds the race time in frames. drawHud shows timeLeft >> 3 as seconds, so 8 frames count as
     * one shown second.
     */
    public int timeLeft;
    public int secondsLeft;

    /**
     * Holds the seconds value updateTimeText last formatted, so the string is rebuilt only when it
     * changes.
     */
    public int lastSecondsShown;
    public int timePanelX;
    public int timePanelY;
    /**
     * Sizes the per-object arrays below to 17 entries when the object is built. setupCamera later
     * recomputes the value without resizing those arrays.
     */
    public int maxSprites = 16;

    /**
     * Holds the group number (1 to 4) of each roadside object, indexed by the object counter from
     * LoadAccs. reloadAccessory uses it to choose what to reload.
     */
    public int[] accessoryType = new int[this.maxSprites + 1];
    public float[] scaleX = new float[this.maxSprites + 1];
    public float[] scaleY = new float[this.maxSprites + 1];
    public float[] scaleZ = new float[this.maxSprites + 1];

    /**
     * Holds the number of roadside groups walked by LoadAccs and KillAccs. The group arrays hold
     * one more entry than this.
     */
    public int maxSideItems = 7;
    /**
     * Indexed by scene mesh slot: maps a roadside mesh back to its object index so reloadAccessory
     * can find its type and scale.
     */
    public int[] slotToObject = new int[200];
    /**
     * Holds the height added to the road Y for roadside sprites: 420 for group 1 and 170 for group
     * 2.
     */
    public int[] slotHeights = new int[200];
    /**
     * Holds the yaw given to the recycled group 3 object each time it respawns, a multiple of
     * angleStep.
     */
    public int[] slotAngles = new int[200];
    public int[] slotX = new int[200];
    public int[] slotY = new int[200];

    public int[] slotZ = new int[200];
    /**
     * Holds 1 while a mesh slot sits in a road cell and 0 when findFreeSlot may hand it out again.
     */
    public int[] slotUsed = new int[200];
    /**
     * Holds the mesh count of each group. LoadAccs sets it from detailLevel, and findFreeSlot
     * wraps its cursor inside it.
     */
    public int[] groupSizes = new int[this.maxSideItems + 1];
    /**
     * Holds the first scene mesh slot of each group, laid out from 70 by LoadAccs.
     */
    public int[] groupBase = new int[this.maxSideItems + 1];
    /**
     * Holds the findFreeSlot cursor per group, relative to groupBase. It keeps its position
     * between calls.
     */
    public int[] groupCursor = new int[this.maxSideItems + 1];
    /**
     * Holds the roadside cells: row 0 is the left side and row 1 the right, and columns follow
     * road rows from near to far. The mesh is cellSlot + cellBase, and a sum of 0 marks an empty
     * cell.
     */
    public int[][] cellSlot = new int[2][11];
    public int[][] cellBase = new int[2][11];
    /**
     * Holds the mesh slot of the group 4 start and finish plane, recorded by LoadAccs.
     */
    public int startLineSlot;

    /**
     * The human arrays are sized humanCount + 1 and cover ids 0 to 3: two humans on the player's
     * car and two on the rival.
     */
    public int humanCount = 3;
    /**
     * Holds the per-human offsets. updateHuman resets them to 0 while a human rides.
     */
    public int[] humanShiftX = new int[this.humanCount + 1];
    public int[] humanShiftY = new int[this.humanCount + 1];
    /**
     * Holds the human position relative to the chassis group it is attached to, set by
     * PositionHumanOnCar.
     */
    public int[] humanX = new int[this.humanCount + 1];
    public int[] humanY = new int[this.humanCount + 1];
    public int[] humanZ = new int[this.humanCount + 1];
    /**
     * attachHuman sets this to KIND_SIX for the left human and KIND_THREE for the right one.
     */
    public int[] humanKind = new int[this.humanCount + 1];
    /**
     * updateHuman copies fxCount into this array and gameOverTimer into carColors, indexed by
     * human id.
     */
    public int[] carWidths = new int[this.humanCount + 1];
    public int[] carColors = new int[this.humanCount + 1];
    /**
     * Accumulates the car's speed. Each 200 advances humanFrame by one.
     */
    public int[] humanFrameTimer = new int[this.humanCount + 1];
    /**
     * Holds the animation frame, 1 or 2. updateHuman passes it plus 2 to SetHumanFrame.
     */
    public int[] humanFrame = new int[this.humanCount + 1];

    /**
     * Holds the frame last written to texture coordinates. LoadHuman sets -1 so the next
     * SetHumanFrame always writes.
     */
    public int[] humanShownFrames = new int[this.humanCount + 1];
    /**
     * attachHuman sets this to KIND_TWO for the left human and KIND_ONE for the right one.
     * updateHuman picks the seat side from it.
     */
    public int[] humanState = new int[this.humanCount + 1];
    /**
     * Holds the human kind and state codes. KIND_TWO and KIND_FIVE share the value 5, so a test
     * for either matches both.
     */
    public static int KIND_ONE = 3;
    public static int KIND_TWO = 5;
    public static int KIND_NONE = 0;
    public static int KIND_THREE = 2;
    public static int KIND_FOUR = 4;
    public static int KIND_FIVE = 5;
    public static int KIND_SIX = 6;
    public static int KIND_EIGHT = 8;
    /**
     * LoadHuman caches each human's vertex buffer and texture coordinate array here so
     * SetHumanFrame can rewrite UVs without looking up the mesh.
     */
    public VertexBuffer[] humanVertexBuffers = new VertexBuffer[this.humanCount + 1];
    public VertexArray[] humanTexCoords = new VertexArray[this.humanCount + 1];

    /**
     * Holds the number of smoke puffs in use, meshes 120 and 121. The arrays have one more entry
     * than this.
     */
    public int maxSmoke = 2;
    /**
     * Holds the last smoke slot written by PlaceSmk.
     */
    public int smokeCursor = 0;
    public int[] smokeAngle = new int[this.maxSmoke + 1];
    public int[] smokeSpeed = new int[this.maxSmoke + 1];
    public int[] smokeX = new int[this.maxSmoke + 1];
    public int[] smokeY = new int[this.maxSmoke + 1];
    public int[] smokeZ = new int[this.maxSmoke + 1];
    /**
     * Marks puffs that ControlSmoke and HandleSmoke still animate.
     */
    public boolean[] smokeActive = new boolean[this.maxSmoke + 1];

    /**
     * Holds the number of simulated cars. Car arrays are sized maxCars + 1, so slot 3 exists and
     * runGameLoop's cleanup calls KillCar(3).
     */
    public int maxCars = 3;
    /**
     * Holds the model range for spawnCar draws and the ceiling for unlockedModels.
     */
    public int maxModels = 9;
    /**
     * selectCar cycles the model from 1 to pickerModels.
     */
    public int pickerModels = 3;
    /**
     * Holds the per-car scene graph. carRoots sits in the world and holds shadowGroups and
     * carGroups. carGroups holds the wheels, ground light and chassisGroups, which holds the
     * chassis, backlight and front light. LoadCar builds it and KillCar takes it apart.
     */
    public Group[] carGroups = new Group[this.maxCars + 1];
    public Group[] chassisGroups = new Group[this.maxCars + 1];
    public Group[] shadowGroups = new Group[this.maxCars + 1];

    public Group[] carRoots = new Group[this.maxCars + 1];
    /**
     * Set to 1 while the car is past a road edge or inside a positive widening gap. Off-road cars
     * shake and lose speed, and their revs build more slowly.
     */
    public int[] carOffRoad = new int[this.maxCars + 1];
    /**
     * A non-zero value hides the backlight in HandleCar.
     */
    public int[] damageFlags = new int[this.maxCars + 1];
    /**
     * ControlCarCPU counts this down instead of adding aggression to speed while it is
     * non-negative.
     */
    public int[] planeTargets = new int[this.maxCars + 1];
    /**
     * Holds the squared distance from the camera, updated only for the followed car.
     */
    public int[] camDistanceSq = new int[this.maxCars + 1];
    /**
     * Holds the direction of travel in degrees. moveCar turns it into carDirX and carDirZ.
     */
    public int[] carAngle = new int[this.maxCars + 1];
    /**
     * Holds the steering target angle. carAngle eases toward it at a rate set by carInertia, and
     * the camera and root yaw add it in.
     */
    public int[] carForce = new int[this.maxCars + 1];
    /**
     * Holds extra yaw used for spins. HandleCar removes half of it per frame, capped at 35
     * degrees, and the spin starts at ±360 in checkCollision.
     */
    public int[] carHeading = new int[this.maxCars + 1];
    /**
     * Accumulates steering times a speed factor and decays. A quarter of it feeds carForce each
     * step.
     */
    public int[] carDrift = new int[this.maxCars + 1];
    public int[] carGear = new int[this.maxCars + 1];
    /**
     * Holds the forward speed in world units per frame. The player's speed is clamped at 0 from
     * below.
     */
    public int[] carSpeed = new int[this.maxCars + 1];
    /**
     * Holds the engine revs. Speed and revs convert through gearRatios with the constant 3500.
     */
    public int[] carRevs = new int[this.maxCars + 1];
    /**
     * Holds the wheel spin in degrees. It gains up to 45 a step and wraps past 360.
     */
    public int[] wheelAngle = new int[this.maxCars + 1];
    /**
     * Holds a CPU car's lane target X. carStepX is the clamped lateral step toward it, at most
     * ±30.
     */
    public int[] carTargetX = new int[this.maxCars + 1];
    public int[] carStepX = new int[this.maxCars + 1];
    /**
     * Holds each car's forward step this frame. moveCar moves other cars by the difference from
     * the followed car's step, and the road scrolls by car 0's step.
     */
    public int[] carStepZ = new int[this.maxCars + 1];
    /**
     * Holds car positions. Car 0 is pinned at Z 0, and other cars' Z is relative to it, with
     * negative values ahead.
     */
    public int[] carX = new int[this.maxCars + 1];
    public int[] carY = new int[this.maxCars + 1];
    public int[] carZ = new int[this.maxCars + 1];
    /**
     * Holds the upward speed while airborne. Gravity removes 15 per step.
     */
    public int[] carVerticalSpeed = new int[this.maxCars + 1];
    /**
     * Holds the height above ground while airborne, used as a lift. A value above 0 means in the
     * air; takeoff and each bounce set it to 1.
     */
    public int[] carAirState = new int[this.maxCars + 1];
    /**
     * Holds the flip angle and its per-step change during a rollover.
     */
    public int[] carSpinAngle = new int[this.maxCars + 1];
    public int[] carSpinAccel = new int[this.maxCars + 1];
    /**
     * Holds the speed added each CPU step. The rival's value rises when it falls behind a faster
     * player and settles near 25 otherwise.
     */
    public float[] carAggression = new float[this.maxCars + 1];
    /**
     * Holds the lane number. A lane centre sits at 425 * lane - 225, and roadWidening is added on
     * the positive side and subtracted on the rest.
     */
    public float[] carTargetLane = new float[this.maxCars + 1];
    /**
     * Holds the chassis scale from getCarScale.
     */
    public float[] carScale = new float[this.maxCars + 1];
    /**
     * Holds the position with the road bend added, used for rendering and the rival marker.
     */
    public int[] carDrawX = new int[this.maxCars + 1];
    public int[] carDrawY = new int[this.maxCars + 1];
    /**
     * moveCar records the position here before each move.
     */
    public int[] prevXPositions = new int[this.maxCars + 1];
    public int[] prevZPositions = new int[this.maxCars + 1];
    public int[] carHealth = new int[this.maxCars + 1];
    /**
     * Holds the coast or brake level. HandleCarVars removes one per step. While it is positive the
     * drag shift grows, so speed decays more slowly.
     */
    public int[] aiMode = new int[this.maxCars + 1];
    /**
     * Sets the backlight brightness and color. It is raised to 15 on braking and in neutral, and
     * loses 4 per frame.
     */
    public int[] carSmoke = new int[this.maxCars + 1];
    /**
     * Holds the body roll and pitch applied to chassisGroups, clamped to ±8 and ±16.
     */
    public int[] carBodyRoll = new int[this.maxCars + 1];
    public int[] carBodyPitch = new int[this.maxCars + 1];
    public int[] carJump = new int[this.maxCars + 1];
    public int[] accTimers = new int[this.maxCars + 1];
    /**
     * Holds the steering input. carSteerLag trails twice its value while sliding and feeds the
     * steered wheel angle.
     */
    public int[] carSteer = new int[this.maxCars + 1];
    public int[] carSteerLag = new int[this.maxCars + 1];
    /**
     * Divides the easing of carAngle toward carForce, plus one. Higher values turn the car more
     * slowly.
     */
    public int[] carInertia = new int[this.maxCars + 1];
    /**
     * Latched to 1 when steering passes ±10 or angle and force split by more than 10. It raises
     * the steering clamp to ±20.
     */
    public int[] carSliding = new int[this.maxCars + 1];
    /**
     * Holds the model folder number. Models 1 to 3 carry humans, and model 9 gets the large
     * shadow.
     */
    public int[] carModel = new int[this.maxCars + 1];

    /**
     * Counts the frames of headlight flashing at night. Values above 1 blink the lights two frames
     * on and two off.
     */
    public int[] carFlash = new int[this.maxCars + 1];
    public int[] carBaseHeight = new int[this.maxCars + 1];
    /**
     * Holds the speed per 3500 revs for gears 0 to 6, filled by MainLoop. Speed = revs * ratio /
     * 3500.
     */
    public int[] gearRatios = new int[8];
    /**
     * Holds the sine and cosine of carAngle, computed in moveCar. Moving forward subtracts these
     * times speed.
     */
    public float[] carDirX = new float[this.maxCars + 1];
    public float[] carDirZ = new float[this.maxCars + 1];
    public Thread th;
    public int maxDetail = 3;
    /**
     * Guards UpdateScreen so the pause menu is not entered again while it is already showing.
     */
    public boolean inPause = false;
    /**
     * Holds scratch texture coordinates, four (u, v) pairs, for SetHumanFrame.
     */
    public short[] texCoordBuffer = new short[12];
    /**
     * In the picker, cars at or above unlockedModels or colors at or above unlockedColors are
     * shown locked and cannot be taken. unlockedColors grows with checkpoints and is saved.
     */
    public int unlockedModels = 4;
    public int unlockedColors = 2;
    public int leftBound = 4;

    public int rightBound = 4;
    /**
     * Holds the steering sensitivity, 1 to 5. ControlCarHum adds steering + 4 per frame while
     * turning.
     */
    public int steering = 5;
    /**
     * Holds 1 when vibration is on. It is toggled in the options, boot and pause menus.
     */
    public int vibration = 0;
    /**
     * While set, LoadCar gives locked cars the placeholder texture.
     */
    public boolean inCarPicker = false;
    /**
     * Holds the distance from the road centre at which the recycled group 3 object respawns.
     * chooseStage sets it per city.
     */
    public int lateralLimit = 5000;
    /**
     * Holds the step of the random yaw given to the recycled group 3 object.
     */
    public int angleStep = 45;
    /**
     * Selects the music file /sound/themeN, where N is 0 to 2 from selectRadioTheme.
     */
    public int themeIndex = 0;
    /**
     * Holds the edges of the reveal mask. InitMask starts them at one point, and HandleMask pulls
     * them toward the screen edges.
     */
    public int maskLeft = 0;
    public int maskRight = 0;

    public int maskTop = 0;
    public int maskBottom = 0;
    public boolean maskActive;
    /**
     * Holds the language file number used to build /lang0N.txt.
     */
    public int langIndex = 0;
    public boolean inLanguageMenu = false;
    /**
     * Counts main menu frames without a key. In DriveMenu for menu 0 it triggers the score table
     * or the demo race.
     */
    public int idleFrames = 0;
    /**
     * Set once MainLoop leaves the boot menu. Before that pauseApp does nothing.
     */
    public boolean hasStarted = false;
    public boolean showingHelp = false;
    public boolean showingAbout = false;
    public String platformName = "";
    /**
     * Set when vibration is unavailable or on 208-wide screens. Menus then drop their vibration
     * row and renumber the rest.
     */
    public boolean cannotVibrate = false;
    /**
     * Holds SceneRenderer.usedMemory() shifted down by 10 bits. Short screens with a value under
     * 1024 get fewer roadside objects and no sprites.
     */
    public int memoryKb = 0;
    public boolean inOptions = false;
    public boolean inBootMenu = false;
    public boolean inPauseMenu = false;
    /**
     * Holds the scrolling text for scrollLines. firstLine may be negative so the text starts below
     * the visible rows.
     */
    public String[] textLines;
    public int firstLine;
    public int textTop;
    public int visibleLines;
    public int lineOffset;
    public int textLeft;
    /**
     * Cycles 0 to 200 in steps of 25. Blinking, bar outlines and popups key off it, often as above
     * or below 100.
     */
    public int pulsePhase = 0;
    public int bonusTimer = 0;
    /**
     * Set when the main menu idles. The race then drives car 0 with the CPU and any key ends it.
     */
    public boolean demoMode = false;

    /**
     * Alternates idle actions on the main menu: 1 shows the score table, 0 starts the demo.
     */
    public int idleToggle = 0;
    /**
     * DrawLogo sets the vertical spacing of menu rows and the first row's Y. DriveMenu adds
     * rowSpacing to rowY per row.
     */
    public int rowSpacing;
    public int rowY;
    /**
     * Selects the camera behaviour in ControlCam, 1 to 6.
     */
    public int cameraMode = 1;
    /**
     * Holds the current camera distance behind the car. camTargetDist is the value it eases
     * toward.
     */
    public int camDistance = 650;
    public int camTargetDist = 650;
    /**
     * Holds the size of the ring of bonus icons.
     */
    public int heartCapacity = 5;

    public int[] heartTargetX = new int[this.heartCapacity];
    public int[] heartTargetY = new int[this.heartCapacity];
    public int[] heartX = new int[this.heartCapacity];
    public int[] heartY = new int[this.heartCapacity];
    /**
     * Holds the image index to draw for each icon, 29 or 30 from posHeart. A value of -1 marks a
     * free slot.
     */
    public int[] heartLife = new int[this.heartCapacity];
    /**
     * Holds the ring slot posHeart writes next.
     */
    public int heartHead = 0;
    /**
     * Holds the frames to wait before handleScore counts another bonus frame.
     */
    public int heartDelay = 0;
    /**
     * Holds the image slot of the language flags strip.
     */
    public int flagSlot = 60;
    /**
     * Holds +1 or -1 per checkpoint, by the side of the road the player was on. PutStereo and
     * PutCrossRoad draw the dot trail from it.
     */
    public int[] checkpointTurns = new int[10];
    /**
     * Holds the current bonus: 1 high speed, 2 sliding, 3 slipstream. drawHud shows the matching
     * label and the scrolling strip.
     */
    public int bonusKind = 0;

    /**
     * Holds the points built up during a bonus streak, added to score when the streak ends.
     */
    public int bonusValue = 0;
    /**
     * Holds the speed at the start of the control step. HandleCarVars pitches the body by the
     * change since then.
     */
    public int lastSpeed;
    /**
     * Holds the sideways pull of the curve, eased toward its target and removed from carAngle each
     * step.
     */
    public float curvePull = 0.0f;
    public int fxCount = 0;
    public int gameOverTimer = 0;
    /**
     * Holds the popup message and its countdown. drawHud shows the message while messageTimer is
     * above 100.
     */
    public String messageText = "";
    public int messageTimer = 0;
    /**
     * Set to 5000 while a car is close ahead of the player. It adds to the rev gain and triggers
     * the slipstream bonus.
     */
    public int slipstream = 0;
    /**
     * Holds colors sampled from the backdrop by LoadBack. skyColor fills above the backdrop, and
     * fogColor feeds updateFog.
     */
    public int skyColor = 0;
    public int fogColor = 0;
    /**
     * Holds the top Y of the backdrop strip, computed in LoadBack.
     */
    public int backdropY = 0;

    /**
     * Holds the camera height set per level in setupCamera.
     */
    public int camHeight = 0;
    /**
     * Holds the persisted settings string: seven five-character '#' fields and an end marker,
     * followed by ten eleven-character score rows.
     */
    public String settingsText = "";
    public String defaultSettingsText = "";
    /**
     * Holds the 3D viewport rectangle set by setupCamera.
     */
    public int viewportX = 0;
    public int viewportY = 0;
    public int viewportWidth = 0;
    public int viewportHeight = 0;
    /**
     * Accumulates backdrop scroll from the curve and speed.
     */
    public int backdropScroll = 0;
    /**
     * Counts down from 30 at race start. Car 0 is held while it is above 10, and normal control
     * starts at 0.
     */
    public int startCountdown = 0;
    public boolean gameOver = false;
    /**
     * Set while runGameLoop runs. PauseMenu then adds the row that ends the race.
     */
    public boolean raceRunning = false;
    /**
     * Set by onFinish once the road ends. The race loop then waits for the message to fade.
     */
    public boolean finishReached = false;
    /**
     * Set near the finish: ControlCarHum steers toward the centre and CarAI uses lanes relative to
     * the player.
     */
    public boolean autoSteer = false;
    public boolean levelActive = false;
    /**
     * Holds the random shake of the time panel while time is short.
     */
    public int timeJitterX = 0;
    public int timeJitterY = 0;
    /**
     * Holds the six-digit score string and the m:ss time string drawn by drawHud.
     */
    public String scoreText = "0000000";
    public String timeText = "00";
    /**
     * Holds the rev needle angle in radians and its cosine and sine.
     */
    public float needleAngle = 0.0f;
    public float needleCos = 0.0f;
    public float needleSin = 0.0f;
    /**
     * Holds the Y of the popup box, a quarter of the way down.
     */
    public int messageY;
    /**
     * Holds the road texture coordinates rebuilt by rebuildTrackUvs.
     */
    public VertexArray trackTexCoords;
    /**
     * Holds the number of road rows, set by UpdateSegmentCount. It must stay at 10 or below for
     * the cell arrays and strip index buffer.
     */
    public int segmentCount = 5;
    /**
     * Holds the curve used by the last road rebuild. curve is eased toward targetCurve, and the
     * hill values do the same for vertical bends.
     */
    public int lastCurve = 0;
    public int curve = 0;
    public int targetCurve = 0;
    public int lastHill = 0;

    public int hill = 0;
    public int targetHill = 0;
    /**
     * Holds the road vertices, seven per row as x, y, z shorts. Indices 6 and 12 are the X of
     * columns 2 and 4 in the nearest row, which HandleCarVars uses as the road edges.
     */
    public short[] trackPositions;
    /**
     * Holds the base heights added to the bend in updateTrackGeometry.
     */
    public short[] trackBaseHeights;
    /**
     * Holds the road UVs as u, v shorts per vertex.
     */
    public short[] trackUvs;
    public byte[] trackNormals;
    /**
     * Holds the road mesh's vertex buffer. buildTrackMesh fills it, and updateTrackGeometry
     * rewrites positions through positionArray.
     */
    public VertexBuffer asfBuffer;
    public VertexArray positionArray;
    public VertexArray normalArray;
    /**
     * Holds the latest cubic bend offsets. HandleCar and updateTrackGeometry both overwrite them.
     */
    public float bendX = 0.0f;
    public float bendY = 0.0f;
    /**
     * Holds the bend per unit of distance, curve / 50000 and hill / 50000.
     */
    public float bendFactorX = 0.0f;
    public float bendFactorY = 0.0f;
    /**
     * Holds the distance into the current road row. It wraps by segmentLength in updateRace.
     */
    public float trackPos = 0.0f;
    /**
     * Counts progress inside the current section. A new section starts once it passes 12.
     */
    public int sectionProgress = 0;
    /**
     * Holds the section counter that drives road shape, checkpoints and the finish.
     */
    public int section = 0;
    /**
     * Holds the step of a staged stage change in updateRace.
     */
    public int loadStep = 0;
    /**
     * Set while a stage change is loading over successive segment crossings.
     */
    public boolean stageChanging = false;
    /**
     * Holds the car kept from being recycled while the stage changes. It is -1 otherwise.
     */
    public int protectedCar;

    /**
     * Holds the lateral offset of roadside sprites from their road column.
     */
    public int roadHalfWidth = 200;
    public boolean accelerating = false;
    /**
     * Set when roadside sprite layers must be reassigned. HandleSideObjects clears it.
     */
    public boolean layersDirty = false;
    /**
     * While set, changeCar draws loading progress and calls InitCar.
     */
    public boolean showLoading;
    /**
     * Set once the intro animation has settled. introEndTime is the clock reading at that moment.
     */
    public boolean introSettled = false;
    public long introEndTime = 0L;
    /**
     * Set during runIntro. LoadGeneric then keeps the requested blend and perspective correction.
     */
    public boolean introRunning = false;
    /**
     * Holds the matched digits of the intro key sequence.
     */
    public int cheatProgress;
    public boolean cheatActive = false;
    /**
     * Holds the rise of drawPopup, growing by 6 per drawn frame up to 180. Callers reset it to 0
     * to show the popup again.
     */
    public int popupProgress = 0;

    /**
     * Creates the canvas and starts the game thread. The helpers are built later by
     * InitApplication on that thread, so startApp can show the canvas before they exist.
     */
    public MainPRG() {
        System.out.println("abc");
        if (this.canvas == null) {
            this.canvas = new GameScreen(this);
            this.display = Display.getDisplay(this);
            this.canvas.setFullScreenMode(true);
            // The game loop runs on this thread, so the platform's startApp and pauseApp calls
            // return immediately.
            this.th = new Thread(this);
            this.th.start();
            // The priority is set after start, so the thread begins at the default priority.
            this.th.setPriority(Thread.MAX_PRIORITY);
        }
    }

    /**
     * Shows the canvas whenever the platform starts or resumes the MIDlet.
     */
    public void startApp() {
        this.display.setCurrent(this.canvas);
        this.canvas.setFullScreenMode(true);
    }

    /**
     * The platform calls this on interruption. Only the flag and the music stop happen here, and
     * UpdateScreen on the game thread runs the pause menu on its next frame.
     */
    public void pauseApp() {
        // Nothing is done before the game has started, so graphicsManager and sound are not touched then.
        if (!this.hasStarted) {
            return;
        }
        // flag a pause for the main loop and silence the sound
        if (!this.graphicsManager.paused) {
            this.graphicsManager.paused = true;
            this.sound.stopSound(1);
        }
    }

    /**
     * Also reached at the end of run, after the main menu exits.
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Sets the road mesh resolution from detailLevel and recomputes the lengths derived from it.
     */
    public void UpdateSegmentCount() {
        if (this.detailLevel < 3) {
            this.segmentCount = 10;
        }
        if (this.detailLevel == 3) {
            this.segmentCount = 5;
        }
        this.distanceUnit = 1000;
        // segmentCount 10 gives segmentLength 1000, halfSegment 500 and quarterSegment 250; segmentCount 5 gives
        // 2000, 1000 and 500. Above level 3 segmentCount keeps its previous value.
        this.segmentLength = 10000 / this.segmentCount;
        // Unlike the field initializers, halfSegment is derived from segmentLength here, not from
        // distanceUnit.
        this.halfSegment = this.segmentLength / 2;
        this.quarterSegment = this.halfSegment / 2;
        this.distanceUnitSquared = this.distanceUnit * this.distanceUnit;
        // Dropping the road mesh makes the next loadAsf build a new one whose row count matches
        // segmentCount.
        releaseMesh(10);
    }

    /**
     * Detaches a scene slot from the world and drops its texture, material, appearance and mesh.
     * An exception during removal is caught and the remaining steps are skipped.
     */
    public final void releaseMesh(int slot) {
        if (this.scene.meshes[slot] != null) {
            try {
                this.scene.meshes[slot].setRenderingEnable(false);
                this.scene.world.removeChild(this.scene.meshes[slot]);
                this.scene.textures[slot] = null;
                this.scene.materials[slot] = null;
                this.scene.appearances[slot] = null;
                this.scene.meshes[slot] = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every drawn frame ends here. A platform pause first runs the pause menu, then rewraps the
     * help or about file into textLines, since the pause menu's help page writes into that array,
     * and restarts music.
     */
    public void UpdateScreen() {
        // inPause blocks re-entry while showPause runs; paused is cleared only after the
        // pause screen returns.
        if (this.graphicsManager.paused && !this.inPause) {
            this.inPause = true;
            showPause();
            this.inPause = false;
            this.graphicsManager.paused = false;
            if (this.showingAbout) {
                // The file name appends langIndex to "/about0", so langIndex 1 reads /about01.txt;
                // the width is canvasWidth less 1/32 of it.
                this.graphicsManager.wrapText("/about0" + this.langIndex + ".txt", -1, -1, this.textLines, 0, this.graphicsManager.canvasWidth - (this.graphicsManager.canvasWidth >> 5));
            }
            if (this.showingHelp) {
                this.graphicsManager.wrapText("/help0" + this.langIndex + ".txt", -1, -1, this.textLines, 0, this.graphicsManager.canvasWidth - (this.graphicsManager.canvasWidth >> 5));
            }
            startMusic();
        }
        // Pushes the frame to the canvas whether or not a pause ran.
        this.canvas.refresh();
    }

    /**
     * Loads the shared plane model with a folder's 64x64 texture into a slot, adds it to the world
     * visible, scaled 3 times on layer 10. runIntro uses it for the splash, plate and logo.
     */
    public void LoadGeneric(int slot, String folder, int blendMode) {
        // The blendMode passed and perspective correction apply only below level 2 or during the intro;
        // otherwise mode 68 is used without correction.
        this.scene.blendMode = (this.detailLevel < 2 | this.introRunning) ? blendMode : 68;
        this.scene.loadModel(slot, 0, 0, "/data/acc/arrow/plane.m3g", folder + "/T_64X64.png", true, false, false, null, null);
        this.scene.polygonModes[slot].setPerspectiveCorrectionEnable(this.detailLevel < 2 | this.introRunning);
        // Must be in the world before the scale and layer matter for rendering.
        this.scene.world.addChild(this.scene.meshes[slot]);
        this.scene.meshes[slot].setRenderingEnable(true);
        this.scene.meshes[slot].setScale(3.0f, 3.0f, 3.0f);
        this.scene.appearances[slot].setLayer(10);
    }

    /**
     * Stops every puff and unloads both smoke meshes. runGameLoop calls this instead of LoadSmoke
     * on levels 2 and up.
     */
    public void KillSmoke() {
        System.out.println("KillSmoke");
        // Smoke uses mesh slots 120 and 121, one per human up to maxSmoke. This unloads them,
        // while HideSmoke only disables rendering and keeps them loaded.
        for (int i = 0; i < this.maxSmoke; i++) {
            this.smokeActive[i] = false;
            int smokeSlot = 120 + i;
            if (this.scene.meshes[smokeSlot] != null) {
                this.scene.unloadMesh(smokeSlot);
            }
        }
    }

    /**
     * Turns both puffs off and hides them without unloading, so LoadSmoke is not needed again.
     */
    public void HideSmoke() {
        for (int i = 0; i < this.maxSmoke; i++) {
            this.smokeActive[i] = false;
            int smokeSlot = 120 + i;
            if (this.scene.meshes[smokeSlot] != null) {
                this.scene.meshes[smokeSlot].setRenderingEnable(false);
            }
        }
    }

    /**
     * Loads both smoke planes with the folder's texture, hidden on layer 15. PlaceSmk shows one
     * per puff, and HandleSmoke hides it once it has risen above 100.
     */
    public void LoadSmoke(String folder) {
        this.scene.blendMode = 65;
        for (int i = 0; i < this.maxSmoke; i++) {
            int smokeSlot = 120 + i;
            // The first puff is loaded with 0 in the two source arguments and the second with 120,
            // the slot just loaded.
            if (smokeSlot == 120) {
                this.scene.loadModel(120, 0, 0, "/data/acc/arrow/plane.m3g", folder + "/T_64X64.png", true, false, false, null, null);
            } else {
                this.scene.loadModel(smokeSlot, 120, 120, "/data/acc/arrow/plane.m3g", folder + "/T_64X64.png", true, false, false, null, null);
            }
            this.scene.appearances[smokeSlot].setLayer(15);
            this.scene.polygonModes[smokeSlot].setPerspectiveCorrectionEnable(false);
            this.scene.world.addChild(this.scene.meshes[smokeSlot]);
            this.scene.meshes[smokeSlot].setRenderingEnable(false);
        }
    }

    /**
     * Replaces mesh 100 + humanId with a fresh textured plane, caches its vertex buffer and
     * texture array, and resets the animation. humanShownFrames -1 differs from humanFrame 1, so
     * the SetHumanFrame call at the end always writes frame 1.
     */
    public void LoadHuman(int humanId, String folder) {
        this.scene.blendMode = 68;
        int meshSlot = 100 + humanId;
        // An existing human mesh is detached first because loadModel writes into the same slot.
        if (this.scene.meshes[meshSlot] != null) {
            this.scene.meshes[meshSlot].setRenderingEnable(false);
            this.scene.world.removeChild(this.scene.meshes[meshSlot]);
            this.scene.appearances[meshSlot] = null;
            this.scene.materials[meshSlot] = null;
            this.scene.meshes[meshSlot] = null;
        }
        this.scene.loadModel(meshSlot, 0, 0, "/data/acc/arrow/plane.m3g", folder + "/T_64X64.png", true, false, false, null, null);
        this.scene.polygonModes[meshSlot].setPerspectiveCorrectionEnable(false);
        this.scene.world.addChild(this.scene.meshes[meshSlot]);
        this.scene.meshes[meshSlot].setRenderingEnable(true);
        this.scene.appearances[meshSlot].setLayer(11);
        // The cached buffers let SetHumanFrame swap texture cells without going through the scene
        // arrays.
        this.humanVertexBuffers[humanId] = this.scene.meshes[meshSlot].getVertexBuffer();
        this.humanTexCoords[humanId] = this.humanVertexBuffers[humanId].getTexCoords(0, null);
        this.humanFrame[humanId] = 1;
        this.humanShownFrames[humanId] = -1;
        this.humanFrameTimer[humanId] = 1000;
        SetHumanFrame(humanId, this.humanFrame[humanId]);
    }

    /**
     * Only acts when humanShownFrames[humanId] differs from humanFrame[humanId], but the texture cell is
     * picked from frame: LoadHuman passes humanFrame[humanId], updateHuman humanFrame[human] + 2. Coordinates are
     * shorts scaled by 1/64, so 32 maps to 0.5 and 64 to 1.0.
     */
    public void SetHumanFrame(int humanId, int frame) {
        if (this.humanShownFrames[humanId] != this.humanFrame[humanId]) {
            int meshSlot = 100 + humanId;
            this.humanShownFrames[humanId] = this.humanFrame[humanId];
            // Frames 1 and 2 use the left half of the texture at full height. Frame 2 mirrors it
            // by swapping the u values 0 and 32.
            if (frame == 1 || frame == 2) {
                this.scene.meshes[meshSlot].setScale(0.2f, 0.2f, 0.65f);
                boolean unmirrored = frame == 1;
                this.texCoordBuffer[0] = (short) (unmirrored ? 0 : 32);
                this.texCoordBuffer[2] = (short) (unmirrored ? 0 : 32);
                this.texCoordBuffer[4] = (short) (unmirrored ? 32 : 0);
                this.texCoordBuffer[6] = (short) (unmirrored ? 32 : 0);
                // Even vertices get v 64, which is 1.0 after scaling, and odd ones 0, so the quad
                // spans the full texture height.
                this.texCoordBuffer[1] = 64;
                this.texCoordBuffer[3] = 0;
                this.texCoordBuffer[5] = 64;
                this.texCoordBuffer[7] = 0;
                // Writes 4 vertices of (u, v), the first 8 shorts of texCoordBuffer; the remaining
                // entries are not read here.
                this.humanTexCoords[humanId].set(0, 4, this.texCoordBuffer);
                this.humanVertexBuffers[humanId].setTexCoords(0, this.humanTexCoords[humanId], 0.015625f, null);
                return;
            }
            // Frames 3 and 4, which updateHuman uses, take the top-right quarter: u 32 to 64 and v
            // 0 to 32. The z scale is 0.35 instead of 0.65.
            if (frame == 3 || frame == 4) {
                this.scene.meshes[meshSlot].setScale(0.2f, 0.2f, 0.35f);
                boolean unmirrored = frame == 3;
                this.texCoordBuffer[0] = (short) (unmirrored ? 32 : 64);
                this.texCoordBuffer[2] = (short) (unmirrored ? 32 : 64);
                this.texCoordBuffer[4] = (short) (unmirrored ? 64 : 32);
                this.texCoordBuffer[6] = (short) (unmirrored ? 64 : 32);
                this.texCoordBuffer[1] = 32;
                this.texCoordBuffer[3] = 0;
                this.texCoordBuffer[5] = 32;
                this.texCoordBuffer[7] = 0;
                this.humanTexCoords[humanId].set(0, 4, this.texCoordBuffer);
                this.humanVertexBuffers[humanId].setTexCoords(0, this.humanTexCoords[humanId], 0.015625f, null);
                return;
            }
            // Frames 5 and 6 take the right half at full height, with the taller 0.65 z scale.
            if (frame == 5 || frame == 6) {
                this.scene.meshes[meshSlot].setScale(0.2f, 0.2f, 0.65f);
                boolean unmirrored = frame == 5;
                this.texCoordBuffer[0] = (short) (unmirrored ? 32 : 64);
                this.texCoordBuffer[2] = (short) (unmirrored ? 32 : 64);
                this.texCoordBuffer[4] = (short) (unmirrored ? 64 : 32);
                this.texCoordBuffer[6] = (short) (unmirrored ? 64 : 32);
                this.texCoordBuffer[1] = 64;
                this.texCoordBuffer[3] = 0;
                this.texCoordBuffer[5] = 64;
                this.texCoordBuffer[7] = 0;
                this.humanTexCoords[humanId].set(0, 4, this.texCoordBuffer);
                this.humanVertexBuffers[humanId].setTexCoords(0, this.humanTexCoords[humanId], 0.015625f, null);
                return;
            }
            // other frames reuse the current texture coordinates
            this.humanTexCoords[humanId].set(0, 4, this.texCoordBuffer);
            this.humanVertexBuffers[humanId].setTexCoords(0, this.humanTexCoords[humanId], 0.015625f, null);
        }
    }

    /**
     * Unloads every mesh slot that LoadAccs assigned, using the current group sizes and bases.
     */
    public void KillAccs() {
        for (int group = 0; group < this.maxSideItems; group++) {
            // Mesh slots run from groupBase[group] for groupSizes[group] entries.
            for (int item = 0; item < this.groupSizes[group]; item++) {
                int meshSlot = this.groupBase[group] + item;
                this.scene.unloadMesh(meshSlot);
            }
        }
    }

    /**
     * Rebuilds all roadside meshes: it sizes each group from detailLevel, lays the groups out from
     * mesh slot 70, and loads each object parked 10000 units up. onlyGroup 0 loads all groups, and
     * any other value loads one group with the same slot numbers.
     */
    public void LoadAccs(int onlyGroup) {
        int item = 0;
        // Unloads using the old groupSizes and groupBase, so it has to run before they are
        // recomputed below.
        KillAccs();
        // Groups 1 and 2 hold the roadside sprites: 6 each at level 1, 5 at level 2 and 4 at level
        // 3. Group 0 keeps size 0, so it only records groupBase 70.
        this.groupSizes[1] = 7 - this.detailLevel;
        this.groupSizes[2] = 7 - this.detailLevel;
        this.groupSizes[3] = this.detailLevel < 2 ? 1 : 0;
        this.groupSizes[3] = 1;
        this.groupSizes[4] = 1;
        this.groupSizes[5] = 0;
        this.groupSizes[6] = 0;
        this.groupSizes[7] = 0;
        // Screens under 140 pixels high get only 2 objects per group while memoryKb is below
        // 1024.
        if (this.graphicsManager.canvasHeight < 140 && this.memoryKb < 1024) {
            this.groupSizes[1] = 2;
            this.groupSizes[2] = 2;
        }
        String texturePath = "";
        String modelPath = "";
        int objectIndex = 0;
        // group starts at 0, so group 0 runs through the loop but loads nothing.
        int group = 0;
        while (group < this.maxSideItems) {
            // objectIndex counts objects across all groups, including skipped ones, so slot numbers do not
            // depend on the filter onlyGroup. At level 0: group 1 uses 70 to 76, group 2 77 to 83, group 3
            // 84, group 4 85.
            this.groupBase[group] = 70 + objectIndex;
            while (item < this.groupSizes[group]) {
                // onlyGroup equal to 0 loads every group; any other value loads only that group, but still
                // advances objectIndex for the rest.
                if (onlyGroup == group || onlyGroup == 0) {
                    int meshSlot = this.groupBase[group] + item;
                    // Records the object index so reloadAccessory can find this mesh's type and
                    // scale from its slot.
                    this.slotToObject[meshSlot] = objectIndex;
                    // objectIndex indexes the maxSprites + 1 sized scale and type arrays; at level 0 the
                    // groups total 16 objects, indices 0 to 15.
                    this.accessoryType[objectIndex] = group;
                    if (this.accessoryType[objectIndex] == 1) {
                        texturePath = "/data/sideobjs/side_" + twoDigits(this.sideImageA) + ".png";
                        modelPath = "/data/sideobjs/plane.m3g";
                        this.scaleY[objectIndex] = 1.0f;
                        this.scaleX[objectIndex] = 2.0f;
                        this.scaleZ[objectIndex] = 3.0f;
                        // Group 1 sprites stand 420 above the road and group 2 sprites 170.
                        // HandleSideObjects adds these heights.
                        this.slotHeights[meshSlot] = 420;
                    }
                    if (this.accessoryType[objectIndex] == 2) {
                        texturePath = "/data/sideobjs/side_" + twoDigits(this.sideImageB) + ".png";
                        modelPath = "/data/sideobjs/plane.m3g";
                        this.scaleY[objectIndex] = 1.0f;
                        this.scaleX[objectIndex] = 2.0f;
                        this.scaleZ[objectIndex] = 1.2f;
                        this.slotHeights[meshSlot] = 170;
                    }
                    // Group 3 loads the city's side model at Z 2000. It is the only group shown at
                    // once, and HandleSideObjects moves it with the player.
                    if (this.accessoryType[objectIndex] == 3) {
                        texturePath = "/data/city" + twoDigits(this.cityIndex) + "/side_64X64.png";
                        modelPath = "/data/city" + twoDigits(this.cityIndex) + "/side.m3g";
                        this.scaleY[objectIndex] = 1.0f;
                        this.scaleX[objectIndex] = 1.0f;
                        this.scaleZ[objectIndex] = 1.0f;
                        this.slotX[meshSlot] = 0;
                        this.slotY[meshSlot] = 0;
                        // distanceUnit << 1 puts these at z 2000 with the default track length of
                        // 1000.
                        this.slotZ[meshSlot] = this.distanceUnit << 1;
                    }
                    // Group 4 is the start and finish plane. InitStart and updateRace place it.
                    if (this.accessoryType[objectIndex] == 4) {
                        texturePath = "/data/acc/start/T_64X64.png";
                        modelPath = "/data/acc/arrow/plane.m3g";
                        this.scaleY[objectIndex] = 1.0f;
                        this.scaleX[objectIndex] = 1.0f;
                        this.scaleZ[objectIndex] = 1.0f;
                        this.slotX[meshSlot] = 0;
                        this.slotY[meshSlot] = 0;
                        this.slotZ[meshSlot] = this.distanceUnit << 1;
                        this.startLineSlot = meshSlot;
                    }
                    // Every freshly loaded object starts free for findFreeSlot.
                    this.slotUsed[meshSlot] = 0;
                    this.scene.blendMode = 68;
                    // The group base is passed in both source arguments, so each mesh in a group
                    // is loaded with the group's first slot.
                    this.scene.loadModel(meshSlot, this.groupBase[group], this.groupBase[group], modelPath, texturePath, true, false, false, null, this.scene.fog);
                    this.scene.meshes[meshSlot].setScale(this.scaleX[objectIndex], this.scaleY[objectIndex], this.scaleZ[objectIndex]);
                    // Parked far above the road until InitStart, HandleSideObjects or updateRace
                    // places it.
                    this.scene.meshes[meshSlot].setTranslation(0.0f, 10000.0f, 0.0f);
                    this.scene.polygonModes[meshSlot].setPerspectiveCorrectionEnable(false);
                    this.scene.meshes[meshSlot].setRenderingEnable(this.accessoryType[objectIndex] == 3);
                    this.scene.appearances[meshSlot].setLayer(9);
                    // Fog is set twice, once through loadModel and once here, so the appearance
                    // follows the current scene.fog.
                    this.scene.appearances[meshSlot].setFog(this.scene.fog);
                    this.scene.meshes[meshSlot].setAppearance(0, this.scene.appearances[meshSlot]);
                    this.scene.world.addChild(this.scene.meshes[meshSlot]);
                    objectIndex++;
                } else {
                    // Objects skipped by onlyGroup still use up an object index, so slot and index
                    // pairs match a full load.
                    objectIndex++;
                }
                item++;
            }
            group++;
            // item restarts for each group; objectIndex keeps counting across groups.
            item = 0;
        }
    }

        /**
         * Zeroes one slot's physics and render state before changeCar reloads a car. carY ends at
         * 90 because carBaseHeight was zeroed just before.
         */
        public void ResetCarVars(int slot) {
                this.camDistanceSq[slot] = 0;
                this.carAngle[slot] = 0;
                this.carForce[slot] = 0;
                this.carDrift[slot] = 0;
                this.carGear[slot] = 0;
                this.carSpeed[slot] = 0;
                this.wheelAngle[slot] = 0;
                this.prevXPositions[slot] = 0;
                this.prevZPositions[slot] = 0;
                this.carHealth[slot] = 0;
                this.aiMode[slot] = 0;
                this.carSmoke[slot] = 0;
                this.carBodyRoll[slot] = 0;
                this.carBodyPitch[slot] = 0;
                this.carJump[slot] = 0;
                this.accTimers[slot] = 0;
                this.carSteer[slot] = 0;
                this.carInertia[slot] = 0;
                this.carModel[slot] = 0;
                this.carFlash[slot] = 0;
                this.carBaseHeight[slot] = 0;
                this.carX[slot] = 0;
                this.carY[slot] = 90 + this.carBaseHeight[slot];
                this.carZ[slot] = 0;
        }

        /**
         * Places a freshly loaded car on the road centre, staggered ahead, with random aggression.
         * It then runs one physics step so its transforms are valid, and sets its wheels.
         */
        public void InitCar(int slot) {
                // each car owns nine consecutive mesh slots starting at 150
                int baseMesh = 150 + slot * 9;
                this.carAggression[slot] = this.graphicsManager.randomInt(20) + 5;
                this.carSpeed[slot] = 0;
                this.carDrift[slot] = 0;
                this.carAngle[slot] = 0;
                this.carForce[slot] = this.carAngle[slot];
                this.carX[slot] = 0;
                // Multiplies before dividing to keep integer precision: with distanceUnit 1000 and
                // maxCars 3, slots 0, 1 and 2 start at 2666, 5333 and 8000.
                this.carZ[slot] = (8 * this.distanceUnit) * (slot + 1) / this.maxCars;
                this.carY[slot] = 90;
                // Runs the shared physics once with usesCameraForce false, which also applies the
                // curve pull.
                HandleCarVars(slot, false);
                PositionWheels(slot, baseMesh);
        }

        /**
         * Sets the human's height to 200 and halves humanShiftX from the entry at index carIndex.
         */
        public void InitHuman(int humanId, int unused1, int unused2) {
                this.humanY[humanId] = 200;
                this.humanShiftX[humanId] = this.humanShiftX[this.carIndex] / 2;
        }

        /**
         * Takes one car's scene graph apart in reverse of LoadCar. It detaches the groups from
         * carRoots, removes carRoots from the world, unhooks each part, then clears all nine scene
         * slots. Each step checks for null, so it does nothing on a slot that was never loaded.
         */
        public void KillCar(int slot) {
                int baseMesh = 150 + slot * 9;
                if (this.carRoots[slot] != null) {
                        if (this.carGroups[slot] != null) {
                                this.carRoots[slot].removeChild(this.carGroups[slot]);
                        }
                        if (this.shadowGroups[slot] != null) {
                                this.carRoots[slot].removeChild(this.shadowGroups[slot]);
                        }
                }

                if (this.carGroups[slot] != null) {
                        this.carGroups[slot].setRenderingEnable(false);
                        // carRoots leaves the world before its parts are unhooked, so the car
                        // stops rendering at once.
                        this.scene.world.removeChild(this.carRoots[slot]);
                        if (this.scene.meshes[baseMesh + 1] != null) {
                                this.carGroups[slot].removeChild(this.scene.meshes[baseMesh + 1]);
                        }

                        if (this.scene.meshes[baseMesh + 2] != null) {
                                this.carGroups[slot].removeChild(this.scene.meshes[baseMesh + 2]);
                        }

                        if (this.scene.meshes[baseMesh + 3] != null) {
                                this.carGroups[slot].removeChild(this.scene.meshes[baseMesh + 3]);
                        }

                        if (this.scene.meshes[baseMesh + 4] != null) {
                                this.carGroups[slot].removeChild(this.scene.meshes[baseMesh + 4]);
                        }

                        if (this.shadowGroups[slot] != null) {
                                this.shadowGroups[slot].setRenderingEnable(false);
                                if (this.scene.meshes[baseMesh + 5] != null) {
                                        this.shadowGroups[slot].removeChild(this.scene.meshes[baseMesh + 5]);
                                }

                                this.carGroups[slot].removeChild(this.shadowGroups[slot]);
                        }

                        if (this.chassisGroups[slot] != null) {
                                this.chassisGroups[slot].setRenderingEnable(false);
                                if (this.scene.meshes[baseMesh + 0] != null) {
                                        this.chassisGroups[slot].removeChild(this.scene.meshes[baseMesh + 0]);
                                }

                                if (this.scene.meshes[baseMesh + 6] != null) {
                                        this.chassisGroups[slot].removeChild(this.scene.meshes[baseMesh + 6]);
                                }

                                this.carGroups[slot].removeChild(this.chassisGroups[slot]);
                        }

                        // Clears all nine part slots so the next LoadCar for this car fills them
                        // from scratch.
                        for (int i = 0; i <= 8; ++i) {
                                if (this.scene.meshes[baseMesh + i] != null) {
                                        this.scene.meshes[baseMesh + i].setRenderingEnable(false);
                                        if (this.scene.appearances[baseMesh + i] != null) {
                                                this.scene.appearances[baseMesh + i] = null;
                                        }

                                        if (this.scene.materials[baseMesh + i] != null) {
                                                this.scene.materials[baseMesh + i] = null;
                                        }

                                        if (this.scene.textures[baseMesh + i] != null) {
                                                this.scene.textures[baseMesh + i] = null;
                                        }

                                        this.scene.meshes[baseMesh + i] = null;
                                }
                        }
                }

        }

        /**
         * Only the chassis of cars 0 to 2 (slots 150, 159, 168) is touched; fog is attached in
         * night or fog mode and removed otherwise.
         */
        public void SetFogCar() {
                // The loop is fixed at three cars, so slot 3 never gets fog here.
                for (int i = 0; i < 3; ++i) {
                        int modelSlot = 150 + i * 9;
                        if (this.scene.meshes[modelSlot] != null) {
                                this.scene.appearances[modelSlot].setFog(this.nightMode || this.fogMode ? this.scene.fog : null);
                        }
                }

        }

        /**
         * Shows or hides the front light (+7) and ground light (+8) of one car. Only +7 is tested,
         * so the call does nothing when +7 was not loaded, as below level 2.
         */
        public void SetLightCar(int carIndex, boolean enabled) {
                int modelSlot = 150 + carIndex * 9;
                if (this.scene.meshes[modelSlot + 7] != null) {
                        this.scene.meshes[modelSlot + 7].setRenderingEnable(enabled);
                        this.scene.meshes[modelSlot + 8].setRenderingEnable(enabled);
                }

        }

        /**
         * Loads a car's nine parts into slots 150 + slot * 9: chassis 0, wheels 1 to 4, shadow 5,
         * backlight 6, front light 7 and ground light 8. It builds the group tree and places
         * wheels, lights and shadow for the model. Higher levels skip the backlight and lights and
         * swap the shadow texture.
         */
        public void LoadCar(int slot, String modelPrefix, int carType, int livery, boolean accsEnabled) {
                this.scene.blendMode = 68;
                int baseMesh = 150 + slot * 9;
                String modelWheel = "/data/cars/car01/wheel.m3g";
                // carModel is stored first because getCarScale reads it.
                this.carModel[slot] = carType;
                this.carScale[slot] = this.getCarScale(slot);
                // Parsed as (carType < unlockedModels && livery < unlockedColors) || !inCarPicker, so
                // while inCarPicker is false the car's own texture is always used.
                if (carType < this.unlockedModels && livery < this.unlockedColors || !this.inCarPicker) {
                        if (!accsEnabled) {
                                this.scene.loadModel(baseMesh + 0, 0, 0, modelPrefix + "/chassis.m3g", modelPrefix + "/chassis_64X64.png", false, false, false, null, null);
                        } else {
                                // auxPal holds the palette loadCarPalette just read, so the
                                // chassis is recolored to the chosen paint.
                                this.scene.loadModel(baseMesh + 0, 0, 0, modelPrefix + "/chassis.m3g", modelPrefix + "/chassis_64X64.png", false, false, false, this.auxPal, null);
                        }

                        this.scene.meshes[baseMesh + 0].setScale(this.carScale[slot], this.carScale[slot], this.carScale[slot]);
                } else {
                        // Locked picker choices get a placeholder texture stretched to 1.25 by 1.2
                        // by 1.01 of the car scale.
                        this.scene.loadModel(baseMesh + 0, 0, 0, modelPrefix + "/chassis.m3g", "/data/cars/telo.png", false, false, false, null, null);
                        this.scene.meshes[baseMesh + 0].setScale(this.carScale[slot] * 1.25F, this.carScale[slot] * 1.2F, this.carScale[slot] * 1.01F);
                }

                this.scene.appearances[baseMesh + 0].setLayer(10);
                this.scene.polygonModes[baseMesh + 0].setPerspectiveCorrectionEnable(false);
                String wheelTexture = modelPrefix + "/wheel_32X32.png";
                // All four wheels share one wheel model. The first is loaded with 151 and 0 as
                // source arguments, and the other three pass baseMesh + 1.
                this.scene.loadModel(baseMesh + 1, 151, 0, modelWheel, wheelTexture, true, false, false, null, null);
                this.scene.loadModel(baseMesh + 2, 151, baseMesh + 1, modelWheel, wheelTexture, true, false, false, null, null);
                this.scene.loadModel(baseMesh + 3, 151, baseMesh + 1, modelWheel, wheelTexture, true, false, false, null, null);
                this.scene.loadModel(baseMesh + 4, 151, baseMesh + 1, modelWheel, wheelTexture, true, false, false, null, null);
                this.scene.polygonModes[baseMesh + 1].setPerspectiveCorrectionEnable(false);
                this.scene.polygonModes[baseMesh + 2].setPerspectiveCorrectionEnable(false);
                this.scene.polygonModes[baseMesh + 3].setPerspectiveCorrectionEnable(false);
                this.scene.polygonModes[baseMesh + 4].setPerspectiveCorrectionEnable(false);
                this.scene.appearances[baseMesh + 1].setLayer(12);
                this.scene.appearances[baseMesh + 2].setLayer(12);
                this.scene.appearances[baseMesh + 3].setLayer(12);
                this.scene.appearances[baseMesh + 4].setLayer(12);
                // Levels 1 and 2 use blend mode 66 with the plain shadow; level 3 uses mode 68
                // with the _b texture.
                if (this.detailLevel < 2) {
                        this.scene.blendMode = 66;
                        this.scene.loadModel(baseMesh + 5, 155, 155, "/data/acc/arrow/plane.m3g", "/data/acc/shadow/T_64X64.png", true, false, false, null, null);
                } else {
                        this.scene.blendMode = 68;
                        this.scene.loadModel(baseMesh + 5, 155, 155, "/data/acc/arrow/plane.m3g", "/data/acc/shadow/T_64X64_b.png", true, false, false, null, null);
                }

                this.scene.polygonModes[baseMesh + 5].setPerspectiveCorrectionEnable(false);
                this.scene.appearances[baseMesh + 5].setLayer(11);
                // The backlight exists below level 3. HandleCar changes its color with carSmoke.
                if (this.detailLevel < 3) {
                        this.scene.blendMode = 65;
                        this.scene.loadModel(baseMesh + 6, baseMesh + 6, baseMesh + 6, "/data/acc/arrow/plane.m3g", "/data/acc/backlight/T_64X64.png", true, true, false, null, null);
                        this.scene.polygonModes[baseMesh + 6].setPerspectiveCorrectionEnable(false);
                        this.scene.appearances[baseMesh + 6].setLayer(15);
                }

                // New groups are created on every load, so an earlier KillCar must have emptied
                // this slot's old groups and meshes.
                this.carGroups[slot] = null;
                this.carGroups[slot] = new Group();
                this.chassisGroups[slot] = null;
                this.chassisGroups[slot] = new Group();
                // The chassis, backlight and front light hang under chassisGroups, which itself hangs
                // under carGroups with the wheels and ground light.
                this.chassisGroups[slot].addChild(this.scene.meshes[baseMesh + 0]);
                // The root is the only part added to the world, so moving or hiding carRoots moves
                // or hides the whole car.
                this.carRoots[slot] = null;
                this.carRoots[slot] = new Group();
                if (this.detailLevel < 3) {
                        this.chassisGroups[slot].addChild(this.scene.meshes[baseMesh + 6]);
                        // Starts the backlight a dim red. HandleCar recolors it every frame.
                        this.setMaterialColor(baseMesh + 6, 70, 20, 20);
                        this.scene.meshes[baseMesh + 6].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                        this.scene.meshes[baseMesh + 6].postRotate(90.0F, 1.0F, 0.0F, 0.0F);
                        this.scene.meshes[baseMesh + 6].setRenderingEnable(true);
                }

                // The shadow sits under shadowGroups directly on carRoots, so it is not affected by
                // transforms applied to carGroups.
                this.shadowGroups[slot] = new Group();
                this.shadowGroups[slot].addChild(this.scene.meshes[baseMesh + 5]);
                this.carRoots[slot].addChild(this.shadowGroups[slot]);
                // LoadCar gives the shadow a first placement, and PositionShadow below replaces it
                // for the model.
                this.scene.meshes[baseMesh + 5].setTranslation(0.0F, -50.0F, 75.0F);
                this.scene.meshes[baseMesh + 5].setScale(0.7F, 0.8F, 1.3F);
                this.scene.meshes[baseMesh + 5].setRenderingEnable(true);
                this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 1]);
                this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 2]);
                this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 3]);
                this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 4]);
                // chassisGroups sits inside carGroups, so flips and lift applied to carGroups also
                // carry the chassis, lights and humans.
                this.carGroups[slot].addChild(this.chassisGroups[slot]);
                // The front light exists only below level 2 and is visible only in night mode.
                if (this.detailLevel < 2) {
                        this.scene.loadModel(baseMesh + 7, 157, 157, "/data/acc/arrow/plane.m3g", "/data/acc/frontlight/T_64X64.png", true, false, false, null, null);
                        this.scene.polygonModes[baseMesh + 7].setPerspectiveCorrectionEnable(false);
                        // This colors slot 157 itself, which is car 0's front light (150 + 7).
                        // Slot 158 below is car 0's ground light.
                        this.setMaterialColor(157, 100, 100, 100);
                        this.scene.meshes[baseMesh + 7].setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
                        this.scene.meshes[baseMesh + 7].postRotate(90.0F, 1.0F, 0.0F, 0.0F);
                        this.scene.meshes[baseMesh + 7].setScale(0.7F, 0.3F, 0.5F);
                        // Lights start visible only in night mode. SetLightCar and the flash logic
                        // in HandleCar change them later.
                        this.scene.meshes[baseMesh + 7].setRenderingEnable(this.nightMode);
                        this.scene.appearances[baseMesh + 7].setLayer(14);
                        this.chassisGroups[slot].addChild(this.scene.meshes[baseMesh + 7]);
                }

                // The ground light exists below level 3 and is placed 320 units out in front at
                // ground level.
                if (this.detailLevel < 3) {
                        this.scene.loadModel(baseMesh + 8, 158, 158, "/data/acc/arrow/plane.m3g", "/data/acc/frontlightground/T_64X64.png", true, false, false, null, null);
                        this.scene.polygonModes[baseMesh + 8].setPerspectiveCorrectionEnable(false);
                        this.setMaterialColor(158, 100, 100, 100);
                        this.scene.meshes[baseMesh + 8].setTranslation(0.0F, -45.0F, -320.0F);
                        this.scene.meshes[baseMesh + 8].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                        this.scene.meshes[baseMesh + 8].setScale(1.0F, 1.0F, 1.4F);
                        this.scene.meshes[baseMesh + 8].setRenderingEnable(this.nightMode);
                        this.scene.appearances[baseMesh + 8].setLayer(14);
                        this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 8]);
                }

                // PositionWheels places meshes +2 and +4 on the positive X side, and turning them
                // 180 degrees about Y mirrors the shared wheel model.
                this.scene.meshes[baseMesh + 1].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                this.scene.meshes[baseMesh + 2].setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
                this.scene.meshes[baseMesh + 3].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                this.scene.meshes[baseMesh + 4].setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
                this.scene.meshes[baseMesh + 0].setRenderingEnable(true);
                this.scene.meshes[baseMesh + 1].setRenderingEnable(true);
                this.scene.meshes[baseMesh + 2].setRenderingEnable(true);
                this.scene.meshes[baseMesh + 3].setRenderingEnable(true);
                this.scene.meshes[baseMesh + 4].setRenderingEnable(true);
                // The root is added before its children finish setting up; rendering starts on the
                // next frame.
                this.scene.world.addChild(this.carRoots[slot]);
                this.carGroups[slot].setRenderingEnable(true);
                this.carRoots[slot].addChild(this.carGroups[slot]);
                this.carRoots[slot].setRenderingEnable(true);
                // Places wheels, lights and shadow from the model tables, which depend on carModel
                // set above.
                this.PositionWheels(slot, baseMesh);
                this.PositionLights(slot, baseMesh);
                this.PositionShadow(slot, baseMesh);
        }

        /**
         * Removes only the roadside meshes; the road mesh and cars are handled by their own
         * release calls.
         */
        public void KillMap() {
                this.KillAccs();
        }

        /**
         * Fog mode wins over night mode: fog loads the fog palette, night the night palette,
         * otherwise the image loads without a palette.
         */
        public void LoadBack() {
                if (this.fogMode) {
                        this.graphicsManager.loadPalette("/data/city" + twoDigits(this.backdropIndex) + "/fog.act", this.auxPal, 64);
                        this.graphicsManager.images[10] = this.graphicsManager.loadImageOrResource("/data/city" + twoDigits(this.backdropIndex) + "/back1tex.png", this.auxPal, 1);
                } else if (this.nightMode) {
                        this.graphicsManager.loadPalette("/data/city" + twoDigits(this.backdropIndex) + "/night.act", this.auxPal, 64);
                        this.graphicsManager.images[10] = this.graphicsManager.loadImageOrResource("/data/city" + twoDigits(this.backdropIndex) + "/back1tex.png", this.auxPal, 1);
                } else {
                        // Day mode loads the backdrop with its own colors, with no palette.
                        this.graphicsManager.loadImage(10, "/data/city" + twoDigits(this.backdropIndex) + "/back1tex.png");
                }

                // Example: viewportY 0, viewportHeight 40, image height 80, camHeight 350 gives 0 + 20 -
                // 20 - 0 = 0; with camHeight 100 the last term is 10, giving -10.
                this.backdropY = this.viewportY + (this.viewportHeight >> 1) - this.graphicsManager.getImageHeight(10) / 4 - (350 - this.camHeight) / 25;
                // Scratch buffer for single-pixel reads from the backdrop image.
                int[] buffer = new int[10];
                // skyColor takes the ARGB of the top-left pixel; fogColor takes column 0 at
                // two thirds of the image height.
                this.graphicsManager.images[10].getRGB(buffer, 0, 1, 0, 0, 1, 1);
                this.skyColor = buffer[0];
                // The sample row is two thirds of the image height, for example row 53 of an
                // 80-pixel image.
                this.graphicsManager.images[10].getRGB(buffer, 0, 1, 0, this.graphicsManager.getImageHeight(10) * 2 / 3, 1, 1);
                this.fogColor = buffer[0];
                this.graphicsManager.images[10].getRGB(buffer, 0, 1, 0, this.graphicsManager.getImageHeight(10) - 1, 1, 1);
        }

        /**
         * Each start cell is written only at column segmentCount - 1, which must stay below 11, and
         * the index formed from it must stay below 200.
         */
        public void InitStart() {
                // Shows one group 1 sprite on each side in the farthest cell before racing starts.
                int leftSlot = this.findFreeSlot(1);
                this.cellSlot[0][this.segmentCount - 1] = leftSlot;
                this.cellBase[0][this.segmentCount - 1] = this.groupBase[1];
                // The scene slot is the free slot plus groupBase[1]; slotUsed marks it as taken.
                leftSlot = this.cellSlot[0][this.segmentCount - 1] + this.cellBase[0][this.segmentCount - 1];
                // Marking the slot used keeps findFreeSlot from handing it to another cell.
                this.slotUsed[leftSlot] = 1;
                this.scene.meshes[leftSlot].setRenderingEnable(true);
                // The right side uses the same group, so the search continues from the cursor left
                // by the first call.
                int slot = this.findFreeSlot(1);
                this.cellSlot[1][this.segmentCount - 1] = slot;
                this.cellBase[1][this.segmentCount - 1] = this.groupBase[1];
                slot = this.cellSlot[1][this.segmentCount - 1] + this.cellBase[1][this.segmentCount - 1];
                this.slotUsed[slot] = 1;
                this.scene.meshes[slot].setRenderingEnable(true);
                // From here the object placed is the one at index startLineSlot, not the two cells
                // above.
                slot = this.startLineSlot;
                this.slotX[slot] = 0;
                this.slotY[slot] = 300;
                // With distanceUnit 1000 and halfSegment 500 this is -8500.
                this.slotZ[slot] = -this.distanceUnit * 8 - this.halfSegment;
                // Layer 14 draws the start plane after most roadside sprites. Scale 4.8 by 2.3
                // makes it span the road.
                this.scene.appearances[slot].setLayer(14);
                this.scene.meshes[slot].setScale(4.8F, 1.0F, 2.3F);
                this.scene.meshes[slot].setTranslation(this.slotX[slot], this.slotY[slot], this.slotZ[slot]);
                this.scene.meshes[slot].setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
                this.scene.meshes[slot].setRenderingEnable(true);
                this.scene.polygonModes[slot].setPerspectiveCorrectionEnable(true);
        }

        /**
         * UpdateSegmentCount drops mesh 10 so loadAsf rebuilds the road. LoadBack must run before
         * updateFog because the fog color is sampled from the backdrop.
         */
        public void LoadMap() {
                this.UpdateSegmentCount();
                this.LoadBack();
                this.updateFog();
                // LoadAccs(0) reloads every roadside group for the new segmentCount and detail
                // level.
                this.LoadAccs(0);
                this.loadAsf();
        }

        /**
         * Builds the road mesh in slot 10 on first use, with its own appearance,
         * perspective-corrected texture, near-white material and fog. If the mesh exists, only the
         * texture is swapped for the current asfIndex.
         */
        public final void loadAsf() {
                this.scene.blendMode = 68;
                if (this.scene.meshes[10] == null) {
                        this.asfBuffer = null;
                        // The buffer must exist before buildTrackMesh, which writes positions and
                        // normals into it.
                        this.asfBuffer = new VertexBuffer();
                        this.scene.meshes[10] = this.buildTrackMesh();
                        this.scene.appearances[10] = null;
                        this.scene.appearances[10] = new Appearance();
                        this.scene.meshes[10].setAppearance(0, this.scene.appearances[10]);
                        this.scene.loadTexture(10, "/data/asf/asf_" + twoDigits(this.asfIndex) + ".png", null, false, false);
                        this.scene.polygonModes[10] = null;
                        this.scene.polygonModes[10] = new PolygonMode();
                        this.scene.polygonModes[10].setPerspectiveCorrectionEnable(true);
                        this.scene.appearances[10].setPolygonMode(this.scene.polygonModes[10]);
                        this.scene.materials[10] = null;
                        this.scene.materials[10] = new Material();
                        this.scene.materials[10].setColor(Material.AMBIENT, GraphicsManager.packRgb(250, 250, 250));
                        // Replace blending shows the road texture without the material's lighting.
                        this.scene.textures[10].setBlending(Texture2D.FUNC_REPLACE);
                        this.scene.appearances[10].setFog(this.scene.fog);
                        this.scene.appearances[10].setMaterial(this.scene.materials[10]);
                        this.scene.meshes[10].setAppearance(0, this.scene.appearances[10]);
                        this.scene.world.addChild(this.scene.meshes[10]);
                        // Turned 180 degrees so the grid's rows, built at positive Z, extend ahead
                        // of the camera.
                        this.scene.meshes[10].setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
                        // asfBuffer is read back from the mesh so later UV and position rewrites
                        // reach the rendered buffer.
                        this.asfBuffer = this.scene.meshes[10].getVertexBuffer();
                } else {
                        this.scene.loadTexture(10, "/data/asf/asf_" + twoDigits(this.asfIndex) + ".png", null, false, false);
                }

        }

        /**
         * Draws a dark screen with a red progress bar at step / totalSteps and the logo, then
         * presents it through UpdateScreen, so a pending pause can also run during loading.
         * Example: step 2 of 8 on a 176-wide screen lights the first 44 pixels.
         */
        public void UpdateLoading(int step, int totalSteps, String text) {
                this.graphicsManager.drawFrame = true;
                this.graphicsManager.graphics.setClip(0, 0, this.graphicsManager.canvasWidth, this.graphicsManager.canvasHeight);
                this.graphicsManager.graphics.setColor(40, 40, 50);
                this.graphicsManager.graphics.fillRect(0, 0, this.graphicsManager.canvasWidth, this.graphicsManager.canvasHeight);
                this.graphicsManager.graphics.setColor(150, 0, 0);
                // The dim full-width bar is drawn first, and the clipped bright bar over it shows
                // the completed part.
                this.graphicsManager.graphics.fillRect(5, this.graphicsManager.canvasHeight - 10, this.graphicsManager.canvasWidth - 10, 4);
                // clip the bright bar to the completed fraction
                this.graphicsManager.graphics.setClip(0, 0, this.graphicsManager.canvasWidth * step / totalSteps, this.graphicsManager.canvasHeight);
                this.graphicsManager.graphics.setColor(255, 0, 0);
                this.graphicsManager.graphics.fillRect(5, this.graphicsManager.canvasHeight - 10, this.graphicsManager.canvasWidth - 10, 4);
                this.graphicsManager.graphics.setClip(0, 0, this.graphicsManager.canvasWidth, this.graphicsManager.canvasHeight);
                this.DrawLogo(1);
                this.UpdateScreen();
        }

        /**
         * Progress screens are drawn only while showLoading is set.
         */
        public final void changeCar(int model, int color) {
                this.chosenModel = model;
                if (this.showLoading) {
                        this.UpdateLoading(1, 4, "");
                }

                // The palette must load before LoadCar, which passes auxPal when recoloring the
                // chassis.
                this.loadCarPalette(this.chosenModel, color);
                if (this.showLoading) {
                        this.UpdateLoading(2, 4, "");
                }

                // Releases the slot's nine scene entries before LoadCar fills the same slots
                // again, and zeroes the per-car fields before LoadCar and InitCar set them.
                this.KillCar(this.carIndex);
                this.ResetCarVars(this.carIndex);
                if (this.showLoading) {
                        this.UpdateLoading(3, 4, "");
                }

                // chosenModel is appended after "car0", so only single-digit values give two-digit
                // folder names; chosenColor is passed as the livery.
                this.LoadCar(this.carIndex, "/data/cars/car0" + String.valueOf(this.chosenModel), this.chosenModel, this.chosenColor, true);
                if (this.showLoading) {
                        this.UpdateLoading(4, 4, "");
                }

                // Only the first call after selectCar sets showLoading positions the car and shows
                // progress; later changes load silently.
                if (this.showLoading) {
                        this.InitCar(this.carIndex);
                        this.showLoading = false;
                }
        }

   /**
    * Draws the car stereo image centered at (x, y) and blanks its display when displayOn is false.
    * It then draws 26 equalizer bars of random height stepping right and slightly down, and frames
    * the image with lines across the whole screen.
    */
   public void PutRadio( int x, int y, boolean displayOn ) {
      this.graphicsManager.drawImage( 26, x - 1, y - 1, 3 );
      if ( !displayOn ) {
         this.graphicsManager.graphics.setColor( 45, 51, 67 );
         this.graphicsManager.graphics.fillRect( x + 8, y + 7, 40, 20 );
      }
      // Each bar moves 2 pixels right before drawing, so the first bar is drawn at x - 3.
      int barX = x - 5;
      // barY is kept in sixteenths of a pixel. Shift binds looser than minus, so this is (y - 21)
      // << 4, and each bar adds 9, moving down 9/16 pixel.
      int barY = y - 21 << 4;
      // Equalizer bars with random heights
      for ( int step = 0; step < 52; step += 2 ) {
         int height = this.graphicsManager.randomInt( 8 ) + 2;
         // Taller bars get brighter colors, with red growing fastest: height 9 gives (244, 172,
         // 136).
         this.graphicsManager.graphics.setColor( 100 + ( height << 4 ), 100 + ( height << 3 ), 100 + ( height << 2 ) );
         barX += 2;
         barY += 9;
         // Each bar is a short line rising height pixels from its base, leaning one pixel right.
         this.graphicsManager.graphics.drawLine( barX, barY >> 4, barX + 1, ( barY >> 4 ) - height );
      }
      this.graphicsManager.graphics.setColor( 100, 100, 255 );
      int leftEdge = x - ( this.graphicsManager.getImageWidth( 26 ) >> 1 ) - 1;
      int rightEdge = x + ( this.graphicsManager.getImageWidth( 26 ) >> 1 );
      int topEdge = y - ( this.graphicsManager.getImageHeight( 26 ) >> 1 ) - 1;
      int bottomEdge = y + ( this.graphicsManager.getImageHeight( 26 ) >> 1 );
      // The frame lines are drawn only on an axis where the image is smaller than the screen.
      if ( this.graphicsManager.getImageWidth( 26 ) < this.graphicsManager.canvasWidth ) {
         this.graphicsManager.graphics.drawRect( leftEdge, 0, 1, this.graphicsManager.canvasHeight );
         this.graphicsManager.graphics.drawRect( rightEdge, 0, 1, this.graphicsManager.canvasHeight );
      }
      if ( this.graphicsManager.getImageHeight( 26 ) < this.graphicsManager.canvasHeight ) {
         this.graphicsManager.graphics.drawRect( 0, topEdge, this.graphicsManager.canvasWidth, 1 );
         this.graphicsManager.graphics.drawRect( 0, bottomEdge, this.graphicsManager.canvasWidth, 1 );
      }
   }

   /**
    * Lets the player cycle three music themes with left and right, and each change reloads and
    * plays that theme. Select returns true and the primary soft key returns false. The stereo
    * image is released on exit.
    */
   public final boolean selectRadioTheme() {
      // In demo mode the theme screen is skipped and counts as accepted.
      if ( this.demoMode ) {
         return true;
      }
      boolean done = false;
      boolean accepted = false;
      int blinkTimer = 0;
      int theme = 0;
      int arrowOffset = 0;
      this.graphicsManager.loadImage( 26, "/pics/carstereo.png" );
      this.InitMask();
      this.graphicsManager.startTimer();
      while ( !done ) {
         // theme starts at 0, so if a previous visit left themeIndex elsewhere, theme 0 is
         // reloaded on the first pass.
         if ( theme != this.themeIndex ) {
            this.themeIndex = theme;
            this.sound.stopSound( 1 );
            this.sound.unloadSound( 1 );
            this.sound.loadSound( 1, "/sound/theme" + this.themeIndex + this.sound.mediaType, 1 );
            this.startMusic();
            blinkTimer = 0;
            // Keys are cleared after a theme change so the key press that caused it is not read
            // again.
            this.clearKeys();
            this.graphicsManager.startTimer();
         }
         if ( this.input.matchKey( 2, true ) ) {
            if ( ++theme >= 3 ) {
               theme = 0;
            }
            this.graphicsManager.drawFrame = true;
         } else if ( this.input.matchKey( 1, true ) ) {
            if ( --theme < 0 ) {
               theme = 2;
            }
            this.graphicsManager.drawFrame = true;
         }
         // arrowOffset cycles 0 to 9 and wiggles the side arrows outward.
         if ( arrowOffset++ > 8 ) {
            arrowOffset = 0;
         }
         this.pulsePhase += 25;
         if ( this.pulsePhase > 200 ) {
            this.pulsePhase -= 200;
         }
         // After a theme change the display blinks with pulsePhase for 20 frames, then stays lit.
         if ( blinkTimer < 20 ) {
            ++blinkTimer;
         }
         this.HandleMask();
         if ( this.graphicsManager.drawFrame ) {
            if ( this.musicTimer++ > 10 ) {
               this.musicTimer = 0;
               this.startMusic();
            }
            this.drawBackground();
            this.PutRadio( this.graphicsManager.centerX, this.graphicsManager.centerY, this.pulsePhase > 100 || blinkTimer >= 20 );
            this.graphicsManager.drawImage( 27, this.graphicsManager.canvasWidth - 10 + arrowOffset, this.graphicsManager.centerY, 10 );
            this.graphicsManager.drawImage( 28, 10 - arrowOffset, this.graphicsManager.centerY, 6 );
            // Screens under 176 wide get a bar behind the theme title.
            if ( this.graphicsManager.canvasWidth < 176 ) {
               this.drawBar(
                  this.graphicsManager.centerX - ( this.graphicsManager.getStringWidth( this.messages[ 64 + this.themeIndex ] ) >> 1 ) - 3, 0, this.graphicsManager.getStringWidth( this.messages[ 64 + this.themeIndex ] ) + 12
               );
            }
            this.graphicsManager.drawString( this.messages[ 64 + this.themeIndex ], this.graphicsManager.centerX, this.graphicsManager.currentLineHeight, 33 );
            this.drawBar( 5, this.graphicsManager.canvasHeight - this.graphicsManager.currentLineHeight - 2 );
            this.graphicsManager.drawString( this.messages[ 63 ], 10, this.graphicsManager.canvasHeight - this.graphicsManager.currentLineHeight - 2, 20 );
            this.DrawMask();
            // Popup text 45 rises once per visit; popupProgress is reset on exit so it shows again
            // next time.
            this.drawPopup( this.messages[ 45 ], -1 );
            this.UpdateScreen();
         }
         if ( this.input.matchKey( 5, true ) ) {
            accepted = true;
            done = true;
         } else if ( this.input.isPrimaryPressed() ) {
            this.input.releasePrimary();
            accepted = false;
            done = true;
         }
         // Holds the loop to the frame time whether or not a frame was drawn.
         this.graphicsManager.limitFrameRate( this.frameTime );
      }
      this.popupProgress = 0;
      this.graphicsManager.images[ 26 ] = null;
      System.gc();
      return accepted;
   }

   /**
    * Starts the reveal mask as a single random point offset 10 pixels from the left and top edges.
    * HandleMask then opens it and DrawMask covers everything outside it.
    */
   public void InitMask() {
      this.maskLeft = this.graphicsManager.randomInt( this.graphicsManager.canvasWidth - 20 ) + 10;
      this.maskTop = this.graphicsManager.randomInt( this.graphicsManager.canvasHeight - 20 ) + 10;
      this.maskRight = this.maskLeft;
      this.maskBottom = this.maskTop;
      this.maskActive = true;
   }

   /**
    * Each call moves every edge a quarter of the way to its screen edge. maskLeft 100 goes 75, 56,
    * 42 and so on, and the mask switches off once maskLeft drops below 5.
    */
   public void HandleMask() {
      this.maskRight += this.graphicsManager.canvasWidth - this.maskRight >> 2;
      this.maskLeft += 0 - this.maskLeft >> 2;
      this.maskBottom += this.graphicsManager.canvasHeight - this.maskBottom >> 2;
      this.maskTop += 0 - this.maskTop >> 2;
      if ( this.maskLeft < 5 ) {
         this.maskActive = false;
      }
   }

   /**
    * Sets rowSpacing and rowY so that many rows fit above the bottom of the screen, and draws the
    * plate image centered at the top.
    */
   public void DrawLogo( int rows ) {
      // Example: a 208-high screen with 12-px lines gives rowSpacing 14 and, for rows 1, rowY 208 - 28
      // = 180.
      this.rowSpacing = this.graphicsManager.currentLineHeight + this.graphicsManager.canvasHeight / 80;
      this.rowY = this.graphicsManager.canvasHeight - this.rowSpacing * ( rows + 1 );
      this.graphicsManager.drawImage( 25, this.graphicsManager.centerX, 0, 17 );
   }

   /**
    * Covers the screen outside the mask rectangle. Both the cover and its edge lines fade toward
    * black as the opening widens.
    */
   public void DrawMask() {
      if ( !this.maskActive ) {
         return;
      }
      int brightness;
      // Brightness is 100 for a closed mask and falls with its width; half the screen width gives
      // 50.
      if ( ( brightness = 100 - 100 * ( this.maskRight - this.maskLeft ) / this.graphicsManager.canvasWidth ) > 100 ) {
         brightness = 100;
      }
      if ( brightness < 0 ) {
         brightness = 0;
      }
      this.graphicsManager.graphics.setColor( 40 * brightness / 100, 40 * brightness / 100, 50 * brightness / 100 );
      this.graphicsManager.graphics.fillRect( 0, 0, this.maskLeft, this.graphicsManager.canvasHeight );
      this.graphicsManager.graphics.fillRect( this.maskRight, 0, this.graphicsManager.canvasWidth - this.maskRight, this.graphicsManager.canvasHeight );
      this.graphicsManager.graphics.fillRect( this.maskLeft, 0, this.maskRight - this.maskLeft, this.maskTop );
      this.graphicsManager.graphics.fillRect( this.maskLeft, this.maskBottom, this.maskRight - this.maskLeft, this.graphicsManager.canvasHeight - this.maskBottom );
      int red = 150 * brightness / 100;
      int green = 150 * brightness / 100;
      int blue = 180 * brightness / 100;
      this.graphicsManager.graphics.setColor( red, green, blue );
      this.graphicsManager.graphics.drawRect( this.maskLeft, 0, 1, this.graphicsManager.canvasHeight );
      this.graphicsManager.graphics.drawRect( this.maskRight, 0, 1, this.graphicsManager.canvasHeight );
      this.graphicsManager.graphics.drawRect( 0, this.maskTop, this.graphicsManager.canvasWidth, 1 );
      this.graphicsManager.graphics.drawRect( 0, this.maskBottom, this.graphicsManager.canvasWidth, 1 );
   }

   /**
    * Sets up the car picker: initGame loads the stage, the start markers are placed, and the road
    * is stepped forward so roadside cells fill in. The player then cycles model with left and
    * right and color with up and down while the camera orbits. Returns true on select, false on
    * the soft key; demo mode loads a random car.
    */
   public final boolean selectCar() {
      // The picker renders the real stage, so the current detail setting applies before initGame.
      this.detailLevel = this.scene.detailSetting;
      boolean accepted = true;
      this.initGame();
      this.graphicsManager.loadImage( 26, "/pics/disk.png" );
      this.graphicsManager.loadImage( 29, "/pics/color.png" );
      this.setupCamera();
      // Camera mode 5 orbits the car.
      this.cameraMode = 5;
      this.inCarPicker = true;
      boolean done = false;
      this.showLoading = true;
      int model = 1;
      int color = 0;
      int arrowOffset = 0;
      // chosenModel 0 differs from model 1, so the first loop pass loads a car.
      this.chosenModel = 0;
      this.chosenColor = 0;
      this.layersDirty = true;
      // Clears any car left from a previous race before the picker loads its own.
      this.KillCar( 0 );
      this.KillSmoke();
      this.canvas.active = true;
      this.InitMask();
      this.InitStart();
      this.sectionProgress = 0;
      this.trackPos = 0.0F;
      // Let the car settle before the preview is shown
      while ( this.sectionProgress < 8 ) {
         this.carStepZ[ 0 ] = 100;
         this.graphicsManager.drawFrame = true;
         this.updateRace( true );
      }
      // The picker always shows the car without headlights but with the stage's fog setting.
      this.SetLightCar( 0, false );
      this.SetFogCar();
      this.graphicsManager.startTimer();
      if ( this.demoMode ) {
         this.changeCar( this.graphicsManager.randomInt( 3 ) + 1, this.graphicsManager.randomInt( 5 ) );
         this.graphicsManager.startTimer();
      } else {
         while ( !done ) {
            // ControlCam and HandleCar below work on carIndex, which must name the picker car.
            this.carIndex = 0;
            if ( model != this.chosenModel || color != this.chosenColor ) {
               this.chosenColor = color;
               this.changeCar( model, color );
               this.graphicsManager.startTimer();
            }
            this.lastSpeed = this.carSpeed[ 0 ];
            // The car is pinned at the origin every frame, so the physics step below cannot drive
            // it away.
            this.carX[ 0 ] = 0;
            this.carZ[ 0 ] = 0;
            this.carY[ 0 ] = 90 + this.carBaseHeight[ 0 ];
            this.carAirState[ 0 ] = 0;
            this.carVerticalSpeed[ 0 ] = 0;
            this.carBodyPitch[ 0 ] = 0;
            this.carBodyRoll[ 0 ] = 0;
            this.carAngle[ 0 ] = 0;
            // Unlocked models get a fixed force of -30 and steer of -10, which HandleCarVars turns
            // into a steady roll and wheel turn for the preview.
            this.carForce[ 0 ] = -30;
            this.carModel[ 0 ] = model;
            this.unlockedModels = 4;
            if ( this.carModel[ 0 ] < this.unlockedModels ) {
               this.carSteer[ 0 ] = -10;
            } else {
               this.carSteer[ 0 ] = 0;
            }
            this.ControlCam( 0 );
            this.HandleCarVars( 0, false );
            // The previous values let the draw step tell whether this frame's key changed the
            // selection.
            int prevModel = model;
            int prevColor = color;
            // Up and down, keys 3 and 4, cycle the color 0 to 4 with wrap. Left and right, keys 1
            // and 2, cycle the model and reset the color to 0.
            if ( this.input.matchKey( 3, true ) ) {
               if ( ++color > 4 ) {
                  color = 0;
               }
               this.graphicsManager.drawFrame = true;
            } else if ( this.input.matchKey( 4, true ) ) {
               if ( --color < 0 ) {
                  color = 4;
               }
               this.graphicsManager.drawFrame = true;
            } else if ( this.input.matchKey( 2, true ) ) {
               model++;
               color = 0;
               if ( model > this.pickerModels ) {
                  model = 1;
               }
               this.graphicsManager.drawFrame = true;
            } else if ( this.input.matchKey( 1, true ) ) {
               model--;
               color = 0;
               if ( model < 1 ) {
                  model = this.pickerModels;
               }
               this.graphicsManager.drawFrame = true;
            } else if ( this.input.isPrimaryPressed() ) {
               this.input.releasePrimary();
               accepted = false;
               done = true;
            }
            // trackPos is held at 1500 so the road keeps its place behind the preview car.
            this.trackPos = 1500.0F;
            this.updateRace( false );
            this.HandleMask();
            this.pulsePhase += 25;
            if ( this.pulsePhase > 200 ) {
               this.pulsePhase -= 200;
            }
            if ( arrowOffset++ > 8 ) {
               arrowOffset = 0;
            }
            if ( this.graphicsManager.drawFrame ) {
               // A camTilt of 100 raises and pitches the camera for the preview.
               this.camTilt = 100;
               this.HandleCam();
               this.HandleCar( 0, false );
               // The chassis is straightened after HandleCar so roll and pitch do not tilt the
               // preview body.
               this.chassisGroups[ 0 ].setOrientation( 0.0F, 0.0F, 1.0F, 0.0F );
               if ( this.musicTimer++ > 10 ) {
                  this.musicTimer = 0;
                  this.startMusic();
               }
               this.renderScene( true, 0 );
               this.drawBar( 5, this.graphicsManager.canvasHeight - this.graphicsManager.currentLineHeight - 2 );
               this.graphicsManager.drawString( this.messages[ 49 ], 10, this.graphicsManager.canvasHeight - this.graphicsManager.currentLineHeight - 2, 20 );
               // Shows the locked message when the model or the chosen color is not yet unlocked.
               if ( this.carModel[ 0 ] >= this.unlockedModels || this.chosenColor >= this.unlockedColors ) {
                  this.graphicsManager.drawString( this.messages[ 48 ], this.graphicsManager.centerX, this.graphicsManager.canvasHeight * 2 / 3, 3 );
               }
               // The disk icon appears on the frame a key changed the selection, just before the
               // next pass loads that car.
               if ( prevModel != model || prevColor != color ) {
                  this.graphicsManager.drawImage( 26, this.graphicsManager.canvasWidth - 1, this.graphicsManager.canvasHeight - 1, 40 );
               }
               int swatchY = this.graphicsManager.canvasHeight - this.graphicsManager.currentLineHeight - 5;
               // Fills the swatch with palette entry 56 of the current paint.
               this.graphicsManager.graphics.setColor( GraphicsManager.packRgb( this.auxPal[ 168 ], this.auxPal[ 169 ], this.auxPal[ 170 ] ) );
               this.graphicsManager.graphics.fillRect( this.graphicsManager.centerX - 8, swatchY - 18, 16, 16 );
               this.graphicsManager.graphics.setColor( 0 );
               this.graphicsManager.graphics.drawRect( this.graphicsManager.centerX - 8, swatchY - 18, 16, 16 );
               this.graphicsManager.drawImage( 29, this.graphicsManager.centerX, swatchY, 33 );
               this.graphicsManager.drawImage( 27, this.graphicsManager.canvasWidth - 10 + arrowOffset, this.graphicsManager.canvasHeight * 2 / 3, 10 );
               this.graphicsManager.drawImage( 28, 10 - arrowOffset, this.graphicsManager.canvasHeight * 2 / 3, 6 );
               this.DrawMask();
               this.DrawLogo( 1 );
               this.drawPopup( this.messages[ 45 ], -1 );
               this.UpdateScreen();
            }
            // A car can be taken only when its model is below unlockedModels (forced to 4 above)
            // and its color is below unlockedColors (2). With maxCars at 3 every model passes, so
            // only colors 0 and 1 are selectable. In demo mode the same test accepts
            // without a key press.
            if ( this.carModel[ 0 ] < this.unlockedModels && this.chosenColor < this.unlockedColors && ( this.input.matchKey( 5, true ) || this.demoMode ) ) {
               accepted = true;
               done = true;
            }
            this.graphicsManager.limitFrameRate( this.frameTime );
         }
      }
      // leftBound takes unlockedModels, which the picker loop forces to 4.
      this.leftBound = this.unlockedModels;
      // Resetting popupProgress lets the next screen's popup rise again.
      this.popupProgress = 0;
      this.canvas.active = true;
      this.inCarPicker = false;
      return accepted;
   }

   /**
    * Cycles languages by loading /lang0N.txt into messages. When the next file cannot be opened,
    * the index wraps to 1 going forward or 6 going back.
    */
   public final void languageMenu() {
      int selection = 1;
      this.InitMask();
      this.input.resetAllKeys();
      this.inLanguageMenu = true;

      // Loops until DriveMenu returns 2 with menuStep 0. Choice 1 with a non-negative menuStep
      // steps to the next language; a negative menuStep steps back.
      while ( selection != 2 || this.menuStep != 0 ) {
         this.rowOffsets[ 1 ] = 0;
         this.rowOffsets[ 2 ] = 0;
         this.rowOffsets[ 3 ] = 0;
         this.rowOffsets[ 4 ] = 0;
         this.rowOffsets[ 5 ] = 0;
         this.rowOffsets[ 6 ] = 0;
         this.menuItems[ 1 ] = " : " + this.messages[ 0 ];
         this.menuItems[ 2 ] = "";
         this.menuItems[ 3 ] = "";
         this.menuItems[ 4 ] = "";
         this.menuItems[ 5 ] = "";
         this.menuItems[ 6 ] = "";
         this.menuRow = selection;
         // DriveMenu(2, 13, 2) shows two rows titled from messages 13 and 14. Row 1 shows the
         // current language name.
         if ( ( selection = this.DriveMenu( 2, 13, 2 ) ) == 1 && this.menuStep >= 0 ) {
            ++this.langIndex;
            if ( !this.graphicsManager.openResource( "/lang0" + this.langIndex + ".txt" ) ) {
               this.langIndex = 1;
            }

            this.graphicsManager.wrapText( "/lang0" + this.langIndex + ".txt", -1, -1, this.messages, 0, 3000 );
         } else if ( this.menuStep < 0 && this.menuStep < 0 ) {
            --this.langIndex;
            if ( !this.graphicsManager.openResource( "/lang0" + this.langIndex + ".txt" ) ) {
               this.langIndex = 6;
            }

            this.graphicsManager.wrapText( "/lang0" + this.langIndex + ".txt", -1, -1, this.messages, 0, 3000 );
         }
      }

      this.inLanguageMenu = false;
   }

   /**
    * Picks one of the fixed three-letter names for the default score table.
    */
   public final String randomPlayerName() {
      int pick = this.graphicsManager.randomInt( 11 );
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
         return pick == 10 ? "KIT" : "LOG";
      }
   }

   /**
    * Runs the top-level flow: probe the platform and vibration, load HUD images and default text,
    * merge and save the settings, rebuild the screen, play the intro, pick a language on the first
    * run, run the boot menu, then serve the main menu until exit.
    */
   public void MainLoop() {
      // Read once here; LoadAccs and setupCamera later compare it with 1024.
      this.memoryKb = SceneRenderer.usedMemory() >> 10;

      try {
         this.platformName = System.getProperty( "microedition.platform" ).toLowerCase();
      } catch ( Exception ex ) {
         this.platformName = "ERROR";
      }

      // cannotVibrate ends up true only when vibrate reports that it did not vibrate. Motorola platforms
      // get a 100 ms pulse and others 200 ms. If vibrate throws, cannotVibrate keeps its current value.
      try {
         if ( this.platformName.indexOf( "motorola" ) > -1 ) {
            this.cannotVibrate = !this.display.vibrate( 100 );
         } else {
            this.cannotVibrate = !this.display.vibrate( 200 );
         }
      } catch ( Exception ex ) {
      }

      this.canvas.setFullScreenMode( true );
      this.graphicsManager.loadImage( 11, "/pics/back.png" );
      this.graphicsManager.loadImage( 19, "/pics/chart.png" );
      this.graphicsManager.loadImage( 20, "/pics/gauges.png" );
      this.graphicsManager.loadImage( 21, "/pics/ggauge.png" );
      this.graphicsManager.loadImage( 22, "/pics/signal.png" );
      this.graphicsManager.loadImage( 23, "/pics/gear.png" );
      this.graphicsManager.loadImage( 24, "/pics/star.png" );
      // The flags strip goes into image slot 60, the value of flagSlot, which DriveMenu reads for
      // the language flag.
      this.graphicsManager.loadImage( this.flagSlot, "/pics/flags.png" );
      this.graphicsManager.loadImage( 26, "/pics/disk.png" );
      this.graphicsManager.loadImage( 27, "/pics/arrow_dx.png" );
      this.graphicsManager.loadImage( 28, "/pics/arrow_sx.png" );
      System.out.println( "1" );
      // The text arrays are created before any wrapText call writes into them.
      this.messages = new String[ 150 ];
      this.menuItems = new String[ 10 ];
      this.rowOffsets = new int[ 10 ];
      this.savedMenuItems = new String[ 10 ];
      this.savedRowOffsets = new int[ 10 ];
      System.out.println( "2" );
      // The first language file is loaded so the intro and settings code have strings before the
      // saved langIndex is known.
      this.graphicsManager.wrapText( "/lang01.txt", -1, -1, this.messages, 0, 3000 );
      int selection = 1;
      System.out.println( "3" );
      // The defaults must exist first, because syncSettings falls back to defaultSettingsText when
      // nothing is stored.
      this.writeDefaultSettings();
      System.out.println( "4" );
      this.loadSettings();
      System.out.println( "5" );
      // Saving right after loading writes the merged values, including defaults on a first run,
      // back to the record store.
      this.saveSettings();
      // Rebuilds the scene and fonts for the orientation read from the settings.
      this.ReinitRotationScreen();
      // The intro runs at level 1, whatever the saved detail setting is.
      this.detailLevel = 1;
      this.leftBound = this.unlockedModels;
      // Screens under 176 wide use the smaller plate image.
      if ( this.graphicsManager.canvasWidth < 176 ) {
         this.graphicsManager.loadImage( 25, "/data/acc/plate/T_64X64b.png" );
      } else {
         this.graphicsManager.loadImage( 25, "/data/acc/plate/T_64X64.png" );
      }

      // The intro needs level 1 and the plate image loaded above.
      this.runIntro();
      this.clearKeys();
      // A stored detail outside 1 to 3 falls back to 3: 5 becomes 3 and 0 becomes 3.
      if ( this.scene.detailSetting > 3 ) {
         this.scene.detailSetting = this.maxDetail;
      }

      if ( this.scene.detailSetting < 1 ) {
         this.scene.detailSetting = 3;
      }

      this.detailLevel = this.scene.detailSetting;
      // Gear ratios: gear 1 at 3500 revs gives speed 80, and gear 6 at 3500 gives 270.
      this.gearRatios[ 0 ] = 70;
      this.gearRatios[ 1 ] = 80;
      this.gearRatios[ 2 ] = 140;
      this.gearRatios[ 3 ] = 200;
      this.gearRatios[ 4 ] = 240;
      this.gearRatios[ 5 ] = 260;
      this.gearRatios[ 6 ] = 270;
      // A langIndex below 1 means no language was saved, so the language menu runs. Otherwise the
      // saved language file is loaded.
      if ( this.langIndex < 1 ) {
         this.langIndex = 1;
         this.languageMenu();
      } else {
         this.graphicsManager.wrapText( "/lang0" + this.langIndex + ".txt", -1, -1, this.messages, 0, 3000 );
         this.inLanguageMenu = false;
      }

      this.clearKeys();
      if ( this.graphicsManager.canvasWidth == 208 ) {
         this.sound.volumeEnabled = false;
      }

      this.BootMenu();
      // Music starts only after the boot menu, because startMusic does nothing while inBootMenu is
      // set.
      if ( this.sound.soundMode > 0 ) {
         this.startMusic();
      } else {
         this.sound.stopSound( 1 );
      }

      // From here on pauseApp may flag a pause.
      this.hasStarted = true;
      this.clearKeys();
      this.InitMask();

      // Main menu; loops until entry 7 is chosen with menuStep 0. Entries 1 to 3 start a race in
      // gameMode 0, 1 or 2. Entry 2 takes raceSeed from the clock and passes it to chooseStage.
      while ( selection != 7 || this.menuStep != 0 ) {
         this.rowOffsets[ 1 ] = 0;
         this.rowOffsets[ 2 ] = 0;
         this.rowOffsets[ 3 ] = 0;
         this.rowOffsets[ 4 ] = 0;
         this.rowOffsets[ 5 ] = 0;
         this.rowOffsets[ 6 ] = 0;
         this.rowOffsets[ 7 ] = 0;
         this.menuItems[ 1 ] = "";
         this.menuItems[ 2 ] = "";
         this.menuItems[ 3 ] = "";
         this.menuItems[ 4 ] = "";
         this.menuItems[ 5 ] = "";
         this.menuItems[ 6 ] = "";
         this.menuItems[ 7 ] = "";
         this.menuRow = selection;
         this.layersDirty = true;
         selection = this.DriveMenu( 0, 1, 7 );
         // Cleared every pass; only entry 3 sets it again before the race.
         this.rivalActive = false;
         if ( selection == 1 && this.menuStep == 0 ) {
            this.gameMode = 0;
            this.raceSeed = 0;
         }

         if ( selection == 2 && this.menuStep == 0 ) {
            this.gameMode = 1;
            this.raceSeed = (int)System.currentTimeMillis();
         }

         if ( selection == 3 && this.menuStep == 0 ) {
            this.gameMode = 2;
            this.raceSeed = 2;
            this.rivalActive = true;
         }

         // Every race starts at stage 0 with one checkpoint dot on the right turn.
         if ( ( selection == 1 || selection == 2 || selection == 3 ) && this.menuStep == 0 ) {
            this.stageIndex = 0;
            this.checkpoints = 1;
            this.checkpointTurns[ 0 ] = 1;
            this.chooseStage( this.raceSeed );
            // && stops after a declined car, so the theme screen runs only after a car is
            // accepted.
            if ( this.selectCar() && this.selectRadioTheme() ) {
               this.firstRun = true;
               this.runGameLoop();
               this.InitMask();
            }

            // Resets the race flags so the next menu pass starts clean, whether or not a race ran.
            this.demoMode = false;
            this.idleFrames = 0;
            this.gameOver = false;
            this.finishReached = false;
            this.autoSteer = false;
         }

         if ( selection == 4 && this.menuStep == 0 ) {
            this.OptionsMenu();
         }

         if ( selection == 5 && this.menuStep == 0 ) {
            this.showingHelp = true;
            // 68 is the character 'D' passed as the text anchor. scrollLines treats any value
            // other than 65 as left-aligned.
            this.showText( "/help0" + this.langIndex + ".txt", 68 );
            this.showingHelp = false;
            // textLines is cleared after help or about, so the text is not kept referenced.
            this.textLines = null;
         }

         if ( selection == 6 && this.menuStep == 0 ) {
            this.showingAbout = true;
            this.showText( "/about0" + this.langIndex + ".txt", 68 );
            this.showingAbout = false;
            this.textLines = null;
         }
      }

      // The theme is unloaded once the main menu exits, before run destroys the MIDlet.
      this.sound.stopSound( 1 );
      this.sound.unloadSound( 1 );
   }

   /**
    * Tears down every car, roadside, smoke, road and start mesh, and rebuilds the buffers and the
    * whole scene. It then reloads fonts sized for the canvas width and recomputes the HUD layout.
    * Input mode follows the saved orientation.
    */
   public void ReinitRotationScreen() {
      this.input.mode = this.graphicsManager.orientation;
      this.KillCar( 0 );
      this.KillCar( 1 );
      this.KillCar( 2 );
      this.KillAccs();
      this.KillSmoke();
      // Mesh 10 and the start plane are released by slot because KillAccs covers only the groups'
      // recorded ranges.
      this.releaseMesh( 10 );
      this.releaseMesh( this.startLineSlot );
      this.graphicsManager.initBuffers();
      this.scene.dispose();
      this.scene.initScene();
      if ( this.graphicsManager.canvasWidth < 176 ) {
         this.graphicsManager.loadFontImage( 0, "/font/small.png" );
      } else {
         this.graphicsManager.loadFontImage( 0, "/font/large.png" );
      }

      // Font 1 is created from font image 0 and font 2 loads the small font, which PutNav selects
      // for its labels.
      this.graphicsManager.createFont( 1, 0, 1, 0 );
      this.graphicsManager.loadFontImage( 2, "/font/small.png" );
      this.graphicsManager.selectFont( 0 );
      this.updateLayout();
   }

    /**
     * Rows: language, vibration (when available), detail, steering, difficulty, music, then OK.
     * Left, right or select change the highlighted value, and option tracks row numbers so a
     * missing vibration row shifts every later row. Settings are saved on exit.
     */
    public void OptionsMenu()
    {
        int selected = 1;
        InitMask();
        inOptions = true;
        // Without vibration there are six rows, so OK is row 6 instead of 7.
        int lastOption = cannotVibrate?6:7;
        while (selected != lastOption || menuStep != 0)
        {
            rowOffsets[1] = 0;
            rowOffsets[2] = 0;
            rowOffsets[3] = 0;
            rowOffsets[4] = 0;
            rowOffsets[5] = 0;
            rowOffsets[6] = 0;
            rowOffsets[7] = 0;
            rowOffsets[8] = 0;

            int line = 1;
            {
                menuItems[1] = messages[13] + " : "+messages[0];
                line++;
            }
            // The vibration row only exists when cannotVibrate is false, so every row after it moves up by
            // one. The option counter below tracks this shift.
            if (!cannotVibrate)
            {
                // vibration 0 shows message 34 and 1 shows message 33, the same pair used for
                // music off and on.
                menuItems[2] = messages[40] + " : "+messages[34 - vibration];
                line++;
            }
            {
                // Detail setting 1 shows message 38 and 3 shows message 36.
                menuItems[line] = messages[41] + " : "+messages[39 - scene.detailSetting];
                line++;
            }
            {
                menuItems[line] = messages[42] +" : ";
                {
                    // Steering is drawn as that many '>' marks, for example 3 as ">>>".
                    for (int k = 0; k < steering; k++) menuItems[line] = menuItems[line] + ">";

                }
                line++;
            }
            {
                // Difficulty 1 to 3 shows messages 36 to 38.
                menuItems[line] = messages[43] + " : "+messages[35 + difficulty];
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
            // Seeding menuRow keeps the highlight on the row just changed.
            menuRow = selected;
            // DriveMenu returns the highlighted row. menuStep comes back as -1 or +1 for the
            // left/right keys and 0 for select, so this loop only ends when the last row, OK, is
            // selected.
            selected = DriveMenu(1, 68, lastOption);
            int option = 1;
            if(selected == 1 && menuStep >= 0) {
                langIndex++;
            	if (!graphicsManager.openResource("/lang0"+langIndex+".txt"))
            		langIndex = 1;
                graphicsManager.wrapText("/lang0"+langIndex+".txt", -1, -1, messages, 0, 3000);
            }
            else if(selected == 1 && menuStep < 0) {
                langIndex--;
                if (!graphicsManager.openResource("/lang0"+langIndex+".txt"))
                	langIndex = 6;
                graphicsManager.wrapText("/lang0"+langIndex+".txt", -1, -1, messages, 0, 3000);
            }
            // Row 1 is language, so option moves to 2 before the vibration row is checked.
            option++;
            if (!cannotVibrate) {
                if (selected == 2) vibration = 1 - vibration;

                option++;
            }
            if(selected == option) {
                // Select (menuStep 0) acts as a +1 step for the value rows.
                if(menuStep == 0) menuStep = 1;
                    scene.detailSetting = scene.detailSetting + menuStep;
                    if(scene.detailSetting > 3) scene.detailSetting = 1;
                    if(scene.detailSetting < 1) scene.detailSetting = 3;
                    // Dropping mesh 10 makes the next loadAsf build a new road. The new level
                    // takes effect when selectCar copies detailSetting.
                    scene.meshes[10] = null;
            }
            if(selected == ++option) {
                if(menuStep == 0) menuStep = 1;
                // Steering wraps 1 to 5 in both directions: 5 plus 1 becomes 1.
                steering = steering + menuStep;
                if(steering > 5) steering = 1;
                if(steering < 1) steering = 5;
            }
            if(selected == ++option) {
                if(menuStep == 0) menuStep = 1;
                // Difficulty moves opposite to the step, so select lowers it: 2 becomes 1, and 1
                // wraps to 3.
                difficulty = difficulty - menuStep;
                if(difficulty > 3) difficulty = 1;
                if(difficulty < 1) difficulty = 3;
            }
            if(selected == ++option) {
                if(menuStep == 0) menuStep = 1;
                // Music off also unloads the theme. Music on reloads the current theme and plays
                // it at volume 100.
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
        // Settings are saved once on leaving, not on each change.
        saveSettings();
    }


    /**
     * Runs the first menu after the intro: vibration and music on or off, or only music when
     * vibration is unavailable, then OK. The theme 0 sound is preloaded; inBootMenu blocks
     * startMusic, so playback waits until the menu closes.
     */
    public void BootMenu()
    {
        int index = 1;
        sound.loadSound(1, "/sound/theme" + (0)+sound.mediaType, 1);
        InitMask();
        // On 208-pixel-wide screens, volume setting is turned off and the vibration row is dropped,
        // which leaves two rows instead of three.
        if(graphicsManager.canvasWidth == 208) {
       		sound.volumeEnabled = false;
            cannotVibrate = true;
        }        
        
        // Without vibration the menu has two rows, so OK is row 2 instead of 3.
        int  lastOption = cannotVibrate?2:3;
        inBootMenu = true;
        while (index != lastOption || menuStep != 0)
        {
            rowOffsets[1] = 0;
            rowOffsets[2] = 0;
            rowOffsets[3] = 0;
            rowOffsets[4] = 0;
            rowOffsets[5] = 0;
            if (cannotVibrate)
            {
            	if( sound.volumeEnabled)
            	{
                menuItems[1] = ((" : "));
				// With volume enabled, music shows as soundMode >> 4 marks: 100 gives six.
				for( int p=0;p< sound.soundMode>>4;p++)
                    menuItems[1] +=">";
            	}	
                else
            	menuItems[1] = (" : " + (sound.soundMode> 0? messages[33]:messages[34]));
				
                menuItems[2] = "";

            }
            else
            {
                menuItems[1] = (" : " + messages[34 - vibration]);
                menuItems[2] = (" : " + (sound.soundMode> 0?messages[33]:messages[34]));
            }
            menuItems[3] = ("");
            menuItems[4] = ("");
            menuItems[5] = ("");
            menuRow = index;
            // Titles start at message 59 for the short menu and 58 for the full one, so both end
            // on the same OK text.
            index = cannotVibrate? DriveMenu(4, 59, 2):DriveMenu(4, 58, 3);
            if (cannotVibrate)
            {
                if(index == 1)
                {
                    // Only the mode flips here. Playback is left to startMusic after inBootMenu
                    // is cleared.
                    if(menuStep == 0) menuStep = 1;
                    if(sound.soundMode > 0) sound.soundMode = 0;
                    else
                        sound.soundMode = 100;

                }
            }
            else
            {
                // Row 1 flips vibration on any exit from DriveMenu, whether select or a left or
                // right step.
                if(index == 1) vibration = 1 - vibration;
                if(index == 2)
                {
                    if(menuStep == 0) menuStep = 1;
                    if(sound.soundMode > 0) sound.soundMode = 0;
                    else
                        sound.soundMode = 100;
                }
            }
        }
        inBootMenu = false;
        saveSettings();
    }

	/**
	 * Runs while graphicsManager.paused is set. Rows: help, vibration (when available), music, a
	 * row that ends the loop, and, during a race, a row that ends the race. The interrupted menu's
	 * rows and highlight are restored and settings saved on exit.
	 */
	public void PauseMenu() {
        // This only runs while graphicsManager.paused is set. The flag is cleared on the way out.
        if(!graphicsManager.paused)
        return;
		int choice = 0;
		savedMenuRow = menuRow;
		for (int k = 1; k < rowOffsets.length; k++) {
			savedRowOffsets[k] = rowOffsets[k];
			savedMenuItems[k] = menuItems[k];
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
		// inPauseMenu keeps scrollLines from dropping textLines and keeps startMusic silent while
		// paused.
		inPauseMenu = true;
		// The loop ends on row 4, or row 3 without vibration, selected with menuStep 0.
		int lastOption = cannotVibrate?3:4;
		while (choice != lastOption || menuStep != 0) {
			rowOffsets[1] = 0;
			rowOffsets[2] = 0;
			rowOffsets[3] = 0;
			rowOffsets[4] = 0;
			rowOffsets[5] = 0;
			rowOffsets[6] = 0;
			rowOffsets[7] = 0;
			int line = 1;			
			{
				menuItems[line] = messages[57];
				line++;
			}
			if (!cannotVibrate) {
				menuItems[line] = messages[58]
						+ " : " + messages[34 - vibration];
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
            // This row is blank outside a race, and DriveMenu is then given one row fewer.
            menuItems[line] = raceRunning? messages[61] : "";
            menuItems[6] = "";
            menuItems[7] = "";
            menuItems[7] = "";


			// choice starts at 0, so the first pass highlights row 3.
			menuRow = choice;
			if (choice == 0 && menuStep == 0)
				menuRow = 3;
			int pauseOffset = 0;
			if (cannotVibrate)
				pauseOffset = 1;
			// Without the optional last row there is one row fewer. pauseOffset removes the vibration
			// row when cannotVibrate is set.
			choice = raceRunning? DriveMenu(3, 68, 5 - pauseOffset):DriveMenu(3, 68, 4 - pauseOffset);
			if (choice == 1 && menuStep == 0)
            {
                // When the pause came from the help screen, choosing help ends the pause menu
                // instead of opening help again.
                if (showingHelp)
                {
                    choice = 4;
                    menuStep = 0;
                }
                else
					showText ("/help0"+langIndex+".txt", 'D');				
            }
			if (!cannotVibrate && choice == 2)
				vibration = 1 - vibration;
			// The music row is 3 without vibration shifting it and 2 when vibration is
			// unavailable.
			if (choice == 3 - pauseOffset) {
				if (menuStep == 0)
					menuStep = 1;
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
			if (choice == 5 - pauseOffset && raceRunning) {
				if (menuStep == 0) {
					// The last row runs onGameOver and then ends the loop, because choice becomes
					// lastOption.
					choice = 4 - pauseOffset;
					onGameOver();
				}
			}
		}
		// Clearing inPauseMenu before restoring lets startMusic and scrollLines behave normally
		// again.
		inPauseMenu = false;
		for (int k = 1; k < rowOffsets.length; k++) {
			rowOffsets[k] = savedRowOffsets[k];
			menuItems[k] = savedMenuItems[k];

		}
		menuRow = savedMenuRow;
		saveSettings();
		clearKeys();
		graphicsManager.startTimer();
        // The pause flag is cleared last, after settings are saved and timing restarted.
        graphicsManager.paused = false;
	}

    /**
     * Wraps a text file into up to 100 lines and scrolls it. firstLine -5 keeps the first rows
     * blank so the text scrolls in from below.
     */
    public final void showText(String fileName, int anchor)
    {
        textLines = new String[100];
        clearKeys();
        graphicsManager.wrapText(fileName, -1, -1, textLines, 0, graphicsManager.canvasWidth - (graphicsManager.canvasWidth >> 5));
        // The text area starts 4/9 down the screen. visibleLines is the number of lines that fit
        // below it, with a minimum of 3. For example, height 320 gives top 142.
        textTop = (graphicsManager.canvasHeight * 4) / 9;
        firstLine = -5;
        lineOffset = 0;
        visibleLines = (graphicsManager.canvasHeight - textTop - graphicsManager.halfLineHeight) / graphicsManager.currentLineHeight;
        if(visibleLines < 3)
            visibleLines = 3;
        scrollLines(anchor);
        clearKeys();
    }

    /**
     * Builds a title, a rule and ten "N) NAME     SCORE$" lines and scrolls them. lineCount is set
     * to 12 by hand because no file is wrapped.
     */
    public final void showScores(int anchor)
    {
        textLines = new String[100];
        clearKeys();
        textLines[0] = messages[46];
        textLines[1] = "-----------------------";
        for (int k = 0; k < 10; k++)
            textLines[k + 2] = (k + 1) + ") " + scoreNames[k] + "     " + entryScores[k] + "$";

        graphicsManager.lineCount = 12;
        textTop = (graphicsManager.canvasHeight * 4) / 9;
        firstLine = -5;
        lineOffset = 0;
        // Unlike showText, the reserve below the rows is a 64th of the screen height rather than
        // half a line.
        visibleLines = (graphicsManager.canvasHeight - textTop - (graphicsManager.canvasHeight >> 6)) / graphicsManager.currentLineHeight;
        if(visibleLines < 3)
            visibleLines = 3;
        scrollLines(anchor);
        clearKeys();
    }

    /**
     * Opens a row for score by shifting lower rows down and returns its index. It returns -1 when
     * score beats none of the ten. Index 10 receives the old last row.
     */
    public final int findScoreSlot()
    {
        for (int k = 0; k < 10; k++)
			System.out.println(scoreNames[k] + " " + entryScores[k]);
		// The first entry that score strictly beats is the slot, so a tied score does not
		// push an older entry down.
		for (int k = 0; k < 10; k++)
			if (score > entryScores[k])
			{
				// The shift runs from the spare slot upward, so each row moves before it is
				// overwritten.
				for (int i = 10; i > k; i--)
				{
					scoreNames[i] = scoreNames[i - 1];
					entryScores[i] = entryScores[i - 1];
				}
				for (int i = 0; i < 10; i++)
					System.out.println("Updating" + scoreNames[i] + " " + entryScores[i]);

				return k;
			}

		return -1;
    }

    /**
     * Asks for a name with multi-tap input after a race and stores it with the score. It returns
     * at once when the score makes no row.
     */
    public final void enterName()
    {
        boolean done = false;
        layersDirty = true;
        graphicsManager.startTimer();
        textLeft = graphicsManager.canvasWidth >> 5;
        String name = "";
        String cursor = "";
        int slot;
        // findScoreSlot has already shifted the table, so this row must be filled before
        // returning.
        if((slot = findScoreSlot()) < 0)
            return;

        for ( ; !done; graphicsManager.limitFrameRate(frameTime))
        {
            if (graphicsManager.drawFrame)
            {
                drawBackground();
                DrawLogo(1);
                graphicsManager.pushClip();
				cursor = cursor == "<" ? " " : "<";

                // The title sits at screen centre, and the input box sits one line below it.
                int titleY = graphicsManager.centerY;
                graphicsManager.drawString(messages[47], graphicsManager.centerX, titleY, 3);
                graphicsManager.graphics.setColor(0);
                graphicsManager.graphics.fillRoundRect(5, titleY + graphicsManager.currentLineHeight - 5, graphicsManager.canvasWidth - 9, graphicsManager.currentLineHeight + 6, 8, 8);
                graphicsManager.graphics.setColor(pulsePhase, pulsePhase, 255);
                graphicsManager.graphics.drawRoundRect(5, titleY + graphicsManager.currentLineHeight - 5, graphicsManager.canvasWidth - 9, graphicsManager.currentLineHeight + 6, 8, 8);
                graphicsManager.drawString((slot + 1) + ") ", 10, graphicsManager.centerY + graphicsManager.currentLineHeight, 20);
                graphicsManager.drawString(name + cursor, graphicsManager.centerX - 25, graphicsManager.centerY + graphicsManager.currentLineHeight, 20);
                graphicsManager.drawString(score + "$", graphicsManager.canvasWidth - 10, graphicsManager.centerY + graphicsManager.currentLineHeight, 24);
                graphicsManager.popClip();
                UpdateScreen();
            }
            // multiTap returns the name with any new key press applied.
            name = input.multiTap(name);
            // While KEY_NUM5 is reported down, completion is not checked. Entry ends on select, or
            // once the name is longer than 3 characters.
            if (!input.isKeyDown(Canvas.KEY_NUM5))
            {
                if (input.matchKey(5, true) || name.length() > 3) done = true;
            }
        }
        if (name.trim().compareTo("") == 0)
			name = "AAA";
        // The name is padded and cut to exactly three characters, so "JO" becomes "JO ".
        scoreNames[slot] = (name + "    ").substring(0, 3);
        entryScores[slot] = score;
		idleFrames = 100;
		textLines = null;
    }

    /**
     * Clears keys and restarts the timer around the pause menu so the key that paused is not read
     * again.
     */
    public final void showPause()
    {
        clearKeys();
        graphicsManager.startTimer();
        PauseMenu();
        clearKeys();
    }

    /**
     * Scrolls textLines upward: lineOffset grows by halfLineHeight / 16 + 1 each frame, and
     * firstLine advances each time it passes a line height. Select ends the scroll, as does
     * firstLine passing lineCount + 1. Up and down shift it by a line.
     */
    public final void scrollLines(int anchor) {
		boolean done = false;
		layersDirty = true;
		InitMask();
		graphicsManager.startTimer();
		// 65 is the character 'A'. That anchor centres the text, and any other anchor draws it
		// from a 1/32 margin.
		textLeft = anchor != 65 ? graphicsManager.canvasWidth >> 5 : graphicsManager.centerX;
		do {
			if (done)
				break;
			HandleMask();
			if (graphicsManager.drawFrame) {
				drawBackground();
				graphicsManager.pushClip();
				int k = 0;
				graphicsManager.graphics.setClip(0, 0, graphicsManager.canvasWidth,
						graphicsManager.canvasHeight);
				for (int line = firstLine; line < firstLine
						+ visibleLines - 1; line++) {
					k++;
					// Negative and past-end indices are skipped, so the text can start and finish
					// below the rows.
					if ((line >= 0) & (line < graphicsManager.lineCount))
						if (graphicsManager.getImageHeight(25) + (k
								* graphicsManager.currentLineHeight - lineOffset) > graphicsManager
								.getImageHeight(25))
							graphicsManager.drawString(textLines[line],
									textLeft, graphicsManager.getImageHeight(25)
											+ (k * graphicsManager.currentLineHeight - lineOffset),
									anchor);
				}

				graphicsManager.popClip();
				DrawMask();
				// The logo call places rows for visibleLines + 1 and draws the plate over the
				// text.
				DrawLogo(visibleLines + 1);
				UpdateScreen();
			}
			int step;
			// With a half line of 6 the step is 1 pixel per frame. It grows for fonts with a half
			// line of 16 or more.
			if ((step = (graphicsManager.halfLineHeight >> 4) + 1) < 1)
				step = 1;
			lineOffset += step;
			if (lineOffset > graphicsManager.currentLineHeight) {
				lineOffset -= graphicsManager.currentLineHeight;
				firstLine++;
				if (firstLine > graphicsManager.lineCount + 1)
					done = true;
			}

			graphicsManager.limitFrameRate(frameTime);
			if (input.matchKey(3, false))//UP
				firstLine--;
			if (input.matchKey(4, false))//DOWN
				firstLine++;
			if (input.matchKey(5, true))//SELECT
				done = true;
		} while (true);
		// textLines is kept in the pause menu so UpdateScreen can rewrap help or about into it.
		if (!inPauseMenu)
			textLines = null;
	}

    public final void clearKeys()
    {
		input.resetAllKeys();
    }

    /**
     * Tiles image 11 over the whole screen from the top-left corner.
     */
    public final void drawBackground()
    {
		for (int j = 0; j < graphicsManager.canvasHeight; j += graphicsManager.getImageHeight(11))
			for (int k = 0; k < graphicsManager.canvasWidth; k += graphicsManager.getImageWidth(11))
                graphicsManager.drawImage(11, k, j, 20);
    }

    /**
     * Plays theme slot 1 at soundMode volume when it is not already playing and music is on. Any
     * pause state or the boot menu blocks it.
     */
    public void startMusic()
    {
        if(graphicsManager.paused | inPause | inPauseMenu | inBootMenu) return;
            if(!sound.isPlaying(1) && sound.soundMode > 0)
                sound.playSound(1, sound.soundMode, 10);
    }


    public void drawBar(int x, int y)
    {
        drawBar(x, y, graphicsManager.canvasWidth);
    }
    /**
     * Draws the highlight bar: a dark rounded box, a lighter upper half with its outline, and an
     * outer outline whose color pulses from 225 down to 25 with pulsePhase.
     */
    public void drawBar(int x, int y, int width)
    {
            graphicsManager.graphics.setColor(10, 10, 20);
            graphicsManager.graphics.fillRoundRect(x, y-2, width - 9, graphicsManager.currentLineHeight+3, 8, 8);
            graphicsManager.graphics.setColor(70, 70, 80);
            graphicsManager.graphics.fillRoundRect(x, y-2, width-9, graphicsManager.halfLineHeight+1, 8, 8);
            graphicsManager.graphics.setColor(100, 100, 120);
            graphicsManager.graphics.drawRoundRect(x, y-2, width-9, graphicsManager.halfLineHeight+1, 8, 8);
            graphicsManager.graphics.setColor(225-pulsePhase, 225-pulsePhase, 255-pulsePhase);
            graphicsManager.graphics.drawRoundRect(x, y-2, width - 9, graphicsManager.currentLineHeight+3, 8, 8);
    }


    /**
     * Runs one menu screen until a key decides. Left or right sets menuStep to -1 or +1 and
     * returns; select returns with menuStep 0; up and down move the highlight with wrap. Titles
     * come from messages[titleBase + row - 1] and values from menuItems[row]. Returns the
     * highlighted row.
     */
    public int DriveMenu(int menuId, int titleBase, int itemCount)
    {
        // setupCamera is called so menus drawn over a scene use the current level's viewport.
        setupCamera();
        boolean done = false;
        layersDirty = true;
        clearKeys();
        canvas.active = true;
        this.menuStep = 0;
        idleFrames = 0;
       	graphicsManager.startTimer();
        while(!done) {
            // On screens under 200 pixels high, three rows of rowSpacing are reserved below the items
            // instead of one.
            int y = (graphicsManager.canvasHeight < 200 ? (graphicsManager.canvasHeight-rowSpacing*(itemCount+3)) : graphicsManager.canvasHeight-rowSpacing*(itemCount+1));
        	if(input.matchKey(1, true)) {
                idleFrames = 0;
                this.menuStep--;
                done = true;
            } else if(input.matchKey(2, true)) {
                idleFrames = 0;
                this.menuStep++;
                done = true;
            } else if(input.matchKey(4, true)) {
                idleFrames = 0;
                menuRow++;
                // Moving past the last row wraps to row 1, and moving above row 1 wraps to the
                // last.
                if(menuRow > itemCount) menuRow = 1;
            } else if(input.matchKey(3, true)) {
                idleFrames = 0;
                menuRow--;
                if(menuRow < 1) menuRow = itemCount;
            } else if(input.matchKey(5, true)) { //SELECT
                idleFrames = 0;
                done = true;
            }
            // idle on the main menu: alternate between the score table and leaving with 1
            if(menuId == 0 && idleFrames++ > 100)
            {
                idleToggle = 1 - idleToggle;
                if(idleToggle == 1)
                {
                    showScores('A');
                    InitMask();
                    idleFrames = 0;
                    graphicsManager.startTimer();
                } else {
                    demoMode = true;
                    // Returning 1 makes the main menu start the first race type with demoMode set.
                    return 1;                        
                }
            }
            pulsePhase += 25;
            if(pulsePhase > 200) pulsePhase -= 200;

            HandleMask();
            if (graphicsManager.drawFrame) {
                if(musicTimer++>10) {
                    musicTimer = 0;
                    startMusic();
                }
                drawBackground();
                DrawMask();

                // DrawLogo resets rowY so the loop below can add rowSpacing for each row.
                DrawLogo(itemCount);
                for (int j = 1; j <= itemCount; j++)
                {
                    rowY += rowSpacing;
                    if (j == menuRow)
                        drawBar(5, rowY);
                    // Each row closes half its gap per frame. The highlighted row slides to end 15
                    // pixels from the right edge, and others return to 10.
                    rowOffsets[j] += (((j == menuRow
                            ? ((graphicsManager.canvasWidth - 15 - graphicsManager.getStringWidth(
                                messages[(titleBase + j) - 1] + "" + menuItems[j])))
                            : 0) - rowOffsets[j]) >> 1);
                    {
                        graphicsManager.drawString(messages[(titleBase + j) - 1] + "" + menuItems[j], rowOffsets[j] + 10, rowY, 20);
                    }
                }
                if((inOptions | inLanguageMenu) && !graphicsManager.paused && !inPause)
                {
                    graphicsManager.graphics.setClip(0, 0, graphicsManager.canvasWidth, graphicsManager.canvasHeight);
                    // The flag strip frame is langIndex - 1, showing the current language's flag.
                    graphicsManager.drawImageRepeat(flagSlot, 10, y,  20, 20, langIndex-1);
                    graphicsManager.graphics.setClip(0, 0, graphicsManager.canvasWidth, graphicsManager.canvasHeight);
                }
                if (graphicsManager.paused| inPause)
                    graphicsManager.drawString(messages[10], graphicsManager.centerX, 0, 17);
                // Inside the pause menu the canvas is refreshed directly instead of through
                // UpdateScreen.
                if(graphicsManager.paused && inPause)
			canvas.refresh();
		else
		    UpdateScreen();
            }
            graphicsManager.limitFrameRate(frameTime);
        }
        // Returns the highlighted row even when left or right ended the menu, so callers check
        // menuStep.
        canvas.active = true;
        return menuRow;
    }

    
    /**
     * Moves the camera for one of six modes: 1 follows, 2 swings in closer, 3 sits fixed behind, 4
     * orbits a fixed point, 5 orbits the car, 6 follows closely. Modes 3 to 5 set everything and
     * return. Modes 1, 2 and 6 share the final block, which places the camera camDistance along
     * camAngle.
     */
    public void ControlCam(int carIndex)
    {
    	//Handle camera settings
    	this.carIndex = carIndex;
        if (cameraMode == 1)
        {
            camTargetDist = 700;
            // Closes half the distance gap per frame: 650 toward 700 gives 675.
            camDistance += (camTargetDist - camDistance) / 2;
            // Moves halfway toward half of angle plus force. Angle 40 and force 20 give a target
            // of 30, so camAngle goes 0 to 15.
            camAngle += ((((carAngle[carIndex] + carForce[carIndex]) >> 1) - camAngle) >> 1);
        }
        else if (cameraMode == 2)
        {
            // Mode 2 pulls the camera in by 5 per frame down to 300 and turns it 2 degrees per
            // frame.
            if (camTargetDist > 300) {camTargetDist -= 5;}
            camAngle += 2;
            camDistance += (camTargetDist - camDistance) / 2;
            
            int modAngle = (GraphicsManager.modulo((((carAngle[carIndex] * 10) + camAngleOffset) + (carForce[carIndex] * 6)) >> 4, 360));
            // modAngle is used only to keep camAngle within 180 degrees of it by adding or
            // removing full turns.
            if ((modAngle - camAngle) > 180) {camAngle += 360;}
            else if ((modAngle - camAngle) < -180) {camAngle -= 360;}
        }
        else if (cameraMode == 3)
        {
            camAngle = 0;
            // With camAngle 0, sin is 0 and cos is 1, so the camera sits halfSegment (500) behind
            // the car on Z. 0.017444445 is 3.14/180, degrees to radians.
            sinAngle = (float)(Math.sin((float)camAngle * 0.017444445f));
            // Mode 3 also sets camY to camHeight and does not ease toward its target.
            cosAngle = (float)(Math.cos((float)camAngle * 0.017444445f));
            camX = carX[carIndex] + (int)((halfSegment) * sinAngle);
            camZ = carZ[carIndex] + (int)((halfSegment) * cosAngle);
            camY = camHeight;
            return;
        }
        else if (cameraMode == 4)
        {
            camAngle++;
            sinAngle = (float)(Math.sin((float)camAngle * 0.017444445f));
            cosAngle = (float)(Math.cos((float)camAngle * 0.017444445f));
            // Orbits the point (distanceUnit, distanceUnit) at radius halfSegment, one degree per
            // frame.
            camX = distanceUnit + (int)((halfSegment) * sinAngle);
            camZ = distanceUnit + (int)((halfSegment) * cosAngle);
            camY = camHeight + 100;
            return;
        }
        else if (cameraMode == 5)
        {
           // Mode 5 fixes the distance at 600 and turns one degree per frame.
           camDistance = 600;
           camAngle++;
           sinAngle = (float)(Math.sin((float)camAngle * 0.017444445f));
           cosAngle = (float)(Math.cos((float)camAngle * 0.017444445f));
           float farSideAngle = ((float)(camAngle + 180)) * 0.017444445f;
           // Shift binds looser than minus, so this is (target - camX) >> 2, a quarter of the gap
           // per frame. farSideAngle adds 180 degrees, putting the camera on the far side of the car.
           camX += (carX[carIndex] - ((int)(camDistance * Math.sin(farSideAngle)))) - camX >> 2;
           camZ += (carZ[carIndex] - ((int)(camDistance * Math.cos(farSideAngle)))) - camZ >> 2;
           // The orbit camera sits 80 below the normal height.
           camY = camHeight - 80;
           return;
        }
        else if (cameraMode == 6)
        {
            camTargetDist = 520;
            camDistance += (camTargetDist - camDistance) / 2;
            
            int modAngle = (GraphicsManager.modulo((((carAngle[carIndex] * 10) + camAngleOffset) + (carForce[carIndex] * 6)) >> 4, 360));
            if ((modAngle - camAngle) > 180) {camAngle += 360;}
            else if ((modAngle - camAngle) < -180) {camAngle -= 360;}
            // Mode 6 sets camAngle from the car directly after the wrap, to a quarter of angle
            // plus force.
            camAngle = (carAngle[carIndex] + carForce[carIndex]) >> 2;
        }
        else {return;}
        sinAngle = (float)(Math.sin((float)camAngle * 0.017444445f));
        cosAngle = (float)(Math.cos((float)camAngle * 0.017444445f));
        camY = camHeight;
        // X closes the gap divided by 1.2 each frame, while Z snaps to its target.
        camX += ((float)(carX[carIndex] + (sinAngle * camDistance) - camX) / 1.2f);

        camZ = (int)(carZ[carIndex] + cosAngle * camDistance);
    }
    
    /**
     * Wraps setOrientation so a zero axis with a non-zero angle leaves the mesh's orientation
     * unchanged instead of stopping the caller.
     */
    public static void orientMesh(Mesh mesh, float angle, float x, float y, float z)
    {
        try
        {
            mesh.setOrientation(angle, x, y, z);
        }
        catch(ArithmeticException e)
        {
            //Zero rotation axis with a non-zero angle; orientation is left unchanged
        }
    }

    public static void orientCamera(Camera camera, float angle, float x, float y, float z)
    {
        try
        {
            camera.setOrientation(angle, x, y, z);
        }
        catch(ArithmeticException e)
        {
            //Zero rotation axis with a non-zero angle; orientation is left unchanged
        }
    }

    public static void orientGroup(Group group, float angle, float x, float y, float z)
    {
        try
        {
            group.setOrientation(angle, x, y, z);
        }
        catch(ArithmeticException e)
        {
            //Zero rotation axis with a non-zero angle; orientation is left unchanged
        }
    }
    

    
    /**
     * Spawns a bonus icon at bottom centre flying toward (x, y), writing the ring slot at
     * heartHead. It also delays the next bonus frame by heartDelay.
     */
    public void posHeart(int x, int y)
    {
        heartX[heartHead] = this.graphicsManager.centerX;
        heartY[heartHead] = this.graphicsManager.canvasHeight;
        heartTargetX[heartHead] = x;
        heartTargetY[heartHead] = y;
        // The life value is the image to draw: 29 or 30, the two heart images loaded in
        // runGameLoop.
        heartLife[heartHead] = 29 + graphicsManager.randomInt(2);
        
        heartDelay = 2 + graphicsManager.randomInt(6);
        
        heartHead++;
        // The ring wraps after heartCapacity entries, so a sixth icon replaces the oldest.
        if (heartHead >= heartCapacity) {heartHead = 0;}
    }
    
    /**
     * Draws image 28 with the checkpoint dot trail above it, in the same layout PutCrossRoad uses.
     */
    public void PutStereo(int x, int y)
    {
        //Put stereo
        this.graphicsManager.drawImage(28, x, y,  Graphics.HCENTER | Graphics.TOP);
        
        this.graphicsManager.graphics.setColor(255, 255, 0);
         
        int dotX = x - 3;
        int dotY = y + 23;
        
        // checkpoints must not exceed 10, the length of checkpointTurns. Each dot is 4 px above the
        // last. The last is red and only drawn while pulsePhase is over 100.
        for (int i = 0; i < this.checkpoints; i++)
        {
            // Each dot moves 2 pixels right for a +1 turn and 2 left for a -1 turn, so the trail
            // bends like the route taken.
            dotX += checkpointTurns[i] * 2;
            dotY -= 4;
            if (i == (this.checkpoints - 1)) {this.graphicsManager.graphics.setColor(255, 0, 0);}
            if (i < (this.checkpoints - 1) || this.pulsePhase > 100)
            {
            this.graphicsManager.graphics.fillRect(dotX, dotY, 3, 3);
            }
        }
    }
    
    /**
     * Draws a clipped, scrolling strip of the chart image under the signal image, two small-font
     * labels, and two side arrows that pulse outward.
     */
    public void PutNav(int x, int y)
    {
        // section 15 with sectionProgress 0 scrolls the strip 24 px.
        int scrollY = ((this.section - 14) * 12) + sectionProgress;
        scrollY = scrollY << 1;
        
        // The clip is a 98 by 48 window just below y, so only part of the chart shows.
        this.graphicsManager.graphics.setClip(x - 49, y + 4, 98, 48);
        this.graphicsManager.drawImage(19, x, y + 51 + scrollY, Graphics.HCENTER | Graphics.BOTTOM);
        this.graphicsManager.graphics.setClip(0, 0, graphicsManager.canvasWidth, graphicsManager.canvasHeight);
        // The clip is reset before the signal image so it is drawn whole.
        this.graphicsManager.drawImage(22, x, y, Graphics.HCENTER | Graphics.TOP);
        
        this.graphicsManager.selectFont(2);
        this.graphicsManager.drawString(messages[26], x - 48, y + 48, Graphics.LEFT | Graphics.BOTTOM);
        this.graphicsManager.drawString(messages[27], x + 48, y + 48, Graphics.RIGHT | Graphics.BOTTOM);
        this.graphicsManager.selectFont(0);
        
        // The arrows move out by pulsePhase / 8, up to 25 pixels from the image edges.
        this.graphicsManager.drawImage(27, x + (this.graphicsManager.getImageWidth(22) >> 1) + (pulsePhase >> 3), y + this.graphicsManager.getImageHeight(22), Graphics.HCENTER | Graphics.BOTTOM);
        this.graphicsManager.drawImage(28, x - (this.graphicsManager.getImageWidth(22) >> 1) - (pulsePhase >> 3), y + this.graphicsManager.getImageHeight(22), Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    /**
     * Draws the crossroad image with the checkpoint trail; the last dot is a lighter red than in
     * PutStereo.
     */
    public void PutCrossRoad(int x, int y)
    {
        this.graphicsManager.drawImage(31, x, y,  Graphics.HCENTER | Graphics.TOP);
        
        this.graphicsManager.graphics.setColor(255, 255, 0);
         
        int dotX = x - 3;
        int dotY = y + 23;
        
        for (int i = 0; i < this.checkpoints; i++)
        {
            dotX += checkpointTurns[i] * 2;
            dotY -= 4;
            if (i == (this.checkpoints - 1)) {this.graphicsManager.graphics.setColor(255, 50, 50);}
            if (i < (this.checkpoints - 1) || this.pulsePhase > 100)
            {
            this.graphicsManager.graphics.fillRect(dotX, dotY, 3, 3);
            }
        }
    }
    
    /**
     * Adds speed to score each frame: speed / 128 in gameMode 1 and speed / 64 otherwise. In
     * gameMode 1, each qualifying frame grows a bonus streak by 10 and sends a heart to the top
     * right. The first frame without a bonus banks the streak into score.
     */
    public void handleScore()
    {
       if (gameMode == 1) {score += carSpeed[carIndex] >> 7;} else {score += carSpeed[carIndex] >> 6;}
        
       // While heartDelay runs, only the base score is added, so bonus frames come at most once
       // per delay.
       if (heartDelay > 0) {heartDelay--; return;}
        
       if (gameMode == 1)
       {
           // The checks run in priority order: speed above 305, then sliding, then slipstream.
           if (this.carSpeed[this.carIndex] > 305)
           {
               bonusKind = 1; bonusValue += 10; posHeart(graphicsManager.canvasWidth, -10); return;
           }
           else if (carSliding[this.carIndex] == 1)
           {
               bonusKind = 2; bonusValue += 10; posHeart(graphicsManager.canvasWidth, -10); return;
           }
           else if (this.slipstream > 0)
           {
               bonusKind = 3; bonusValue += 10; posHeart(graphicsManager.canvasWidth, -10); return;
           }
           else
           {
               bonusTimer = 0;
               bonusKind = 0;
               score += bonusValue; //Add to score
           }
       } else
       {
           // Other modes never bank bonusValue; it is zeroed below.
           bonusTimer = 0;
           bonusKind = 0;
       }
       bonusValue = 0;
    }
    
    /**
     * Moves each live icon a quarter of the way to its target and frees it once it is within 10
     * pixels on both axes.
     */
    public void handleHeart()
    {
        for (int heart = 0; heart < heartCapacity; heart++)
        {
            if (heartLife[heart] > -1)
            {
                heartX[heart] += (heartTargetX[heart] - heartX[heart]) / 4;
                heartY[heart] += (heartTargetY[heart] - heartY[heart]) / 4;

                if ((GraphicsManager.abs(heartTargetX[heart] - heartX[heart]) < 10) && (GraphicsManager.abs(heartTargetY[heart] - heartY[heart]) < 10))
                {
                    heartLife[heart] = -1;
                }
            }
            
        }
    }
    
    /**
     * Frees every icon slot at race start.
     */
    public void initHeart()
    {
        for (int heart = 0; heart < heartCapacity; heart++)
        {
            heartLife[heart] = -1;
        }
    }
    
    /**
     * Draws each live icon centered, using its life value as the image index.
     */
    public void putHeart()
    {
        for (int heart = 0; heart < heartCapacity; heart++)
        {
            if (heartLife[heart] > -1)
            {
                this.graphicsManager.drawImage(heartLife[heart], heartX[heart], heartY[heart], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
    
    
    /**
     * Applies the camera position, yaw camAngle about Y, pitch down by camTilt / 16 and roll by
     * (carForce - carAngle) / 16 of the followed car.
     */
    public void HandleCam()
    {
        // Half of camTilt raises the camera, so a tilt of 100 lifts it 50 units.
        scene.camera.setTranslation(camX, camY + (camTilt >> 1), camZ);
        orientCamera(scene.camera, camAngle, 0.0f, 1.0f ,0.0f);
        if (camTilt != 0) {scene.camera.postRotate(-(camTilt >> 4), 1.0f, 0.0f ,0.0f);}
        scene.camera.postRotate(carForce[carIndex] - carAngle[carIndex] >> 4, 0.0f, 0.0f ,1.0f);
    }
    
    public void PlaceSmk(int x, int y, int z, int angle, int speed)
    {
        // smokeFrames counts ControlSmoke frames since the last puff. Resetting it allows at most one
        // puff every two frames, and none above level 1.
        if (this.smokeFrames < 2 || this.detailLevel > 1) {return;}
        
        // The counter restarts after each puff; ControlSmoke advances it every frame.
        smokeFrames = 0;
        // The slot is advanced before use and wraps below maxSmoke, giving 1, 0, 1, ... The first
        // puff lands in slot 1 and the arrays' last slot is never used.
        smokeCursor++;
        if (smokeCursor >= maxSmoke) {smokeCursor = 0;}
        smokeX[smokeCursor] = x;
        smokeY[smokeCursor] = y;
        smokeZ[smokeCursor] = z;
        smokeAngle[smokeCursor] = angle;
        // Callers already halve the speed, so the puff drifts at a quarter of the car's speed.
        smokeSpeed[smokeCursor] = speed >> 1;
        smokeActive[smokeCursor] = true;
        int meshIndex = 120 + smokeCursor;
        scene.meshes[meshIndex].setRenderingEnable(true);
        // Placed at once so the puff does not show a frame at its old position.
        HandleSmoke(smokeCursor);
    }
    
    
    /**
     * Updates humans 0 to 2, one fewer than the four runGameLoop may load; runGameLoop calls the
     * single-human version for each.
     */
    public void HandleHuman()
    {
        for (int human = 0; human < this.humanCount; human++)
        {
            HandleHuman(human);
        }
    }
    
    /**
     * Places a human plane at its stored coordinates, relative to the chassis group it rides in.
     * It stands the plane up and turns it by the followed car's heading minus camAngle. Seated
     * states also add carForce.
     */
    public void HandleHuman(int human)
    {
        int meshIndex = 100 + human;
    	// The angle uses carIndex's heading and force for every human, not the car the human
    	// rides.
    	int angle = -this.camAngle + (this.carHeading[this.carIndex]);
    	scene.meshes[meshIndex].setTranslation(humanX[human], humanY[human], humanZ[human]);
    	this.orientMesh(scene.meshes[meshIndex], 90.f, 1.0f, 0.0f, 0.0f);
    	
    	// Because KIND_TWO shares the value 5 with KIND_FIVE, either state adds the force.
    	if (this.humanState[human] == KIND_ONE || this.humanState[human] == KIND_TWO)
    	{angle += this.carForce[this.carIndex];}
    	
    	if(angle != 0){scene.meshes[meshIndex].postRotate(angle, 0.0f, 0.0f, 1.0f);}
    }
    
    /**
     * Counts frames for PlaceSmk's rate limit and advances every live puff.
     */
    public void ControlSmoke()
    {
        smokeFrames++;
        for (int smoke = 0; smoke < this.maxSmoke; smoke++)
        {
            if (this.smokeActive[smoke]) {ControlSmoke(smoke);}
        }
    }
    
    public void HandleSmoke()
    {
        for (int smoke = 0; smoke < maxSmoke; smoke++)
        {
            if (this.smokeActive[smoke]) {HandleSmoke(smoke);}
        }
    }
    
    /**
     * A puff rises faster with height: at Y 128 it rises 3 a step. Its Z also moves with a quarter
     * of car 0's forward step, and its drift speed loses a quarter each step.
     */
    public void ControlSmoke(int smoke)
    {
        this.smokeY[smoke] += 1 + (this.smokeY[smoke] >> 6);

        //Smoke acceleration
        this.smokeX[smoke] += (int)(Math.sin(this.smokeAngle[smoke] * 0.017444445f) * this.smokeSpeed[smoke]);
        this.smokeZ[smoke] += (int)(Math.cos(this.smokeAngle[smoke] * 0.017444445f) * this.smokeSpeed[smoke]) + (this.carStepZ[0] >> 2);

        this.smokeSpeed[smoke] -= this.smokeSpeed[smoke] >> 2; //Gradually stop
                            
    }
    
    /**
     * Grows the puff with height: Y 50 gives scale 1 and Y 200 gives 2. The puff is hidden once it
     * rises above 100. It stands upright, faces the camera and spins by twice Y plus X.
     */
    public void HandleSmoke(int smoke)
    {
        int meshIndex = 120 + smoke;
        
        float scale = 1.f + (float)(this.smokeY[smoke] - 50) / 150;
                            
        scene.meshes[meshIndex].setScale(scale, scale, scale);
        if (this.smokeY[smoke] > 100)
        {
            // The puff stops being active here; ControlSmoke and HandleSmoke skip it from the next
            // frame.
            this.smokeActive[smoke] = false;
            scene.meshes[meshIndex].setRenderingEnable(false);
            scene.meshes[meshIndex].scale(scale, scale, scale);
        }
        
        scene.meshes[meshIndex].setTranslation(this.smokeX[smoke], this.smokeY[smoke], this.smokeZ[smoke]);
        this.orientMesh(scene.meshes[meshIndex], 90.f, 1.0f, 0.0f, 0.0f);
        // Counter-rotates by camAngle so the plane keeps facing the camera.
        if (this.camAngle != 0) {scene.meshes[meshIndex].postRotate(-this.camAngle, 0.0f, 0.0f, 1.0f);}
        // Shift binds looser than plus, so this spins by (Y + X) << 1 degrees.
        if (this.smokeY[smoke] != 0) {scene.meshes[meshIndex].postRotate((this.smokeY[smoke]) + this.smokeX[smoke] << 1, 0.0f, 1.0f, 0.0f);}
        
    }
    
    /**
     * Inverts speed = revs * ratio / 3500: speed 140 in gear 2 (ratio 140) gives 3500 revs. Every
     * car uses the shared gear field.
     */
    public void RecalcRevs(int car)
    {
        //Revs from the speed and the current gear ratio
        carRevs[car] = (carSpeed[car] * 3500) / gearRatios[gear];
    }

    /**
     * Runs one frame of player driving: steering decays, then left and right add to carSteer.
     * Brake keys cut speed; otherwise revs build toward a ceiling. Automatic shifts go up above
     * 5000 - gear * 50 revs and down below 2000 + gear * 150, and speed follows from revs and
     * gear. HandleCarVars then runs the shared physics.
     */
    public void ControlCarHum(int car)
    {
    // Records the speed before this frame so HandleCarVars can pitch the body on acceleration.
    lastSpeed = carSpeed[car];
    
    boolean movingBackwards = false;
    boolean steered = false;
    
    // Steering loses a third plus one unit toward 0 each frame: 12 becomes 7.
    carSteer[car] -= (int)((float)carSteer[car] / 3);
    carSteer[car] -= GraphicsManager.sign(carSteer[car]);
    
    if (shiftDelay > 0) {shiftDelay--;}
    // autoSteer pulls the car toward the centre: X 500 sets force 100.
    if (autoSteer) {carForce[car] = carX[car] / 5;}
    // After the race ends the car coasts in neutral, losing one unit of speed per frame.
    if (gameOver || finishReached) {gear = 0; this.carSpeed[car]--;}
    else if (this.carAirState[car] < 1) //Player control and stuff
    {
        //Steering
        if (input.matchKey(1, false))
        {
            // Left adds steering + 4 per frame, 9 with steering 5. If the wheel is still turned
            // the other way past -steering, carForce is halved to cut the swing.
            carSteer[car] += steering + 4;
            if (carSteer[car] < -steering)
            {
                carForce[car] -= carForce[car] >> 1;
            }
            steered = true;
        } 
        else if (input.matchKey(2, false))
        {
            carSteer[car] -= steering + 4;
            if (carSteer[car] > steering)
            {
                carForce[car] -= carForce[car] >> 1;
            }
            steered = true;
        }
                     
        // Keys 5 and 4 brake: speed drops by 1, sliding is latched, and the revs are recomputed
        // from the new speed.
        if (input.matchKey(5, false) || input.matchKey(4, false))
        {
            carSliding[car] = 1;
            if (this.carSpeed[car] > 0) {movingBackwards = true;} else {aiMode[car] = 0;}
            this.carSpeed[car]--;
            RecalcRevs(car);
        }
                    
        else
        {
            if (this.carAirState[car] < 1)
            {
                // Coasting while carSpeed is negative is also treated as moving backwards.
                if (this.carSpeed[car] < 0) {movingBackwards = true;} else {aiMode[car] = 0;}
                // Revs gain (slipstream + 35000) / (ratio + offRoad * 32) and then lose 1/35,
                // settling near 35 times the gain: ratio 350, on road, no boost gives 100 per
                // frame and about 3500 revs.
                this.carRevs[car] += (this.slipstream + 35000) / (gearRatios[gear] + (this.carOffRoad[car] << 5));
                this.carRevs[car] -= this.carRevs[car] / 35;
            }
            else
            {
                // A car in the air loses 100 revs per frame and cannot shift.
                shiftDelay = 0;
                aiMode[car] = 0;
                this.carRevs[car] -= 100;
                if (this.carRevs[car] < 0) {this.carRevs[car] = 0;}
            }
        }
        
        // Neutral is forced during the start countdown.
        if (startCountdown > 0) {this.gear = 0;}
        
        if (gear > 1)
        {
            // Example: gear 3 drops to gear 2 once revs fall below 2450, and gains 500 revs after
            // recomputing.
            if (this.carRevs[car] < (2000 + (gear * 150)))
            {
                this.gear--; RecalcRevs(car);
                this.carRevs[car] += 500; //Add high revs
            }
        }
        
        if (!steered)
        {
            // Without steering input carSteer is zeroed, and small forces under 20 halve toward
            // straight.
            carSteer[car] = 0; //Calm down sharply when no steering at all
            if (GraphicsManager.abs(carForce[car]) < 20) {carForce[car] -= carForce[car] >> 1;}
        }

        //Gearchange
        if (gear < 5)
        {
            //Maximum RPM, switch to higher G and lower revs
            if (this.carRevs[car] > (5000 - (gear * 50))) {this.gear++; RecalcRevs(car);}
        }
    }
    // In gear, speed follows revs: 3500 revs in gear 3 (ratio 200) gives speed 200.
    if (gear != 0) {carSpeed[car] = (this.carRevs[car] * this.gearRatios[this.gear]) / 3500;}
    
    if (this.carSpeed[car] < 0) {this.carSpeed[car] = 0;}

    int oldSign = GraphicsManager.sign(this.carSpeed[car]);
    
    //Possibility of complete free-running!
    if (this.gear == 0 || movingBackwards)
    {
        // Neutral or braking raises carSmoke to at least 15 and raises aiMode toward 5, which
        // makes HandleCarVars' drag shift grow.
        if (this.carSmoke[car] < 15) {this.carSmoke[car] = 15;}
        if (this.aiMode[car] < 5) {this.aiMode[car]++;}

        if (GraphicsManager.sign(this.carSpeed[car]) == -oldSign){this.carSpeed[car] = 0;}
    }

    if (carSliding[car] == 0)
    {
        // carInertia tops out at 6 normally, and at 15 when carSliding is set, which clears once angle
        // and force are within 10.
        carInertia[car] = GraphicsManager.abs(carSpeed[car]) >> 6;
        if (carInertia[car] > 6) {carInertia[car] = 6;}
        // Without sliding, carSteerLag halves toward 0 each frame.
        carSteerLag[car] -= (carSteerLag[car] >> 1);
    }
    else
    {
        carInertia[car] = GraphicsManager.abs(carSpeed[car]) / 45;
        if (carInertia[car] > 15) {carInertia[car] = 15;}
        // While sliding, carSteerLag moves a quarter of the way toward twice carSteer.
        carSteerLag[car] += (((carSteer[car] * 2) - carSteerLag[car]) >> 2);
        if (GraphicsManager.abs(carAngle[car] - carForce[car]) < 10)
        {
            carSliding[car] = 0;
        }
    }
    
    // The yields let other threads run between the input step and the physics step.
    Thread.yield();
    
    HandleCarVars(car, false);
    Thread.yield();
}
    
/**
 * Seats a human at side * 32 (side * 30 for model 3) across and 80 or 100 along the car. Models
 * other than 1 to 3 leave the coordinates unchanged.
 */
public void PositionHumanOnCar(int human, int car, int side)
{
    if (carModel[car] == 1)
    {
        humanX[human] = side * 32;
        humanY[human] = 10;
        humanZ[human] = 80;
    }
    else if (carModel[car] == 2)
    {
        humanX[human] = side * 32;
        humanY[human] = 10;
        humanZ[human] = 80;
    }
    else if (carModel[car] == 3)
    {
        humanX[human] = side * 30;
        humanY[human] = 10;
        humanZ[human] = 100;
    }
    
}

/**
 * Returns 0.98 for most models, 0.97 for model 6 and 1.0 for model 7.
 */
public final float getCarScale(int index) {
        float scale = 0.98F;
        if(this.carModel[index] == 2) {
           scale = 0.98F;
        }

        if(this.carModel[index] == 6) {
           scale = 0.97F;
        }

        if(this.carModel[index] == 7) {
           scale = 1.0F;
        }
        return scale;
     }

   /**
    * Places the four wheel meshes, children of carGroups, for the car's model, lowered as carY
    * rises.
    */
   public void PositionWheels(int car, int meshBase) {
      // Wheels are lowered by how far carY is above 91, e.g. 100 gives heightOff 9 and
      // front wheels at y -35. Meshes +1/+2 sit at positive z and +3/+4 at negative z, mirrored in
      // x. Frames outside 1..8 leave the wheels where they were.
      final int heightOff = carY[car] - 91;
      if (carModel[car] == 1) {
         scene.meshes[meshBase + 1].setTranslation(-87 , -26 - heightOff, 170);
         scene.meshes[meshBase + 2].setTranslation(87 , -26 - heightOff, 170);
         scene.meshes[meshBase + 3].setTranslation(-88 , -27 - heightOff, -54);
         scene.meshes[meshBase + 4].setTranslation(88 , -27 - heightOff, -54);
      } else if (carModel[car] == 2) {
         scene.meshes[meshBase + 1].setTranslation(-94 , -25 - heightOff, 175);
         scene.meshes[meshBase + 2].setTranslation(94 , -25 - heightOff, 175);
         scene.meshes[meshBase + 3].setTranslation(-87 , -25 - heightOff, -65);
         scene.meshes[meshBase + 4].setTranslation(87 , -25 - heightOff, -65);
      } else if (carModel[car] == 3) {
         scene.meshes[meshBase + 1].setTranslation(-85 , -25 - heightOff, 176);
         scene.meshes[meshBase + 2].setTranslation(85 , -25 - heightOff, 176);
         scene.meshes[meshBase + 3].setTranslation(-81 , -25 - heightOff, -46);
         scene.meshes[meshBase + 4].setTranslation(81 , -25 - heightOff, -46);
      } else if (carModel[car] == 4) {
         scene.meshes[meshBase + 1].setTranslation(-76 , -25 - heightOff, 186);
         scene.meshes[meshBase + 2].setTranslation(76 , -25 - heightOff, 186);
         scene.meshes[meshBase + 3].setTranslation(-78 , -25 - heightOff, -49);
         scene.meshes[meshBase + 4].setTranslation(78 , -25 - heightOff, -49);
      } else if (carModel[car] == 5) {
         scene.meshes[meshBase + 1].setTranslation(-73 , -25 - heightOff, 171);
         scene.meshes[meshBase + 2].setTranslation(73 , -25 - heightOff, 171);
         scene.meshes[meshBase + 3].setTranslation(-74 , -25 - heightOff, -39);
         scene.meshes[meshBase + 4].setTranslation(74 , -25 - heightOff, -39);
      } else if (carModel[car] == 6) {
         scene.meshes[meshBase + 1].setTranslation(-84 , -25 - heightOff, 203);
         scene.meshes[meshBase + 2].setTranslation(84 , -25 - heightOff, 203);
         scene.meshes[meshBase + 3].setTranslation(-84 , -25 - heightOff, -24);
         scene.meshes[meshBase + 4].setTranslation(84 , -25 - heightOff, -24);
      } else if (carModel[car] == 7) {
         scene.meshes[meshBase + 1].setTranslation(-79 , -25 - heightOff, 180);
         scene.meshes[meshBase + 2].setTranslation(79 , -25 - heightOff, 180);
         scene.meshes[meshBase + 3].setTranslation(-80 , -25 - heightOff, -39);
         scene.meshes[meshBase + 4].setTranslation(80 , -25 - heightOff, -39);
      } else if (carModel[car] == 8) {
         scene.meshes[meshBase + 1].setTranslation(-78 , -25 - heightOff, 167);
         scene.meshes[meshBase + 2].setTranslation(78 , -25 - heightOff, 167);
         scene.meshes[meshBase + 3].setTranslation(-78 , -25 - heightOff, -49);
         scene.meshes[meshBase + 4].setTranslation(78 , -25 - heightOff, -49);
      }
   }

   /**
    * Model 9 gets a larger shadow set 175 behind; every other model uses one shared placement.
    */
   public void PositionShadow(int car, int meshBase) {
      if (carModel[car] == 9) {
         scene.meshes[meshBase + 5].setTranslation(15,-47,-175);
         scene.meshes[meshBase + 5].setScale(1.05f,1.8f,3.3f);
      } else {
         scene.meshes[meshBase + 5].setTranslation(5,-47,50);
         scene.meshes[meshBase + 5].setScale(0.75f,0.8f,1.3f);
      }
   }

   public void PositionLights(int car, int meshBase) {
      // Mesh +6 is only moved below level 3 and mesh +7 only with nightMode below level 2;
      // otherwise they keep their last transform, as they do for frames outside 1..8.
      if (carModel[car] == 1) {
         // The backlight follows the model table only below level 3, where LoadCar creates it.
         if (detailLevel < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 20, 250);
            scene.meshes[meshBase + 6].setScale(0.6f,0.2f,0.35f);
         }
         if (nightMode && detailLevel < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 5, -120);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (carModel[car] == 2) {
         if (detailLevel < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 10, 250);
            scene.meshes[meshBase + 6].setScale(0.7f,0.2f,0.4f);
         }
         if (nightMode && detailLevel < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 15, -120);
            scene.meshes[meshBase + 7].setScale(0.75f,0.4f,0.45f);
         }
      } else if (carModel[car] == 3) {
         if (detailLevel < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 15, 240);
            scene.meshes[meshBase + 6].setScale(0.7f,0.2f,0.45f);
         }
         if (nightMode && detailLevel < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 0, -110);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (carModel[car] == 4) {
         if (detailLevel < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 20, 270);
            scene.meshes[meshBase + 6].setScale(0.65f,0.2f,0.45f);
         }
         if (nightMode && detailLevel < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 5, -110);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (carModel[car] == 5) {
         if (detailLevel < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 0, 210);
            scene.meshes[meshBase + 6].setScale(0.5f,0.2f,0.45f);
         }
         if (nightMode && detailLevel < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 5, -75);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (carModel[car] == 6) {
         if (detailLevel < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 20, 285);
            scene.meshes[meshBase + 6].setScale(0.7f,0.3f,0.45f);
         }
         if (nightMode && detailLevel < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 20, -95);
            scene.meshes[meshBase + 7].setScale(0.7f,0.4f,0.45f);
         }
      } else if (carModel[car] == 7) {
         if (detailLevel < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 20, 260);
            scene.meshes[meshBase + 6].setScale(0.65f,0.3f,0.45f);
         }
         if (nightMode && detailLevel < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, -5, -130);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (carModel[car] == 8) {
         if (detailLevel < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 15, 255);
            scene.meshes[meshBase + 6].setScale(0.65f,0.2f,0.45f);
         }
         if (nightMode && detailLevel < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 5, -120);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      }
   }

   /**
    * Tests whether (sx, sy) lies strictly inside the box from (x, y) to (x2, y2); points on an
    * edge give false.
    */
   public boolean CheckBlock(int x, int y, int x2, int y2, int sx, int sy) {
      if (sx > x && sy > y && sx < x2 && sy < y2) {
         return true;
      }
      return false;
   }

   /**
    * Vibrates for duration milliseconds when vibration is on and the game is not paused.
    */
   public void Vibrate(int duration) {
      // Vibration only happens while vibration is 1 and is held back while graphicsManager.paused is set, but
      // the thread still yields.
      if (vibration == 1) {
         if (!graphicsManager.paused) {
            display.vibrate(duration);
         }
         Thread.yield();
      }
   }

   public void VibCheck() {
   }

   /**
    * Launches the car into a flip. Upward speed is half the ground speed, capped at 100. The flip
    * makes one turn plus one per 70 of upward speed. Example: speed 160 gives upward speed 80, 2
    * turns and a spin step of -3440 / 80 = -43 degrees.
    */
   public void CarOverTurn(int car) {
      Vibrate(200);
      carVerticalSpeed[car] = GraphicsManager.abs(carSpeed[car]) / 2;
      if (carVerticalSpeed[car] > 100) {
         carVerticalSpeed[car] = 100;
      }
      // An air state of 1 makes HandleCarVars treat the car as airborne starting next step.
      carAirState[car] = 1;
      final int turns = (carVerticalSpeed[car] / 70) + 1;
      carSpinAngle[car] = 0;
      carSpinAccel[car] = -(1720 * turns) / carVerticalSpeed[car];
      // Puffs smoke at the car and gives it a quarter of the car's speed.
      PlaceSmk(carX[car], carY[car], carZ[car], carForce[car], carSpeed[car] >> 1);
   }

   /**
    * Runs the shared physics step for every car. It clamps steering and latches sliding, keeps X
    * inside the road span, and applies off-road slowdown and rollover. It then integrates drift,
    * curve pull and air time, eases force and angle, applies drag, moves the car, and updates
    * wheel spin, roll and pitch. usesCameraForce is true for CPU-driven calls.
    */
   public void HandleCarVars(int car, boolean usesCameraForce) {
      int mult;

      // Once carSliding latches to 1, carSteer may swing ±20. Before that, going past ±10 latches the
      // state and clamps to ±10. Nothing here resets the latch.
      if (carSliding[car] == 1) {
         if (carSteer[car] > 20) {
            carSteer[car] = 20;
         } else
         if (carSteer[car] < -20) {
            carSteer[car] = -20;
         }
      } else {
         if (carSteer[car] > 10) {
            carSliding[car] = 1;
            carSteer[car] = 10;
         } else
         if (carSteer[car] < -10) {
            carSliding[car] = 1;
            carSteer[car] = -10;
         }
      }
      // Car 0 under player control may run up to 100 past either edge. CPU-driven cars, including
      // car 0 in demo mode, are held 380 inside the edges.
      if (car <= 0 && (car != 0 || !usesCameraForce)) {
         if (carX[car] > -trackPositions[6] + 100) {
            carX[car] = 100 - trackPositions[6];
         }
         if (carX[car] < -trackPositions[12] - 100) {
            carX[car] = -trackPositions[12] - 100;
         }
      } else {
         if (carX[car] > -trackPositions[6] - 380) {
            carX[car] = -trackPositions[6] - 380;
         }
         if (carX[car] < -trackPositions[12] + 380) {
            carX[car] = -trackPositions[12] + 380;
         }
      }
      // Grounded, non-spinning cars are off road beyond either edge, or within |roadWidening| of the
      // centre when roadWidening is positive.
      if (carAirState[car] < 1 && carSpinAngle[car] == 0) {
         carOffRoad[car] = 0;
         if (carX[car] > -(trackPositions[6]) || carX[car] < -(trackPositions[12]) || (Math.abs(carX[car]) < Math.abs(roadWidening) && roadWidening > 0)) {
            carOffRoad[car] = 1;
            // Running more than 50 past an edge above speed 140 flips the car.
            if ((carX[car] > -(trackPositions[6]) +50|| carX[car] < -(trackPositions[12]) -50) && carSpeed[car] > 140) {
               CarOverTurn(car);
            }
         }
         if ((carSpeed[car] > 1 || carSpeed[car] < -1) && carOffRoad[car] == 1) {
            // Off road the body shakes by speed times a random factor / 32, and the car loses 1/16
            // of its speed per step.
            final int jitter = (carSpeed[car] * (graphicsManager.randomInt(5) - 2)) >> 5;
            if (carSpeed[car] > 10 && carOffRoad[car] == 1) {
               Vibrate(graphicsManager.randomInt(5) * 20);
            }
            carSpeed[car] -= carSpeed[car] >> 4;
            RecalcRevs(car);
            carBodyPitch[car] += jitter;
            carBodyRoll[car] += jitter;
         }
      }

      // aiMode moves one step toward 0 each call.
      aiMode[car] -= GraphicsManager.sign(aiMode[car]);
      // The multiplier is speed / 8 plus aiMode plus the speed's sign, clamped to ±8. Speed 40
      // with aiMode 0 gives 6.
      if ((mult = (carSpeed[car] >> 3) + aiMode[car] + GraphicsManager.sign(carSpeed[car])) < -8) {
         mult = -8;
      } else if (mult > 8) {
         mult = 8;
      }
      // Drift gains steer * mult / 16 and loses drift * 64 / (|speed| + 32), so it fades faster at
      // low speed.
      carDrift[car] += ((carSteer[car] * mult) >> 4) - ((carDrift[car] << 6) / (Math.abs(carSpeed[car]) + 32));
      carDrift[car] -= GraphicsManager.sign(carDrift[car] >> 1);
      // The curve pull and air motion run only for player-driven calls, the rival and the demo
      // car.
      boolean racer = car == 1 && rivalActive || car == 0 && demoMode;
      if (!usesCameraForce || racer) {
         // speed/15 is integer division, so speeds under 15 give 0. curve 300 at speed 150 gives
         // 10. curvePull closes 1/8 of the gap per call, and the compound int -= float
         // truncates.
         final int targetPull = curve * (carSpeed[car] / 15) / 300;
         curvePull += (targetPull - curvePull) / 8.0f;
         carAngle[car] -= curvePull;
         if (carSliding[car] == 0) {
            carForce[car] -= targetPull >> 1;
         }
         // In the air, the air state works as a height: it gains the upward speed, gravity removes
         // 15 per step, X drifts toward the centre by an eighth, and the flip advances.
         if (carAirState[car] > 0) {
            carAirState[car] += carVerticalSpeed[car];
            carVerticalSpeed[car] -= 15;
            carX[car] -= carX[car] >> 3;
            carSpinAngle[car] += carSpinAccel[car];
            carBodyPitch[car] = GraphicsManager.sign(carVerticalSpeed[car] >> 3) << 3;
         }
         // On landing the upward speed reverses at a quarter. Under 10 the car settles; otherwise
         // it bounces with half its speed and smoke.
         if (carAirState[car] <= 0) {
            carVerticalSpeed[car] = -(carVerticalSpeed[car] >> 2);
            if (GraphicsManager.abs(carVerticalSpeed[car]) < 10) {
               carAirState[car] = 0;
               carVerticalSpeed[car] = 0;
               carSpinAngle[car] = 0;
               carSpinAccel[car] = 0;
            } else {
               Vibrate(50);
               carSpeed[car] = carSpeed[car] >> 1;
               RecalcRevs(car);
               carAirState[car] = 1;
               PlaceSmk(carX[car], carY[car], carZ[car], carForce[car], carSpeed[car] >> 1);
            }
         }
      }

      // Force gains a quarter of the drift plus one unit toward the turn, in the sign of steer
      // times speed.
      carForce[car] += (carDrift[car] >> 2) + GraphicsManager.sign(carSteer[car] * carSpeed[car]);
      // The +1 keeps the divisor non-zero at carInertia -150. With carInertia 0, force 100 and speed 150 this
      // removes 15000/1501 = 9.
      carForce[car] -= (carForce[car] * carSpeed[car]) / ((150 + carInertia[car]) * 10 + 1);
      // With carInertia 0 the angle jumps to the force in one step; larger carInertia eases it in more slowly.
      carAngle[car] += (carForce[car] - carAngle[car]) / (carInertia[car] + 1);
      // One extra degree toward the force ensures the angle reaches it even when the division
      // rounds to 0.
      carAngle[car] += GraphicsManager.sign(carForce[car] - carAngle[car]);
      // Normal drag is speed / 16. Shift binds looser than plus, so a positive aiMode uses speed
      // >> (4 + aiMode), divided by a quarter of the angle-force gap plus 1. aiMode 1 gives speed
      // / 32.
      carSpeed[car] -= (aiMode[car] > 0) ? (carSpeed[car] >> 4 + aiMode[car]) / (Math.abs(carForce[car] - carAngle[car] >> 2) + 1) : (carSpeed[car] >> 4);
      moveCar(car);
      // Wheel spin adds speed / 4 per step, capped at 45 degrees.
      wheelAngle[car] += ((mult = (carSpeed[car] >> 2)) > 45) ? 45 : mult;
      if (wheelAngle[car] > 360) {
         wheelAngle[car] -= 360;
      }
      // Roll eases toward half the angle-force gap, signed by direction of travel. Past ±8 it is
      // clamped and the car loses 1/64 of its speed.
      carBodyRoll[car] += (GraphicsManager.sign(carSpeed[car]) * (carAngle[car] - carForce[car] >> 1) - carBodyRoll[car]) >> 2;
      carBodyRoll[car] -= GraphicsManager.sign(carBodyRoll[car]);
      if (carBodyRoll[car] > 8 || carBodyRoll[car] < -8) {
         carSpeed[car] -= carSpeed[car] >> 6;
         carBodyRoll[car] = GraphicsManager.sign(carBodyRoll[car]) << 3;
      }
      if (carAirState[car] < 2) {
         // Pitch eases toward half the change in speed since lastSpeed, so speeding up or braking
         // tips the body; it is clamped to ±16.
         carBodyPitch[car] += (((carSpeed[car] - lastSpeed) >> 1) - carBodyPitch[car]) >> 1;
         carBodyPitch[car] -= GraphicsManager.sign(carBodyPitch[car]);
      }
      if (carBodyPitch[car] > 16 || carBodyPitch[car] < -16) {
         carBodyPitch[car] = GraphicsManager.sign(carBodyPitch[car]) << 4;
      }
   }

   /**
    * Moves a human mesh from the world into the car's chassis group so it rides with the body roll
    * and pitch. Models above 3 hide it. left gives the KIND_TWO state seated at side -1; otherwise
    * KIND_ONE at side +1.
    */
   public final void attachHuman(final int human, final int car, final boolean left) {
      final int meshIndex = 100 + human;
      // M3G lets a node have only one parent, so the mesh leaves the world before joining the
      // chassis group.
      if (scene.meshes[meshIndex] != null) {
         scene.world.removeChild(scene.meshes[meshIndex]);
      }
      chassisGroups[car].addChild(scene.meshes[meshIndex]);
      if (carModel[car] > 3) {
         scene.meshes[meshIndex].setRenderingEnable(false);
      }
      if (left) {
         humanKind[human] = KIND_SIX;
         humanState[human] = MainPRG.KIND_TWO;
      } else {
         humanKind[human] = KIND_THREE;
         humanState[human] = KIND_ONE;
      }
   }

   /**
    * Animates a seated human. Its frame advances every 200 units of accumulated speed, alternating
    * 1 and 2, and is drawn as texture frames 3 and 4. KIND_THREE is forced back to the KIND_ONE
    * state on every call.
    */
   public final void updateHuman(final int human, final int car) {
      if (humanKind[human] == KIND_THREE || humanKind[human] == KIND_EIGHT || humanKind[human] == KIND_FOUR || humanKind[human] == KIND_NONE || humanKind[human] == KIND_FIVE) {
         carWidths[human] = fxCount;
         carColors[human] = gameOverTimer;
      }
      if (humanKind[human] == KIND_THREE) {
         humanState[human] = KIND_ONE;
      }
      if (humanState[human] == KIND_ONE) {
         PositionHumanOnCar(human, car, 1);
         humanShiftX[human] = 0;
         humanShiftY[human] = 0;
         humanFrameTimer[human] += GraphicsManager.abs(carSpeed[car]);
         if (humanFrameTimer[human] > 200) {
            humanFrameTimer[human] -= 200;
            humanFrame[human] += 1;
            if (humanFrame[human] > 2) {
               humanFrame[human] = 1;
            }
            // Passes 3 or 4. SetHumanFrame compares the stored 1 or 2 against what it last showed,
            // so each change writes once.
            SetHumanFrame(human, humanFrame[human] + 2);
         }
      }
      if (humanState[human] == KIND_TWO) {
         PositionHumanOnCar(human, car, -1);
         humanShiftX[human] = 0;
         humanShiftY[human] = 0;
         humanFrameTimer[human] += GraphicsManager.abs(carSpeed[car]);
         if (humanFrameTimer[human] > 200) {
            humanFrameTimer[human] -= 200;
            humanFrame[human] += 1;
            if (humanFrame[human] > 2) {
               humanFrame[human] = 1;
            }
            SetHumanFrame(human, humanFrame[human] + 2);
         }
      }
   }

   /**
    * Routes a car to CPU or player control; both end in HandleCarVars.
    */
   public final void controlCar(final int car, final boolean cpuControlled) {
        if (cpuControlled) {
            ControlCarCPU(car);
        }else
            ControlCarHum(car);
   }

    /**
     * Steers a CPU car toward its lane centre by at most 30 per frame and brakes when another car
     * is close ahead. The rival or demo car moves one lane past the blocker instead, wrapping back
     * by 2 above lane 3.
     */
    public void CarAI(int car)
    {
        boolean racer = (car == 1 && rivalActive) || (car == 0 && demoMode);
        if(autoSteer)
        {
            // Integer division runs before the float store, so this is a whole lane number, e.g.
            // carX[0] = 700 gives 925 / 425 = 2.
            carTargetLane[0] = (carX[0] + 225) / 425;
            // With autoSteer, car 1 takes the lane left of the player and car 2 the lane right.
            if(car == 1)
                carTargetX[car] = (int)((carTargetLane[0] - 1.0F) * 425.0F) - 225;
            else if(car == 2)
                carTargetX[car] = (int)((carTargetLane[0] + 1.0F) * 425.0F) - 225;
        } else
        {
            carTargetX[car] = (int)(carTargetLane[car] * 425.0F) - 225;
        }
        // roadWidening pushes the target outward: positive lane sides add it, zero or negative sides
        // subtract it.
        if(carTargetLane[car] > 0.0F)
            carTargetX[car] += roadWidening;
        else
            carTargetX[car] -= roadWidening;
        // lateral step towards the target lane, clamped
        carStepX[car] = carTargetX[car] - carX[car];
        if(carStepX[car] > 30)
            carStepX[car] = 30;
        else
        if(carStepX[car] < -30)
            carStepX[car] = -30;
        // aiMode is 1 in normal driving and 3 when blocked; HandleCarVars removes one per step.
        aiMode[car] = 1;
        // The car checks against car 1, and car 1 checks against car 2.
        int other = 1;
        if(car == 1)
            other = 2;
        if(CheckCarAhead(car, other) > -1)
        {
            if(racer)
            {
                carTargetLane[car] = carTargetLane[other] + 1.0F;
                if(carTargetLane[car] > 3F)
                    carTargetLane[car] -= 2.0F;
            }
            aiMode[car] = 3;
            carSmoke[car] = 15;
            // A blocked car loses an eighth of its speed, lights its backlight through carSmoke,
            // and flashes its lights for 10 frames.
            carSpeed[car] -= carSpeed[car] >> 3;
            if(carFlash[car] < 1)
                carFlash[car] = 10;
        }
    }

    /**
     * Runs a CPU step: move sideways by half of carStepX plus one toward it (skipped in demo
     * mode), apply 1/16 drag, then run the rival logic or plain traffic logic. Demo mode adds the
     * player's rev and gear model, and speed grows by aggression unless the car is protected.
     */
    public void ControlCarCPU(int car)
    {
        lastSpeed = carSpeed[car];
        // The test also matches car 0 outside demo mode, the only case where car 0 gets the rival
        // logic.
        boolean racer = (car == 1 && rivalActive) || (car == 0 && !demoMode);
        if(!demoMode)
            carX[car] += (carStepX[car] >> 1) + GraphicsManager.sign(carStepX[car]);
        carSliding[car] = 0;
        carSpeed[car] -= carSpeed[car] >> 4;
        if(racer)
        {
            // The rival is held no more than one distance unit behind the player.
            if(carZ[car] > distanceUnit)
                carZ[car] = distanceUnit;
            // The rival's aggression rises while it is behind and slower than the player, or up to
            // 35 while no more than 6 units ahead; otherwise it eases down to 25.
            if(carSpeed[car] < carSpeed[0] && carZ[car] > carZ[0])
                carAggression[car]++;
            else
            if(carAggression[car] < 35F && carZ[car] > distanceUnit * -6)
                carAggression[car]++;
            else
            if(carAggression[car] > 25F)
                carAggression[car]--;
            if(carSliding[car] == 0)
            {
                carInertia[car] = GraphicsManager.abs(carSpeed[car]) >> 6;
                if(carInertia[car] > 6)
                    carInertia[car] = 6;
                carSteerLag[car] -= carSteerLag[car] >> 1;
            } else
            {
                carInertia[car] = GraphicsManager.abs(carSpeed[car]) / 50;
                if(carInertia[car] > 15)
                    carInertia[car] = 15;
                // Shift binds looser than minus, so this adds (2*carSteer - carSteerLag) >> 2: carSteerLag closes a
                // quarter of its gap to twice carSteer on each call.
                carSteerLag[car] += carSteer[car] * 2 - carSteerLag[car] >> 2;
            }
            // The rival steers from the road curve, minus half its lateral step and twice its
            // current force.
            carSteer[car] = curve - (carStepX[car] >> 1) - (carForce[car] << 1);
            if(GraphicsManager.abs(carAngle[car] - carForce[car]) > 10)
                carSliding[car] = 1;
        } else
        {
            // Traffic skips steering physics: force points a quarter of the lateral step toward
            // the lane, and inertia caps at 5.
            carForce[car] = -(carStepX[car] >> 2);
            carInertia[car] = Math.abs(carSpeed[car]) >> 5;
            if(carInertia[car] > 5)
                carInertia[car] = 5;
        }
        if(demoMode)
        {
            // Demo mode drives car 0 with the same rev gain and upshift rule as ControlCarHum,
            // using the shared gear.
            carRevs[car] += (slipstream + 35000) / (gearRatios[gear] + (carOffRoad[car] << 5));
            carRevs[car] -= carRevs[car] / 35;
            if(gear < 5 && carRevs[car] > 5000 - gear * 50)
            {
                gear++;
                RecalcRevs(car);
            }
            if(gear != 0)
                carSpeed[car] = (carRevs[car] * gearRatios[gear]) / 3500;
            if(carSpeed[car] < 0)
                carSpeed[car] = 0;
            int oldSign = GraphicsManager.sign(carSpeed[car]);
            if(gear == 0)
            {
                if(carSmoke[car] < 15)
                    carSmoke[car] = 15;
                if(aiMode[car] < 5)
                    aiMode[car]++;
                if(GraphicsManager.sign(carSpeed[car]) == -oldSign)
                    carSpeed[car] = 0;
            }
            if(carSliding[car] == 0)
            {
                carInertia[car] = GraphicsManager.abs(carSpeed[car]) >> 6;
                if(carInertia[car] > 6)
                    carInertia[car] = 6;
                carSteerLag[car] -= carSteerLag[car] >> 1;
            } else
            {
                carInertia[car] = GraphicsManager.abs(carSpeed[car]) / 45;
                if(carInertia[car] > 15)
                    carInertia[car] = 15;
                // Same easing as the CPU branch: carSteerLag moves a quarter of the way toward 2*carSteer,
                // and the state drops back to 0 once angle and force are within 10.
                carSteerLag[car] += carSteer[car] * 2 - carSteerLag[car] >> 2;
                if(GraphicsManager.abs(carAngle[car] - carForce[car]) < 10)
                    carSliding[car] = 0;
            }
        }
        // While planeTargets is non-negative, or this car holds the bonus slot, the counter ticks
        // down instead of adding aggression minus |carSteer|/16 to speed.
        if(planeTargets[car] < 0 && protectedCar != car)
            carSpeed[car] = (int)(carSpeed[car] + (carAggression[car] - (Math.abs(carSteer[car]) >> 4)));
        else
            planeTargets[car]--;
        // CPU-driven calls pass usesCameraForce true, which selects the tighter X limits in
        // HandleCarVars.
        HandleCarVars(car, true);
    }

    /**
     * Returns other when it is within 500 of a probe point ahead of car, and -1 otherwise. The
     * probe is half a segment ahead in X and a full distance unit ahead in Z, along the direction
     * the car travels.
     */
    public int CheckCarAhead(int car, int other)
    {
        if(car != other)
        {
            // moveCar subtracts carDir times speed, so subtracting here probes forward.
            int probeX = (int)(carX[car] - carDirX[car] * halfSegment);
            int probeZ = (int)(carZ[car] - carDirZ[car] * distanceUnit);
            int dx = carX[other] - probeX;
            int dz = carZ[other] - probeZ;
            int distanceSq;
            // Squared distance against halfSegmentSquared (250000) means the other car is within 500 units
            // of the probe, with no square root.
            if((distanceSq = dx * dx + dz * dz) < halfSegmentSquared)
            {
                // For CPU cars, a blocking car gains aggression up to 25 and the blocked car loses
                // aggression down to 5.
                if(car != 0)
                {
                    if(carAggression[other] < 25F)
                        carAggression[other]++;
                    if(carAggression[car] > 5F)
                        carAggression[car]--;
                }
                return other;
            }
        }
        return -1;
    }

    /**
     * Sets slipstream to 5000 when car 1 (even frames) or car 2 (odd frames) sits just ahead of
     * car, and to 0 otherwise.
     */
    public void CheckSlipstream(int car)
    {
        int ahead = 0;
        slipstream = 0;
        if(framePhase == 0)
            ahead = CheckCarAhead(car, 1);
        else
            ahead = CheckCarAhead(car, 2);
        if(ahead > -1)
            slipstream = 5000;
    }

    /**
     * Runs the render-side update for a car: backlight color, bend offset, smoke on hard roll or
     * pitch, heading decay, root transform, wheel spin and steer, night flashing, body tilt, lift
     * and flip. Cars more than 9 distance units ahead are hidden.
     */
    public void HandleCar(int car, boolean cpuControlled)
    {
        // With startCountdown set, steering is skipped this frame but the rest of the update still
        // runs.
        if(startCountdown == 0)
            if(cpuControlled)
                CarAI(car);
            else
                CheckSlipstream(car);
        
        if(carZ[car] > -distanceUnit * 9)
        {
            int meshBase = 150 + car * 9;
            // carSmoke drops 4 per frame and stops at 0.
            if(carSmoke[car] > 0)
                carSmoke[car] -= 4;
            if(carSmoke[car] < 0)
                carSmoke[car] = 0;
            if(detailLevel < 3)
            {
                scene.meshes[meshBase + 6].setRenderingEnable((carSmoke[car] != 0 || nightMode) && damageFlags[car] == 0);
                // Under 15 the backlight glows red: carSmoke 10 gives (180, 40, 20). From 15 up it
                // turns grey at carSmoke * 8 per channel.
                if(carSmoke[car] < 15)
                    setMaterialColor(meshBase + 6, 100 + (carSmoke[car] << 3), carSmoke[car] << 2, carSmoke[car] << 1);
                else
                    setMaterialColor(meshBase + 6, carSmoke[car] << 3, carSmoke[car] << 3, carSmoke[car] << 3);
            }
            float bendRootX = 0.0F;
            float bendRootY = 0.0F;
            if(car != carIndex)
            {
                // Other cars take the same cubic bend as the road at their distance, measured from
                // Z 1000, so they follow curves and hills.
                bendRootX = (carZ[car] - 1000) * bendFactorX;
                bendRootY = (carZ[car] - 1000) * bendFactorY;
                bendX = bendRootX * bendRootX * bendRootX;
                bendY = bendRootY * bendRootY * bendRootY;
            } 
            else
            {
                bendX = 0.0F;
                bendY = 0.0F;
                int dx = Math.abs(carX[car] - camX);
                int dz = Math.abs(carZ[car] - camZ);
                // Squared distance from the camera; the wheel test below compares it with distanceUnitSquared, meaning within
                // 1000 units.
                camDistanceSq[car] = dx * dx + dz * dz;
                // The followed car keeps no bend, and its base height is zeroed each frame.
                carBaseHeight[car] = 0;
            }
            carDrawX[car] = (int)(carX[car] + bendX);
            carDrawY[car] = (int)(carY[car] - bendY);
            boolean rivalCar = car == 1 && rivalActive;
            // Roll or pitch above 3 puffs smoke 200 behind or ahead, by speed sign, for car 0 or
            // the rival on phase-0 frames below level 2.
            if(detailLevel < 2 && (rivalCar || car == 0) && framePhase == 0)
            {
                if(Math.abs(carBodyRoll[car]) > 3 || Math.abs(carBodyPitch[car]) > 3)
                {
                    int smokeOffset = 200 * GraphicsManager.sign(carSpeed[car]);
                    PlaceSmk((int)(carX[car] + carDirX[car] * smokeOffset + bendX), (int)(carY[car] + bendY), (int)(carZ[car] + carDirZ[car] * smokeOffset), carForce[car], carSpeed[car] >> 1);
                }
            }
            int headingStep;
            // Half of the heading is removed per frame, at most 35 degrees; larger spins also puff
            // smoke.
            if(GraphicsManager.abs(headingStep = carHeading[car] >> 1) > 35)
            {
                headingStep = 35 * GraphicsManager.sign(headingStep);
                PlaceSmk(carX[car], carY[car], carZ[car], carForce[car], carSpeed[car] >> 1);
            }
            carHeading[car] -= headingStep;
            carRoots[car].setTranslation(carDrawX[car], carDrawY[car], carZ[car]);
            // Yaw combines heading, force and the bend slope, so the car turns with the curve.
            orientGroup(carRoots[car], carHeading[car] + carForce[car] - ((int)bendRootX << 1), 0.0F, 1.0F, 0.0F);
            carRoots[car].postRotate(-bendRootY, 1.0F, 0.0F, 0.0F);
            //setup For shadow
            PositionShadow(car, meshBase);
            // Wheels are shown only while the car is less than 250 behind the player; farther back
            // they are hidden.
            if(carZ[car] < quarterSegment)
            {
                scene.meshes[meshBase + 1].setRenderingEnable(true);
                scene.meshes[meshBase + 2].setRenderingEnable(true);
                scene.meshes[meshBase + 3].setRenderingEnable(true);
                scene.meshes[meshBase + 4].setRenderingEnable(true);
                // Wheel spin and steer are updated only within 1000 of the camera and below level
                // 3.
                if(camDistanceSq[car] < distanceUnitSquared && detailLevel < 3)
                {
                    scene.meshes[meshBase + 1].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                    scene.meshes[meshBase + 2].setOrientation(180F, 0.0F, 1.0F, 0.0F);
                    scene.meshes[meshBase + 3].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                    scene.meshes[meshBase + 4].setOrientation(180F, 0.0F, 1.0F, 0.0F);
                    if(wheelAngle[car] != 0)
                    {
                        scene.meshes[meshBase + 1].postRotate(-wheelAngle[car], 1.0F, 0.0F, 0.0F);
                        scene.meshes[meshBase + 2].postRotate(wheelAngle[car], 1.0F, 0.0F, 0.0F);
                        scene.meshes[meshBase + 3].postRotate(-wheelAngle[car], 1.0F, 0.0F, 0.0F);
                        scene.meshes[meshBase + 4].postRotate(wheelAngle[car], 1.0F, 0.0F, 0.0F);
                    }
                    if(carSteer[car] != 0)
                    {
                        // Meshes +3 and +4 sit at negative Z, the side of the ground light at
                        // -320, and turn with carSteer minus carSteerLag about an axis tilted by
                        // the wheel spin.
                        scene.meshes[meshBase + 3].postRotate(carSteer[car] - carSteerLag[car], 0.0F, (float)Math.cos(wheelAngle[car] * 0.017444445F), (float)Math.sin(wheelAngle[car] * 0.017444445F));
                        scene.meshes[meshBase + 4].postRotate(carSteer[car] - carSteerLag[car], 0.0F, (float)Math.cos(wheelAngle[car] * 0.017444445F), -(float)Math.sin(wheelAngle[car] * 0.017444445F));
                    }
                }
                // Only the followed car repositions its wheels every frame; others keep the
                // LoadCar placement.
                if(car == carIndex)
                    PositionWheels(car, meshBase);
                if(detailLevel < 3 && nightMode && carFlash[car] > 0)
                {
                    carFlash[car]--;
                    // Above 1 the lights blink on when carFlash mod 4 is 2 or 3 and off when it is
                    // 0 or 1. At 1 they end switched on.
                    if(carFlash[car] > 1)
                        if((GraphicsManager.modulo(carFlash[car], 4) > 1))
                        {
                            if(detailLevel < 2)
                                scene.meshes[meshBase + 7].setRenderingEnable(true);
                            scene.meshes[meshBase + 8].setRenderingEnable(true);
                        } else
                        {
                            if(detailLevel < 2)
                                scene.meshes[meshBase + 7].setRenderingEnable(false);
                            scene.meshes[meshBase + 8].setRenderingEnable(false);
                        }
                    else
                    {
                        if(detailLevel < 2)
                            scene.meshes[meshBase + 7].setRenderingEnable(true);
                        scene.meshes[meshBase + 8].setRenderingEnable(true);
                    }
                }
            } 
            else
            {
                scene.meshes[meshBase + 1].setRenderingEnable(false);
                scene.meshes[meshBase + 2].setRenderingEnable(false);
                scene.meshes[meshBase + 3].setRenderingEnable(false);
                scene.meshes[meshBase + 4].setRenderingEnable(false);
            }
            // The chassis is reset and then tilted by half the roll about Z and a quarter of the
            // pitch about X.
            chassisGroups[car].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
            chassisGroups[car].postRotate(carBodyRoll[car] >> 1, 0.0F, 0.0F, 1.0F);
            chassisGroups[car].postRotate(carBodyPitch[car] >> 2, 1.0F, 0.0F, 0.0F);
            
            // lift the car by its air state or by the spin, whichever is higher
            int lift;
            // Uses the larger of the air height and the lift from the flip angle, |sin| * 150, so
            // a car mid-flip clears the road.
            if(carAirState[car] < GraphicsManager.abs(lift = (int)(Math.sin(carSpinAngle[car] * 0.017444445F) * 150D)))
                lift = GraphicsManager.abs((int)(Math.sin(carSpinAngle[car] * 0.017444445F) * 150D));
            else
                lift = carAirState[car];
            
            carGroups[car].setTranslation(0.0F, lift, 0.0F);
            carGroups[car].setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
            // The flip axis leans by the sign of the force, so the car rolls toward the side it
            // turned.
            carGroups[car].postRotate(carSpinAngle[car], 1.0F, 0.0F, 1.0F * GraphicsManager.sign(carForce[car]));
            // The shadow turns half as far as the flip.
            orientGroup(shadowGroups[car], carSpinAngle[car] / 2, 0.0F, 1.0F, 0.0F);
            carRoots[car].setRenderingEnable(true);
        } else
        {
            carRoots[car].setRenderingEnable(false);
        }
    }

    /**
     * Returns the token'th '#'-separated field of settingsText as split by
     * GraphicsManager.getToken.
     */
    public final String getSettingField(int token)
    {
        return GraphicsManager.getToken(settingsText, token, '#');
    }

    /**
     * Pads settingsText with spaces as needed and overwrites text at offset, leaving the rest in
     * place.
     */
    public final void setSettingField(int offset, String text)
    {
        while(settingsText.length() < offset + text.length())
            settingsText = settingsText + " ";
        settingsText = settingsText.substring(0, offset) + text + settingsText.substring(offset + text.length(), settingsText.length());
    }

    /**
     * Writes seven five-character fields (detail, difficulty, sound, colors, steering,
     * orientation, language) and an end marker, then ten eleven-character score rows "#NAM#000000"
     * from offset 40. loadSettings reads these back as tokens 2 to 8 and tokens 10 + 2 * rank and
     * 11 + 2 * rank.
     */
    public final void saveSettings()
    {
        setSettingField(0, "#" + scene.detailSetting + "  ");
        setSettingField(5, "#" + difficulty + "  ");
        setSettingField(10, "#" + sound.soundMode + "  ");
        setSettingField(15, "#" + unlockedColors + "  ");
        setSettingField(20, "#" + steering + "  ");
        setSettingField(25, "#" + graphicsManager.orientation + "   ");
        setSettingField(30, "#" + langIndex + "   ");
        setSettingField(35, "#F");
        String text = null;
        for(int rank = 0; rank < 10; rank++)
        {
            text = (scoreNames[rank] + "    ").substring(0, 3);
            setSettingField(40 + rank * 11, "#" + text);
            // Scores are zero-padded to six digits: 1200 becomes "001200".
            text = "000000" + entryScores[rank];
            setSettingField(40 + 4 + rank * 11, "#" + text.substring(text.length() - 6, text.length()));
        }

        //save settings to the record store
        syncSettings(true);
    }

    /**
     * Builds the default settings string: detail 1 on screens 208 wide or less and 3 otherwise,
     * difficulty 2, sound 50, colors 2, steering 3, orientation 0, language 0. It appends ten
     * random names with descending scores.
     */
    public final void writeDefaultSettings()
    {
        //default values
        defaultSettingsText = graphicsManager.canvasWidth <= 208 ? "#1   #2   #50  #2   #3   #0   #0   #F   " : "#3   #2   #50  #2   #3   #0   #0   #F   ";
        //generate best list
        for(int rank = 0; rank < 10; rank++)
        {
            String name = randomPlayerName();
            // Rank 0 gets 1000 + 200000 / 10 = 21000 and rank 9 gets 3000, falling by 2000 per
            // rank.
            int score = (1000 + (20000 * (10 - rank)) / 10);
            String digits = "000000" + score;
            digits = digits.substring(digits.length() - 6, digits.length());
            defaultSettingsText += "#" + name + "#" + digits;
        }
        System.out.println("DefaultSettings:" + defaultSettingsText);
    }

    /**
     * Reads the settings record, or the defaults, and parses each field with parseIntSafe.
     * Language 0 from the defaults makes MainLoop open the language menu.
     */
    public final void loadSettings()
    {
        syncSettings(false);
        System.out.println("Load CurrSettings:" + settingsText);
        scene.detailSetting = GraphicsManager.parseIntSafe(getSettingField(2).trim());
        difficulty = GraphicsManager.parseIntSafe(getSettingField(3).trim());
        sound.soundMode = GraphicsManager.parseIntSafe(getSettingField(4).trim());
        unlockedColors = GraphicsManager.parseIntSafe(getSettingField(5).trim());
        steering = GraphicsManager.parseIntSafe(getSettingField(6).trim());
        graphicsManager.orientation = GraphicsManager.parseIntSafe(getSettingField(7).trim());
        langIndex = GraphicsManager.parseIntSafe(getSettingField(8).trim());
        // Orientation outside 0..1 falls back to 0, and steering outside 1..5 falls back to 2.
        if(graphicsManager.orientation < 0)
            graphicsManager.orientation = 0;
        if(graphicsManager.orientation > 1)
            graphicsManager.orientation = 0;
        if(steering < 1)
            steering = 2;
        if(steering > 5)
            steering = 2;
        // Names and scores come in token pairs starting at 10, matching the rows saveSettings
        // writes from offset 40.
        for(int rank = 0; rank < 10; rank++)
        {
            scoreNames[rank] = getSettingField(10 + rank * 2 + 0).trim();
            entryScores[rank] = GraphicsManager.parseIntSafe(getSettingField(10 + rank * 2 + 1).trim());
        }
    }

    /**
     * Saving deletes and recreates the "settings" store with settingsText as its only record.
     * Loading reads record 1 and replaces settingsText with it or the defaults.
     */
    public final void syncSettings(boolean save)
    {
        String stored = "";
        if(save)
            graphicsManager.deleteRecordStore("settings");
        // Opened after the delete on save, so the record added below becomes the store's first
        // record.
        graphicsManager.openRecordStore("settings");
        if(save)
            graphicsManager.addRecord(settingsText);
        else
            stored = graphicsManager.getRecord(1);
        graphicsManager.closeRecordStore();
        settingsText = stored != "null" ? stored : defaultSettingsText;
    }

    /**
     * Retries full-screen mode ten times, 100 ms apart, then builds the helpers in dependency
     * order: graphics first, then input, sound and scene, which take the canvas or the graphics
     * manager.
     */
    public void InitApplication()
    { 
        for(int attempt = 0; attempt < 10; attempt++)
        {
            canvas.setFullScreenMode(true);
            Thread.yield();
            try
            {
                Thread.sleep(100L);
            }
            catch(InterruptedException interruptedexception) { }
        }

        graphicsManager = new GraphicsManager(canvas);
        input = new MultiTapInput(canvas);
        // The canvas forwards key events to this input object, which the menus and cars poll.
        canvas.keyInput = input;
        // The orientation is copied once here; later changes to graphicsManager.orientation do not reach
        // input.mode.
        input.mode = graphicsManager.orientation;
        sound = new SoundPlayer(graphicsManager);
        scene = new SceneRenderer(graphicsManager);
        scene.graphics = graphicsManager.graphics;
        // Links the scene back into the graphics manager, which then holds it as its effect
        // renderer.
        graphicsManager.effectRenderer = scene;
    }

   /**
    * Places the time, place and score panels and anchors the gauge at the bottom-right corner.
    * Narrow screens shift the gauge past the edge.
    */
   public final void updateLayout() {
      this.placePanelX=this.graphicsManager.centerX-16;
      this.placePanelY=20;
      this.scorePanelX=this.graphicsManager.canvasWidth-65;
      this.scorePanelY=20;
      this.gaugeX=this.graphicsManager.canvasWidth;
      this.gaugeY=this.graphicsManager.canvasHeight;
      this.timePanelX=10;
      this.timePanelY=20;

      // gaugeX holds the canvas width only as the breakpoint test. A width of 176 gives 236 and
      // 240 gives 248, while 260 and wider keep the width itself.
      if(this.gaugeX < 180) {
         this.gaugeX        = this.graphicsManager.canvasWidth + 60;
         this.gaugeY            = this.graphicsManager.canvasHeight;
         this.scorePanelX          = this.graphicsManager.canvasWidth - 65;
         this.scorePanelY      = 20;
      }
      else if(this.gaugeX < 260) {
         this.gaugeX        = this.graphicsManager.canvasWidth + 8;
         this.gaugeY            = this.graphicsManager.canvasHeight;
         this.scorePanelX          = this.graphicsManager.canvasWidth - 65;
         this.scorePanelY      = 20;
      }
   }


   /**
    * Rebuilds fog for the current mode; only levels below 2 get fog. Fog and night dim the light
    * to 4 and fog from a fifth to four fifths of the far plane. Day uses light 8 and fog from 7500
    * to 8500 with the default distances.
    */
   public final void updateFog() {
      // Clearing fog first means levels 2 and 3 pass null fog to every appearance set afterwards.
      this.scene.fog=null;
      if(detailLevel < 2) {
         this.scene.setFog(fogColor);
      }
      if(fogMode) {
         this.scene.light.setIntensity(4.0f);
         if(detailLevel < 2) {
            this.scene.fog.setLinear(this.scene.farPlane / 5.0f, this.scene.farPlane - this.scene.farPlane / 5.0f);
         }
      } else if(nightMode) {
         this.scene.light.setIntensity(4.0f);
         if(detailLevel < 2) {
            this.scene.fog.setLinear(this.scene.farPlane / 5.0f, this.scene.farPlane - this.scene.farPlane / 5.0f);
         }
      } else {
         this.scene.light.setIntensity(8.0f);
         if(detailLevel < 2) {
            this.scene.fog.setLinear(distanceUnit * 8 - halfSegment, distanceUnit * 9 - halfSegment);
         }
      }
   }

   // Picks the stage setup at random (seed != 0) or from the fixed stage table (seed == 0)
   public final void chooseStage(int seed){
      // On the random path, each field is redrawn until it differs from the previous stage's
      // value.
      int pick,previous;
      if(seed!=0){
         // Seeds with 100 * (stageIndex + seed), so the same seed and stage give the same picks.
         this.graphicsManager.random.setSeed(100*(stageIndex+seed));
         lateralLimit=5000;angleStep=45;
         previous=this.asfIndex;while(previous==this.asfIndex){this.asfIndex=this.graphicsManager.randomInt(7);}
         previous=this.backdropIndex;while(previous==this.backdropIndex){this.backdropIndex=this.graphicsManager.randomInt(11);}
         // sideImageA starts at 1, an excluded value, so the loop below always draws.
         previous=this.sideImageA;this.sideImageA=1;
         // sideImageA avoids 1, 12, 14 and its previous value, and takes 7 only with road texture
         // 3.
         while(this.sideImageA==1||this.sideImageA==12||this.sideImageA==14||previous==this.sideImageA
               ||(this.asfIndex!=3&&this.sideImageA==7)){
            this.sideImageA=this.graphicsManager.randomInt(18);
         }
         previous=this.sideImageB;this.sideImageB=7;
         // sideImageB avoids 7, 0, 16, 17 and its previous value.
         while(this.sideImageB==7||this.sideImageB==0||this.sideImageB==16||this.sideImageB==17||previous==this.sideImageB){
            this.sideImageB=this.graphicsManager.randomInt(18);
         }
         previous=this.cityIndex;while(previous==this.cityIndex){this.cityIndex=this.graphicsManager.randomInt(11);}
         nightMode=false;
         fogMode=false;
         // nightMode and fogMode are never both set on this path. The second draw happens only when
         // the first is not above 7.
         if(this.graphicsManager.randomInt(10) > 7){nightMode=true;}else{pick=this.graphicsManager.randomInt(10);if(pick > 7){fogMode=true;}}
      }
      else{
         // The seed is set on both paths, so later random draws repeat for the same stageIndex.
         // Only picks 1 to 15 match a table row; any other pick keeps the previous stage values.
         this.graphicsManager.random.setSeed(100*stageIndex);pick=GraphicsManager.modulo(stageIndex,15)+1;lateralLimit=5000;angleStep=45;
         if(pick==1){this.asfIndex=0;this.backdropIndex=0;this.sideImageA=0;this.sideImageB=1;this.cityIndex=0;nightMode=false;fogMode=false;}
         if(pick==2){this.asfIndex=1;this.backdropIndex=1;this.sideImageA=2;this.sideImageB=3;this.cityIndex=1;nightMode=false;fogMode=false;}
         if(pick==3){this.asfIndex=2;this.backdropIndex=2;this.sideImageA=5;this.sideImageB=4;this.cityIndex=2;nightMode=false;fogMode=false;}
         if(pick==4){this.asfIndex=3;this.backdropIndex=3;this.sideImageA=7;this.sideImageB=6;this.cityIndex=3;nightMode=false;fogMode=false;}
         if(pick==5){this.asfIndex=4;this.backdropIndex=4;this.sideImageA=9;this.sideImageB=8;this.cityIndex=4;nightMode=false;fogMode=false;}
         if(pick==6){this.asfIndex=2;this.backdropIndex=8;this.sideImageA=11;this.sideImageB=13;this.cityIndex=5;nightMode=false;fogMode=true;}
         if(pick==7){this.asfIndex=5;this.backdropIndex=6;this.sideImageA=13;this.sideImageB=12;this.cityIndex=6;nightMode=false;fogMode=false;}
         if(pick==8){this.asfIndex=6;this.backdropIndex=7;this.sideImageA=15;this.sideImageB=14;this.cityIndex=7;nightMode=false;fogMode=false;}
         if(pick==9){this.asfIndex=4;this.backdropIndex=8;this.sideImageA=17;this.sideImageB=2;this.cityIndex=1;nightMode=false;fogMode=false;}
         if(pick==10){this.asfIndex=4;this.backdropIndex=5;this.sideImageA=3;this.sideImageB=11;this.cityIndex=5;nightMode=false;fogMode=false;}
         if(pick==11){this.asfIndex=2;this.backdropIndex=8;this.sideImageA=16;this.sideImageB=3;this.cityIndex=1;nightMode=false;fogMode=false;}
         if(pick==12){this.asfIndex=0;this.backdropIndex=6;this.sideImageA=16;this.sideImageB=8;this.cityIndex=4;nightMode=false;fogMode=false;}
         if(pick==13){this.asfIndex=4;this.backdropIndex=9;this.sideImageA=3;this.sideImageB=8;this.cityIndex=9;nightMode=true;fogMode=false;}
         if(pick==14){this.asfIndex=1;this.backdropIndex=7;this.sideImageA=10;this.sideImageB=4;this.cityIndex=9;nightMode=false;fogMode=false;}
         if(pick==15){this.asfIndex=5;this.backdropIndex=10;this.sideImageA=9;this.sideImageB=8;this.cityIndex=10;nightMode=false;fogMode=false;}
      }
      // Some cities override the respawn distance of the recycled roadside object. City 6 sets it
      // to 0 with a 5-degree yaw step.
      if(this.cityIndex==1){lateralLimit=4000;}
      if(this.cityIndex==5){lateralLimit=3500;}
      if(this.cityIndex==6){lateralLimit=0;angleStep=5;}
      if(this.cityIndex==7){lateralLimit=3500;}
      if(this.cityIndex==10){lateralLimit=5550;}
   }

   /**
    * maxSprites is 16 - 4 * detailLevel (12 at level 1). It is capped at 4 on screens wider than
    * 208 and is 0 on short screens with low memory.
    */
   public final void setupCamera(){
      // The visible 3D area starts viewportY pixels down and is viewportHeight = height - viewportY tall, so
      // the aspect ratio uses that height. For example, a 176x208 screen with centerY 104 on level
      // 2 gives viewportY 26, height 182 and far plane 1000*7+500 = 7500. Levels other than 1 to 3
      // keep the previous field of view, heights and distance.
      this.frameTime=100;this.maxSprites=16-detailLevel*4;if(this.graphicsManager.canvasWidth>208 && this.maxSprites>4){this.maxSprites=4;}if(
         (this.graphicsManager.canvasHeight<140 && this.memoryKb < 1024)){this.maxSprites=0;}viewportX=0;this.viewportWidth=this.graphicsManager.canvasWidth;if(detailLevel
         ==1){this.scene.fieldOfView=70.0f;this.camHeight=350;this.viewportY=0;this.camDistance=700;}if(detailLevel==2){this.scene.
         fieldOfView=67.0f;this.camHeight=325;this.viewportY=this.graphicsManager.centerY>>2;this.camDistance=675;}if(detailLevel==3){this.scene
         .fieldOfView=65.0f;this.camHeight=300;this.viewportY=this.graphicsManager.centerY>>1;this.camDistance=450;}this.viewportHeight=this.graphicsManager.canvasHeight-this.viewportY;this
         .scene.nearPlane=250.0f;this.scene.farPlane=distanceUnit*(9-detailLevel)+halfSegment;this.scene.camera.setPerspective(this.scene.fieldOfView,(float)this.
         viewportWidth/this.viewportHeight,this.scene.nearPlane,this.scene.farPlane);
   }

   /**
    * Starts a race: copies the detail setting, sets the camera, time and score, loads the map, and
    * sets the road so the first frame rebuilds it.
    */
   public final void initGame() {
      this.detailLevel=this.scene.detailSetting;
      this.setupCamera();

      // With difficulty 2 the countdown is 12250/45 = 272 frames in demo mode, otherwise
      // 50750/45 = 1127.
      this.timeLeft=(this.demoMode?12250:50750)/(25+this.difficulty*10);

      this.score=0;
      // The score text is refreshed at once so the HUD starts at "000000".
      this.updateScoreText();

      this.gear=1;
      this.gameOver=false;
      this.finishReached = false;
      this.autoSteer=false;
      this.messageTimer=0;

      this.messageY=this.graphicsManager.centerY>>1;

      this.stageIndex=0;
      this.section = 0;

      // The 30-frame countdown holds car 0 while runGameLoop plays the start script.
      this.startCountdown=30;
      // stageIndex was just zeroed, so models is 4 here. unlockedModels only ever grows, and stays
      // below maxModels before growing.
      int models=4+this.stageIndex/2;
      if(models>this.unlockedModels && this.unlockedModels<this.maxModels){
         this.unlockedModels=models;
      }

      // The map load runs between loading steps 1 and 2 of 8.
      UpdateLoading(1, 8, "");
      this.LoadMap();

      // The camera starts at (1000, 1000, 1000) with default distances, and ControlCam moves it
      // from there.
      this.camX = this.distanceUnit;
      this.camY = this.distanceUnit;
      this.camZ = this.distanceUnit;

      this.layersDirty = true;
      this.hill = 0;
      this.curve=0;
      this.targetHill=0;
      this.targetCurve=0;
      // -1 differs from any real bend, so updateTrackGeometry rebuilds on the first frame.
      this.lastHill=-1;
      this.lastCurve=-1;
      this.lastWidening=-1;
      // The road starts and ends with the widening of -678, and roadWidening jumps there at once.
      this.targetWidening=-678;
      this.roadWidening=this.targetWidening;
   }

   /**
    * Loads pal_0N.act for a model and paint into auxPal for recoloring chassis textures.
    */
   public final void loadCarPalette(int model,int paint){
      int paletteSize=32;
      // Car models below 4 use 128 palette entries, and the rest use 32.
      if(model<4){
         paletteSize=128;
      }
      // paint is appended as one digit, so model 3 with paint 2 reads /data/cars/car03/pal_02.act.
      String paletteFile="/data/cars/car0"+model+"/pal_0"+paint+".act";
      this.graphicsManager.loadPalette(paletteFile,this.auxPal,paletteSize);
   }

   /**
    * Fills a car slot with a model and random paint and places it. A model above 0 is used as
    * given; otherwise the draw repeats until no slot 0 to 3 uses it. doLoad loads the palette and
    * passes it to LoadCar.
    */
   public final void spawnCar(int slot,int model,boolean doLoad){
      int newCar=maxModels;
      // With raceSeed 0 the first draw is randomInt(6) + 4. Any other seed draws from
      // randomInt(9), and a model argument above 0 replaces the draw.
      if(this.raceSeed==0){newCar=this.graphicsManager.randomInt(newCar-3)+4;}
      else{newCar=this.graphicsManager.randomInt(newCar);}
      if(model>0){newCar=model;}
      else{
         while(newCar==this.carModel[0] || newCar==this.carModel[1] || newCar==this.carModel[2] || newCar==this.carModel[3]){
            newCar=this.graphicsManager.randomInt(maxModels - 3) + 4;
         }
      }
      this.carModel[slot]=newCar;
      // Drops this slot's five cached recolored chassis images so moveCar builds new ones for the
      // new model.
      for(int i=0;i<5;i++){
         this.graphicsManager.images[100+slot*5+i]=null;
      }
      int paint=this.graphicsManager.randomInt(5);
      if(doLoad){
         this.loadCarPalette(this.carModel[slot],paint);
      }
      this.LoadCar(slot,"/data/cars/car0"+this.carModel[slot],this.carModel[slot],paint,doLoad);
      // InitCar gives the new car its start Z, which callers may overwrite right after.
      this.InitCar(slot);
   }

   /**
    * Runs a race: loads humans, traffic, smoke and icons, places car 0, then loops. Each pass
    * counts down time and the start script, drives all three cars, moves the camera and score, and
    * on draw frames updates humans, cars and road, renders, draws the HUD and checks collisions
    * and keys. Afterwards it restores the camera, frees the cars and road, and asks for a name.
    */
   public final void runGameLoop(){
      boolean exitLoop=false;

      this.InitMask();
      UpdateLoading(2, 8, "");
      this.cameraMode = 1;
      this.camTilt = 0;
      this.carModel[0]=this.chosenModel;
      UpdateLoading(3, 8, "");
      // Humans load only on the first pass and only for models below 4.
      if(firstRun && this.carModel[0] < 4){
         LoadHuman(0, "/data/acc/human/human_0" + this.chosenModel);
         attachHuman(0, 0, true);
         LoadHuman(1, "/data/acc/human/human_02");
         attachHuman(1, 0, false);
      }
      UpdateLoading(4, 8, "");

      int slot=1;
      // Fixed stages use model 9 in slot 1 and model 5 in slot 2. Random races pick models that
      // differ from the player's.
      if(this.raceSeed==0){
         spawnCar(slot,9,this.detailLevel>1);
      }
      else{
         boolean sameAsPlayer;
         int model;
         // The rival is drawn from models 1 to 3, other than the player's model.
         if(rivalActive){do{
            model=this.graphicsManager.randomInt(3)+1;
            sameAsPlayer=model==this.carModel[0];}while(sameAsPlayer);
         }
         else{
            do{
               model=this.graphicsManager.randomInt(9)+1;
               sameAsPlayer=model==this.carModel[0];
            }while(sameAsPlayer);
         }
         spawnCar(slot,model,true);
         // Slot 1 starts two distance units behind at speed 50. The rival branch below replaces
         // that with a lane beside the player at speed 0.
         this.carZ[slot]=distanceUnit*2;
         this.carSpeed[slot]=50;

         // respawnCar places the rival, then the fixed values override it: lane -1, no aggression,
         // level with the player.
         if(rivalActive){
            this.respawnCar(slot);
            this.carAggression[slot]=0.0f;
            this.carZ[slot]=0;
            this.carSpeed[slot]=0;
            this.carTargetLane[slot]=-1.0f;
            // Side -1 gives -425-225 = -650. Subtracting roadWidening, which initGame sets to -678,
            // puts the car at 28.
            this.carTargetX[slot]=(int)(this.carTargetLane[slot]*425.0f-225.0f);
            if(this.carTargetLane[slot] > 0.0f){
               this.carTargetX[slot]+=this.roadWidening;
            }
            else{
               this.carTargetX[slot]-=this.roadWidening;
            }
            this.carX[slot]=this.carTargetX[slot];
            // The rival carries humans 2 and 3 under the same model rule as the player.
            if(this.firstRun && this.carModel[slot] < 4){
               this.LoadHuman(2,"/data/acc/human/human_0" + this.carModel[slot]);
               this.attachHuman(2,1,true);
               this.LoadHuman(3,"/data/acc/human/human_02");
               this.attachHuman(3,1,false);
            }
         }
      }
      // One update places slot 1 before the first frame.
      this.HandleCar(slot,true);

      this.graphicsManager.loadImage(29,"/pics/heart_1.png");
      this.graphicsManager.loadImage(30,"/pics/heart_2.png");
      this.graphicsManager.loadImage(31,"/pics/cross.png");

      UpdateLoading(5, 8, "");

      if(this.raceSeed==0){
         // Slot 2 starts one distance unit behind at speed 50.
         this.spawnCar(2,5,detailLevel > 1);
      }
      else{
         this.spawnCar(2,0,detailLevel > 1);
      }
      this.carZ[2]=distanceUnit;
      this.carSpeed[2]=50;

      this.HandleCar(2,true);
      UpdateLoading(6, 8, "");
      // Smoke is hidden first so no puff from a previous race shows.
      this.HideSmoke();
      if(this.firstRun){
         if(this.detailLevel<2){
            this.LoadSmoke("/data/acc/smoke");
         }
         else{
            this.KillSmoke();
         }
      }
      UpdateLoading(7, 8, "");
      this.initHeart();

      this.checkpointTurns[0]=1;
      this.firstRun=false;
      this.carAngle[0]=0;
      // Car 0 starts 500 left of centre with force -60 for the start script.
      this.carForce[0]=-60;

      this.carX[0]=-500;
      this.carZ[0]=0;

      this.trackX=0;this.trackZ=0;
      this.SetLightCar(0,this.nightMode);
      this.SetFogCar();
      this.scene.meshes[10]
            .setTranslation(this.trackX,0.0f,this.trackZ);
      this.scene.meshes[10]
            .setRenderingEnable(true);
      this.raceRunning=true;
      this.frameTime=100;

      this.graphicsManager.startTimer();

      do{
         // framePhase flips each pass so alternating work splits across frames.
         this.framePhase=1-this.framePhase;
         if(this.messageTimer>0){
            // The message fades by timer / 16 + 1 per pass: 352 becomes 329.
            this.messageTimer=this.messageTimer-((this.messageTimer>>4)+1);}
         if(!this.gameOver && !this.finishReached){
            if(this.timeLeft>0){
               this.timeLeft--;
               // With demoMode the timer refills instead of ending the race.
               if(this.timeLeft<=0){
                  // With cheatActive, running out of time refills the timer instead of ending the
                  // race.
                  if(this.cheatActive){
                     this.timeLeft=50750/(25+this.difficulty*10);
                  }
                  else{
                     this.onGameOver();
                  }
               }
            }
         }
         else{
            // After the race ends the loop keeps running until the message timer falls below 100.
            if(this.messageTimer<100){
               exitLoop=true;
            }
         }
         // startCountdown starts at 30. From 30 to 11, car 0 is held with gear 0 and its speed and
         // angle are zeroed. From 25 to 11 it also gets a scripted force and smoke. From 10 to 1
         // only the mask runs, and normal control resumes at 0.
         if(this.startCountdown==0){
            // Car 0 is CPU-driven only in demo mode.
            this.controlCar(0,this.demoMode);
            this.controlCar(1,true);
            this.controlCar(2,true);
         }
         else{
            if(this.startCountdown>0){
               this.HandleMask();
               if(this.startCountdown>10){
                  // During the countdown car 0 runs the player path, so steering and revs move,
                  // but its speed and angle are zeroed each pass.
                  this.controlCar(0,false);
                  this.gear=0;
                  if(this.startCountdown>10 && this.startCountdown<=25){
                     if(this.rivalActive){
                        // At startCountdown 13 the cosine argument is about pi/3, giving 0.5, so force
                        // is 5+10 = 15 here and 5+20 = 25 below.
                        this.carForce[0]=5+(int)(
                              Math.cos(-((this.startCountdown-13)/3.0f)+1.0466667f)*20.0);
                        // This eases carX a quarter of the way toward -200 each frame. From -500
                        // the first step gives -425. The branch below eases toward 0, giving -375.
                        this.carX[0]-=(this.carX[0]+200)/4;
                     }
                     else{
                        // The non-rival start swings twice as wide, up to 45, and eases X toward
                        // 0.
                        this.carForce[0]=5+(int)(
                              Math.cos(-((this.startCountdown-13)/3.0f)+1.0466667f)*40.0);
                        this.carX[0]-=this.carX[0]/4;
                     }
                     // Smoke is puffed 250 along the car's direction.
                     this.PlaceSmk((int)(this.carX[0]+this.carDirX[0]*250),this.carY[0],
                           (int)(this.carZ[0]+this.carDirZ[0]*250),this.carForce[0],
                           this.carSpeed[0]>>1);
                  }
                  this.carSpeed[0]=0;this.carAngle[0]=0;
               }
               this.startCountdown--;
            }
         }
         // The camera follows car 0 every pass, whether or not a frame is drawn.
         this.ControlCam(0);
         this.handleScore();
         this.handleHeart();
         // bonusTimer cycles in steps of 16 between -112 and 128, and drawHud scrolls the star
         // strip from it.
         this.bonusTimer+=0x10;
         if(this.bonusTimer>0x80){this.bonusTimer-=0x100;}
         this.pulsePhase+=0x19;
         if(this.pulsePhase>0xc8){this.pulsePhase-=0xc8;}
         if(this.detailLevel<2){
            this.ControlSmoke();
         }
         // Simulation, rendering and input run only when drawFrame is set. The countdowns above
         // and the frame limiter run on every pass.
         if(this.graphicsManager.drawFrame){
            // Humans animate only while the race is running, not after gameOver.
            if(!this.gameOver){
               if(this.carModel[0]<4){
                  this.updateHuman(0,0);
                  this.updateHuman(1,0);
               }
               if(this.rivalActive && this.carModel[1]<4){
                  this.updateHuman(2,1);
                  this.updateHuman(3,1);
               }
            }
            if(this.detailLevel<2){
               this.HandleSmoke();
            }
            this.HandleCam();

            // Car 0 takes the CPU path only in demo mode, the same choice controlCar made above.
            this.HandleCar(0,this.demoMode);
            this.HandleCar(1,true);
            this.HandleCar(2,true);
            if(this.carModel[0]<4){
               this.HandleHuman(0);
               this.HandleHuman(1);
            }
            if(this.rivalActive && this.carModel[1]<4){
               this.HandleHuman(2);
               this.HandleHuman(3);
            }

            // crossed is true, so segment crossings advance sections and the stage script.
            this.updateRace(true);
            if(this.musicTimer++ > 100){
               this.musicTimer=0;
               this.startMusic();
            }
            this.renderScene(true,0);
            if(this.gameOver && this.demoMode){this.DrawLogo(1);}
            this.drawHud();
            // The player's collisions are checked first; cars 1 and 2 are checked only when the
            // player touched neither.
            if(!this.checkCollision(0,1) &&
                  !this.checkCollision(0,2)){
               this.checkCollision(1,2);
            }
            // This reads demoMode && (key 5 | primary | secondary). The single | evaluates all
            // three input checks before the race is ended early.
            if((this.demoMode && this.input.matchKey(5, true)
                  | this.input.isPrimaryPressed() | this.input.isSecondaryPressed())){
               // Both soft-key flags are released so the next screen does not read them again.
               this.input.releasePrimary();
               this.input.releaseSecondary();this.onGameOver();
            }
            // Java binds | tighter than &&, so this reads (star key or primary) and not gameOver.
            if((this.input.isKeyDown(Canvas.KEY_STAR) | this.input.isPrimaryPressed() && !this.gameOver)){
               // The pause is handled by UpdateScreen at the end of this frame; inPause false lets
               // it enter.
               this.graphicsManager.paused=true;
               this.inPause = false;
               this.input.releasePrimary();
               this.input.setKeyState(Canvas.KEY_STAR, false);
            }
            if(this.input.isKeyDown(Canvas.KEY_NUM0)){
               this.input.resetAllKeys();
               // Key 0 toggles camera mode 1 with mode 6, which uses near plane 325, and back to mode
               // 1, which restores the per-level near plane.
               if(this.cameraMode==1){
                  // Camera mode 6 gets near plane 325 while active. Switching back restores the
                  // level's near plane: 250, 300 or 350 for levels 1 to 3.
                  this.scene.nearPlane=325.0f;
                  this.cameraMode=6;}
               else{
                  if(this.detailLevel==1){
                     this.scene.nearPlane=250.0f;
                  }
                  if(this.detailLevel==2){
                     this.scene.nearPlane=300.0f;
                  }
                  if(this.detailLevel==3){
                     this.scene.nearPlane=350.0f;
                  }
                  this.cameraMode=1;
               }
               // The far plane is recomputed with the perspective: level 1 gives 1000 * 8 + 500 =
               // 8500.
               this.scene.farPlane=distanceUnit*(9-this.detailLevel)+halfSegment;
               this.scene.camera.setPerspective(this.scene.fieldOfView,(float)this.viewportWidth/this.viewportHeight,this.
                     scene.nearPlane,this.scene.farPlane);
            }
            this.DrawMask();
            // The logo shows during the countdown and throughout a demo race.
            if(this.startCountdown>0||demoMode && !
                  gameOver){this.DrawLogo(1);}
            this.drawPopup(messages[10],-1);
            this.UpdateScreen();Thread.yield()
            ;
         }
         // The limiter runs every pass, so passes without a drawn frame keep the timing steady.
         this.graphicsManager.limitFrameRate(this.frameTime);Thread.yield();
      }
      while(!exitLoop);
      // This restores camera mode 1 and the level near plane, kills cars 0 to 3, and asks for a
      // name only when not in demo mode.
      this.popupProgress=0;this.frameTime=100;this.raceRunning=
            false;this.cameraMode=
            1;if(this.detailLevel==1){this.scene.nearPlane=250.0f;}if(
            this.detailLevel==2){this.scene.nearPlane=300.0f;}if(this.detailLevel==3){this.scene.nearPlane=350.0f;
      }this.scene.farPlane=distanceUnit*(9-this.detailLevel)+halfSegment;this.scene.camera.setPerspective(this.scene.
            fieldOfView,(float)this.viewportWidth/this.viewportHeight,this.scene.nearPlane,this.scene.farPlane);this.KillCar(0
      );this.KillCar(1);this.KillCar(2
      );this.KillCar(3);this.releaseMesh(10);this.releaseMesh(this.
            startLineSlot);if(this.gameOver | this.finishReached){this.scene.meshes[100
            ].setRenderingEnable(false);this.scene.meshes[101
            ].setRenderingEnable(false);if(!this.demoMode){this.enterName();}}this.saveSettings();}

   /**
    * Draws the backdrop band: it fills the sky above the band's bottom with skyColor, then tiles
    * image 10 across the screen, scrolled by camAngle plus backdropScroll.
    */
   public final void drawBackdrop(){
      this.graphicsManager.graphics.setClip(0,0,this.graphicsManager.canvasWidth,this
            .graphicsManager.canvasHeight);
      // Higher camTilt lowers the band by an eighth of it; the extra 10 lowers it further.
      int tileY=this.backdropY-(this.camTilt>>3)+10;
      this.graphicsManager.graphics.setColor(this.skyColor);
      this.graphicsManager.graphics.fillRect(0,0,this.graphicsManager.canvasWidth
            ,tileY+this.graphicsManager.getImageHeight(10));
      // Tiling starts one image width left of the wrapped offset so the left edge is covered.
      int tileX=GraphicsManager.modulo(this.camAngle+this.backdropScroll,this.graphicsManager.getImageWidth(10))-this.graphicsManager.
            getImageWidth(10);
      int width=this.graphicsManager.canvasWidth;
      do{
         if(!(tileX<width)){break;}this.graphicsManager.graphics.drawImage(this.graphicsManager.
               images[10],tileX,tileY,6);tileX+=this.graphicsManager.getImageWidth(10);
      }while(true);
   }

   /**
    * Draws the backdrop when asked, renders the M3G world into the viewport, and releases the
    * target. 208-wide screens also request garbage collection every frame.
    */
   public final void renderScene(boolean background,int hints){if(background){this.drawBackdrop();}
      // The hints are passed to M3G bindTarget unchanged, and 0 requests none.
      this.scene.graphics3D.bindTarget(this.graphicsManager.graphics,true,hints);
      // The viewport is set on every frame so changes from setupCamera apply at once.
      this.scene.graphics3D.setViewport(this.viewportX,this.viewportY,this.viewportWidth,this.viewportHeight);
      this.scene.graphics3D.render(this.scene.world);this.scene.graphics3D.releaseTarget();Thread.yield();if(
         this.graphicsManager.canvasWidth==208){System.gc();}}

   /**
    * Messages show while the timer is above 100 and slide in from the side while it exceeds the
    * screen width.
    */
   public final void showMessage(String msg,int timer){this.messageTimer=timer;this.messageText=msg;}
   /**
    * Game over shows message 11 for a timer of twice the width; onFinish uses four times the width
    * for its own message.
    */
   public final void onGameOver(){showMessage(messages[11],graphicsManager.canvasWidth<<1);gameOver=true;}
   public final void onFinish(){showMessage(messages[54],graphicsManager.canvasWidth<<2);finishReached=true;}

   /**
    * Formats score as the last six digits, zero-padded: 1234 becomes "001234".
    */
   public final void updateScoreText(){scoreText="000000"+score;
      scoreText=scoreText.substring(scoreText.length()-6,scoreText.length());}
   /**
    * timeLeft>>3 is shown as seconds, so 1127 gives 140, shown as "2:20". The text is rebuilt only
    * when the value changes.
    */
   public final void updateTimeText(){this.secondsLeft=this.timeLeft>>3;if(this.lastSecondsShown!=this.secondsLeft){this.lastSecondsShown
         =this.secondsLeft;int minutes=this.secondsLeft/60;int seconds=this.secondsLeft-minutes*60;if(seconds<10){timeText=minutes+":0"+seconds;}else
      {timeText=minutes+":"+seconds;}}
   }

    /**
     * Draws a panel image centered at (x, y), its label right-aligned just right of centre, and
     * its value starting 10 pixels right of centre.
     */
    public final void drawInfoPanel(String label, String value, int x, int y) {
        graphicsManager.selectFont(0);
        graphicsManager.drawImage(21, x, y, 3);
        graphicsManager.drawString(label, x+2, y, 36);
        graphicsManager.drawString(value, x+10, y, 20);
    }

    /**
     * Draws the gauge, gear digit, rev needle, time, score and place panels, then one of: the
     * popup message, the crossroad or navigation display, or the bonus readout with icons. It also
     * draws the rival marker and speed.
     */
    public final void drawHud() {
        graphicsManager.drawImage(20, gaugeX, gaugeY, 40);
        // The clip is one 8 by 10 cell moved up 10 pixels per gear, so only one band of the gear
        // image drawn from gaugeY - 50 shows.
        graphicsManager.graphics.setClip(gaugeX-72, gaugeY-gear*10, 8, 10);

        graphicsManager.drawImage(23, gaugeX-72, gaugeY-50, 20);
        graphicsManager.graphics.setClip(0, 0, graphicsManager.canvasWidth, graphicsManager.canvasHeight);

        graphicsManager.graphics.setColor(255,0,0);
        // For example, carRevs 250 gives 250*0.017444445/25 ≈ 0.174, so the needle angle is
        // about 1.874 radians, with length 24.
        needleAngle=Math.abs(carRevs[carIndex]*0.017444445f/25.0f)+1.7f;
        needleCos=(float)Math.cos(needleAngle);
        needleSin=(float)Math.sin(needleAngle);
        // The needle pivots 28 left and 14 above the gauge corner and is 24 pixels long.
        graphicsManager.graphics.drawLine(gaugeX-28, gaugeY-14, gaugeX-28+(int)(needleCos*24.0f), gaugeY-14+(int)(needleSin*24.0f));
        // The time panel jitters only while timeLeft is strictly between 0 and 100.
        if(timeLeft<100&&timeLeft>0) {
            timeJitterX=graphicsManager.randomInt(6)-3;
            timeJitterY=graphicsManager.randomInt(6)-3;
        }
        else {
            timeJitterX=0;
            timeJitterY=0;
        }
        updateScoreText();
        updateTimeText();
        drawInfoPanel(messages[15], timeText, timeJitterX+timePanelX, timeJitterY+timePanelY);
        int offsetX=0;
        // Screens under 140 wide shift the score panel 20 pixels right.
        if(graphicsManager.canvasWidth<140) {
            offsetX=20;
        }
        drawInfoPanel(messages[16], scoreText, scorePanelX+offsetX, scorePanelY);
        if(rivalActive) {
            int place=1;
            // Negative Z is ahead, so the rival ahead of the player means place 2.
            if(carZ[1]<carZ[0])
                place=2;
            drawInfoPanel(messages[17], ""+place, placePanelX, placePanelY);
        }
        if(messageTimer>100) {
            int shift;
            // shift is how far messageTimer exceeds canvasWidth. Width 176 and timer 300 give
            // 124, moving the box left and the text right by 124, while the outline moves 62.
            if((shift=messageTimer-graphicsManager.canvasWidth)<0)
                shift=0;
            graphicsManager.graphics.setColor(10,10,20);
            graphicsManager.graphics.fillRoundRect(5-shift, messageY-2, graphicsManager.canvasWidth-9, graphicsManager.currentLineHeight+3, 8, 8);
            graphicsManager.graphics.setColor(100,100,130);
            graphicsManager.graphics.fillRoundRect(5-shift, messageY-2, graphicsManager.canvasWidth-9, graphicsManager.halfLineHeight+1, 8, 8);
            graphicsManager.graphics.setColor(130,130,180);
            graphicsManager.graphics.drawRoundRect(5-shift, messageY-2, graphicsManager.canvasWidth-9, graphicsManager.halfLineHeight+1, 8, 8);
            graphicsManager.graphics.setColor(225,225,255);
            graphicsManager.graphics.drawRoundRect(5-(shift>>1), messageY-2, graphicsManager.canvasWidth-9, graphicsManager.currentLineHeight+3, 8, 8);
            graphicsManager.drawString(messageText, graphicsManager.centerX+shift, messageY, 17);
        }
        else if(section<2) {
            // The first two sections show the crossroad with the checkpoint trail.
            PutCrossRoad(graphicsManager.centerX, graphicsManager.centerY>>1);
        }
        else if(section==15&&checkpoints<5) {
            // Section 15 before the fifth checkpoint shows the navigation strip.
            PutNav(graphicsManager.centerX, graphicsManager.currentLineHeight<<1);
        }
        else {
            int textY=graphicsManager.centerY>>1;
            // The bonus label matches bonusKind: 3 slipstream text 20, 1 speed text 18, 2 sliding
            // text 19.
            if(bonusKind==3)
                graphicsManager.drawString(messages[20]+" :"+bonusValue, graphicsManager.centerX, textY, 17);
            else if(bonusKind==1)
                graphicsManager.drawString(messages[18]+" :"+bonusValue, graphicsManager.centerX, textY, 17);
            else if(bonusKind==2)
                graphicsManager.drawString(messages[19]+" :"+bonusValue, graphicsManager.centerX, textY, 17);
            if(bonusKind!=0) {
                // stripX is bonusTimer rounded down to even and wrapped to 0..127. The two copies 128
                // apart inside a 128-wide clip make the strip wrap as it scrolls.
                int stripX=GraphicsManager.modulo(bonusTimer>>1<<1,128),stripY=GraphicsManager.modulo(bonusTimer>>1,8);
                graphicsManager.graphics.setClip(graphicsManager.centerX-64, textY, 128, 32);
                graphicsManager.drawImage(24, graphicsManager.centerX+stripX, textY+stripY, 17);
                graphicsManager.drawImage(24, graphicsManager.centerX+stripX-128, textY+stripY, 17);
                graphicsManager.graphics.setClip(0, 0, graphicsManager.canvasWidth, graphicsManager.canvasHeight);
            }
            // Icons are drawn only in this branch, so a popup, the crossroad or the navigation
            // display hides them.
            putHeart();
        }
        if(rivalActive) {
            // The marker shows while the rival is between 250 and 5000 ahead.
            if(carZ[1]<-quarterSegment&&carZ[1]>-halfSegment*10) {
                // Projects the rival's offset from the camera with a depth of -Z + 2500 and adds
                // camAngle * 5. It is placed 125 above the car and 15 above centre.
                int arrowX=-(int)((camX-carDrawX[1])*2L*graphicsManager.canvasWidth)/(-carZ[1]+2500)+graphicsManager.centerX+camAngle*5,
                        arrowY=(int)((camY-(carDrawY[1]+125))*3L*graphicsManager.canvasHeight)/(-carZ[1]+2500)+graphicsManager.centerY-15;
                graphicsManager.drawString(messages[22], arrowX, arrowY, 3);
            }
        }
        // Speed is shown as the raw carSpeed value of the followed car.
        graphicsManager.drawString("km/h: "+carSpeed[carIndex],5,graphicsManager.canvasHeight-5,36);
    }

    /**
     * Needs trackUvs from buildTrackMesh. Column u goes 100,250,500,centre,500,250,100, and the
     * centre is 997+amount/3, matching the roadWidening widening. After scale 0.001 and bias 0.0005,
     * row 2 with segmentLength 2000 has v = 4.0005.
     */
    public final void rebuildTrackUvs(int amount) {
        int offset;
        trackTexCoords=null;
        // Two components per vertex stored as shorts.
        trackTexCoords=new VertexArray(trackUvs.length / 2,2,2);
        for(int v=0;v<segmentCount;v++) {
            for(int u=0;u<7;u++) {
                offset=(v*7+u)*2;
                if(u==0)
                    trackUvs[offset]=100;
                if(u==1)
                    trackUvs[offset]=250;
                if(u==2)
                    trackUvs[offset]=500;
                if(u==3)
                    trackUvs[offset]=(short)(997+amount/3);
                if(u==4)
                    trackUvs[offset]=500;
                if(u==5)
                    trackUvs[offset]=250;
                if(u==6)
                    trackUvs[offset]=100;
                // v runs along the road: row v gets v * segmentLength before scaling.
                trackUvs[offset+1]=(short)(v*segmentLength);
            }
        }
        trackTexCoords.set(0, trackUvs.length / 2, trackUvs);
        // Scale 0.001 maps 1000 units to one texture repeat. The bias 0.0005 offsets u and v by
        // half a thousandth.
        asfBuffer.setTexCoords(0, trackTexCoords, 0.001f, new float[]{0.0005f, 0.0005f});
    }

    /**
     * Builds a flat road grid, seven columns by segmentCount rows, with upward normals and one
     * triangle strip per row pair. It writes positions and normals into asfBuffer and returns a
     * mesh without an appearance.
     */
    public final Mesh buildTrackMesh() {
        int base, strip;
        trackUvs=null;
        trackPositions=null;
        trackBaseHeights=null;
        // Builds a 7-column by segmentCount-row grid. X runs from -4500 to 4500 in steps of 1500, and
        // Z is v*segmentLength, which must fit in a short: 2000*4 = 8000.
        trackUvs=new short[7*segmentCount*2];
        trackPositions=new short[7*segmentCount*3];
        trackBaseHeights=new short[7*segmentCount*3];
        // Normals are bytes, so 127 is the largest up value.
        trackNormals = new byte[7 *segmentCount*3];
        for(int v=0;v<segmentCount;v++) {
            for(int u=0;u<7;u++) {
                base=(v*7+u)*3;
                trackPositions[base+0]=(short)(u*1500-4500);
                trackPositions[base+1]=0;
                trackPositions[base+2]=(short)(v*segmentLength);
                trackNormals[base+0]=0;
                trackNormals[base+1]=127;
                trackNormals[base+2]=0;
            }
        }
        positionArray=null;
        normalArray=null;
        // Positions use 2-byte components and normals 1-byte components, matching the short and
        // byte arrays.
        positionArray = new VertexArray(trackPositions.length / 3,3,2);
        normalArray = new VertexArray(trackNormals.length / 3,3,1);
        positionArray.set(0, trackPositions.length / 3, trackPositions);
        asfBuffer.setPositions(positionArray, 1.0f, null);
        normalArray.set(0, trackNormals.length / 3, trackNormals);
        asfBuffer.setNormals(normalArray);
        int index=0;
        int[] stripIndices=new int[130];
        // segmentCount rows give segmentCount - 1 strips.
        for(int i=0;i<segmentCount-1;i++) {
            base=i*7;
            // Each strip zigzags between row i (vertices base..base+6) and row i+1 (base+7..base+13), using 14
            // indices for 12 triangles. The 15th write is overwritten by the next row's first
            // index, which has the same value, base+7. The 130 slots allow segmentCount up to 10.
            stripIndices[index+0]=base+0;

            stripIndices[index+1]=base+7;
            stripIndices[index+2]=base+1;
            stripIndices[index+3]=base+8;
            stripIndices[index+4]=base+2;

            stripIndices[index+5]=base+9;
            stripIndices[index+6]=base+3;
            stripIndices[index+7]=base+10;
            stripIndices[index+8]=base+4;

            stripIndices[index+9]=base+11;
            stripIndices[index+10]=base+5;
            stripIndices[index+11]=base+12;
            stripIndices[index+12]=base+6;
            stripIndices[index+13]=base+13;
            stripIndices[index+14]=base+7;
            index+=14;
        }
        // Each strip reads 14 indices, so the array's 15th value per row is never drawn on its
        // own.
        int[] stripLengths=new int[segmentCount-1];
        for(strip=0;strip<segmentCount-1;strip++)
            stripLengths[strip]=14;
        TriangleStripArray strips=new TriangleStripArray(stripIndices,stripLengths);
        return new Mesh(asfBuffer, strips, null);
    }

    /**
     * Rebuilds the road vertices from the current curve, hill and widening, then rewrites the UVs
     * for the new widening.
     */
    public final void updateTrackGeometry() {
        // Skips the rebuild only when there is no bend and roadWidening is unchanged. The three
        // assignments below record the values this rebuild used.
        if(lastHill==hill&&hill==0&&lastCurve==curve&&curve==0&&lastWidening==roadWidening) return;
        lastHill=hill;
        lastCurve=curve;
        lastWidening=roadWidening;
        int offset=0;
        bendFactorX=curve/50000.0f;
        bendFactorY=hill/50000.0f;
        // z starts at -trackPos so the bend is measured from the camera's row.
        float z=-trackPos;
        short rowZ=0;
        // camTilt is reset on every rebuild, so any tilt lasts only until the next road change.
        camTilt=0;
        for(int i=0;i<segmentCount;i++) {
            float bendRootX=z*bendFactorX;
            float bendRootY=z*bendFactorY;
            bendX=bendRootX*bendRootX*bendRootX;
            bendY=bendRootY*bendRootY*bendRootY;
            // Columns 0-2 move by -roadWidening, column 3 stays put and columns 4-6 move by
            // +roadWidening, so the road widens around its centre. The bend adds (z*curve/50000)^3;
            // for example, curve 70 and z 4000 give 5.6 cubed, about 175 units.
            int columnX=-4500+(int)bendX-roadWidening;
            for(int column=0;column<7;column++) {
                // Columns 3 and 4 each add one more roadWidening, so the gap between columns 2 and
                // 4 carries 2 * roadWidening.
                if(column==3||column==4)
                    columnX+=roadWidening;
                trackPositions[offset+0]=(short)columnX;
                // trackBaseHeights is freshly zeroed in buildTrackMesh, so the height here comes only
                // from bendY.
                trackPositions[offset+1]=(short)(trackBaseHeights[offset+1]+bendY);
                trackPositions[offset+2]=rowZ;
                // Columns are 1500 apart before widening: -4500, -3000, -1500, 0, 1500, 3000 and
                // 4500.
                columnX+=1500;
                offset+=3;
            }
            // Rows are one segmentLength apart in Z, at most 8000 for five rows of 2000.
            rowZ+=(short)segmentLength;
            z+=(short)segmentLength;
        }
        // Writing into positionArray updates the vertices already bound to asfBuffer.
        positionArray.set(0, trackPositions.length / 3, trackPositions);
        lastWidening=roadWidening;
        rebuildTrackUvs(roadWidening);
    }

    /**
     * Pads single digits for file names: 7 gives "07" and 12 gives "12".
     */
    public static String twoDigits(int value) {
        if(value<10) {
            return"0"+value;
        }
        return""+value;
    }

    /**
     * Advances the road each frame. It scrolls the backdrop, eases curve, hill and widening, and
     * moves trackPos by car 0's step. When a segment is crossed and crossed is set, it wraps,
     * advances sections, picks new bends, runs the checkpoint and finish script and staged loads,
     * and shifts roadside cells. Draw frames refresh geometry.
     */
    public final void updateRace(boolean crossed) {
        // The backdrop scrolls by curve times speed / 8000: curve 140 at speed 200 moves it 3.
        backdropScroll+=(targetCurve*carSpeed[carIndex])/8000;
        // Eases curve toward targetCurve: a gap of 140 at speed 100 moves 3 per call. It stops moving
        // once |gap|*speed is below 4000.
        curve+=((targetCurve-curve)*carSpeed[carIndex])/4000;
        hill+=(targetHill-hill)*carSpeed[carIndex]/4000;
        trackPos+=carStepZ[0];
        // The widening step is capped at 25 a call, and the car moves by half of it on its side of
        // the centre so it keeps its place in the lane.
        int shift=(targetWidening-roadWidening)*carSpeed[carIndex]/4000;
        if(GraphicsManager.abs(shift)>25) {
            shift=25*GraphicsManager.sign(shift);
        }
        roadWidening+=shift;
        if(carX[carIndex]>0)
            carX[carIndex]=carX[carIndex]+(shift>>1);
        else
            carX[carIndex]=carX[carIndex]-(shift>>1);
        // Subtracting segmentLength wraps the camera back one row so the mesh can be reused. sectionProgress gains
        // segmentLength/distanceUnit (2 by default), so a new section starts on the 7th crossing; if
        // segmentLength were below distanceUnit, it would gain 0.
        if(trackPos>segmentLength&&crossed) {
            layersDirty=true;
            trackPos-=segmentLength;
            sectionProgress+=(segmentLength/distanceUnit);
            // A section ends after its seventh crossing and picks a new hill.
            if(sectionProgress>12) {
                int oldHill;
                // Repeats until the new bend differs from the last one. Values are multiples of
                // 30; the targetCurve loop below does the same with multiples of 70.
                for(oldHill=targetHill;oldHill==targetHill;)
                    targetHill=(graphicsManager.randomInt(5)-2)*30;
                int oldCurve=targetCurve;
                boolean endRoad=false;
                // From the fifth pass on, section 14 and later gives a straight road. At 15 mesh
                // startLineSlot appears 14 track lengths ahead, and at 16 the race ends.
                if(checkpoints>=5) {
                    // From section 14 on, after five checkpoints, the road straightens at the
                    // default widening.
                    if(section>13) {
                        targetWidening=-678;
                        targetCurve=0;
                        endRoad=true;
                    }
                    // The finish plane is placed 14 units ahead and autoSteer takes over.
                    if(section==15) {
                        int index=startLineSlot;
                        slotX[index]=0;
                        slotY[index]=300;
                        slotZ[index]=(-distanceUnit*14);
                        scene.meshes[index].setRenderingEnable(true);
                        autoSteer=true;
                    }
                    // At section 16 the car brakes by a third, the camera swings into mode 2, and
                    // the finish message shows.
                    if(section==16) {
                        camAngle=carAngle[0];
                        carSpeed[0]-=(carSpeed[0]/3);
                        cameraMode=2;
                        camTargetDist=700;
                        onFinish();
                        carHeading[0]=360;
                    }
                }
                if(!endRoad) {
                    // Sections 0 to 2 and 14 are straight at the default widening.
                    if(section==14||section<3) {
                        targetWidening=-678;
                        targetCurve=0;
                    } 
                    else if(section==15&&checkpoints<5) {
                        // Section 15 before the fifth checkpoint opens the road to a 2000
                        // widening, splitting it for the left or right choice.
                        targetWidening=2000;
                        targetCurve=0;
                    } else {
                        while(oldCurve==targetCurve)
                            targetCurve=(graphicsManager.randomInt(5)-2)*70;
                        int lane;
                        // One draw in eight picks a lane from 1 up; otherwise lanes are drawn from
                        // -3 up.
                        if(graphicsManager.randomInt(8)==0) {
                            lane=graphicsManager.randomInt(4)+1;
                        } 
                        else {
                            lane=graphicsManager.randomInt(5)-3;
                        }
                        // Lane -3 gives a widening of -680 and lane 1 gives 240.
                        targetWidening=lane*230+10;
                    }
                    // For example, checkpoints 2 and difficulty 2 add 600*36/45 = 480 to timeLeft.
                    if(section>15&&checkpoints<5) {
                        timeLeft+=600*(40-checkpoints*2)/(25+difficulty*10);
                        stageChanging=true;
                    }
                }
                // The section counter restarts at each section.
                sectionProgress=0;
                section++;                
            }           
            // The stage change is spread over successive segment crossings, one loadStep step
            // each. Step 0 sets up, 1 and 2 load side images, 3 loads the road texture and 10
            // spawns a car. Above 20, loadStep goes to -1, and the increment returns it to 0.
            if(stageChanging) {
                // Step 0 makes all decisions: picks the protected car, counts the checkpoint,
                // records the side taken, picks the next stage, and reloads backdrop, fog and car
                // lights.
                if(loadStep == 0) {                    
                    // The rival race always protects car 2; other races pick car 1 or 2 at random.
                    protectedCar = ((graphicsManager.randomInt(2) + 1));
                    if(rivalActive)
                        protectedCar = 2;
                    checkpoints++;
                    // Each checkpoint unlocks one more color, up to the number of checkpoints
                    // passed.
                    if(unlockedColors < checkpoints)
                        unlockedColors = checkpoints;
                    // A player right of centre is recorded as turn +1, left as -1.
                    if(carX[0] > 0) {
                        checkpointTurns[checkpoints - 1] = 1;
                        // stageIndex tracks how many of the passes so far went left. After pass k
                        // it lies between k(k+1)/2 and k(k+1)/2+k. A right pass keeps the left
                        // count and a left pass adds one, so R,L,L,R runs 0,1,4,8,12. After four
                        // passes, stageIndex-10 is the number of lefts, and 10 to 14 never
                        // change.
                        if(stageIndex == 0)
                            stageIndex = 1;
                        else if(stageIndex == 1)
                            stageIndex = 3;
                        else if(stageIndex == 2)
                            stageIndex = 4;
                        else if(stageIndex == 3)
                            stageIndex = 6;
                        else if(stageIndex == 4)
                            stageIndex = 7;
                        else if(stageIndex == 5)
                            stageIndex = 8;
                        else if(stageIndex == 6)
                            stageIndex = 10;
                        else if(stageIndex == 7)
                            stageIndex = 11;
                        else if(stageIndex == 8)
                            stageIndex = 12;
                        else if(stageIndex == 9)
                            stageIndex = 13;
                        else if(stageIndex == 10)
                            stageIndex = 10;
                        else if(stageIndex == 11)
                            stageIndex = 11;
                        else if(stageIndex == 12)
                            stageIndex = 12;
                        else if(stageIndex == 13)
                            stageIndex = 13;
                        else if(stageIndex == 14)
                            stageIndex = 14;
                    } else {
                        checkpointTurns[checkpoints - 1] = -1;
                        if(stageIndex == 0)
                            stageIndex = 2;
                        else if(stageIndex == 1)
                            stageIndex = 4;
                        else if(stageIndex == 2)
                            stageIndex = 5;
                        else if(stageIndex == 3)
                            stageIndex = 7;
                        else if(stageIndex == 4)
                            stageIndex = 8;
                        else if(stageIndex == 5)
                            stageIndex = 9;
                        else if(stageIndex == 6)
                            stageIndex = 11;
                        else if(stageIndex == 7)
                            stageIndex = 12;
                        else if(stageIndex == 8)
                            stageIndex = 13;
                        else if(stageIndex == 9)
                            stageIndex = 14;
                        else if(stageIndex == 10)
                            stageIndex = 10;
                        else if(stageIndex == 11)
                            stageIndex = 11;
                        else if(stageIndex == 12)
                            stageIndex = 12;
                        else if(stageIndex == 13)
                            stageIndex = 13;
                        else if(stageIndex == 14)
                            stageIndex = 14;
                    }
                    // The old sprite images are dropped so steps 1 and 2 load the new stage's
                    // pair.
                    graphicsManager.images[90] = null;
                    graphicsManager.images[91] = null;
                    // chooseStage runs after stageIndex moves, so the new stage reflects the route
                    // taken.
                    chooseStage(raceSeed);
                    showMessage(messages[55]+" "+checkpoints, graphicsManager.canvasWidth<<1);
                    LoadBack();
                    updateFog();
                    SetLightCar(0, nightMode);
                    SetLightCar(1, nightMode);
                    SetLightCar(2, nightMode);
                    SetFogCar();
                } else if(loadStep == 1) {
                    graphicsManager.loadImage(90,"/data/sideobjs/side_"+twoDigits(sideImageA)+".png");
                } else if(loadStep == 2) {
                    graphicsManager.loadImage(91,"/data/sideobjs/side_"+twoDigits(sideImageB)+".png");
                } else if(loadStep == 3) {
                    scene.loadTexture(10, "/data/asf/asf_"+twoDigits(asfIndex)+".png", null, false, false);
                    // Fog is reattached because the new road texture replaces the appearance's
                    // texture.
                    scene.appearances[10].setFog(scene.fog);
                } else if(loadStep == 10) {
                    // The protected car is respawned with a new model, then released for
                    // recycling.
                    spawnCar(protectedCar, 0, detailLevel > 1);
                    protectedCar = -1;
                } else if(loadStep > 20) {
                    loadStep = -1;
                    section = 0;
                    stageChanging = false;
                }
                loadStep++;
                // Restarts the frame timer so a slow load step does not force frame skipping.
                graphicsManager.startTimer();
            }
            // Roadside cells shift on every crossing while the stage changes and while it does
            // not.
            updateSideObjects();
        }
        // Geometry, side objects and mesh 10 are refreshed only when drawFrame is set. Mesh 10
        // stays 500 ahead of the wrapped camera position.
        if(graphicsManager.drawFrame) {
            // Geometry rebuilds, sprite placement and the road translation run only on drawn
            // frames.
            updateTrackGeometry();
            HandleSideObjects();
            // The road mesh sits 500 ahead of trackPos, so it follows the camera within each row.
            scene.meshes[10].setTranslation(trackX,0.0f,trackPos+500.0f);
        }
    }

    /**
     * Runs once per segment crossing. It frees the nearest cell on each side, reloading its
     * texture when a stage change has new images, and shifts both rows one column nearer. It then
     * fills the far column with a free sprite from group 1 or 2, or leaves it empty.
     */
    public final void updateSideObjects() {
        int side;
        // A cell sum of 0 means empty. Otherwise the sum indexes scene.meshes and slotUsed, so it
        // must stay below 200.
        if((side=cellSlot[0][0]+cellBase[0][0])>0) {
            // Freed sprites pick up the new stage's images as they leave view, so old and new
            // sprites mix during a change.
            if(stageChanging && graphicsManager.images[90] != null) {
                reloadAccessory(side);
            }
            if(scene.meshes[side] != null)
                scene.meshes[side].setRenderingEnable(false);
            slotUsed[side]=0;
        }
        if((side=cellSlot[1][0]+cellBase[1][0])>0) {
            if(stageChanging && graphicsManager.images[91] != null) {
                reloadAccessory(side);
            }
            if(scene.meshes[side] != null)
                scene.meshes[side].setRenderingEnable(false);
            slotUsed[side]=0;
        }
        // Reads index i+1 up to segmentCount, so segmentCount must stay at most 10 for the 11-wide cell
        // arrays.
        for(int i=0;i<segmentCount;i++) {
            cellSlot[0][i]=cellSlot[0][i+1];
            cellBase[0][i]=cellBase[0][i+1];
            cellSlot[1][i]=cellSlot[1][i+1];
            cellBase[1][i]=cellBase[1][i+1];
        }
        // Each side picks group 1 or group 2 at random.
        int typeA=graphicsManager.randomInt(2)+1;
        int slotA;
        // A new sprite needs randomInt(5) + 1 above detailLevel, so higher levels leave more cells
        // empty.
        if((slotA=findFreeSlot(typeA))>=0&&(graphicsManager.randomInt(5)+1)>detailLevel) {
            cellSlot[0][segmentCount-1]=slotA;
            cellBase[0][segmentCount-1]=groupBase[typeA];
            int mesh=cellSlot[0][segmentCount-1]+cellBase[0][segmentCount-1];
            slotUsed[mesh]=1;
            if(scene.meshes[mesh] != null)
                scene.meshes[mesh].setRenderingEnable(true);
        } else {
            cellSlot[0][segmentCount-1]=0;
            cellBase[0][segmentCount-1]=0;
        }
        int typeB=graphicsManager.randomInt(2)+1;
        int slotB;
        if((slotB=findFreeSlot(typeB))>=0&&(graphicsManager.randomInt(5)+1)>detailLevel) {
            cellSlot[1][segmentCount-1]=slotB;
            cellBase[1][segmentCount-1]=groupBase[typeB];
            int mesh=cellSlot[1][segmentCount-1]+cellBase[1][segmentCount-1];
            slotUsed[mesh]=1;
            if(scene.meshes[mesh] != null)
                scene.meshes[mesh].setRenderingEnable(true);
        } else {
            cellSlot[1][segmentCount-1]=0;
            cellBase[1][segmentCount-1]=0;
        }
    }

    // Returns a free mesh index within the group, or -1 when all are used.
    public final int findFreeSlot(int group) {
        // The cursor wraps within the group and moves at most groupSizes + 1 times, so every slot
        // is checked. It stays on the free slot, so the next search starts there. The result is
        // relative to groupBase, and -1 means the group is full.
        for (int tries = 0; slotUsed[groupCursor[group] + groupBase[group]] != 0 && tries < groupSizes[group] + 1; tries++) {
            // Each step moves the cursor one place and wraps it to 0 at the group size.
            groupCursor[group]++;
            if (groupCursor[group] >= groupSizes[group]) {
                groupCursor[group] = 0;
            }
        }
        if (slotUsed[groupCursor[group] + groupBase[group]] == 0) {
            return groupCursor[group];
        }
        return -1;
    }

    /**
     * Reloads one roadside object after a stage change, using its type from accessoryType through
     * slotToObject.
     */
    public final void reloadAccessory(int mesh) {
        System.out.println("ReloadAcc:" + mesh);
        int accIndex = slotToObject[mesh];
        // Types 1 and 2 only swap the texture. Type 3 reloads the city side model, and only below
        // detailLevel 2. Fog is reassigned for every type at the end.
        if (accessoryType[accIndex] == 1) {
            // Sprites reuse the images cached in slots 90 and 91, which updateRace loads in steps
            // 1 and 2.
            scene.loadTextureFromCache(mesh, 90, true, false);
        } else if (accessoryType[accIndex] == 2) {
            scene.loadTextureFromCache(mesh, 91, true, false);
        } else if (accessoryType[accIndex] == 3 && detailLevel < 2) {
            String texturePath = "/data/city" + twoDigits(cityIndex) + "/side_64X64.png";
            String modelPath = "/data/city" + twoDigits(cityIndex) + "/side.m3g";
            int group = accessoryType[accIndex];
            scene.blendMode = 68;
            // The city model is detached before loadModel fills the slot again.
            if (scene.meshes[mesh] != null) {
                scene.world.removeChild(scene.meshes[mesh]);
                scene.meshes[mesh] = null;
            }
            scene.loadModel(mesh, groupBase[group], groupBase[group], modelPath, texturePath, true, false, false, null, scene.fog);
            scene.meshes[mesh].setScale(scaleX[accIndex], scaleY[accIndex], scaleZ[accIndex]);
            scene.meshes[mesh].setTranslation(0.0F, 0.0F, 0.0F);
            scene.polygonModes[mesh].setPerspectiveCorrectionEnable(false);
            scene.meshes[mesh].setRenderingEnable(true);
            scene.appearances[mesh].setLayer(9);
            scene.appearances[mesh].setFog(scene.fog);
            scene.meshes[mesh].setAppearance(0, scene.appearances[mesh]);
            scene.world.addChild(scene.meshes[mesh]);
        }
        scene.appearances[mesh].setFog(scene.fog);
    }

    /**
     * Places each row's roadside sprites beside road columns 2 (left) and 4 (right). It hides
     * sprites already behind the camera and turns them to face it. It then moves the recycled city
     * object and the start plane with the player.
     */
    public final void HandleSideObjects() {
        for (int seg = 0; seg < segmentCount; seg++) {
            // Left side of the road.
            int leftPoint = (seg * 7 + 2) * 3;
            int leftMesh;
            if ((leftMesh = cellSlot[0][seg] + cellBase[0][seg]) > 0) {
                System.out.println("HandleSideObjects:for 1: if 1");
                float depth;
                // depth is how far the camera is past the row, so a positive value means the row
                // is behind and its sprite is hidden.
                if ((depth = trackPos - trackPositions[leftPoint + 2]) > 0.0F) {
                    if (scene.meshes[leftMesh] != null) {
                        scene.meshes[leftMesh].setRenderingEnable(false);
                    }
                } else {
                    if (layersDirty && scene.meshes[leftMesh] != null) {
                        // Nearer rows get higher layers, 14 for row 0 down to 5 for row 9, so they
                        // draw over farther ones.
                        scene.appearances[leftMesh].setLayer(14 - seg);
                    }
                    if (scene.meshes[leftMesh] != null) {
                        // The sprite stands roadHalfWidth outside the column, raised by its group
                        // height.
                        scene.meshes[leftMesh].setTranslation(-trackPositions[leftPoint + 0] + roadHalfWidth, trackPositions[leftPoint + 1] + slotHeights[leftMesh], depth);
                        scene.meshes[leftMesh].setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
                        scene.meshes[leftMesh].postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                    }
                }
            }
            // Right side of the road.
            int rightPoint = (seg * 7 + 4) * 3;
            int rightMesh;
            if ((rightMesh = cellSlot[1][seg] + cellBase[1][seg]) > 0) {
                float depth;
                if ((depth = trackPos - trackPositions[rightPoint + 2]) > 0.0F) {
                    if (scene.meshes[rightMesh] != null) {
                        scene.meshes[rightMesh].setRenderingEnable(false);
                    }
                } else {
                    if (layersDirty && scene.meshes[rightMesh] != null) {
                        scene.appearances[rightMesh].setLayer(14 - seg);
                    }
                    if (scene.meshes[rightMesh] != null) {
                        scene.meshes[rightMesh].setTranslation(-trackPositions[rightPoint + 0] - roadHalfWidth, trackPositions[rightPoint + 1] + slotHeights[rightMesh], depth);
                        scene.meshes[rightMesh].setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
                        scene.meshes[rightMesh].postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                    }
                }
            }
        }
        if (detailLevel < 2) {
            // Recycled roadside accessory that moves with the player.
            int mesh = groupBase[3];
            // Below level 2, the city object moves toward the camera with the player's step.
            slotZ[mesh] += carStepZ[carIndex];
            if (slotZ[mesh] > 0) {
                // Once behind the camera it respawns 8 units ahead, or 14 in city 6, on the
                // player's side at lateralLimit plus the widening.
                slotZ[mesh] = -distanceUnit * (cityIndex == 6 ? 14 : 8);
                if (stageChanging) {
                    reloadAccessory(mesh);
                }
                if (carX[carIndex] < 0) {
                    slotX[mesh] = -lateralLimit - roadWidening;
                } else {
                    slotX[mesh] = lateralLimit + roadWidening;
                }
                slotAngles[mesh] = angleStep * graphicsManager.randomInt(8);
            }
            int segment;
            // Picks the road row under the object, clamped to the last row.
            if ((segment = (int) ((-slotZ[mesh] + trackPos) / segmentLength)) > segmentCount - 1) {
                segment = segmentCount - 1;
            }
            int point = (segment * 7 + 0) * 3;
            // point + 9 and point + 10 are X and Y of column 3, the road centre in that row.
            scene.meshes[mesh].setTranslation(slotX[mesh] - trackPositions[point + 9], trackPositions[point + 10], slotZ[mesh]);
            // The yaw adds a curve term that grows with distance: Z -8000 with curve 70 adds 17
            // degrees.
            scene.meshes[mesh].setOrientation(slotAngles[mesh] - (slotZ[mesh] * curve >> 15), 0.0F, 1.0F, 0.0F);
        }
        int mesh = groupBase[4];
        // The start plane moves with the player until it is 250 behind the camera, then it is
        // hidden.
        if (slotZ[mesh] <= 250) {
            try {
                slotZ[mesh] += carStepZ[carIndex];
                if (slotZ[mesh] > 250) {
                    scene.meshes[mesh].setRenderingEnable(false);
                }
                int segment;
                if ((segment = (int) ((-slotZ[mesh] + trackPos) / segmentLength)) > segmentCount - 1) {
                    segment = segmentCount - 1;
                }
                int point = (segment * 7 + 0) * 3;
                scene.meshes[mesh]
                        .setTranslation(slotX[mesh] - trackPositions[point + 9], slotY[mesh] + trackPositions[point + 10], slotZ[mesh]);
            } catch (Exception e1) {
                System.out.println("HandleSideObjects:if (MeshAccZ[nMesh]<=250 exception");
            }
        }
        // Layers are reassigned only on frames after layersDirty was set.
        layersDirty = false;
    }

    /**
     * Sets a slot's ambient color from 0 to 255 channel values.
     */
    public final void setMaterialColor(int mesh, int red, int green, int blue) {
        scene.materials[mesh].setColor(Material.AMBIENT, GraphicsManager.packRgb(red, green, blue));
    }

    // Resolves a collision between two cars; returns true when they touched.
    public final boolean checkCollision(int car, int other) {
        int dx = GraphicsManager.abs(carX[car] - carX[other]);
        int dz;
        // Cars touch when they are under 330 apart in Z and under 160 in X.
        if ((dz = GraphicsManager.abs(carZ[car] - carZ[other])) < 330 && dx < 160) {
            int speed = carSpeed[car];
            if (car == 0) {
                int offset = carX[car] - carX[other];
                // The player flips above speed 305. Above 250 with little heading it spins a full
                // turn away from the other car. Above 100 it is knocked aside by half the X
                // offset.
                if (speed > 305) {
                    CarOverTurn(car);
                } else if (speed > 250 && GraphicsManager.abs(carHeading[car]) < 10) {
                    carHeading[car] = -360 * GraphicsManager.sign(offset);
                    Vibrate(200);
                } else if (speed > 100) {
                    carAngle[car] -= offset / 2;
                    Vibrate(100);
                }
            } else {
                // Two CPU cars are pushed apart in Z by half the overlap each.
                carZ[car] += (330 - dz) / 2;
                carZ[other] -= (330 - dz) / 2;
            }
            // Speeds swap, adjusted by a tenth of the Z gap.
            carSpeed[car] = carSpeed[other] - (carZ[car] - carZ[other]) / 10;
            carSpeed[other] = speed + (carZ[car] - carZ[other]) / 10;
            RecalcRevs(car);
            return true;
        }
        return false;
    }

    // Places a traffic car on a random lane near the player.
    public final void respawnCar(int car) {
        // Respawned traffic starts at speed 100, 150 or 200.
        carSpeed[car] = 100 + 50 * graphicsManager.randomInt(3);
        carAggression[car] = graphicsManager.randomInt(3) * 10 + 5;
        // Lanes are 425 wide, with centers at 425 * lane - 225. Integer division snaps the
        // player's x to a lane number, so x = 300 gives lane 1. This also overwrites carTargetLane[0].
        carTargetLane[0] = (carX[0] + 225) / 425;
        // The new lane is up to two lanes either side of the player's, clamped to -2 to 3.
        carTargetLane[car] = carTargetLane[0] + graphicsManager.randomInt(5) - 2.0F;
        if (carTargetLane[car] < -2.0F) {
            carTargetLane[car] = -2.0F;
        } else if (carTargetLane[car] > 3.0F) {
            carTargetLane[car] = 3.0F;
        }
        carTargetX[car] = (int) (carTargetLane[car] * 425.0F) - 225;
        // Lanes right of zero shift right by roadWidening and the rest shift left, widening the gap
        // around the center.
        if (carTargetLane[car] > 0.0F) {
            carTargetX[car] += roadWidening;
        } else {
            carTargetX[car] -= roadWidening;
        }
        // The car appears at its lane target with no lateral step.
        carX[car] = carTargetX[car];
    }

    /**
     * Moves a car by its speed along carAngle. Car 0 stays at Z 0 and records its forward step.
     * Other cars move relative to the followed car, and traffic that falls behind or gets far
     * ahead is respawned.
     */
    public final void moveCar(int car) {
        carDirX[car] = (float) Math.sin(carAngle[car] * 0.017444445F);
        carDirZ[car] = (float) Math.cos(carAngle[car] * 0.017444445F);
        prevXPositions[car] = carX[car];
        prevZPositions[car] = carZ[car];
        carX[car] = (int) (carX[car] - carDirX[car] * carSpeed[car]);
        carStepZ[car] = (int) (carDirZ[car] * carSpeed[car]);
        if (car == 0) {
            // The player never moves in Z; the road and other cars scroll past it.
            carZ[car] = 0;
            return;
        }
        boolean rivalCar = car == 1 && rivalActive;
        // Relative motion: a car faster than the followed car gets more negative, which means
        // further ahead.
        carZ[car] -= carStepZ[car] - carStepZ[carIndex];
        if (!rivalCar) {
            // Recycle cars that got too far ahead or behind.
            if (carZ[car] > halfSegment && protectedCar != car) {
                carZ[car] = -distanceUnit * 5;
                respawnCar(car);
                // Below level 2, respawned traffic gets a random paint. Each recolored chassis is
                // cached in image slot 100 + car * 5 + paint and reused afterwards.
                if (loadStep == 0 && detailLevel < 2) {
                    int paint = graphicsManager.randomInt(5);
                    int image = 100 + car * 5 + paint;
                    int mesh = 150 + car * 9;
                    if (graphicsManager.images[image] == null) {
                        loadCarPalette(carModel[car], paint);
                        graphicsManager.loadImageWithData(image,
                                "/data/cars/car0" + carModel[car] + "/chassis_64X64.png", auxPal, 1);
                    }
                    scene.loadTextureFromCache(mesh, image, false, false);
                }
            }
            // A car more than 20 distance units ahead is held at that limit and respawned, unless
            // gameOver is set.
            if (carZ[car] < -distanceUnit * 20 && !gameOver) {
                carZ[car] = -distanceUnit * 20;
                respawnCar(car);
            }
        }
    }

    // Shows the intro splash until it times out or the player presses a key.
    public final void runIntro() {
        introRunning = true;
        boolean finished = false;
        // The intro runs at level 1 whatever the saved level is.
        detailLevel = 1;
        KillMap();
        graphicsManager.loadImage(10, "/data/acc/splash/T_64X64.png");
        int[] pixel = new int[10];
        // The sky color comes from the splash texture's top-left pixel.
        graphicsManager.images[10].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        skyColor = pixel[0];
        graphicsManager.images[10] = null;
        LoadGeneric(106, "/data/acc/splash", 68);
        // The splash scale follows the aspect ratio: 176 by 208 gives 6.43.
        float scale = 7.6F * graphicsManager.canvasWidth / graphicsManager.canvasHeight;
        scene.meshes[106].setScale(scale, scale, scale * 1.4F);
        scene.appearances[106].setLayer(11);
        LoadGeneric(107, "/data/acc/plate", 68);
        scene.appearances[107].setLayer(12);
        LoadGeneric(108, "/data/acc/micrologoL", 68);
        scene.appearances[108].setLayer(13);
        scene.meshes[107].setScale(2.2F, 4.5F, 2.2F);
        Transformable logo = scene.meshes[108];
        if (graphicsManager.canvasWidth < 176) {
            logo.setScale(3.2F, 4.2F, 1.1F);
        } else {
            logo.setScale(1.8F, 4.2F, 0.5F);
        }
        float splashZ = 0.0F;
        // spin loses a sixteenth per frame from 1600, so the plate and logo slow their turn until
        // it drops below 20.
        int spin = 1600;
        camAngle = 0;
        camX = 0;
        camY = 0;
        camZ = 0;
        scene.fieldOfView = 40.0F;
        scene.nearPlane = 10.0F;
        scene.farPlane = 7500.0F;
        scene.camera.setPerspective(scene.fieldOfView, (float) viewportWidth / viewportHeight, scene.nearPlane, scene.farPlane);
        setupCamera();
        // Digit keys are compared with this sequence one at a time. A wrong digit restarts the
        // count, and completing it sets cheatActive, which refills the race timer and changes the
        // intro popup.
        String cheatCode = "6427636786";
        cheatProgress = 0;
        while (!finished) {
            sinAngle = (float) Math.sin(camAngle * 0.017444445F);
            cosAngle = (float) Math.cos(camAngle * 0.017444445F);
            if (graphicsManager.drawFrame) {
                HandleCam();
                // splashZ closes a tenth of its gap to 2750 in front of the camera each frame.
                splashZ += (camZ - 2750 - splashZ) / 10.0F;
                spin -= spin >> 4;
                orientMesh(scene.meshes[106], 90.0F, 1.0F, 0.0F, 0.0F);
                scene.meshes[106].setTranslation(camX, camY - 90, splashZ);
                orientMesh(scene.meshes[107], 90.0F, 1.0F, 0.0F, 0.0F);
                scene.meshes[107].postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                scene.meshes[107].postRotate(spin >> 4, 0.0F, 1.0F, 0.0F);
                // The plate and logo slide in from opposite sides as splashZ approaches its
                // target.
                scene.meshes[107].setTranslation(camX + splashZ + 2750.0F, camY + 310, camZ - 1500);
                orientMesh(scene.meshes[108], 90.0F, 1.0F, 0.0F, 0.0F);
                scene.meshes[108].postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                scene.meshes[108].postRotate(-(spin >> 4), 0.0F, 1.0F, 0.0F);
                scene.meshes[108].setTranslation(camX - splashZ - 2750.0F, camY - 350, camZ - 1500);
                if (musicTimer++ > 10) {
                    musicTimer = 0;
                    startMusic();
                }
                // Hint 10 is passed to bindTarget as given; the backdrop is not drawn.
                renderScene(false, 10);
                if (spin < 20) {
                    drawPopup(cheatActive ? "CHEATER" : messages[14], 0);
                }
                UpdateScreen();
            }
            // Cheat code entry on the number keys.
            try {
                // Subtracting 48 turns the character code into its digit value.
                int expected = cheatCode.charAt(cheatProgress) - 48;
                for (int digit = 0; digit < 10; digit++) {
                    if (canvas.keyInput.isKeyDown(Canvas.KEY_NUM0 + digit)) {
                        canvas.keyInput.resetAllKeys();
                        if (expected != digit) {
                            cheatProgress = 0;
                        } else {
                            cheatProgress++;
                            if (cheatProgress == cheatCode.length()) {
                                cheatActive = true;
                            }
                        }
                    }
                }
            } catch (Exception e1) {
                System.out.println("ex:" + e1.getMessage());
            }
            // The intro settles once spin falls below 20 and then ends 5 seconds later, or earlier
            // on select.
            if (!introSettled && spin < 20) {
                if (introEndTime <= 0L) {
                    introEndTime = System.currentTimeMillis();
                }
                introSettled = true;
            }
            if (introSettled && System.currentTimeMillis() - introEndTime > 5000L) {
                finished = true;
            }
            if (input.matchKey(5, true) && introSettled) {
                finished = true;
            }
            graphicsManager.limitFrameRate(frameTime);
        }
        introRunning = false;
        popupProgress = 0;
        scene.unloadMesh(106);
        scene.unloadMesh(107);
        scene.unloadMesh(108);
        System.gc();
        // A 1000 ms frame time passed to the limiter before the menus start.
        graphicsManager.limitFrameRate(1000);
    }

    // Draws a rising text popup; align is -1 (left), 0 (center) or 1 (right).
    public final void drawPopup(String text, int align) {
        // Only drawn frames advance the popup. After 30 drawn frames popupProgress reaches 180 and
        // the popup stops drawing until a caller resets it.
        if (this.graphicsManager.drawFrame & popupProgress < 180) {
            popupProgress += 6;
            int textWidth = this.graphicsManager.getStringWidth(text);
            int fontHeight = this.graphicsManager.currentLineHeight;
            pulsePhase += 25;
            if (pulsePhase > 200) {
                pulsePhase -= 200;
            }
            // rise follows popupProgress up to one line height, then holds.
            int rise = popupProgress < fontHeight ? popupProgress : fontHeight;
            boolean smallScreen = this.graphicsManager.canvasWidth < 176;
            // fontHeight >> 6 is 0 for fonts under 64 pixels, so baseY is normally canvasHeight +
            // fontHeight.
            int baseY = this.graphicsManager.canvasHeight - (GraphicsManager.sign(rise) * fontHeight >> 6) + fontHeight;
            int textX;
            int textY;
            int anchor;
            if (align == -1) {
                this.graphicsManager.graphics.setColor(0);
                this.graphicsManager.graphics.fillRoundRect(1, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                this.graphicsManager.graphics.setColor(pulsePhase, pulsePhase, 255);
                this.graphicsManager.graphics.drawRoundRect(1, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                textX = 5;
                // Screens under 176 wide place the text 2 pixels higher.
                textY = smallScreen ? baseY - fontHeight - rise - 2 : baseY - fontHeight - rise;
                anchor = 20;
            } else if (align == 1) {
                this.graphicsManager.graphics.setColor(0);
                this.graphicsManager.graphics.fillRoundRect(this.graphicsManager.canvasWidth - textWidth - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                this.graphicsManager.graphics.setColor(pulsePhase, pulsePhase, 255);
                this.graphicsManager.graphics.drawRoundRect(this.graphicsManager.canvasWidth - textWidth - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                textX = this.graphicsManager.canvasWidth - textWidth;
                textY = smallScreen ? baseY - fontHeight - rise - 2 : baseY - fontHeight - rise;
                anchor = 20;
            } else {
                // Any align other than -1, 0 or 1 draws nothing.
                if (align != 0) {
                    return;
                }
                this.graphicsManager.graphics.setColor(0);
                this.graphicsManager.graphics.fillRoundRect(this.graphicsManager.centerX - textWidth / 2 - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                this.graphicsManager.graphics.setColor(pulsePhase, pulsePhase, 255);
                this.graphicsManager.graphics.drawRoundRect(this.graphicsManager.centerX - textWidth / 2 - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                textX = this.graphicsManager.centerX + 3;
                textY = smallScreen ? baseY - fontHeight - rise - 2 : baseY - fontHeight - rise;
                anchor = 17;
            }
            // The text is drawn after the box so it sits on top.
            this.graphicsManager.drawString(text, textX, textY, anchor);
        }
    }
}
