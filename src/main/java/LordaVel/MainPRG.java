package LordaVel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

import unnamed.MultiTapInput;
import unnamed.GameScreen;
import unnamed.SoundPlayer;
import unnamed.SceneRenderer;
import unnamed.GraphicsManager;

public class MainPRG extends MIDlet implements Runnable {

    public void run() {
        InitApplication();
        MainLoop();
        // Returning from the main loop ends the MIDlet through notifyDestroyed.
        destroyApp(false);
    }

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
    public int difficulty = 1;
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
    public int lives = 0;
    public int blockCount2 = 0;
    public int farLimit = 2000;
    public int trackLength = 1000;
    /**
     * Initializers run in order, so this reads trackLength 1000 and gives 500; quarterScale
     * becomes 250, area 1,000,000 and halfArea 250,000.
     */
    public int halfScale = trackLength / 2;

    public int quarterScale = halfScale / 2;
    public int area = trackLength * trackLength;
    public int halfArea = halfScale * halfScale;
    public int hitCount = 0;
    public int missCount = 0;
    public int offsetY = 0;
    public boolean autoDrive = false;
    public boolean boostMode = false;
    public boolean paused = false;
    public int carSpeedA = 0;
    public int asfIndex = 0;
    public int carRouteA = 0;

    public int carRouteB = 0;
    public int cityIndex = 0;
    public int blinkTimer = 0;
    public int musicTimer = 0;
    public int carX = 0;
    public int carZ = 0;
    public int camTilt = 0;
    public int camAngle = 0;
    public int camX = 0;
    public int horizonY = 600;
    public int hudY = 0;
    public float cosAngle = 0.0f;

    public float sinAngle = 0.0f;
    public int frameDelay = 0;
    public int frameCounter = 0;
    public int buttonRight;
    public int buttonLeft;
    public boolean firstRun = true;
    public int buttonUp;
    public int buttonDown;

    public int carsPassed = 0;
    public int speedFactor = 2;
    public int finishedCount;
    public int reserveCount;
    public int comboCount;
    public int barX;

    public int accelX;
    public int accelY;
    public int accelZ;

    public int lastSecondsShown;
    public int iconWidth;
    public int iconHeight;
    public int maxSprites = 16;

    /**
     * Arrays are sized count + 1 and can read maxSprites because it is initialized above.
     */
    public int[] accessoryType = new int[this.maxSprites + 1];
    public float[] scaleX = new float[this.maxSprites + 1];
    public float[] scaleY = new float[this.maxSprites + 1];
    public float[] scaleZ = new float[this.maxSprites + 1];

    public int maxSideItems = 7;
    public int[] slotToObject = new int[200];
    public int[] slotHeights = new int[200];
    public int[] slotAngles = new int[200];
    public int[] carX3 = new int[200];
    public int[] carY = new int[200];

    public int[] carZ2 = new int[200];
    public int[] carFlag = new int[200];
    public int[] groupSizes = new int[this.maxSideItems + 1];
    public int[] blockIds = new int[this.maxSideItems + 1];
    public int[] groupFlags = new int[this.maxSideItems + 1];
    public int[][] cellFlags = new int[2][11];
    public int[][] cellValues = new int[2][11];
    public int activeMusic;

    public int humanCount = 3;
    public int[] carX4 = new int[this.humanCount + 1];
    public int[] carY2 = new int[this.humanCount + 1];
    public int[] carZ3 = new int[this.humanCount + 1];
    public int[] carSpeeds = new int[this.humanCount + 1];
    public int[] carLanes = new int[this.humanCount + 1];
    public int[] carLengths = new int[this.humanCount + 1];
    public int[] carWidths = new int[this.humanCount + 1];
    public int[] carColors = new int[this.humanCount + 1];
    public int[] carFrames = new int[this.humanCount + 1];
    public int[] humanFrame = new int[this.humanCount + 1];

    public int[] humanShownFrames = new int[this.humanCount + 1];
    public int[] humanState = new int[this.humanCount + 1];
    public static int KIND_ONE = 3;
    public static int KIND_TWO = 5;
    public static int KIND_NONE = 0;
    public static int KIND_THREE = 2;
    public static int KIND_FOUR = 4;
    public static int KIND_FIVE = 5;
    public static int KIND_SIX = 6;
    public static int KIND_EIGHT = 8;
    public VertexBuffer[] vertexBuffers = new VertexBuffer[this.humanCount + 1];
    public VertexArray[] carVertexArrays = new VertexArray[this.humanCount + 1];

    public int maxHumans = 2;
    public int humanCount2 = 0;
    public int[] humanTimers = new int[this.maxHumans + 1];
    public int[] humanOffsetX = new int[this.maxHumans + 1];
    public int[] humanOffsetY = new int[this.maxHumans + 1];
    public int[] humanSpeeds = new int[this.maxHumans + 1];
    public int[] humanLanes = new int[this.maxHumans + 1];
    public boolean[] smokeActive = new boolean[this.maxHumans + 1];

    public int maxCars = 3;
    public int maxAccSlots = 9;
    public int maxCars2 = 3;
    public Group[] carGroups = new Group[this.maxCars + 1];
    public Group[] carGroups2 = new Group[this.maxCars + 1];
    public Group[] bodyGroups = new Group[this.maxCars + 1];

    public Group[] carRoots = new Group[this.maxCars + 1];
    public int[] carOffRoad = new int[this.maxCars + 1];
    public int[] damageFlags = new int[this.maxCars + 1];
    public int[] planeTargets = new int[this.maxCars + 1];
    public int[] carSpeed = new int[this.maxCars + 1];
    public int[] carAngle = new int[this.maxCars + 1];
    public int[] carForce = new int[this.maxCars + 1];
    public int[] carHeading = new int[this.maxCars + 1];
    public int[] carDrift = new int[this.maxCars + 1];
    public int[] carGear = new int[this.maxCars + 1];
    public int[] carSpeed2 = new int[this.maxCars + 1];
    public int[] carAngle2 = new int[this.maxCars + 1];
    public int[] carBoost = new int[this.maxCars + 1];
    public int[] carLaneOffsets = new int[this.maxCars + 1];
    public int[] planeSpeeds = new int[this.maxCars + 1];
    public int[] carAccel = new int[this.maxCars + 1];
    public int[] carX2 = new int[this.maxCars + 1];
    public int[] carHeading2 = new int[this.maxCars + 1];
    public int[] carDepth = new int[this.maxCars + 1];
    public int[] carRoll = new int[this.maxCars + 1];
    public int[] carAirState = new int[this.maxCars + 1];
    public int[] carSpinAngle = new int[this.maxCars + 1];
    public int[] carSpinAccel = new int[this.maxCars + 1];
    public float[] carPosX = new float[this.maxCars + 1];
    public float[] carPosY = new float[this.maxCars + 1];
    public float[] carPosZ = new float[this.maxCars + 1];
    public int[] carLane = new int[this.maxCars + 1];
    public int[] carRow = new int[this.maxCars + 1];
    public int[] prevXPositions = new int[this.maxCars + 1];
    public int[] smokeZ = new int[this.maxCars + 1];
    public int[] carHealth = new int[this.maxCars + 1];
    public int[] aiMode = new int[this.maxCars + 1];
    public int[] carSmoke = new int[this.maxCars + 1];
    public int[] carPitch = new int[this.maxCars + 1];
    public int[] carAccel2 = new int[this.maxCars + 1];
    public int[] carJump = new int[this.maxCars + 1];
    public int[] accTimers = new int[this.maxCars + 1];
    public int[] accX = new int[this.maxCars + 1];
    public int[] accY = new int[this.maxCars + 1];
    public int[] accZ = new int[this.maxCars + 1];
    public int[] accStates = new int[this.maxCars + 1];
    public int[] accFrames = new int[this.maxCars + 1];

    public int[] carTilt = new int[this.maxCars + 1];
    public int[] carBaseHeight = new int[this.maxCars + 1];
    public int[] gearRatios = new int[8];
    public float[] carDirX = new float[this.maxCars + 1];
    public float[] carDirZ = new float[this.maxCars + 1];
    public Thread th;
    public int maxAudioClips = 3;
    public boolean musicSuspended = false;
    public short[] fogParams = new short[12];
    public int activeCarSlots = 4;
    public int accMaxLevel = 2;
    public int leftBound = 4;

    public int rightBound = 4;
    public int bottomBound = 5;
    public int cameraMode2 = 0;
    public boolean accsLoaded = false;
    public int lateralLimit = 5000;
    public int angleStep = 45;
    public int themeIndex = 0;
    public int loadingStep = 0;
    public int maskRight = 0;

    public int maskTop = 0;
    public int maskBottom = 0;
    public boolean settingsLoaded;
    public int langIndex = 0;
    public boolean maskActive = false;
    public int dialogState = 0;
    public boolean hasStarted = false;
    public boolean hasHelp = false;
    public boolean showAboutScreen = false;
    public String platformName = "";
    public boolean musicOn = false;
    public int cloudPhase = 0;
    public boolean inOptions = false;
    public boolean exitRequested = false;
    public boolean inMenu = false;
    public String[] aboutLines;
    public int firstLoad;
    public int cheatIndex;
    public int menuBottom;
    public int lineOffset;
    public int menuWidth;
    public int pulsePhase = 0;
    public int bonusTimer = 0;
    public boolean cheatEntered = false;

    public int lastKey = 0;
    public int logoX;
    public int logoY;
    public int cameraMode = 1;
    public int camDistance = 650;
    public int camTargetDist = 650;
    public int heartCapacity = 5;

    public int[] heartTargetX = new int[this.heartCapacity];
    public int[] heartTargetY = new int[this.heartCapacity];
    public int[] heartX = new int[this.heartCapacity];
    public int[] heartY = new int[this.heartCapacity];
    public int[] heartLife = new int[this.heartCapacity];
    public int heartHead = 0;
    public int heartDelay = 0;
    public int flagSlot = 60;
    public int[] carDirection = new int[10];
    public int bestScore = 0;

    public int bonusValue = 0;
    public int lastSpeed;
    public float engineNoise = 0.0f;
    public int fxCount = 0;
    public int gameOverTimer = 0;
    public String hintText = "";
    public int messageTimer = 0;
    public int boostPower = 0;
    public int backgroundColor = 0;
    public int baseY = 0;
    public int horizonY2 = 0;

    public int baseHeight = 0;
    public String playerName = "";
    public String defaultSettingsText = "";
    public int bonusTimer3 = 0;
    public int bonusBase = 0;
    public int bonusMax = 0;
    public int bonusMin = 0;
    public int bonusStep = 0;
    public int bonusCount = 0;
    public boolean hasPauseMenu = false;
    public boolean crashed = false;
    public boolean autoSteer = false;
    public boolean levelActive = false;
    public int scrollSpeed = 0;
    public int scrollLimit = 0;
    public String scoreText = "0000000";
    public String timeText = "00";
    public float angle = 0.0f;
    public float cosAngle2 = 0.0f;
    public float sinAngle2 = 0.0f;
    public int meshCount;
    public VertexArray trackVertices;
    public int blockSize = 5;
    public int blockX = 0;
    public int blockY = 0;
    public int blockZ = 0;
    public int blockFrames = 0;

    public int blockFlags = 0;
    public int blockCount = 0;
    public short[] leftIndices;
    public short[] rightIndices;
    public short[] trackUvs;
    public byte[] paletteBytes;
    public VertexBuffer asfBuffer;
    public VertexArray normalsArray;
    public VertexArray colorArray;
    public float bendX = 0.0f;
    public float bendY = 0.0f;
    public float bendFactorX = 0.0f;
    public float bendFactorY = 0.0f;
    public float cameraSpeed = 0.0f;
    public int navX = 0;
    public int lapTimer = 0;
    public int loadStep = 0;
    public boolean dirty = false;
    public int bonusSlot;

    public int maxParticles = 200;
    public boolean accelerating = false;
    public boolean inMenuLoop = false;
    public boolean braking;
    public boolean timerRunning = false;
    public long lastTimestamp = 0L;
    public boolean introRunning = false;
    public int resumeState;
    public boolean laneChanged = false;
    public int carLaneSide = 0;

    public MainPRG() {
        System.out.println("abc");
        // Guards against building a second screen and a second game thread.
        if (this.canvas == null) {
            this.canvas = new GameScreen(this);
            this.display = Display.getDisplay(this);
            ((Canvas) this.canvas).setFullScreenMode(true);
            this.th = new Thread(this);
            this.th.start();
            // 10 is Thread.MAX_PRIORITY; it is set after start, so the thread begins at the
            // default priority.
            this.th.setPriority(10);
        }
    }

    public void startApp() {
        this.display.setCurrent(this.canvas);
        ((Canvas) this.canvas).setFullScreenMode(true);
    }

    public void pauseApp() {
        // Nothing is done before the game has started, so canvas2 and sound are not touched then.
        if (!this.hasStarted) {
            return;
        }
        // flag a pause for the main loop and silence the sound
        if (!this.canvas2.dirty) {
            this.canvas2.dirty = true;
            this.sound.stop(1);
        }
    }

    public void destroyApp(boolean z) {
        notifyDestroyed();
    }

    public void UpdateBlockSize() {
        if (this.level < 3) {
            this.blockSize = 10;
        }
        if (this.level == 3) {
            this.blockSize = 5;
        }
        this.trackLength = 1000;
        // blockSize 10 gives farLimit 1000, halfScale 500 and quarterScale 250; blockSize 5 gives
        // 2000, 1000 and 500. Above level 3 blockSize keeps its previous value.
        this.farLimit = 10000 / this.blockSize;
        // Unlike the field initializers, halfScale is derived from farLimit here, not from
        // trackLength.
        this.halfScale = this.farLimit / 2;
        this.quarterScale = this.halfScale / 2;
        this.area = this.trackLength * this.trackLength;
        // Drops mesh slot 10 so it can be loaded again for the new scale.
        releaseSprite(10);
    }

    public final void releaseSprite(int i) {
        // The mesh is hidden before it is detached. If removeChild throws, the exception is
        // swallowed and the slot keeps its mesh, hidden but not cleared.
        if (this.scene.meshes[i] != null) {
            try {
                ((Node) this.scene.meshes[i]).setRenderingEnable(false);
                Group group = (Group) this.scene.world;
                group.removeChild(this.scene.meshes[i]);
                this.scene.textures[i] = null;
                this.scene.materials[i] = null;
                this.scene.appearances[i] = null;
                this.scene.meshes[i] = null;
            } catch (Exception e) {
            }
        }
    }

    public void UpdateIMC() {
        // musicSuspended blocks re-entry while showPause runs; dirty is cleared only after the
        // pause screen returns.
        if (this.canvas2.dirty && !this.musicSuspended) {
            this.musicSuspended = true;
            showPause();
            this.musicSuspended = false;
            this.canvas2.dirty = false;
            System.currentTimeMillis();
            if (this.showAboutScreen) {
                // The file name appends langIndex to "/about0", so langIndex 1 reads /about01.txt;
                // the width is quarterScale less 1/32 of it.
                this.canvas2.wrapText(new StringBuffer().append("/about0").append(this.langIndex).append(".txt").toString(), -1, -1, this.aboutLines, 0, this.canvas2.quarterScale - (this.canvas2.quarterScale >> 5));
            }
            if (this.hasHelp) {
                this.canvas2.wrapText(new StringBuffer().append("/help0").append(this.langIndex).append(".txt").toString(), -1, -1, this.aboutLines, 0, this.canvas2.quarterScale - (this.canvas2.quarterScale >> 5));
            }
            startMusic();
        }
        // Runs every call, whether or not a pause was handled.
        this.canvas.refresh();
    }

    public void LoadGeneric(int i, String sb, int i2) {
        // Blend mode i2 and perspective correction apply only below level 2 or during the intro;
        // otherwise mode 68 is used without correction.
        this.scene.blendMode = (this.level < 2 | this.introRunning) ? i2 : 68;
        int i3 = i;
        this.scene.loadModel(i3, 0, 0, "/data/acc/arrow/plane.m3g", new StringBuffer().append(sb).append("/").append("T_64X64.png").toString(), true, false, false, null, null);
        this.scene.polygonModes[i3].setPerspectiveCorrectionEnable(this.level < 2 | this.introRunning);
        Group group = (Group) this.scene.world;
        // The mesh is attached to the world before rendering is turned on.
        group.addChild(this.scene.meshes[i3]);
        ((Node) this.scene.meshes[i3]).setRenderingEnable(true);
        ((Transformable) this.scene.meshes[i3]).setScale(3.0f, 3.0f, 3.0f);
        this.scene.appearances[i3].setLayer(10);
    }

    public void KillSmoke() {
        System.out.println("KillSmoke");
        // Smoke uses mesh slots 120 and 121, one per human up to maxHumans. This unloads them,
        // while HideSmoke only disables rendering and keeps them loaded.
        for (int i = 0; i < this.maxHumans; i++) {
            this.smokeActive[i] = false;
            int i2 = 120 + i;
            if (this.scene.meshes[i2] != null) {
                this.scene.unloadMesh(i2);
            }
        }
    }

    public void HideSmoke() {
        for (int i = 0; i < this.maxHumans; i++) {
            this.smokeActive[i] = false;
            int i2 = 120 + i;
            if (this.scene.meshes[i2] != null) {
                ((Node) this.scene.meshes[i2]).setRenderingEnable(false);
            }
        }
    }

    public void LoadSmoke(String sb) {
        this.scene.blendMode = 65;
        for (int i = 0; i < this.maxHumans; i++) {
            int i2 = 120 + i;
            // Slot 120 is loaded first, before later slots pass 120 as their second and third
            // arguments.
            if (i2 == 120) {
                this.scene.loadModel(120, 0, 0, "/data/acc/arrow/plane.m3g", new StringBuffer().append(sb).append("/").append("T_64X64.png").toString(), true, false, false, null, null);
            } else {
                this.scene.loadModel(i2, 120, 120, "/data/acc/arrow/plane.m3g", new StringBuffer().append(sb).append("/").append("T_64X64.png").toString(), true, false, false, null, null);
            }
            this.scene.appearances[i2].setLayer(15);
            this.scene.polygonModes[i2].setPerspectiveCorrectionEnable(false);
            Group group = (Group) this.scene.world;
            group.addChild(this.scene.meshes[i2]);
            ((Node) this.scene.meshes[i2]).setRenderingEnable(false);
        }
    }

    public void LoadHuman(int i, String sb) {
        this.scene.blendMode = 68;
        int i2 = 100 + i;
        // A slot already holding a mesh is detached and cleared first, so the old mesh does not
        // stay in the world next to its replacement.
        if (this.scene.meshes[i2] != null) {
            ((Node) this.scene.meshes[i2]).setRenderingEnable(false);
            ((Group) this.scene.world).removeChild(this.scene.meshes[i2]);
            this.scene.appearances[i2] = null;
            this.scene.materials[i2] = null;
            this.scene.meshes[i2] = null;
        }
        this.scene.loadModel(i2, 0, 0, "/data/acc/arrow/plane.m3g", new StringBuffer().append(sb).append("/").append("T_64X64.png").toString(), true, false, false, null, null);
        this.scene.polygonModes[i2].setPerspectiveCorrectionEnable(false);
        ((Group) this.scene.world).addChild(this.scene.meshes[i2]);
        ((Node) this.scene.meshes[i2]).setRenderingEnable(true);
        this.scene.appearances[i2].setLayer(11);
        // The vertex buffer and texture coordinates are kept so SetHumanFrame can switch cells
        // without reloading.
        this.vertexBuffers[i] = this.scene.meshes[i2].getVertexBuffer();
        this.carVertexArrays[i] = this.vertexBuffers[i].getTexCoords(0, null);
        this.humanFrame[i] = 1;
        // -1 never equals a frame number, so the SetHumanFrame call below always applies the
        // frame.
        this.humanShownFrames[i] = -1;
        this.carFrames[i] = 1000;
        SetHumanFrame(i, this.humanFrame[i]);
    }

    /**
     * Only acts when humanShownFrames[i] differs from humanFrame[i], but the texture cell is
     * picked from i2, so callers pass humanFrame[i] as i2 (as LoadHuman does). Coordinates are
     * shorts scaled by 1/64, so 32 maps to 0.5 and 64 to 1.0.
     */
    public void SetHumanFrame(int i, int i2) {
        if (this.humanShownFrames[i] != this.humanFrame[i]) {
            int i3 = 100 + i;
            this.humanShownFrames[i] = this.humanFrame[i];
            if (i2 == 1 || i2 == 2) {
                ((Transformable) this.scene.meshes[i3]).setScale(0.2f, 0.2f, 0.65f);
                short[] sArr = this.fogParams;
                // Frames 1 and 2 take u 0 to 0.5 over the full v range; frame 2 swaps the u values
                // of the vertex pairs, mirroring the cell.
                boolean z = i2 == 1;
                sArr[0] = (short) (z ? 0 : 32);
                this.fogParams[2] = (short) (z ? 0 : 32);
                this.fogParams[4] = (short) (z ? 32 : 0);
                this.fogParams[6] = (short) (z ? 32 : 0);
                this.fogParams[1] = 64;
                this.fogParams[3] = 0;
                this.fogParams[5] = 64;
                this.fogParams[7] = 0;
                // Writes 4 vertices of (u, v), the first 8 shorts of fogParams; the remaining
                // entries are not read here.
                this.carVertexArrays[i].set(0, 4, this.fogParams);
                this.vertexBuffers[i].setTexCoords(0, this.carVertexArrays[i], 0.015625f, null);
                return;
            }
            if (i2 == 3 || i2 == 4) {
                ((Transformable) this.scene.meshes[i3]).setScale(0.2f, 0.2f, 0.35f);
                // Frames 3 and 4 take u 0.5 to 1.0 with v only 0 to 0.5, and the quad is shortened
                // to 0.35 to match the half-height cell.
                boolean z2 = i2 == 3;
                this.fogParams[0] = (short) (z2 ? 32 : 64);
                this.fogParams[2] = (short) (z2 ? 32 : 64);
                this.fogParams[4] = (short) (z2 ? 64 : 32);
                this.fogParams[6] = (short) (z2 ? 64 : 32);
                this.fogParams[1] = 32;
                this.fogParams[3] = 0;
                this.fogParams[5] = 32;
                this.fogParams[7] = 0;
                this.carVertexArrays[i].set(0, 4, this.fogParams);
                this.vertexBuffers[i].setTexCoords(0, this.carVertexArrays[i], 0.015625f, null);
                return;
            }
            if (i2 == 5 || i2 == 6) {
                ((Transformable) this.scene.meshes[i3]).setScale(0.2f, 0.2f, 0.65f);
                // Frames 5 and 6 take u 0.5 to 1.0 over the full v range, overlapping the cell
                // used by frames 3 and 4.
                boolean z3 = i2 == 5;
                this.fogParams[0] = (short) (z3 ? 32 : 64);
                this.fogParams[2] = (short) (z3 ? 32 : 64);
                this.fogParams[4] = (short) (z3 ? 64 : 32);
                this.fogParams[6] = (short) (z3 ? 64 : 32);
                this.fogParams[1] = 64;
                this.fogParams[3] = 0;
                this.fogParams[5] = 64;
                this.fogParams[7] = 0;
                this.carVertexArrays[i].set(0, 4, this.fogParams);
                this.vertexBuffers[i].setTexCoords(0, this.carVertexArrays[i], 0.015625f, null);
                return;
            }
            // other frames reuse the current texture coordinates
            this.carVertexArrays[i].set(0, 4, this.fogParams);
            this.vertexBuffers[i].setTexCoords(0, this.carVertexArrays[i], 0.015625f, null);
        }
    }

    public void KillAccs() {
        for (int i = 0; i < this.maxSideItems; i++) {
            // Mesh slots run from blockIds[i] for groupSizes[i] entries.
            for (int i2 = 0; i2 < this.groupSizes[i]; i2++) {
                int i3 = this.blockIds[i] + i2;
                this.scene.unloadMesh(i3);
            }
        }
    }

    public void LoadAccs(int i) {
        int i2 = 0;
        // Unloads using the old groupSizes and blockIds, so it has to run before they are
        // recomputed below.
        KillAccs();
        // Level 0 gives 7 per group and level 3 gives 4; above level 7 the size is negative and
        // the inner loop does not run.
        this.groupSizes[1] = 7 - this.level;
        this.groupSizes[2] = 7 - this.level;
        this.groupSizes[3] = this.level < 2 ? 1 : 0;
        this.groupSizes[3] = 1;
        this.groupSizes[4] = 1;
        this.groupSizes[5] = 0;
        this.groupSizes[6] = 0;
        this.groupSizes[7] = 0;
        // Screens under 140 pixels high get only 2 objects per group while cloudPhase is below
        // 1024.
        if (this.canvas2.canvasHeight < 140 && this.cloudPhase < 1024) {
            this.groupSizes[1] = 2;
            this.groupSizes[2] = 2;
        }
        String str = "";
        String str2 = "";
        int i3 = 0;
        int i4 = 0;
        while (i4 < this.maxSideItems) {
            // i3 counts objects across all groups, including skipped ones, so slot numbers do not
            // depend on the filter i. At level 0: group 1 uses 70 to 76, group 2 77 to 83, group 3
            // 84, group 4 85.
            this.blockIds[i4] = 70 + i3;
            while (i2 < this.groupSizes[i4]) {
                // i equal to 0 loads every group; any other value loads only group i, but still
                // advances i3 for the rest.
                if (i == i4 || i == 0) {
                    int i5 = this.blockIds[i4] + i2;
                    this.slotToObject[i5] = i3;
                    // i3 indexes the maxSprites + 1 sized scale and type arrays; at level 0 the
                    // groups total 16 objects, indices 0 to 15.
                    this.accessoryType[i3] = i4;
                    if (this.accessoryType[i3] == 1) {
                        String sb = new StringBuffer().append("/data/sideobjs/side_").append(twoDigits(this.carRouteA)).append(".png").toString();
                        str2 = "/data/sideobjs/plane.m3g";
                        this.scaleY[i3] = 1.0f;
                        this.scaleX[i3] = 2.0f;
                        this.scaleZ[i3] = 3.0f;
                        this.slotHeights[i5] = 420;
                        str = sb;
                    }
                    if (this.accessoryType[i3] == 2) {
                        String sb2 = new StringBuffer().append("/data/sideobjs/side_").append(twoDigits(this.carRouteB)).append(".png").toString();
                        str2 = "/data/sideobjs/plane.m3g";
                        this.scaleY[i3] = 1.0f;
                        this.scaleX[i3] = 2.0f;
                        this.scaleZ[i3] = 1.2f;
                        this.slotHeights[i5] = 170;
                        str = sb2;
                    }
                    if (this.accessoryType[i3] == 3) {
                        String sb3 = new StringBuffer().append("/data/city").append(twoDigits(this.cityIndex)).append("/side").append("_64X64.png").toString();
                        str2 = new StringBuffer().append("/data/city").append(twoDigits(this.cityIndex)).append("/side.m3g").toString();
                        this.scaleY[i3] = 1.0f;
                        this.scaleX[i3] = 1.0f;
                        this.scaleZ[i3] = 1.0f;
                        this.carX3[i5] = 0;
                        this.carY[i5] = 0;
                        // trackLength << 1 puts these at z 2000 with the default track length of
                        // 1000.
                        this.carZ2[i5] = this.trackLength << 1;
                        str = sb3;
                    }
                    if (this.accessoryType[i3] == 4) {
                        String str3 = "/data/acc/start/T_64X64.png";
                        str2 = "/data/acc/arrow/plane.m3g";
                        this.scaleY[i3] = 1.0f;
                        this.scaleX[i3] = 1.0f;
                        this.scaleZ[i3] = 1.0f;
                        this.carX3[i5] = 0;
                        this.carY[i5] = 0;
                        this.carZ2[i5] = this.trackLength << 1;
                        // Remembers the mesh slot of the type 4 object.
                        this.activeMusic = i5;
                        str = str3;
                    }
                    this.carFlag[i5] = 0;
                    this.scene.blendMode = 68;
                    this.scene.loadModel(i5, this.blockIds[i4], this.blockIds[i4], str2, str, true, false, false, null, this.scene.fog);
                    ((Transformable) this.scene.meshes[i5]).setScale(this.scaleX[i3], this.scaleY[i3], this.scaleZ[i3]);
                    ((Transformable) this.scene.meshes[i5]).setTranslation(0.0f, 10000.0f, 0.0f);
                    this.scene.polygonModes[i5].setPerspectiveCorrectionEnable(false);
                    ((Node) this.scene.meshes[i5]).setRenderingEnable(this.accessoryType[i3] == 3);
                    this.scene.appearances[i5].setLayer(9);
                    this.scene.appearances[i5].setFog(this.scene.fog);
                    this.scene.meshes[i5].setAppearance(0, this.scene.appearances[i5]);
                    ((Group) this.scene.world).addChild(this.scene.meshes[i5]);
                    i3++;
                } else {
                    i3++;
                }
                i2++;
            }
            i4++;
            // i2 restarts for each group; i3 keeps counting across groups.
            i2 = 0;
        }
    }
}
