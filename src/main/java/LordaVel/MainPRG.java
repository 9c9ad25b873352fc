package LordaVel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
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
    public boolean finished = false;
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
            this.sound.stopSound(1);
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
                this.canvas2.wrapText(new StringBuffer().append("/about0").append(this.langIndex).append(".txt").toString(), -1, -1, this.aboutLines, 0, this.canvas2.canvasWidth - (this.canvas2.canvasWidth >> 5));
            }
            if (this.hasHelp) {
                this.canvas2.wrapText(new StringBuffer().append("/help0").append(this.langIndex).append(".txt").toString(), -1, -1, this.aboutLines, 0, this.canvas2.canvasWidth - (this.canvas2.canvasWidth >> 5));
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

        /**
         * Zeroes every per-car field for the slot except aggression and carScale.
         */
        public void ResetCarVars(int slot) {
                this.carSpeed[slot] = 0;
                this.carAngle[slot] = 0;
                this.carForce[slot] = 0;
                this.carDrift[slot] = 0;
                this.carGear[slot] = 0;
                this.carSpeed2[slot] = 0;
                this.carBoost[slot] = 0;
                this.prevXPositions[slot] = 0;
                this.smokeZ[slot] = 0;
                this.carHealth[slot] = 0;
                this.aiMode[slot] = 0;
                this.carSmoke[slot] = 0;
                this.carPitch[slot] = 0;
                this.carAccel2[slot] = 0;
                this.carJump[slot] = 0;
                this.accTimers[slot] = 0;
                this.accX[slot] = 0;
                this.accZ[slot] = 0;
                this.accFrames[slot] = 0;
                this.carTilt[slot] = 0;
                this.carBaseHeight[slot] = 0;
                this.carX2[slot] = 0;
                // carBaseHeight was zeroed just above, so the heading always comes out as 90.
                this.carHeading2[slot] = 90 + this.carBaseHeight[slot];
                this.carDepth[slot] = 0;
        }

        /**
         * Spreads cars along the track and gives each a fresh aggression value before placing its
         * wheels.
         */
        public void InitCar(int slot) {
                // each car owns nine consecutive mesh slots starting at 150
                int baseMesh = 150 + slot * 9;
                this.carPosX[slot] = this.canvas2.randomInt(20) + 5;
                this.carSpeed2[slot] = 0;
                this.carDrift[slot] = 0;
                this.carAngle[slot] = 0;
                this.carForce[slot] = this.carAngle[slot];
                this.carX2[slot] = 0;
                // Multiplies before dividing to keep integer precision: with trackLength 1000 and
                // maxCars 3, slots 0, 1 and 2 start at 2666, 5333 and 8000.
                this.carDepth[slot] = (8 * this.trackLength) * (slot + 1) / this.maxCars;
                this.carHeading2[slot] = 90;
                HandleCarVars(slot, false);
                PositionWheels(slot, baseMesh);
        }

        public void InitHuman(int humanId, int unused1, int unused2) {
                this.carSpeeds[humanId] = 200;
                // Halves the value held by the current car; when humanId equals carIndex the entry
                // halves itself.
                this.carX4[humanId] = this.carX4[this.carIndex] / 2;
        }

        /**
         * Tears the hierarchy down in the reverse of LoadCar's order: groups are detached from
         * their parents before the nine scene slots are disabled and cleared. Nothing is released
         * unless carGroups[slot] is set.
         */
        public void KillCar(int slot) {
                int baseMesh = 150 + slot * 9;
                if (this.carRoots[slot] != null) {
                        if (this.carGroups[slot] != null) {
                                this.carRoots[slot].removeChild(this.carGroups[slot]);
                        }
                        if (this.bodyGroups[slot] != null) {
                                this.carRoots[slot].removeChild(this.bodyGroups[slot]);
                        }
                }

                if (this.carGroups[slot] != null) {
                        ((Node) this.carGroups[slot]).setRenderingEnable(false);
                        ((Group) this.scene.world).removeChild(this.carRoots[slot]);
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

                        if (this.bodyGroups[slot] != null) {
                                ((Node) this.bodyGroups[slot]).setRenderingEnable(false);
                                if (this.scene.meshes[baseMesh + 5] != null) {
                                        this.bodyGroups[slot].removeChild(this.scene.meshes[baseMesh + 5]);
                                }

                                this.carGroups[slot].removeChild(this.bodyGroups[slot]);
                        }

                        if (this.carGroups2[slot] != null) {
                                ((Node) this.carGroups2[slot]).setRenderingEnable(false);
                                if (this.scene.meshes[baseMesh + 0] != null) {
                                        this.carGroups2[slot].removeChild(this.scene.meshes[baseMesh + 0]);
                                }

                                if (this.scene.meshes[baseMesh + 6] != null) {
                                        this.carGroups2[slot].removeChild(this.scene.meshes[baseMesh + 6]);
                                }

                                this.carGroups[slot].removeChild(this.carGroups2[slot]);
                        }

                        // Clears every reference the scene keeps for the car's nine slots, so a
                        // later LoadCar on this slot starts from empty entries.
                        for (int i = 0; i <= 8; ++i) {
                                if (this.scene.meshes[baseMesh + i] != null) {
                                        ((Node) this.scene.meshes[baseMesh + i]).setRenderingEnable(false);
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
         * boost or paused mode and removed otherwise.
         */
        public void SetFogCar() {
                for (int i = 0; i < 3; ++i) {
                        int modelSlot = 150 + i * 9;
                        if (this.scene.meshes[modelSlot] != null) {
                                this.scene.appearances[modelSlot].setFog(this.boostMode || this.paused ? this.scene.fog : null);
                        }
                }

        }

        /**
         * LoadCar creates +7 only when level < 2 and +8 whenever level < 3, so a +7 from the same
         * load implies +8 exists too.
         */
        public void SetLightCar(int carIndex, boolean enabled) {
                int modelSlot = 150 + carIndex * 9;
                if (this.scene.meshes[modelSlot + 7] != null) {
                        ((Node) this.scene.meshes[modelSlot + 7]).setRenderingEnable(enabled);
                        ((Node) this.scene.meshes[modelSlot + 8]).setRenderingEnable(enabled);
                }

        }

        /**
         * Builds the car in slot order: chassis, wheels, shadow, then lights, then the group tree,
         * and places wheels, lights and shadow only once the tree is complete.
         */
        public void LoadCar(int slot, String modelPrefix, int carType, int livery, boolean accsEnabled) {
                // blendMode is reassigned before the shadow and backlight loads, so each load sees
                // the value set just before it.
                this.scene.blendMode = 68;
                int baseMesh = 150 + slot * 9;
                String modelWheel = "/data/cars/car01/wheel.m3g";
                this.accFrames[slot] = carType;
                this.carPosZ[slot] = this.getGripFactor(slot);
                // Parsed as (carType < activeCarSlots && livery < accMaxLevel) || !accsLoaded, so
                // while accsLoaded is false the car's own texture is always used.
                if (carType < this.activeCarSlots && livery < this.accMaxLevel || !this.accsLoaded) {
                        if (!accsEnabled) {
                                this.scene.loadModel(baseMesh + 0, 0, 0, modelPrefix + "/chassis.m3g", modelPrefix + "/chassis_64X64.png", false, false, false, null, null);
                        } else {
                                this.scene.loadModel(baseMesh + 0, 0, 0, modelPrefix + "/chassis.m3g", modelPrefix + "/chassis_64X64.png", false, false, false, this.auxPal, null);
                        }

                        ((Transformable) this.scene.meshes[baseMesh + 0]).setScale(this.carPosZ[slot], this.carPosZ[slot], this.carPosZ[slot]);
                } else {
                        // Cars outside the allowed range share one texture and get a stretched,
                        // non-uniform scale.
                        this.scene.loadModel(baseMesh + 0, 0, 0, modelPrefix + "/chassis.m3g", "/data/cars/telo.png", false, false, false, null, null);
                        ((Transformable) this.scene.meshes[baseMesh + 0]).setScale(this.carPosZ[slot] * 1.25F, this.carPosZ[slot] * 1.2F, this.carPosZ[slot] * 1.01F);
                }

                // M3G draws lower layers first: chassis 10, shadow 11, wheels 12, lights 14,
                // backlight 15.
                this.scene.appearances[baseMesh + 0].setLayer(10);
                this.scene.polygonModes[baseMesh + 0].setPerspectiveCorrectionEnable(false);
                String modelCar = null;
                modelCar = modelPrefix + "/wheel_32X32.png";
                this.scene.loadModel(baseMesh + 1, 151, 0, modelWheel, modelCar, true, false, false, null, null);
                // Wheels 2 to 4 name slot baseMesh + 1, so the first wheel is loaded before them.
                this.scene.loadModel(baseMesh + 2, 151, baseMesh + 1, modelWheel, modelCar, true, false, false, null, null);
                this.scene.loadModel(baseMesh + 3, 151, baseMesh + 1, modelWheel, modelCar, true, false, false, null, null);
                this.scene.loadModel(baseMesh + 4, 151, baseMesh + 1, modelWheel, modelCar, true, false, false, null, null);
                this.scene.polygonModes[baseMesh + 1].setPerspectiveCorrectionEnable(false);
                this.scene.polygonModes[baseMesh + 2].setPerspectiveCorrectionEnable(false);
                this.scene.polygonModes[baseMesh + 3].setPerspectiveCorrectionEnable(false);
                this.scene.polygonModes[baseMesh + 4].setPerspectiveCorrectionEnable(false);
                this.scene.appearances[baseMesh + 1].setLayer(12);
                this.scene.appearances[baseMesh + 2].setLayer(12);
                this.scene.appearances[baseMesh + 3].setLayer(12);
                this.scene.appearances[baseMesh + 4].setLayer(12);
                if (this.level < 2) {
                        this.scene.blendMode = 66;
                        this.scene.loadModel(baseMesh + 5, 155, 155, "/data/acc/arrow/plane.m3g", "/data/acc/shadow/T_64X64.png", true, false, false, null, null);
                } else {
                        this.scene.blendMode = 68;
                        this.scene.loadModel(baseMesh + 5, 155, 155, "/data/acc/arrow/plane.m3g", "/data/acc/shadow/T_64X64_b.png", true, false, false, null, null);
                }

                this.scene.polygonModes[baseMesh + 5].setPerspectiveCorrectionEnable(false);
                this.scene.appearances[baseMesh + 5].setLayer(11);
                // The backlight exists only below level 3; code that reads +6 must check the level
                // or a null slot.
                if (this.level < 3) {
                        this.scene.blendMode = 65;
                        this.scene.loadModel(baseMesh + 6, baseMesh + 6, baseMesh + 6, "/data/acc/arrow/plane.m3g", "/data/acc/backlight/T_64X64.png", true, true, false, null, null);
                        this.scene.polygonModes[baseMesh + 6].setPerspectiveCorrectionEnable(false);
                        this.scene.appearances[baseMesh + 6].setLayer(15);
                }

                this.carGroups[slot] = null;
                this.carGroups[slot] = new Group();
                this.carGroups2[slot] = null;
                this.carGroups2[slot] = new Group();
                // The chassis, backlight and front light hang under carGroups2, which itself hangs
                // under carGroups with the wheels and ground light.
                this.carGroups2[slot].addChild(this.scene.meshes[baseMesh + 0]);
                this.carRoots[slot] = null;
                this.carRoots[slot] = new Group();
                if (this.level < 3) {
                        this.carGroups2[slot].addChild(this.scene.meshes[baseMesh + 6]);
                        this.setMaterialColor(baseMesh + 6, 70, 20, 20);
                        ((Transformable) this.scene.meshes[baseMesh + 6]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                        ((Transformable) this.scene.meshes[baseMesh + 6]).postRotate(90.0F, 1.0F, 0.0F, 0.0F);
                        ((Node) this.scene.meshes[baseMesh + 6]).setRenderingEnable(true);
                }

                // The shadow sits under bodyGroups directly on carRoots, so it is not affected by
                // transforms applied to carGroups.
                this.bodyGroups[slot] = new Group();
                this.bodyGroups[slot].addChild(this.scene.meshes[baseMesh + 5]);
                this.carRoots[slot].addChild(this.bodyGroups[slot]);
                ((Transformable) this.scene.meshes[baseMesh + 5]).setTranslation(0.0F, -50.0F, 75.0F);
                ((Transformable) this.scene.meshes[baseMesh + 5]).setScale(0.7F, 0.8F, 1.3F);
                ((Node) this.scene.meshes[baseMesh + 5]).setRenderingEnable(true);
                this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 1]);
                this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 2]);
                this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 3]);
                this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 4]);
                this.carGroups[slot].addChild(this.carGroups2[slot]);
                // The front light exists only below level 2 and is visible only in boost mode.
                if (this.level < 2) {
                        this.scene.loadModel(baseMesh + 7, 157, 157, "/data/acc/arrow/plane.m3g", "/data/acc/frontlight/T_64X64.png", true, false, false, null, null);
                        this.scene.polygonModes[baseMesh + 7].setPerspectiveCorrectionEnable(false);
                        this.setMaterialColor(157, 100, 100, 100);
                        ((Transformable) this.scene.meshes[baseMesh + 7]).setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
                        ((Transformable) this.scene.meshes[baseMesh + 7]).postRotate(90.0F, 1.0F, 0.0F, 0.0F);
                        ((Transformable) this.scene.meshes[baseMesh + 7]).setScale(0.7F, 0.3F, 0.5F);
                        ((Node) this.scene.meshes[baseMesh + 7]).setRenderingEnable(this.boostMode);
                        this.scene.appearances[baseMesh + 7].setLayer(14);
                        this.carGroups2[slot].addChild(this.scene.meshes[baseMesh + 7]);
                }

                if (this.level < 3) {
                        this.scene.loadModel(baseMesh + 8, 158, 158, "/data/acc/arrow/plane.m3g", "/data/acc/frontlightground/T_64X64.png", true, false, false, null, null);
                        this.scene.polygonModes[baseMesh + 8].setPerspectiveCorrectionEnable(false);
                        this.setMaterialColor(158, 100, 100, 100);
                        ((Transformable) this.scene.meshes[baseMesh + 8]).setTranslation(0.0F, -45.0F, -320.0F);
                        ((Transformable) this.scene.meshes[baseMesh + 8]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                        ((Transformable) this.scene.meshes[baseMesh + 8]).setScale(1.0F, 1.0F, 1.4F);
                        ((Node) this.scene.meshes[baseMesh + 8]).setRenderingEnable(this.boostMode);
                        this.scene.appearances[baseMesh + 8].setLayer(14);
                        this.carGroups[slot].addChild(this.scene.meshes[baseMesh + 8]);
                }

                ((Transformable) this.scene.meshes[baseMesh + 1]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                ((Transformable) this.scene.meshes[baseMesh + 2]).setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
                ((Transformable) this.scene.meshes[baseMesh + 3]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                ((Transformable) this.scene.meshes[baseMesh + 4]).setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
                ((Node) this.scene.meshes[baseMesh + 0]).setRenderingEnable(true);
                ((Node) this.scene.meshes[baseMesh + 1]).setRenderingEnable(true);
                ((Node) this.scene.meshes[baseMesh + 2]).setRenderingEnable(true);
                ((Node) this.scene.meshes[baseMesh + 3]).setRenderingEnable(true);
                ((Node) this.scene.meshes[baseMesh + 4]).setRenderingEnable(true);
                ((Group) this.scene.world).addChild(this.carRoots[slot]);
                ((Node) this.carGroups[slot]).setRenderingEnable(true);
                // carRoots is already in the world before carGroups is attached; KillCar detaches
                // carGroups from carRoots first.
                this.carRoots[slot].addChild(this.carGroups[slot]);
                ((Node) this.carRoots[slot]).setRenderingEnable(true);
                this.PositionWheels(slot, baseMesh);
                this.PositionLights(slot, baseMesh);
                this.PositionShadow(slot, baseMesh);
        }

        public void KillMap() {
                this.KillAccs();
        }

        /**
         * Paused wins over boost mode: paused loads the fog palette, boost the night palette,
         * otherwise the image loads without a palette.
         */
        public void LoadBack() {
                if (this.paused) {
                        this.canvas2.loadPalette("/data/city" + twoDigits(this.carSpeedA) + "/fog.act", this.auxPal, 64);
                        this.canvas2.images[10] = this.canvas2.loadImageOrResource("/data/city" + twoDigits(this.carSpeedA) + "/back1tex.png", this.auxPal, 1);
                } else if (this.boostMode) {
                        this.canvas2.loadPalette("/data/city" + twoDigits(this.carSpeedA) + "/night.act", this.auxPal, 64);
                        this.canvas2.images[10] = this.canvas2.loadImageOrResource("/data/city" + twoDigits(this.carSpeedA) + "/back1tex.png", this.auxPal, 1);
                } else {
                        this.canvas2.loadImage(10, "/data/city" + twoDigits(this.carSpeedA) + "/back1tex.png");
                }

                // Example: baseY2 0, bonusScore 40, image height 80, baseHeight 350 gives 0 + 20 -
                // 20 - 0 = 0; with baseHeight 100 the last term is 10, giving -10.
                this.horizonY2 = this.bonusBase + (this.bonusMin >> 1) - this.canvas2.getImageHeight(10) / 4 - (350 - this.baseHeight) / 25;
                int[] buffer = new int[10];
                // backgroundColor takes the ARGB of the top-left pixel; baseY takes column 0 at
                // two thirds of the image height.
                this.canvas2.images[10].getRGB(buffer, 0, 1, 0, 0, 1, 1);
                this.backgroundColor = buffer[0];
                this.canvas2.images[10].getRGB(buffer, 0, 1, 0, this.canvas2.getImageHeight(10) * 2 / 3, 1, 1);
                this.baseY = buffer[0];
                this.canvas2.images[10].getRGB(buffer, 0, 1, 0, this.canvas2.getImageHeight(10) - 1, 1, 1);
        }

        /**
         * Each start cell is written only at column blockSize - 1, which must stay below 11, and
         * the index formed from it must stay below 200.
         */
        public void InitStart() {
                int idx0 = this.findFreeSlot(1);
                this.cellFlags[0][this.blockSize - 1] = idx0;
                this.cellValues[0][this.blockSize - 1] = this.blockIds[1];
                // The scene slot is the free slot plus blockIds[1]; carFlag marks it as taken.
                idx0 = this.cellFlags[0][this.blockSize - 1] + this.cellValues[0][this.blockSize - 1];
                this.carFlag[idx0] = 1;
                ((Node) this.scene.meshes[idx0]).setRenderingEnable(true);
                int idx1 = this.findFreeSlot(1);
                this.cellFlags[1][this.blockSize - 1] = idx1;
                this.cellValues[1][this.blockSize - 1] = this.blockIds[1];
                idx1 = this.cellFlags[1][this.blockSize - 1] + this.cellValues[1][this.blockSize - 1];
                this.carFlag[idx1] = 1;
                ((Node) this.scene.meshes[idx1]).setRenderingEnable(true);
                // From here the object placed is the one at index activeMusic, not the two cells
                // above.
                idx1 = this.activeMusic;
                this.carX3[idx1] = 0;
                this.carY[idx1] = 300;
                // With trackLength 1000 and halfScale 500 this is -8500.
                this.carZ2[idx1] = -this.trackLength * 8 - this.halfScale;
                this.scene.appearances[idx1].setLayer(14);
                ((Transformable) this.scene.meshes[idx1]).setScale(4.8F, 1.0F, 2.3F);
                ((Transformable) this.scene.meshes[idx1]).setTranslation((float) this.carX3[idx1], (float) this.carY[idx1], (float) this.carZ2[idx1]);
                ((Transformable) this.scene.meshes[idx1]).setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
                ((Node) this.scene.meshes[idx1]).setRenderingEnable(true);
                this.scene.polygonModes[idx1].setPerspectiveCorrectionEnable(true);
        }

        public void LoadMap() {
                this.UpdateBlockSize();
                this.LoadBack();
                this.updateFog();
                this.LoadAccs(0);
                this.loadAsf();
        }

        /**
         * The track mesh in slot 10 is built only once; later calls just swap its texture.
         */
        public final void loadAsf() {
                this.scene.blendMode = 68;
                if (this.scene.meshes[10] == null) {
                        this.asfBuffer = null;
                        this.asfBuffer = new VertexBuffer();
                        this.scene.meshes[10] = this.buildTrackMesh();
                        this.scene.appearances[10] = null;
                        this.scene.appearances[10] = new Appearance();
                        this.scene.meshes[10].setAppearance(0, this.scene.appearances[10]);
                        // textures[10] is read further down, so this load must stay ahead of
                        // setBlending.
                        this.scene.loadTexture(10, "/data/asf/asf_" + twoDigits(this.asfIndex) + ".png", null, false, false);
                        this.scene.polygonModes[10] = null;
                        this.scene.polygonModes[10] = new PolygonMode();
                        this.scene.polygonModes[10].setPerspectiveCorrectionEnable(true);
                        this.scene.appearances[10].setPolygonMode(this.scene.polygonModes[10]);
                        this.scene.materials[10] = null;
                        this.scene.materials[10] = new Material();
                        // 1024 is Material.AMBIENT in M3G.
                        this.scene.materials[10].setColor(1024, GraphicsManager.packRgb(250, 250, 250));
                        this.scene.textures[10].setBlending(228);
                        this.scene.appearances[10].setFog(this.scene.fog);
                        this.scene.appearances[10].setMaterial(this.scene.materials[10]);
                        this.scene.meshes[10].setAppearance(0, this.scene.appearances[10]);
                        ((Group) this.scene.world).addChild(this.scene.meshes[10]);
                        ((Transformable) this.scene.meshes[10]).setOrientation(180.0F, 0.0F, 1.0F, 0.0F);
                        this.asfBuffer = this.scene.meshes[10].getVertexBuffer();
                } else {
                        this.scene.loadTexture(10, "/data/asf/asf_" + twoDigits(this.asfIndex) + ".png", null, false, false);
                }

        }

        /**
         * Draws a dark bar, then the same bar clipped to step / totalSteps of the width. Example:
         * width 320 at step 2 of 4 clips at 160. totalSteps must not be 0.
         */
        public void UpdateLoading(int step, int totalSteps, String text) {
                this.canvas2.frameLagging = true;
                this.canvas2.graphics.setClip(0, 0, this.canvas2.canvasWidth, this.canvas2.canvasHeight);
                this.canvas2.graphics.setColor(40, 40, 50);
                this.canvas2.graphics.fillRect(0, 0, this.canvas2.canvasWidth, this.canvas2.canvasHeight);
                this.canvas2.graphics.setColor(150, 0, 0);
                this.canvas2.graphics.fillRect(5, this.canvas2.canvasHeight - 10, this.canvas2.canvasWidth - 10, 4);
                // clip the bright bar to the completed fraction
                this.canvas2.graphics.setClip(0, 0, this.canvas2.canvasWidth * step / totalSteps, this.canvas2.canvasHeight);
                this.canvas2.graphics.setColor(255, 0, 0);
                this.canvas2.graphics.fillRect(5, this.canvas2.canvasHeight - 10, this.canvas2.canvasWidth - 10, 4);
                // Restoring the full clip lets the logo draw outside the progress fraction.
                this.canvas2.graphics.setClip(0, 0, this.canvas2.canvasWidth, this.canvas2.canvasHeight);
                this.DrawLogo(1);
                this.UpdateIMC();
        }

        /**
         * Progress screens are drawn only while finished2 is set.
         */
        public final void changeCar(int moveCar, int pos) {
                this.cameraX = moveCar;
                if (this.braking) {
                        this.UpdateLoading(1, 4, "");
                }

                // Runs before LoadCar, which is passed accsEnabled true and so hands auxPal to the
                // chassis load.
                this.loadCarPalette(this.cameraX, pos);
                if (this.braking) {
                        this.UpdateLoading(2, 4, "");
                }

                // Releases the slot's nine scene entries before LoadCar fills the same slots
                // again, and zeroes the per-car fields before LoadCar and InitCar set them.
                this.KillCar(this.carIndex);
                this.ResetCarVars(this.carIndex);
                if (this.braking) {
                        this.UpdateLoading(3, 4, "");
                }

                // cameraX is appended after "car0", so only single-digit values give two-digit
                // folder names; cameraY is passed as the livery.
                this.LoadCar(this.carIndex, "/data/cars/car0" + String.valueOf(this.cameraX), this.cameraX, this.cameraY, true);
                if (this.braking) {
                        this.UpdateLoading(4, 4, "");
                }

                if (this.braking) {
                        this.InitCar(this.carIndex);
                        this.braking = false;
                }
        }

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
      if ( this.cheatEntered ) {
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
            this.drawPopup( this.messages[ 45 ], -1 );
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
         this.canvas2.limitFrameRate( this.buttonUp );
      }
      this.carLaneSide = 0;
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
      this.loadingStep = this.canvas2.randomInt( this.canvas2.canvasWidth - 20 ) + 10;
      this.maskTop = this.canvas2.randomInt( this.canvas2.canvasHeight - 20 ) + 10;
      this.maskRight = this.loadingStep;
      this.maskBottom = this.maskTop;
      this.settingsLoaded = true;
   }

   public void HandleMask() {
      // Each call moves every edge a quarter of the remaining gap toward the screen border. The
      // shift binds looser than the minus, so this is (width - maskRight) >> 2. On the right the
      // step rounds toward zero and stalls within 3 px of the edge (176 wide: 173 gives 3 >> 2 =
      // 0). On the left, >> 2 of a negative number rounds down, so maskLeft does reach 0, which is
      // why the end test looks at maskLeft.
      this.maskRight += this.canvas2.canvasWidth - this.maskRight >> 2;
      this.loadingStep += 0 - this.loadingStep >> 2;
      this.maskBottom += this.canvas2.canvasHeight - this.maskBottom >> 2;
      this.maskTop += 0 - this.maskTop >> 2;
      if ( this.loadingStep < 5 ) {
         this.settingsLoaded = false;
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
      if ( !this.settingsLoaded ) {
         return;
      }
      int brightness;
      if ( ( brightness = 100 - 100 * ( this.maskRight - this.loadingStep ) / this.canvas2.canvasWidth ) > 100 ) {
         brightness = 100;
      }
      if ( brightness < 0 ) {
         brightness = 0;
      }
      this.canvas2.graphics.setColor( 40 * brightness / 100, 40 * brightness / 100, 50 * brightness / 100 );
      // The four fills cover everything outside the window: full-height strips on the left and
      // right, then the top and bottom pieces between them.
      this.canvas2.graphics.fillRect( 0, 0, this.loadingStep, this.canvas2.canvasHeight );
      this.canvas2.graphics.fillRect( this.maskRight, 0, this.canvas2.canvasWidth - this.maskRight, this.canvas2.canvasHeight );
      this.canvas2.graphics.fillRect( this.loadingStep, 0, this.maskRight - this.loadingStep, this.maskTop );
      this.canvas2.graphics.fillRect( this.loadingStep, this.maskBottom, this.maskRight - this.loadingStep, this.canvas2.canvasHeight - this.maskBottom );
      int red = 150 * brightness / 100;
      int green = 150 * brightness / 100;
      int blue = 180 * brightness / 100;
      this.canvas2.graphics.setColor( red, green, blue );
      this.canvas2.graphics.drawRect( this.loadingStep, 0, 1, this.canvas2.canvasHeight );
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
      this.braking = true;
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
      if ( this.cheatEntered ) {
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
               if ( model > this.maxCars2 ) {
                  model = 1;
               }
               this.canvas2.frameLagging = true;
            } else if ( this.input.matchKey( 1, true ) ) {
               model--;
               color = 0;
               if ( model < 1 ) {
                  model = this.maxCars2;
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
               this.drawPopup( this.messages[ 45 ], -1 );
               this.UpdateIMC();
            }
            // A car can be taken only when its model is below activeCarSlots (forced to 4 above)
            // and its color is below accMaxLevel (2). With maxCars at 3 every model passes, so
            // only colors 0 and 1 are selectable. In accelerating mode the same test accepts
            // without a key press.
            if ( this.accFrames[ 0 ] < this.activeCarSlots && this.cameraY < this.accMaxLevel && ( this.input.matchKey( 5, true ) || this.cheatEntered ) ) {
               accepted = true;
               done = true;
            }
            this.canvas2.limitFrameRate( this.buttonUp );
         }
      }
      // leftBound takes activeCarSlots, which the picker loop forces to 4.
      this.leftBound = this.activeCarSlots;
      this.carLaneSide = 0;
      this.canvas.active = true;
      this.accsLoaded = false;
      return accepted;
   }

   public final void languageMenu() {
      int selection = 1;
      this.InitMask();
      this.input.resetAllKeys();
      this.maskActive = true;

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

      this.maskActive = false;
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

      this.runIntro();
      this.clearKeys();
      // A stored detail outside 1 to 3 falls back to 3: 5 becomes 3 and 0 becomes 3.
      if ( this.scene.ready > 3 ) {
         this.scene.ready = this.maxAudioClips;
      }

      if ( this.scene.ready < 1 ) {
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
         this.maskActive = false;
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
            this.buttonDown = 0;
            this.carsPassed = 1;
            this.carDirection[ 0 ] = 1;
            this.chooseStage( this.carType );
            // The race runs only if both the car and the theme are accepted; the flags below are
            // reset either way.
            if ( this.selectCar() && this.selectRadioTheme() ) {
               this.firstRun = true;
               this.runGameLoop();
               this.InitMask();
            }

            this.cheatEntered = false;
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

    public void OptionsMenu()
    {
        int selected = 1;
        InitMask();
        inOptions = true;
        int lastOption = musicOn?6:7;
        // Left and right both close DriveMenu, so each value change redraws the whole menu through
        // this loop.
        while (selected != lastOption || menuIndex != 0)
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
            // left/right keys and 0 for select, so this loop only ends when the last row, OK, is
            // selected.
            selected = DriveMenu(1, 68, lastOption);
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
                    if(scene.ready > 3) scene.ready = 1;
                    if(scene.ready < 1) scene.ready = 3;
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
        if(canvas2.canvasWidth == 208) {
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
		inMenu = true;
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
		inMenu = false;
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
        canvas2.wrapText(s, -1, -1, aboutLines, 0, canvas2.canvasWidth - (canvas2.canvasWidth >> 5));
        // The text area starts 4/9 down the screen. menuBottom is the number of lines that fit
        // below it, with a minimum of 3. For example, height 320 gives top 142.
        cheatIndex = (canvas2.canvasHeight * 4) / 9;
        // Starting at line -5 leaves five blank lines, so the text scrolls in from below.
        firstLoad = -5;
        lineOffset = 0;
        menuBottom = (canvas2.canvasHeight - cheatIndex - canvas2.halfLineHeight) / canvas2.currentLineHeight;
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
        cheatIndex = (canvas2.canvasHeight * 4) / 9;
        firstLoad = -5;
        lineOffset = 0;
        menuBottom = (canvas2.canvasHeight - cheatIndex - (canvas2.canvasHeight >> 6)) / canvas2.currentLineHeight;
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
        menuWidth = canvas2.canvasWidth >> 5;
        String name = "";
        String cursor = "";
        int slot;
        if((slot = findScoreSlot()) < 0)
            return;

        for ( ; !done; canvas2.limitFrameRate(buttonUp))
        {
            if (canvas2.frameLagging)
            {
                drawBackground();
                DrawLogo(1);
                canvas2.pushClip();
				// The cursor alternates between "<" and a space on each drawn frame. The
				// comparison works on references, which holds because both are literals.
				cursor = cursor == "<" ? " " : "<";

                int titleY = canvas2.centerY;
                canvas2.drawString(messages[47], canvas2.centerX, titleY, 3);
                canvas2.graphics.setColor(0);
                canvas2.graphics.fillRoundRect(5, titleY + canvas2.currentLineHeight - 5, canvas2.canvasWidth - 9, canvas2.currentLineHeight + 6, 8, 8);
                canvas2.graphics.setColor(pulsePhase, pulsePhase, 255);
                canvas2.graphics.drawRoundRect(5, titleY + canvas2.currentLineHeight - 5, canvas2.canvasWidth - 9, canvas2.currentLineHeight + 6, 8, 8);
                canvas2.drawString((slot + 1) + ") ", 10, canvas2.centerY + canvas2.currentLineHeight, 20);
                canvas2.drawString(name + cursor, canvas2.centerX - 25, canvas2.centerY + canvas2.currentLineHeight, 20);
                canvas2.drawString(finishedCount + "$", canvas2.canvasWidth - 10, canvas2.centerY + canvas2.currentLineHeight, 24);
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
		menuWidth = state != 65 ? canvas2.canvasWidth >> 5 : canvas2.centerX;
		do {
			if (done)
				break;
			HandleMask();
			if (canvas2.frameLagging) {
				drawBackground();
				canvas2.pushClip();
				int k = 0;
				canvas2.graphics.setClip(0, 0, canvas2.canvasWidth,
						canvas2.canvasHeight);
				for (int line = firstLoad; line < firstLoad
						+ menuBottom - 1; line++) {
					k++;
					// Indices before 0 or past lineCount are left blank. The second test skips a
					// line that has scrolled above the top, where k*lineHeight <= lineOffset.
					if ((line >= 0) & (line < canvas2.lineCount))
						if (canvas2.getImageHeight(25) + (k
								* canvas2.currentLineHeight - lineOffset) > canvas2
								.getImageHeight(25))
							canvas2.drawString(aboutLines[line],
									menuWidth, canvas2.getImageHeight(25)
											+ (k * canvas2.currentLineHeight - lineOffset),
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
			if ((step = (canvas2.halfLineHeight >> 4) + 1) < 1)
				step = 1;
			lineOffset += step;
			if (lineOffset > canvas2.currentLineHeight) {
				lineOffset -= canvas2.currentLineHeight;
				firstLoad++;
				if (firstLoad > canvas2.lineCount + 1)
					done = true;
			}

			canvas2.limitFrameRate(buttonUp);
			if (input.matchKey(3, false))//UP
				firstLoad--;
			if (input.matchKey(4, false))//DOWN
				firstLoad++;
			if (input.matchKey(5, true))//SELECT
				done = true;
		} while (true);
		// When called from the pause menu, the lines are kept so the menu's state survives.
		if (!inMenu)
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
		for (int j = 0; j < canvas2.canvasHeight; j += canvas2.getImageHeight(11))
			for (int k = 0; k < canvas2.canvasWidth; k += canvas2.getImageWidth(11))
                canvas2.drawImage(11, k, j, 20);
    }

    public void startMusic()
    {
        // Music does not restart while paused, suspended, in the pause menu or in the boot menu.
        // Otherwise it only restarts when channel 1 is idle and sound is on.
        if(canvas2.dirty | musicSuspended | inMenu | exitRequested) return;
            if(!sound.isPlaying(1) && sound.soundMode > 0)
                sound.playSound(1, sound.soundMode, 10);
    }


    public void drawBar(int x, int y)
    {
        drawBar(x, y, canvas2.canvasWidth);
    }
    public void drawBar(int x, int y, int width)
    {
            canvas2.graphics.setColor(10, 10, 20);
            canvas2.graphics.fillRoundRect(x, y-2, width - 9, canvas2.currentLineHeight+3, 8, 8);
            canvas2.graphics.setColor(70, 70, 80);
            canvas2.graphics.fillRoundRect(x, y-2, width-9, canvas2.halfLineHeight+1, 8, 8);
            canvas2.graphics.setColor(100, 100, 120);
            canvas2.graphics.drawRoundRect(x, y-2, width-9, canvas2.halfLineHeight+1, 8, 8);
            canvas2.graphics.setColor(225-pulsePhase, 225-pulsePhase, 255-pulsePhase);
            canvas2.graphics.drawRoundRect(x, y-2, width - 9, canvas2.currentLineHeight+3, 8, 8);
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
            int y = (canvas2.canvasHeight < 200 ? (canvas2.canvasHeight-logoX*(itemCount+3)) : canvas2.canvasHeight-logoX*(itemCount+1));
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
                    cheatEntered = true;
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
                            ? ((canvas2.canvasWidth - 15 - canvas2.getStringWidth(
                                messages[(titleBase + j) - 1] + "" + menuItems[j])))
                            : 0) - carTypes[j]) >> 1);
                    {
                        canvas2.drawString(messages[(titleBase + j) - 1] + "" + menuItems[j], carTypes[j] + 10, logoY, 20);
                    }
                }
                if((inOptions | maskActive) && !canvas2.dirty && !musicSuspended)
                {
                    canvas2.graphics.setClip(0, 0, canvas2.canvasWidth, canvas2.canvasHeight);
                    canvas2.drawImageRepeat(flagSlot, 10, y,  20, 20, langIndex-1);
                    canvas2.graphics.setClip(0, 0, canvas2.canvasWidth, canvas2.canvasHeight);
                }
                if (canvas2.dirty| musicSuspended)
                    canvas2.drawString(messages[10], canvas2.centerX, 0, 17);
                if(canvas2.dirty && musicSuspended)
			canvas.refresh();
		else
		    UpdateIMC();
            }
            canvas2.limitFrameRate(buttonUp);
        }
        canvas.active = true;
        return gameState;
    }

    
    public void ControlCam(int carIndex)
    {
    	//Handle camera settings
    	this.carIndex = carIndex;
        if (cameraMode == 1)
        {
            camTargetDist = 700;
            // Halving the gap stalls one short under integer division: 650 goes 675, 687, 693,
            // 696, 698, 699.
            camDistance += (camTargetDist - camDistance) / 2;
            camAngle += ((((carAngle[carIndex] + carForce[carIndex]) >> 1) - camAngle) >> 1);
        }
        else if (cameraMode == 2)
        {
            if (camTargetDist > 300) {camTargetDist -= 5;}
            camAngle += 2;
            camDistance += (camTargetDist - camDistance) / 2;
            
            int modAngle = (GraphicsManager.modulo((((carAngle[carIndex] * 10) + blockCount2) + (carForce[carIndex] * 6)) >> 4, 360));
            // Unwraps camAngle so it stays within 180 of modAngle: modAngle 350 and camAngle 10
            // differ by 340, so camAngle becomes 370.
            if ((modAngle - camAngle) > 180) {camAngle += 360;}
            else if ((modAngle - camAngle) < -180) {camAngle -= 360;}
        }
        else if (cameraMode == 3)
        {
            camAngle = 0;
            // With camAngle 0, sin is 0 and cos is 1, so the camera sits halfScale (500) behind
            // the car on Z. 0.017444445 is 3.14/180, degrees to radians.
            sinAngle = (float)(Math.sin((float)camAngle * 0.017444445f));
            cosAngle = (float)(Math.cos((float)camAngle * 0.017444445f));
            camX = carX2[carIndex] + (int)((halfScale) * sinAngle);
            hudY = carDepth[carIndex] + (int)((halfScale) * cosAngle);
            horizonY = baseHeight;
            return;
        }
        else if (cameraMode == 4)
        {
            camAngle++;
            sinAngle = (float)(Math.sin((float)camAngle * 0.017444445f));
            cosAngle = (float)(Math.cos((float)camAngle * 0.017444445f));
            // Orbits the point (trackLength, trackLength) at radius halfScale, one degree per
            // frame.
            camX = trackLength + (int)((halfScale) * sinAngle);
            hudY = trackLength + (int)((halfScale) * cosAngle);
            horizonY = baseHeight + 100;
            return;
        }
        else if (cameraMode == 5)
        {
           camDistance = 600;
           camAngle++;
           sinAngle = (float)(Math.sin((float)camAngle * 0.017444445f));
           cosAngle = (float)(Math.cos((float)camAngle * 0.017444445f));
           float stab = ((float)(camAngle + 180)) * 0.017444445f;
           // Shift binds looser than minus, so this is (target - camX) >> 2, a quarter of the gap
           // per frame. stab adds 180 degrees, putting the camera on the far side of the car.
           camX += (carX2[carIndex] - ((int)(camDistance * Math.sin(stab)))) - camX >> 2;
           hudY += (carDepth[carIndex] - ((int)(camDistance * Math.cos(stab)))) - hudY >> 2;
           horizonY = baseHeight - 80;
           return;
        }
        else if (cameraMode == 6)
        {
            camTargetDist = 520;
            camDistance += (camTargetDist - camDistance) / 2;
            
            int modAngle = (GraphicsManager.modulo((((carAngle[carIndex] * 10) + blockCount2) + (carForce[carIndex] * 6)) >> 4, 360));
            if ((modAngle - camAngle) > 180) {camAngle += 360;}
            else if ((modAngle - camAngle) < -180) {camAngle -= 360;}
            // Replaces the unwrapped angle with a quarter of angle plus force.
            camAngle = (carAngle[carIndex] + carForce[carIndex]) >> 2;
        }
        else {return;}
        sinAngle = (float)(Math.sin((float)camAngle * 0.017444445f));
        cosAngle = (float)(Math.cos((float)camAngle * 0.017444445f));
        horizonY = baseHeight;
        // Compound assignment casts the float result back to int, so camX closes 1/1.2 of the gap
        // per frame, truncated: a gap of 120 moves it 100. Z is set outright with no easing.
        camX += ((float)(carX2[carIndex] + (sinAngle * camDistance) - camX) / 1.2f);

        hudY = (int)(carDepth[carIndex] + cosAngle * camDistance);
    }
    
    /**
     * Lets callers pass any axis without handling the exception.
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
     * Five-slot ring. When full, the oldest heart is overwritten. Each heart starts at bottom
     * centre and flies to (x, y).
     */
    public void posHeart(int x, int y)
    {
        heartX[heartHead] = this.canvas2.centerX;
        heartY[heartHead] = this.canvas2.canvasHeight;
        heartTargetX[heartHead] = x;
        heartTargetY[heartHead] = y;
        heartLife[heartHead] = 29 + canvas2.randomInt(2);
        
        // Makes handleScore skip its bonus checks for this many calls.
        heartDelay = 2 + canvas2.randomInt(6);
        
        heartHead++;
        if (heartHead >= heartCapacity) {heartHead = 0;}
    }
    
    public void PutStereo(int x, int y)
    {
        //Put stereo
        this.canvas2.drawImage(28, x, y,  Graphics.HCENTER | Graphics.TOP);
        
        this.canvas2.graphics.setColor(255, 255, 0);
         
        int ddX = x - 3;
        int ddY = y + 23;
        
        // carsPassed must not exceed 10, the length of carDirection. Each dot is 4 px above the
        // last. The last is red and only drawn while pulsePhase is over 100.
        for (int i = 0; i < this.carsPassed; i++)
        {
            ddX += carDirection[i] * 2;
            ddY -= 4;
            if (i == (this.carsPassed - 1)) {this.canvas2.graphics.setColor(255, 0, 0);}
            if (i < (this.carsPassed - 1) || this.pulsePhase > 100)
            {
            this.canvas2.graphics.fillRect(ddX, ddY, 3, 3);
            }
        }
    }
    
    public void PutNav(int x, int y)
    {
        // lapTimer 15 with navX 0 scrolls the strip 24 px.
        int pY = ((this.lapTimer - 14) * 12) + navX;
        pY = pY << 1;
        
        this.canvas2.graphics.setClip(x - 49, y + 4, 98, 48);
        this.canvas2.drawImage(19, x, y + 51 + pY, Graphics.HCENTER | Graphics.BOTTOM);
        // The full clip is restored before the frame and labels are drawn.
        this.canvas2.graphics.setClip(0, 0, canvas2.canvasWidth, canvas2.canvasHeight);
        this.canvas2.drawImage(22, x, y, Graphics.HCENTER | Graphics.TOP);
        
        this.canvas2.selectFont(2);
        this.canvas2.drawString(messages[26], x - 48, y + 48, Graphics.LEFT | Graphics.BOTTOM);
        this.canvas2.drawString(messages[27], x + 48, y + 48, Graphics.RIGHT | Graphics.BOTTOM);
        this.canvas2.selectFont(0);
        
        this.canvas2.drawImage(27, x + (this.canvas2.getImageWidth(22) >> 1) + (pulsePhase >> 3), y + this.canvas2.getImageHeight(22), Graphics.HCENTER | Graphics.BOTTOM);
        this.canvas2.drawImage(28, x - (this.canvas2.getImageWidth(22) >> 1) - (pulsePhase >> 3), y + this.canvas2.getImageHeight(22), Graphics.HCENTER | Graphics.BOTTOM);
    }
    
    public void PutCrossRoad(int x, int y)
    {
        this.canvas2.drawImage(31, x, y,  Graphics.HCENTER | Graphics.TOP);
        
        this.canvas2.graphics.setColor(255, 255, 0);
         
        int ddX = x - 3;
        int ddY = y + 23;
        
        for (int i = 0; i < this.carsPassed; i++)
        {
            ddX += carDirection[i] * 2;
            ddY -= 4;
            if (i == (this.carsPassed - 1)) {this.canvas2.graphics.setColor(255, 50, 50);}
            if (i < (this.carsPassed - 1) || this.pulsePhase > 100)
            {
            this.canvas2.graphics.fillRect(ddX, ddY, 3, 3);
            }
        }
    }
    
    public void handleScore()
    {
       // Score grows by speed/128 in mode 1, else speed/64: speed 320 adds 2 or 5.
       if (gameMode == 1) {finishedCount += carSpeed2[carIndex] >> 7;} else {finishedCount += carSpeed2[carIndex] >> 6;}
        
       if (heartDelay > 0) {heartDelay--; return;}
        
       // Checked in this order, and only the first match counts. Each match adds 10 to bonusValue,
       // which is banked only on a call where none match. Any other mode discards it.
       if (gameMode == 1)
       {
           if (this.carSpeed2[this.carIndex] > 305)
           {
               bestScore = 1; bonusValue += 10; posHeart(canvas2.canvasWidth, -10); return;
           }
           else if (accStates[this.carIndex] == 1)
           {
               bestScore = 2; bonusValue += 10; posHeart(canvas2.canvasWidth, -10); return;
           }
           else if (this.boostPower > 0)
           {
               bestScore = 3; bonusValue += 10; posHeart(canvas2.canvasWidth, -10); return;
           }
           else
           {
               bonusTimer = 0;
               bestScore = 0;
               finishedCount += bonusValue; //Add to score
           }
       } else
       {
           bonusTimer = 0;
           bestScore = 0;
       }
       bonusValue = 0;
    }
    
    public void handleHeart()
    {
        for (int I = 0; I < heartCapacity; I++)
        {
            if (heartLife[I] > -1)
            {
                // A quarter of the gap per frame stops moving under 4 px, but the 10 px test ends
                // the heart first.
                heartX[I] += (heartTargetX[I] - heartX[I]) / 4;
                heartY[I] += (heartTargetY[I] - heartY[I]) / 4;

                if ((GraphicsManager.abs(heartTargetX[I] - heartX[I]) < 10) && (GraphicsManager.abs(heartTargetY[I] - heartY[I]) < 10))
                {
                    heartLife[I] = -1;
                }
            }
            
        }
    }
    
    /**
     * Must run before hearts are moved or drawn: zeroed lives count as alive, since only -1 marks
     * a free slot.
     */
    public void initHeart()
    {
        for (int I = 0; I < heartCapacity; I++)
        {
            heartLife[I] = -1;
        }
    }
    
    public void putHeart()
    {
        for (int I = 0; I < heartCapacity; I++)
        {
            if (heartLife[I] > -1)
            {
                // The life value doubles as the image index.
                this.canvas2.drawImage(heartLife[I], heartX[I], heartY[I], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
    
    
    public void HandleCam()
    {
        scene.camera.setTranslation(camX, horizonY + (camTilt >> 1), hudY);
        // setOrientation replaces the rotation and postRotate accumulates, so yaw must be set
        // first each frame or tilt and roll would pile up. The roll is (carForce - carAngle) >> 4.
        orientCamera(scene.camera, camAngle, 0.0f, 1.0f ,0.0f);
        if (camTilt != 0) {scene.camera.postRotate(-(camTilt >> 4), 1.0f, 0.0f ,0.0f);}
        scene.camera.postRotate(carForce[carIndex] - carAngle[carIndex] >> 4, 0.0f, 0.0f ,1.0f);
    }
    
    public void PlaceSmk(int x, int y, int z, int angle, int angle2)
    {
        // lives counts ControlSmoke frames since the last puff. Resetting it allows at most one
        // puff every two frames, and none above level 1.
        if (this.lives < 2 || this.level > 1) {return;}
        
        lives = 0;
        // The slot is advanced before use and wraps below maxHumans, giving 1, 0, 1, ... The first
        // puff lands in slot 1 and the arrays' last slot is never used.
        humanCount2++;
        if (humanCount2 >= maxHumans) {humanCount2 = 0;}
        humanOffsetY[humanCount2] = x;
        humanSpeeds[humanCount2] = y;
        humanLanes[humanCount2] = z;
        humanTimers[humanCount2] = angle;
        humanOffsetX[humanCount2] = angle2 >> 1;
        smokeActive[humanCount2] = true;
        int sIndex = 120 + humanCount2;
        scene.meshes[sIndex].setRenderingEnable(true);
        // Placed at once so the newly enabled mesh is not drawn at stale coordinates for a frame.
        HandleSmoke(humanCount2);
    }
    
    
    public void HandleHuman()
    {
        for (int I = 0; I < this.humanCount; I++)
        {
            HandleHuman(I);
        }
    }
    
    public void HandleHuman(int I)
    {
        int sIndex = 100 + I;
    	int angle = -this.camAngle + (this.carHeading[this.carIndex]);
    	scene.meshes[sIndex].setTranslation(carZ3[I], carSpeeds[I], carLanes[I]);
    	this.orientMesh(scene.meshes[sIndex], 90.f, (float)1.f, (float)0.f, (float)0.f);
    	
    	// Kinds 3 and 5 also turn with the followed car's carForce.
    	if (this.humanState[I] == KIND_ONE || this.humanState[I] == KIND_TWO)
    	{angle += this.carForce[this.carIndex];}
    	
    	if(angle != 0){scene.meshes[sIndex].postRotate(angle, (float)0.f, (float)0.f, (float)1.f);}
    }
    
    public void ControlSmoke()
    {
        lives++;
        for (int I = 0; I < this.maxHumans; I++)
        {
            if (this.smokeActive[I] == true) {ControlSmoke(I);}
        }
    }
    
    public void HandleSmoke()
    {
        for (int I = 0; I < maxHumans; I++)
        {
            if (this.smokeActive[I] == true) {HandleSmoke(I);}
        }
    }
    
    public void ControlSmoke(int I)
    {
        // Grows by 1 plus 1/64 of itself. This value is the puff's height and drives its size, and
        // HandleSmoke retires it once it passes 100.
        this.humanSpeeds[I] += 1 + (this.humanSpeeds[I] >> 6);

        //Smoke acceleration
        this.humanOffsetY[I] += (int)(Math.sin((float)this.humanTimers[I] * 0.017444445f) * this.humanOffsetX[I]);
        this.humanLanes[I] += (int)(Math.cos((float)this.humanTimers[I] * 0.017444445f) * this.humanOffsetX[I]) + (this.carAccel[0] >> 2);

        // Decays by a quarter: 40, 30, 23, 18. Drift also takes car 0's acceleration whatever car
        // the camera follows.
        this.humanOffsetX[I] -= this.humanOffsetX[I] >> 2; //Gradually stop
                            
    }
    
    public void HandleSmoke(int I)
    {
        int sIndex = 120 + I;
        
        // Scale is 1.0 at 50, about 1.33 at 100 and about 0.67 at 0.
        float s = 1.f + (float)(this.humanSpeeds[I] - 50) / 150;
                            
        scene.meshes[sIndex].setScale(s, s, s);
        if (this.humanSpeeds[I] > 100)
        {
            this.smokeActive[I] = false;
            scene.meshes[sIndex].setRenderingEnable(false);
            scene.meshes[sIndex].scale(s, s, s);
        }
        
        scene.meshes[sIndex].setTranslation(this.humanOffsetY[I], this.humanSpeeds[I], this.humanLanes[I]);
        this.orientMesh(scene.meshes[sIndex], 90.f, (float)1, (float)0, (float)0);
        if (this.camAngle != 0) {scene.meshes[sIndex].postRotate(-this.camAngle, (float)0, (float)0, (float)1);}
        if (this.humanSpeeds[I] != 0) {scene.meshes[sIndex].postRotate((this.humanSpeeds[I]) + this.humanOffsetY[I] << 1, (float)0, (float)1, (float)0);}
        
    }
    
    public void RecalcRevs(int carIndex)
    {
        //Revs from the speed and the current gear ratio
        carAngle2[carIndex] = (carSpeed2[carIndex] * 3500) / gearRatios[frameDelay];
    }

    public void ControlCarHum(int carIndex)
    {
    lastSpeed = carSpeed2[carIndex];
    
    boolean movingBackwards = false;
    boolean steered = false;
    
    // Removes a third, then one more unit toward zero: 30 becomes 19.
    accX[carIndex] -= (int)((float)accX[carIndex] / 3);
    accX[carIndex] -= GraphicsManager.sign(accX[carIndex]);
    
    if (frameCounter > 0) {frameCounter--;}
    if (autoSteer) {carForce[carIndex] = carX2[carIndex] / 5;}
    if (finished || crashed) {frameDelay = 0; this.carSpeed2[carIndex]--;}
    else if (this.carAirState[carIndex] < 1) //Player control and stuff
    {
        //Steering
        if (input.matchKey(1, false))
        {
            accX[carIndex] += bottomBound + 4;
            // Steering against the current sideways push halves carForce.
            if (accX[carIndex] < -bottomBound)
            {
                carForce[carIndex] -= carForce[carIndex] >> 1;
            }
            steered = true;
        } 
        else if (input.matchKey(2, false))
        {
            accX[carIndex] -= bottomBound + 4;
            if (accX[carIndex] > bottomBound)
            {
                carForce[carIndex] -= carForce[carIndex] >> 1;
            }
            steered = true;
        }
                     
        if (input.matchKey(5, false) || input.matchKey(4, false))
        {
            accStates[carIndex] = 1;
            if (this.carSpeed2[carIndex] > 0) {movingBackwards = true;} else {aiMode[carIndex] = 0;}
            this.carSpeed2[carIndex]--;
            RecalcRevs(carIndex);
        }
                    
        else
        {
            if (this.carAirState[carIndex] < 1)
            {
                if (this.carSpeed2[carIndex] < 0) {movingBackwards = true;} else {aiMode[carIndex] = 0;}
                // Revs gain (boostPower + 35000) / (ratio + offRoad * 32) and then lose 1/35,
                // settling near 35 times the gain: ratio 350, on road, no boost gives 100 per
                // frame and about 3500 revs.
                this.carAngle2[carIndex] += (this.boostPower + 35000) / (gearRatios[frameDelay] + (this.carOffRoad[carIndex] << 5));
                this.carAngle2[carIndex] -= this.carAngle2[carIndex] / 35;
            }
            else
            {
                frameCounter = 0;
                aiMode[carIndex] = 0;
                this.carAngle2[carIndex] -= 100;
                if (this.carAngle2[carIndex] < 0) {this.carAngle2[carIndex] = 0;}
            }
        }
        
        if (bonusCount > 0) {this.frameDelay = 0;}
        
        // Downshift below 2000 + 150 * gear, only above gear 1. The 500 revs are added after
        // recalculating.
        if (frameDelay > 1)
        {
            if (this.carAngle2[carIndex] < (2000 + (frameDelay * 150)))
            {
                this.frameDelay--; RecalcRevs(carIndex);
                this.carAngle2[carIndex] += 500; //Add high revs
            }
        }
        
        if (steered == false)
        {
            accX[carIndex] = 0; //Calm down sharply when no steering at all
            if (GraphicsManager.abs(carForce[carIndex]) < 20) {carForce[carIndex] -= carForce[carIndex] >> 1;}
        }

        //Gearchange
        if (frameDelay < 5)
        {
            //Maximum RPM, switch to higher G and lower revs
            if (this.carAngle2[carIndex] > (5000 - (frameDelay * 50))) {this.frameDelay++; RecalcRevs(carIndex);}
        }
    }
    // Speed follows revs only in gear. In gear 0 it keeps its value apart from the per-frame
    // decrement above.
    if (frameDelay != 0) {carSpeed2[carIndex] = (this.carAngle2[carIndex] * this.gearRatios[this.frameDelay]) / 3500;}
    
    if (this.carSpeed2[carIndex] < 0) {this.carSpeed2[carIndex] = 0;}

    int oldSpeed = GraphicsManager.sign(this.carSpeed2[carIndex]);
    
    //Possibility of complete free-running!
    if (this.frameDelay == 0 || movingBackwards == true)
    {
        if (this.carSmoke[carIndex] < 15) {this.carSmoke[carIndex] = 15;}
        if (this.aiMode[carIndex] < 5) {this.aiMode[carIndex]++;}

        if (GraphicsManager.sign(this.carSpeed2[carIndex]) == -oldSpeed){this.carSpeed2[carIndex] = 0;}
    }

    if (accStates[carIndex] == 0)
    {
        // accZ tops out at 6 normally, and at 15 when accStates is set, which clears once angle
        // and force are within 10.
        accZ[carIndex] = GraphicsManager.abs(carSpeed2[carIndex]) >> 6;
        if (accZ[carIndex] > 6) {accZ[carIndex] = 6;}
        accY[carIndex] -= (accY[carIndex] >> 1);
    }
    else
    {
        accZ[carIndex] = GraphicsManager.abs(carSpeed2[carIndex]) / 45;
        if (accZ[carIndex] > 15) {accZ[carIndex] = 15;}
        accY[carIndex] += (((accX[carIndex] * 2) - accY[carIndex]) >> 2);
        if (GraphicsManager.abs(carAngle[carIndex] - carForce[carIndex]) < 10)
        {
            accStates[carIndex] = 0;
        }
    }
    
    // Gives other threads a turn between the heavy steps.
    Thread.yield();
    
    HandleCarVars(carIndex, false);
    Thread.yield();
}
    
public void PositionHumanOnCar(int i, int I, int T)
{
    // Frames 1 and 2 use the same offsets. Any other value leaves the position unchanged.
    if (accFrames[I] == 1)
    {
        carZ3[i] = T * 32;
        carSpeeds[i] = 10;
        carLanes[i] = 80;
    }
    else if (accFrames[I] == 2)
    {
        carZ3[i] = T * 32;
        carSpeeds[i] = 10;
        carLanes[i] = 80;
    }
    else if (accFrames[I] == 3)
    {
        carZ3[i] = T * 30;
        carSpeeds[i] = 10;
        carLanes[i] = 100;
    }
    
}

/**
 * 0.98 unless the frame is 6 (0.97) or 7 (1.0).
 */
public final float getGripFactor(int index) {
        float f = 0.98F;
        if(this.accFrames[index] == 2) {
           f = 0.98F;
        }

        if(this.accFrames[index] == 6) {
           f = 0.97F;
        }

        if(this.accFrames[index] == 7) {
           f = 1.0F;
        }
        return f;
     }

   public void PositionWheels(int car, int meshBase) {
      // Wheels are lowered by how far carHeading2 is above 91, e.g. 100 gives heightOff 9 and
      // front wheels at y -35. Meshes +1/+2 sit at positive z and +3/+4 at negative z, mirrored in
      // x. Frames outside 1..8 leave the wheels where they were.
      final int heightOff = carHeading2[car] - 91;
      if (accFrames[car] == 1) {
         scene.meshes[meshBase + 1].setTranslation(-87 , -26 - heightOff, 170);
         scene.meshes[meshBase + 2].setTranslation(87 , -26 - heightOff, 170);
         scene.meshes[meshBase + 3].setTranslation(-88 , -27 - heightOff, -54);
         scene.meshes[meshBase + 4].setTranslation(88 , -27 - heightOff, -54);
      } else if (accFrames[car] == 2) {
         scene.meshes[meshBase + 1].setTranslation(-94 , -25 - heightOff, 175);
         scene.meshes[meshBase + 2].setTranslation(94 , -25 - heightOff, 175);
         scene.meshes[meshBase + 3].setTranslation(-87 , -25 - heightOff, -65);
         scene.meshes[meshBase + 4].setTranslation(87 , -25 - heightOff, -65);
      } else if (accFrames[car] == 3) {
         scene.meshes[meshBase + 1].setTranslation(-85 , -25 - heightOff, 176);
         scene.meshes[meshBase + 2].setTranslation(85 , -25 - heightOff, 176);
         scene.meshes[meshBase + 3].setTranslation(-81 , -25 - heightOff, -46);
         scene.meshes[meshBase + 4].setTranslation(81 , -25 - heightOff, -46);
      } else if (accFrames[car] == 4) {
         scene.meshes[meshBase + 1].setTranslation(-76 , -25 - heightOff, 186);
         scene.meshes[meshBase + 2].setTranslation(76 , -25 - heightOff, 186);
         scene.meshes[meshBase + 3].setTranslation(-78 , -25 - heightOff, -49);
         scene.meshes[meshBase + 4].setTranslation(78 , -25 - heightOff, -49);
      } else if (accFrames[car] == 5) {
         scene.meshes[meshBase + 1].setTranslation(-73 , -25 - heightOff, 171);
         scene.meshes[meshBase + 2].setTranslation(73 , -25 - heightOff, 171);
         scene.meshes[meshBase + 3].setTranslation(-74 , -25 - heightOff, -39);
         scene.meshes[meshBase + 4].setTranslation(74 , -25 - heightOff, -39);
      } else if (accFrames[car] == 6) {
         scene.meshes[meshBase + 1].setTranslation(-84 , -25 - heightOff, 203);
         scene.meshes[meshBase + 2].setTranslation(84 , -25 - heightOff, 203);
         scene.meshes[meshBase + 3].setTranslation(-84 , -25 - heightOff, -24);
         scene.meshes[meshBase + 4].setTranslation(84 , -25 - heightOff, -24);
      } else if (accFrames[car] == 7) {
         scene.meshes[meshBase + 1].setTranslation(-79 , -25 - heightOff, 180);
         scene.meshes[meshBase + 2].setTranslation(79 , -25 - heightOff, 180);
         scene.meshes[meshBase + 3].setTranslation(-80 , -25 - heightOff, -39);
         scene.meshes[meshBase + 4].setTranslation(80 , -25 - heightOff, -39);
      } else if (accFrames[car] == 8) {
         scene.meshes[meshBase + 1].setTranslation(-78 , -25 - heightOff, 167);
         scene.meshes[meshBase + 2].setTranslation(78 , -25 - heightOff, 167);
         scene.meshes[meshBase + 3].setTranslation(-78 , -25 - heightOff, -49);
         scene.meshes[meshBase + 4].setTranslation(78 , -25 - heightOff, -49);
      }
   }

   public void PositionShadow(int car, int meshBase) {
      // Frame 9 gets a larger shadow placed further back; every other frame value, including 0,
      // gets the default shadow.
      if (accFrames[car] == 9) {
         scene.meshes[meshBase + 5].setTranslation(15,-47,-175);
         scene.meshes[meshBase + 5].setScale(1.05f,1.8f,3.3f);
      } else {
         scene.meshes[meshBase + 5].setTranslation(5,-47,50);
         scene.meshes[meshBase + 5].setScale(0.75f,0.8f,1.3f);
      }
   }

   public void PositionLights(int car, int meshBase) {
      // Mesh +6 is only moved below level 3 and mesh +7 only with boostMode below level 2;
      // otherwise they keep their last transform, as they do for frames outside 1..8.
      if (accFrames[car] == 1) {
         if (level < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 20, 250);
            scene.meshes[meshBase + 6].setScale(0.6f,0.2f,0.35f);
         }
         if (boostMode && level < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 5, -120);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (accFrames[car] == 2) {
         if (level < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 10, 250);
            scene.meshes[meshBase + 6].setScale(0.7f,0.2f,0.4f);
         }
         if (boostMode && level < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 15, -120);
            scene.meshes[meshBase + 7].setScale(0.75f,0.4f,0.45f);
         }
      } else if (accFrames[car] == 3) {
         if (level < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 15, 240);
            scene.meshes[meshBase + 6].setScale(0.7f,0.2f,0.45f);
         }
         if (boostMode && level < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 0, -110);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (accFrames[car] == 4) {
         if (level < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 20, 270);
            scene.meshes[meshBase + 6].setScale(0.65f,0.2f,0.45f);
         }
         if (boostMode && level < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 5, -110);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (accFrames[car] == 5) {
         if (level < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 0, 210);
            scene.meshes[meshBase + 6].setScale(0.5f,0.2f,0.45f);
         }
         if (boostMode && level < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 5, -75);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (accFrames[car] == 6) {
         if (level < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 20, 285);
            scene.meshes[meshBase + 6].setScale(0.7f,0.3f,0.45f);
         }
         if (boostMode && level < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 20, -95);
            scene.meshes[meshBase + 7].setScale(0.7f,0.4f,0.45f);
         }
      } else if (accFrames[car] == 7) {
         if (level < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 20, 260);
            scene.meshes[meshBase + 6].setScale(0.65f,0.3f,0.45f);
         }
         if (boostMode && level < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, -5, -130);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      } else if (accFrames[car] == 8) {
         if (level < 3) {
            scene.meshes[meshBase + 6].setTranslation(0, 15, 255);
            scene.meshes[meshBase + 6].setScale(0.65f,0.2f,0.45f);
         }
         if (boostMode && level < 2) {
            scene.meshes[meshBase + 7].setTranslation(0, 5, -120);
            scene.meshes[meshBase + 7].setScale(0.65f,0.4f,0.45f);
         }
      }
   }

   public boolean CheckBlock(int x, int y, int x2, int y2, int sx, int sy) {
      // The point must lie strictly inside the box; a point on any edge returns false.
      if (sx > x && sy > y && sx < x2 && sy < y2) {
         final int dx = (sx - ((x2 - x) >> 1)),
         dy = (sy - ((y2 - y) >> 1));
         final int ax = Math.abs(dx), ay = Math.abs(dy);
         return true;
      }
      return false;
   }

   public void Vibrate(int t) {
      // Vibration only happens in cameraMode2 1 and is held back while canvas2.dirty is set, but
      // the thread still yields.
      if (cameraMode2 == 1) {
         if (!canvas2.dirty) {
            display.vibrate(t);
         }
         Thread.yield();
      }
   }

   public void VibCheck() {
   }

   public void CarOverTurn(int car) {
      Vibrate(200);
      // Roll is half the speed magnitude, capped at 100. From HandleCarVars this is only reached
      // above speed 140, so roll is 70..100, turns is 2 and the divisor is non-zero: speed 200
      // gives roll 100 and spin step -3440/100 = -34.
      carRoll[car] = GraphicsManager.abs(carSpeed2[car]) / 2;
      if (carRoll[car] > 100) {
         carRoll[car] = 100;
      }
      carAirState[car] = 1;
      final int turns = (carRoll[car] / 70) + 1;
      carSpinAngle[car] = 0;
      carSpinAccel[car] = -(1720 * turns) / carRoll[car];
      PlaceSmk(carX2[car], carHeading2[car], carDepth[car], carForce[car], carSpeed2[car] >> 1);
   }

   public void HandleCarVars(int car, boolean usesCameraForce) {
      int mult;

      // Once accStates latches to 1, accX may swing ±20. Before that, going past ±10 latches the
      // state and clamps to ±10. Nothing here resets the latch.
      if (accStates[car] == 1) {
         if (accX[car] > 20) {
            accX[car] = 20;
         } else
         if (accX[car] < -20) {
            accX[car] = -20;
         }
      } else {
         if (accX[car] > 10) {
            accStates[car] = 1;
            accX[car] = 10;
         } else
         if (accX[car] < -10) {
            accStates[car] = 1;
            accX[car] = -10;
         }
      }
      // Negative car indices, and car 0 without camera force, may go up to 100 past the road
      // edges. Every other car is kept 380 inside them. The lower clamp runs last, so it wins if
      // the limits cross.
      if (car <= 0 && (car != 0 || !usesCameraForce)) {
         if (carX2[car] > -leftIndices[6] + 100) {
            carX2[car] = 100 - leftIndices[6];
         }
         if (carX2[car] < -leftIndices[12] - 100) {
            carX2[car] = -leftIndices[12] - 100;
         }
      } else {
         if (carX2[car] > -leftIndices[6] - 380) {
            carX2[car] = -leftIndices[6] - 380;
         }
         if (carX2[car] < -leftIndices[12] + 380) {
            carX2[car] = -leftIndices[12] + 380;
         }
      }
      // Grounded, non-spinning cars are off road beyond either edge, or within |missCount| of the
      // centre when missCount is positive.
      if (carAirState[car] < 1 && carSpinAngle[car] == 0) {
         carOffRoad[car] = 0;
         if (carX2[car] > -(leftIndices[6]) || carX2[car] < -(leftIndices[12]) || (Math.abs(carX2[car]) < Math.abs(missCount) && missCount > 0)) {
            carOffRoad[car] = 1;
            // More than 50 past an edge above speed 140 flips the car.
            if ((carX2[car] > -(leftIndices[6]) +50|| carX2[car] < -(leftIndices[12]) -50) && carSpeed2[car] > 140) {
               CarOverTurn(car);
            }
         }
         if ((carSpeed2[car] > 1 || carSpeed2[car] < -1) && carOffRoad[car] == 1) {
            final int offRoadFunc = (carSpeed2[car] * (canvas2.randomInt(5) - 2)) >> 5;
            if (carSpeed2[car] > 10 && carOffRoad[car] == 1) {
               Vibrate(canvas2.randomInt(5) * 20);
            }
            // Off road costs 1/16 of speed per call, e.g. 160 drops to 150. Revs are recalculated
            // before the jitter is applied.
            carSpeed2[car] -= carSpeed2[car] >> 4;
            RecalcRevs(car);
            carAccel2[car] += offRoadFunc;
            carPitch[car] += offRoadFunc;
         }
      }

      aiMode[car] -= GraphicsManager.sign(aiMode[car]);
      // Clamped to -8..8; speed 48 with aiMode 0 gives 6 + 1 = 7.
      if ((mult = (carSpeed2[car] >> 3) + aiMode[car] + GraphicsManager.sign(carSpeed2[car])) < -8) {
         mult = -8;
      } else if (mult > 8) {
         mult = 8;
      }
      // The damping term divides by |speed| + 32, which is never zero and is stronger at low
      // speed: drift 16 at speed 96 loses 1024/128 = 8.
      carDrift[car] += ((accX[car] * mult) >> 4) - ((carDrift[car] << 6) / (Math.abs(carSpeed2[car]) + 32));
      carDrift[car] -= GraphicsManager.sign(carDrift[car] >> 1);
      boolean drive = car == 1 && autoDrive || car == 0 && cheatEntered;
      if (!usesCameraForce || drive) {
         // speed/15 is integer division, so speeds under 15 give 0. blockY 300 at speed 150 gives
         // 10. engineNoise closes 1/8 of the gap per call, and the compound int -= float
         // truncates.
         final int humProg = blockY * (carSpeed2[car] / 15) / 300;
         engineNoise += (humProg - engineNoise) / 8.0f;
         carAngle[car] -= engineNoise;
         if (accStates[car] == 0) {
            carForce[car] -= humProg >> 1;
         }
         // While airborne, carAirState adds the roll, which drops by 15 per call, so it rises then
         // falls. Meanwhile x is pulled 1/8 toward 0.
         if (carAirState[car] > 0) {
            carAirState[car] += carRoll[car];
            carRoll[car] -= 15;
            carX2[car] -= carX2[car] >> 3;
            carSpinAngle[car] += carSpinAccel[car];
            carAccel2[car] = GraphicsManager.sign(carRoll[car] >> 3) << 3;
         }
         // This also runs for grounded cars with carAirState 0, where roll stays 0 and the spin
         // values are cleared every call. On landing roll bounces to minus a quarter; below 10 the
         // car settles, otherwise speed halves and it goes airborne again.
         if (carAirState[car] <= 0) {
            carRoll[car] = -(carRoll[car] >> 2);
            if (GraphicsManager.abs(carRoll[car]) < 10) {
               carAirState[car] = 0;
               carRoll[car] = 0;
               carSpinAngle[car] = 0;
               carSpinAccel[car] = 0;
            } else {
               Vibrate(50);
               carSpeed2[car] = carSpeed2[car] >> 1;
               RecalcRevs(car);
               carAirState[car] = 1;
               PlaceSmk(carX2[car], carHeading2[car], carDepth[car], carForce[car], carSpeed2[car] >> 1);
            }
         }
      }

      carForce[car] += (carDrift[car] >> 2) + GraphicsManager.sign(accX[car] * carSpeed2[car]);
      // The +1 keeps the divisor non-zero at accZ -150. With accZ 0, force 100 and speed 150 this
      // removes 15000/1501 = 9.
      carForce[car] -= (carForce[car] * carSpeed2[car]) / ((150 + accZ[car]) * 10 + 1);
      // With accZ 0 the angle jumps to the force in one step; larger accZ eases it in more slowly.
      carAngle[car] += (carForce[car] - carAngle[car]) / (accZ[car] + 1);
      carAngle[car] += GraphicsManager.sign(carForce[car] - carAngle[car]);
      // By Java precedence this is speed >> (4 + aiMode), divided by ((force - angle) >> 2) + 1.
      carSpeed2[car] -= (aiMode[car] > 0) ? (carSpeed2[car] >> 4 + aiMode[car]) / (Math.abs(carForce[car] - carAngle[car] >> 2) + 1) : (carSpeed2[car] >> 4);
      moveCar(car);
      // Adds speed/4, capped at 45, and wraps only past 360. Negative speed steps can take it
      // below zero.
      carBoost[car] += ((mult = (carSpeed2[car] >> 2)) > 45) ? 45 : mult;
      if (carBoost[car] > 360) {
         carBoost[car] -= 360;
      }
      carPitch[car] += (GraphicsManager.sign(carSpeed2[car]) * (carAngle[car] - carForce[car] >> 1) - carPitch[car]) >> 2;
      carPitch[car] -= GraphicsManager.sign(carPitch[car]);
      // Pitch past ±8 is clamped to ±8 and costs 1/64 of speed.
      if (carPitch[car] > 8 || carPitch[car] < -8) {
         carSpeed2[car] -= carSpeed2[car] >> 6;
         carPitch[car] = GraphicsManager.sign(carPitch[car]) << 3;
      }
      if (carAirState[car] < 2) {
         // Follows half the speed change since lastSpeed, only while carAirState is below 2. The
         // result is then clamped to ±16.
         carAccel2[car] += (((carSpeed2[car] - lastSpeed) >> 1) - carAccel2[car]) >> 1;
         carAccel2[car] -= GraphicsManager.sign(carAccel2[car]);
      }
      if (carAccel2[car] > 16 || carAccel2[car] < -16) {
         carAccel2[car] = GraphicsManager.sign(carAccel2[car]) << 4;
      }
   }

   public final void attachHuman(final int human, final int car, final boolean left) {
      // The mesh is detached from the world before adding it, because an M3G node can have only
      // one parent. Frames above 3 hide it.
      final int meshIndex = 100 + human;
      if (scene.meshes[meshIndex] != null) {
         ((Group)scene.world).removeChild(scene.meshes[meshIndex]);
      }
      carGroups2[car].addChild(scene.meshes[meshIndex]);
      if (accFrames[car] > 3) {
         ((Node)scene.meshes[meshIndex]).setRenderingEnable(false);
      }
      if (left) {
         carLengths[human] = KIND_SIX;
         humanState[human] = MainPRG.KIND_TWO;
      } else {
         carLengths[human] = KIND_THREE;
         humanState[human] = KIND_ONE;
      }
   }

   public final void updateHuman(final int human, final int car) {
      // KIND_FIVE and KIND_TWO are both 5, so the KIND_FIVE test also matches KIND_TWO.
      if (carLengths[human] == KIND_THREE || carLengths[human] == KIND_EIGHT || carLengths[human] == KIND_FOUR || carLengths[human] == KIND_NONE || carLengths[human] == KIND_FIVE) {
         carWidths[human] = fxCount;
         carColors[human] = gameOverTimer;
      }
      if (carLengths[human] == KIND_THREE) {
         humanState[human] = KIND_ONE;
      }
      // KIND_ONE and KIND_TWO differ, so at most one branch runs. Each 200 units of |speed|
      // advances one frame, alternating 3 and 4; speed 50 steps every 4 calls. At most one step
      // happens per call, so faster speeds leave a growing remainder.
      if (humanState[human] == KIND_ONE) {
         PositionHumanOnCar(human, car, 1);
         carX4[human] = 0;
         carY2[human] = 0;
         carFrames[human] += GraphicsManager.abs(carSpeed2[car]);
         if (carFrames[human] > 200) {
            carFrames[human] -= 200;
            humanFrame[human] += 1;
            if (humanFrame[human] > 2) {
               humanFrame[human] = 1;
            }
            SetHumanFrame(human, humanFrame[human] + 2);
         }
      }
      if (humanState[human] == KIND_TWO) {
         PositionHumanOnCar(human, car, -1);
         carX4[human] = 0;
         carY2[human] = 0;
         carFrames[human] += GraphicsManager.abs(carSpeed2[car]);
         if (carFrames[human] > 200) {
            carFrames[human] -= 200;
            humanFrame[human] += 1;
            if (humanFrame[human] > 2) {
               humanFrame[human] = 1;
            }
            SetHumanFrame(human, humanFrame[human] + 2);
         }
      }
   }

   public final void controlCar(final int car, final boolean cpuControlled) {
        if (cpuControlled) {
            ControlCarCPU(car);
        }else
            ControlCarHum(car);
   }

    public void CarAI(int i)
    {
        boolean flag = (i == 1 && autoDrive) || (i == 0 && cheatEntered);
        if(autoSteer)
        {
            // Integer division runs before the float store, so this is a whole lane number, e.g.
            // carX2[0] = 700 gives 925 / 425 = 2.
            carPosY[0] = (carX2[0] + 225) / 425;
            // Lane n is centred at n*425 - 225, so with the player in lane 2 car 1 aims at 200 and
            // car 2 at 1050.
            if(i == 1)
                carLaneOffsets[i] = (int)((carPosY[0] - 1.0F) * 425.0F) - 225;
            else if(i == 2)
                carLaneOffsets[i] = (int)((carPosY[0] + 1.0F) * 425.0F) - 225;
        } else
        {
            carLaneOffsets[i] = (int)(carPosY[i] * 425.0F) - 225;
        }
        // missCount pushes the target outward: positive lane sides add it, zero or negative sides
        // subtract it.
        if(carPosY[i] > 0.0F)
            carLaneOffsets[i] += missCount;
        else
            carLaneOffsets[i] -= missCount;
        // lateral step towards the target lane, clamped
        planeSpeeds[i] = carLaneOffsets[i] - carX2[i];
        if(planeSpeeds[i] > 30)
            planeSpeeds[i] = 30;
        else
        if(planeSpeeds[i] < -30)
            planeSpeeds[i] = -30;
        aiMode[i] = 1;
        // Car 1 watches car 2; every other car watches car 1.
        int j = 1;
        if(i == 1)
            j = 2;
        if(CheckCarAhead(i, j) > -1)
        {
            if(flag)
            {
                // Move one lane past the blocking car; anything above 3 wraps back by 2, so a
                // blocker in lane 3 sends this car to lane 2.
                carPosY[i] = carPosY[j] + 1.0F;
                if(carPosY[i] > 3F)
                    carPosY[i] -= 2.0F;
            }
            aiMode[i] = 3;
            carSmoke[i] = 15;
            // Lose an eighth of speed while blocked, e.g. 800 becomes 700.
            carSpeed2[i] -= carSpeed2[i] >> 3;
            // The blink countdown restarts only when it has run out, so repeated contact does not
            // keep extending it.
            if(carTilt[i] < 1)
                carTilt[i] = 10;
        }
    }

    public void ControlCarCPU(int i)
    {
        lastSpeed = carSpeed2[i];
        boolean flag = (i == 1 && autoDrive) || (i == 0 && !cheatEntered);
        // Adding the sign makes any nonzero step move at least one unit, e.g. 30 moves 16 and 1
        // moves 1.
        if(!cheatEntered)
            carX2[i] += (planeSpeeds[i] >> 1) + GraphicsManager.sign(planeSpeeds[i]);
        accStates[i] = 0;
        // Speed loses a sixteenth on every call before any drive force is added.
        carSpeed2[i] -= carSpeed2[i] >> 4;
        if(flag)
        {
            if(carDepth[i] > trackLength)
                carDepth[i] = trackLength;
            // Aggression rises while this car is ahead of car 0 but slower, or while it is under
            // 35 and not more than six track lengths behind; otherwise it sinks toward 25.
            if(carSpeed2[i] < carSpeed2[0] && carDepth[i] > carDepth[0])
                carPosX[i]++;
            else
            if(carPosX[i] < 35F && carDepth[i] > trackLength * -6)
                carPosX[i]++;
            else
            if(carPosX[i] > 25F)
                carPosX[i]--;
            if(accStates[i] == 0)
            {
                accZ[i] = GraphicsManager.abs(carSpeed2[i]) >> 6;
                if(accZ[i] > 6)
                    accZ[i] = 6;
                accY[i] -= accY[i] >> 1;
            } else
            {
                accZ[i] = GraphicsManager.abs(carSpeed2[i]) / 50;
                if(accZ[i] > 15)
                    accZ[i] = 15;
                // Shift binds looser than minus, so this adds (2*accX - accY) >> 2: accY closes a
                // quarter of its gap to twice accX on each call.
                accY[i] += accX[i] * 2 - accY[i] >> 2;
            }
            accX[i] = blockY - (planeSpeeds[i] >> 1) - (carForce[i] << 1);
            if(GraphicsManager.abs(carAngle[i] - carForce[i]) > 10)
                accStates[i] = 1;
        } else
        {
            carForce[i] = -(planeSpeeds[i] >> 2);
            accZ[i] = Math.abs(carSpeed2[i]) >> 5;
            if(accZ[i] > 5)
                accZ[i] = 5;
        }
        if(cheatEntered)
        {
            // Revs gain a fixed push divided by the gear ratio plus 32 per off-road unit; the
            // divisor must be nonzero.
            carAngle2[i] += (boostPower + 35000) / (gearRatios[frameDelay] + (carOffRoad[i] << 5));
            // Losing a 35th per call makes revs settle near 35 times the increment, e.g. an
            // increment of 100 settles near 3500.
            carAngle2[i] -= carAngle2[i] / 35;
            // Shift points drop 50 per gear, 5000 in gear 0 down to 4800 in gear 4; gear never
            // passes 5.
            if(frameDelay < 5 && carAngle2[i] > 5000 - frameDelay * 50)
            {
                frameDelay++;
                RecalcRevs(i);
            }
            // In gear 0 the speed is not derived from revs and keeps its decayed value.
            if(frameDelay != 0)
                carSpeed2[i] = (carAngle2[i] * gearRatios[frameDelay]) / 3500;
            if(carSpeed2[i] < 0)
                carSpeed2[i] = 0;
            int j = GraphicsManager.sign(carSpeed2[i]);
            if(frameDelay == 0)
            {
                if(carSmoke[i] < 15)
                    carSmoke[i] = 15;
                if(aiMode[i] < 5)
                    aiMode[i]++;
                if(GraphicsManager.sign(carSpeed2[i]) == -j)
                    carSpeed2[i] = 0;
            }
            if(accStates[i] == 0)
            {
                accZ[i] = GraphicsManager.abs(carSpeed2[i]) >> 6;
                if(accZ[i] > 6)
                    accZ[i] = 6;
                accY[i] -= accY[i] >> 1;
            } else
            {
                accZ[i] = GraphicsManager.abs(carSpeed2[i]) / 45;
                if(accZ[i] > 15)
                    accZ[i] = 15;
                // Same easing as the CPU branch: accY moves a quarter of the way toward 2*accX,
                // and the state drops back to 0 once angle and force are within 10.
                accY[i] += accX[i] * 2 - accY[i] >> 2;
                if(GraphicsManager.abs(carAngle[i] - carForce[i]) < 10)
                    accStates[i] = 0;
            }
        }
        // While planeTargets is non-negative, or this car holds the bonus slot, the counter ticks
        // down instead of adding aggression minus |accX|/16 to speed.
        if(planeTargets[i] < 0 && bonusSlot != i)
            carSpeed2[i] = (int)(carSpeed2[i] + (carPosX[i] - (Math.abs(accX[i]) >> 4)));
        else
            planeTargets[i]--;
        HandleCarVars(i, true);
    }

    public int CheckCarAhead(int i, int j)
    {
        if(i != j)
        {
            // The probe point sits half a track length back across and a full length back in depth
            // along the car's direction.
            int k = (int)(carX2[i] - carDirX[i] * (float)halfScale);
            int l = (int)(carDepth[i] - carDirZ[i] * (float)trackLength);
            int i1 = carX2[j] - k;
            int j1 = carDepth[j] - l;
            int k1;
            // Squared distance against halfArea (250000) means the other car is within 500 units
            // of the probe, with no square root.
            if((k1 = i1 * i1 + j1 * j1) < halfArea)
            {
                // Only CPU cars shift aggression: the car in front climbs toward 25, the blocked
                // car falls toward 5.
                if(i != 0)
                {
                    if(carPosX[j] < 25F)
                        carPosX[j]++;
                    if(carPosX[i] > 5F)
                        carPosX[i]--;
                }
                return j;
            }
        }
        return -1;
    }

    public void CarHUM(int i)
    {
        int j = 0;
        boostPower = 0;
        if(blinkTimer == 0)
            j = CheckCarAhead(i, 1);
        else
            j = CheckCarAhead(i, 2);
        // A car near the probe adds 5000 to the rev push used while accelerating.
        if(j > -1)
            boostPower = 5000;
    }

    public void HandleCar(int i, boolean flag)
    {
        // With bonusFlags set, steering is skipped this frame but the rest of the update still
        // runs.
        if(bonusCount == 0)
            if(flag)
                CarAI(i);
            else
                CarHUM(i);
        
        // Cars nine or more track lengths behind are hidden and get no mesh updates.
        if(carDepth[i] > -trackLength * 9)
        {
            // Each car owns nine consecutive meshes: +1 to +4 wheels, +6 smoke, +7 and +8 flash;
            // car 1 starts at 159.
            int j = 150 + i * 9;
            if(carSmoke[i] > 0)
                carSmoke[i] -= 4;
            if(carSmoke[i] < 0)
                carSmoke[i] = 0;
            if(level < 3)
            {
                ((Node)scene.meshes[j + 6]).setRenderingEnable((carSmoke[i] != 0 || boostMode) && damageFlags[i] == 0);
                // Low smoke is tinted red, e.g. 10 gives (180, 40, 20); from 15 up it is grey, 15
                // giving 120 on every channel.
                if(carSmoke[i] < 15)
                    setMaterialColor(j + 6, 100 + (carSmoke[i] << 3), carSmoke[i] << 2, carSmoke[i] << 1);
                else
                    setMaterialColor(j + 6, carSmoke[i] << 3, carSmoke[i] << 3, carSmoke[i] << 3);
            }
            float f = 0.0F;
            float f1 = 0.0F;
            if(i != carIndex)
            {
                // The bend is cubic in distance from depth 1000, so cars near that depth sit
                // almost on the straight line.
                f = (carDepth[i] - 1000) * bendFactorX;
                f1 = (carDepth[i] - 1000) * bendFactorY;
                bendX = f * f * f;
                bendY = f1 * f1 * f1;
            } 
            else
            {
                bendX = 0.0F;
                bendY = 0.0F;
                int k = Math.abs(carX2[i] - camX);
                int k1 = Math.abs(carDepth[i] - hudY);
                // Squared distance from the camera; line 341 compares it with area, meaning within
                // 1000 units.
                carSpeed[i] = k * k + k1 * k1;
                carBaseHeight[i] = 0;
            }
            carLane[i] = (int)(carX2[i] + bendX);
            carRow[i] = (int)(carHeading2[i] - bendY);
            boolean flag1 = i == 1 && autoDrive;
            if(level < 2 && (flag1 || i == 0) && blinkTimer == 0)
            {
                if(Math.abs(carPitch[i]) > 3 || Math.abs(carAccel2[i]) > 3)
                {
                    int l = 200 * GraphicsManager.sign(carSpeed2[i]);
                    PlaceSmk((int)(carX2[i] + carDirX[i] * (float)l + bendX), (int)(carHeading2[i] + bendY), (int)(carDepth[i] + carDirZ[i] * (float)l), carForce[i], carSpeed2[i] >> 1);
                }
            }
            int i1;
            // Heading eases by half per frame, at most 35 per step, e.g. 100 becomes 65; hitting
            // the cap also lays smoke.
            if(GraphicsManager.abs(i1 = carHeading[i] >> 1) > 35)
            {
                i1 = 35 * GraphicsManager.sign(i1);
                PlaceSmk(carX2[i], carHeading2[i], carDepth[i], carForce[i], carSpeed2[i] >> 1);
            }
            carHeading[i] -= i1;
            ((Transformable)carRoots[i]).setTranslation(carLane[i], carRow[i], carDepth[i]);
            orientGroup(carRoots[i], carHeading[i] + carForce[i] - ((int)f << 1), 0.0F, 1.0F, 0.0F);
            ((Transformable)carRoots[i]).postRotate(-f1, 1.0F, 0.0F, 0.0F);
            //setup For shadow
            PositionShadow(i, j);
            // Wheels are drawn only for cars nearer than a quarter track length (250).
            if(carDepth[i] < quarterScale)
            {
                ((Node)scene.meshes[j + 1]).setRenderingEnable(true);
                ((Node)scene.meshes[j + 2]).setRenderingEnable(true);
                ((Node)scene.meshes[j + 3]).setRenderingEnable(true);
                ((Node)scene.meshes[j + 4]).setRenderingEnable(true);
                if(carSpeed[i] < area && level < 3)
                {
                    ((Transformable)scene.meshes[j + 1]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                    ((Transformable)scene.meshes[j + 2]).setOrientation(180F, 0.0F, 1.0F, 0.0F);
                    ((Transformable)scene.meshes[j + 3]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
                    ((Transformable)scene.meshes[j + 4]).setOrientation(180F, 0.0F, 1.0F, 0.0F);
                    if(carBoost[i] != 0)
                    {
                        ((Transformable)scene.meshes[j + 1]).postRotate(-carBoost[i], 1.0F, 0.0F, 0.0F);
                        ((Transformable)scene.meshes[j + 2]).postRotate(carBoost[i], 1.0F, 0.0F, 0.0F);
                        ((Transformable)scene.meshes[j + 3]).postRotate(-carBoost[i], 1.0F, 0.0F, 0.0F);
                        ((Transformable)scene.meshes[j + 4]).postRotate(carBoost[i], 1.0F, 0.0F, 0.0F);
                    }
                    // 0.017444445 converts degrees to radians for the steering axis of the front
                    // wheels.
                    if(accX[i] != 0)
                    {
                        ((Transformable)scene.meshes[j + 3]).postRotate(accX[i] - accY[i], 0.0F, (float)Math.cos(carBoost[i] * 0.017444445F), (float)Math.sin(carBoost[i] * 0.017444445F));
                        ((Transformable)scene.meshes[j + 4]).postRotate(accX[i] - accY[i], 0.0F, (float)Math.cos(carBoost[i] * 0.017444445F), -(float)Math.sin(carBoost[i] * 0.017444445F));
                    }
                }
                if(i == carIndex)
                    PositionWheels(i, j);
                if(level < 3 && boostMode && carTilt[i] > 0)
                {
                    carTilt[i]--;
                    // Flash meshes show when the countdown mod 4 is 2 or 3 and stay on for its
                    // final tick.
                    if(carTilt[i] > 1)
                        if((GraphicsManager.modulo(carTilt[i], 4) > 1))
                        {
                            if(level < 2)
                                ((Node)scene.meshes[j + 7]).setRenderingEnable(true);
                            ((Node)scene.meshes[j + 8]).setRenderingEnable(true);
                        } else
                        {
                            if(level < 2)
                                ((Node)scene.meshes[j + 7]).setRenderingEnable(false);
                            ((Node)scene.meshes[j + 8]).setRenderingEnable(false);
                        }
                    else
                    {
                        if(level < 2)
                            ((Node)scene.meshes[j + 7]).setRenderingEnable(true);
                        ((Node)scene.meshes[j + 8]).setRenderingEnable(true);
                    }
                }
            } 
            else
            {
                ((Node)scene.meshes[j + 1]).setRenderingEnable(false);
                ((Node)scene.meshes[j + 2]).setRenderingEnable(false);
                ((Node)scene.meshes[j + 3]).setRenderingEnable(false);
                ((Node)scene.meshes[j + 4]).setRenderingEnable(false);
            }
            ((Transformable)carGroups2[i]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
            ((Transformable)carGroups2[i]).postRotate(carPitch[i] >> 1, 0.0F, 0.0F, 1.0F);
            ((Transformable)carGroups2[i]).postRotate(carAccel2[i] >> 2, 1.0F, 0.0F, 0.0F);
            
            // lift the car by its air state or by the spin, whichever is higher
            int j1;
            if(carAirState[i] < GraphicsManager.abs(j1 = (int)(Math.sin(carSpinAngle[i] * 0.017444445F) * 150D)))
                j1 = GraphicsManager.abs((int)(Math.sin(carSpinAngle[i] * 0.017444445F) * 150D));
            else
                j1 = carAirState[i];
            
            ((Transformable)carGroups[i]).setTranslation(0.0F, j1, 0.0F);
            ((Transformable)carGroups[i]).setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
            ((Transformable)carGroups[i]).postRotate(carSpinAngle[i], 1.0F, 0.0F, 1.0F * GraphicsManager.sign(carForce[i]));
            orientGroup(bodyGroups[i], carSpinAngle[i] / 2, 0.0F, 1.0F, 0.0F);
            ((Node)carRoots[i]).setRenderingEnable(true);
        } else
        {
            ((Node)carRoots[i]).setRenderingEnable(false);
        }
    }

    public final String getSettingField(int i)
    {
        return GraphicsManager.getToken(playerName, i, '#');
    }

    public final void setSettingField(int i, String s)
    {
        // Pads with spaces so both substrings stay in range, e.g. an empty string written at 5
        // with four characters grows to 9.
        while(playerName.length() < i + s.length())
            playerName = playerName + " ";
        playerName = playerName.substring(0, i) + s + playerName.substring(i + s.length(), playerName.length());
    }

    public final void writeHudText()
    {
        setSettingField(0, "#" + scene.ready + "  ");
        setSettingField(5, "#" + speedFactor + "  ");
        setSettingField(10, "#" + sound.soundMode + "  ");
        setSettingField(15, "#" + accMaxLevel + "  ");
        setSettingField(20, "#" + bottomBound + "  ");
        setSettingField(25, "#" + canvas2.orientation + "   ");
        setSettingField(30, "#" + langIndex + "   ");
        setSettingField(35, "#F");
        String s = null;
        // Each of the ten entries is 11 characters: '#', a 3-character label, '#', and a 6-digit
        // score; the eleventh slot is not stored.
        for(int j = 0; j < 10; j++)
        {
            s = (labels[j] + "    ").substring(0, 3);
            setSettingField(40 + j * 11, "#" + s);
            // Left-padding with zeros then keeping six digits turns 42 into "000042"; scores above
            // 999999 lose their leading digits.
            s = "000000" + entryScores[j];
            setSettingField(40 + 4 + j * 11, "#" + s.substring(s.length() - 6, s.length()));
        }

        //save settings to the record store
        syncSettings(true);
    }

    public final void writeDefaultSettings()
    {
        //default values
        defaultSettingsText = canvas2.canvasWidth <= 208 ? "#1   #2   #50  #2   #3   #0   #0   #F   " : "#3   #2   #50  #2   #3   #0   #0   #F   ";
        //generate best list
        for(int j = 0; j < 10; j++)
        {
            String s = randomPlayerName();
            // Default scores fall by 2000 per rank, from 21000 for the first entry to 3000 for the
            // tenth.
            int k = (1000 + (20000 * (10 - j)) / 10);
            String temp = "000000" + k;
            temp = temp.substring(temp.length() - 6, temp.length());
            defaultSettingsText += "#" + s + "#" + temp;
        }
        System.out.println("DefaultSettings:" + defaultSettingsText);
    }

    public final void loadSettings()
    {
        syncSettings(false);
        System.out.println("Load CurrSettings:" + playerName);
        scene.ready = GraphicsManager.parseIntSafe(getSettingField(2).trim());
        speedFactor = GraphicsManager.parseIntSafe(getSettingField(3).trim());
        sound.soundMode = GraphicsManager.parseIntSafe(getSettingField(4).trim());
        accMaxLevel = GraphicsManager.parseIntSafe(getSettingField(5).trim());
        bottomBound = GraphicsManager.parseIntSafe(getSettingField(6).trim());
        canvas2.orientation = GraphicsManager.parseIntSafe(getSettingField(7).trim());
        langIndex = GraphicsManager.parseIntSafe(getSettingField(8).trim());
        // Orientation outside 0..1 falls back to 0, and bottomBound outside 1..5 falls back to 2.
        if(canvas2.orientation < 0)
            canvas2.orientation = 0;
        if(canvas2.orientation > 1)
            canvas2.orientation = 0;
        if(bottomBound < 1)
            bottomBound = 2;
        if(bottomBound > 5)
            bottomBound = 2;
        for(int j = 0; j < 10; j++)
        {
            labels[j] = getSettingField(10 + j * 2 + 0).trim();
            entryScores[j] = GraphicsManager.parseIntSafe(getSettingField(10 + j * 2 + 1).trim());
        }
    }

    public final void syncSettings(boolean flag)
    {
        String s = "";
        // Writing deletes the store first so record 1 is the only record and holds the whole
        // settings string.
        if(flag)
            canvas2.deleteRecordStore("settings");
        canvas2.openRecordStore("settings");
        if(flag)
            canvas2.addRecord(playerName);
        else
            s = canvas2.getRecord(1);
        canvas2.closeRecordStore();
        playerName = s != "null" ? s : defaultSettingsText;
    }

    public void InitApplication()
    { 
        // Full-screen mode is requested ten times with 100 ms pauses, about one second, before
        // GraphicsManager takes the canvas.
        for(int j = 0; j < 10; j++)
        {
            canvas.setFullScreenMode(true);
            Thread.yield();
            try
            {
                Thread.sleep(100L);
            }
            catch(InterruptedException interruptedexception) { }
        }

        // The manager must exist before the input, sound and scene objects, which all read from
        // it.
        canvas2 = new GraphicsManager(canvas);
        input = new MultiTapInput(canvas);
        canvas.keyInput = input;
        // The orientation is copied once here; later changes to canvas2.orientation do not reach
        // input.mode.
        input.mode = canvas2.orientation;
        sound = new SoundPlayer(canvas2);
        scene = new SceneRenderer(canvas2);
        scene.graphics = canvas2.graphics;
        canvas2.fallbackRenderer = scene;
    }

   public final void updateLayout() {
      this.barX=this.canvas2.centerX-16;
      this.accelX=20;
      this.reserveCount=this.canvas2.canvasWidth-65;
      this.comboCount=20;
      this.buttonRight=this.canvas2.canvasWidth;
      this.buttonLeft=this.canvas2.canvasHeight;
      this.iconWidth=10;
      this.iconHeight=20;

      // horizonY holds the canvas width only as the breakpoint test. A width of 176 gives 236 and
      // 240 gives 248, while 260 and wider keep the width itself.
      if(this.buttonRight < 180) {
         this.buttonRight        = this.canvas2.canvasWidth + 60;
         this.buttonLeft            = this.canvas2.canvasHeight;
         this.reserveCount          = this.canvas2.canvasWidth - 65;
         this.comboCount      = 20;
      }
      else if(this.buttonRight < 260) {
         this.buttonRight        = this.canvas2.canvasWidth + 8;
         this.buttonLeft            = this.canvas2.canvasHeight;
         this.reserveCount          = this.canvas2.canvasWidth - 65;
         this.comboCount      = 20;
      }
   }


   public final void updateFog() {
      // Fog is cleared first and recreated only below level 2, so on later levels it stays null
      // and setLinear must not be reached.
      this.scene.fog=null;
      if(level < 2) {
         this.scene.setFog2(baseY);
      }
      if(paused) {
         this.scene.light.setIntensity(4.0f);
         if(level < 2) {
            // With farPlane 8500 on level 1, fog spans 1700 to 6800. The last branch spans 7500 to
            // 8500.
            this.scene.fog.setLinear(this.scene.farPlane / 5.0f, this.scene.farPlane - this.scene.farPlane / 5.0f);
         }
      } else if(boostMode) {
         this.scene.light.setIntensity(4.0f);
         if(level < 2) {
            this.scene.fog.setLinear(this.scene.farPlane / 5.0f, this.scene.farPlane - this.scene.farPlane / 5.0f);
         }
      } else {
         this.scene.light.setIntensity(8.0f);
         if(level < 2) {
            this.scene.fog.setLinear(trackLength * 8 - halfScale, trackLength * 9 - halfScale);
         }
      }
   }

   // Picks the stage setup at random (n != 0) or from the fixed stage table (n == 0)
   public final void chooseStage(int n){
      int count,n2;
      if(n!=0){
         this.canvas2.random.setSeed(100*(buttonDown+n));
         lateralLimit=5000;angleStep=45;
         // Each pick is redrawn until it differs from the previous stage's value, so consecutive
         // random stages never repeat it.
         n2=this.asfIndex;while(n2==this.asfIndex){this.asfIndex=this.canvas2.randomInt(7);}
         n2=this.carSpeedA;while(n2==this.carSpeedA){this.carSpeedA=this.canvas2.randomInt(11);}
         // The start value 1 is itself excluded, which forces at least one draw. Route 7 is
         // allowed only with asfIndex 3.
         n2=this.carRouteA;this.carRouteA=1;
         while(this.carRouteA==1||this.carRouteA==12||this.carRouteA==14||n2==this.carRouteA
               ||(this.asfIndex!=3&&this.carRouteA==7)){
            this.carRouteA=this.canvas2.randomInt(18);
         }
         // The start value 7 is excluded, which forces at least one draw.
         n2=this.carRouteB;this.carRouteB=7;
         while(this.carRouteB==7||this.carRouteB==0||this.carRouteB==16||this.carRouteB==17||n2==this.carRouteB){
            this.carRouteB=this.canvas2.randomInt(18);
         }
         n2=this.cityIndex;while(n2==this.cityIndex){this.cityIndex=this.canvas2.randomInt(11);}
         boostMode=false;
         paused=false;
         // boostMode and paused are never both set on this path. The second draw happens only when
         // the first is not above 7.
         if(this.canvas2.randomInt(10) > 7){boostMode=true;}else{count=this.canvas2.randomInt(10);if(count > 7){paused=true;}}
      }
      else{
         // The seed is set on both paths, so later random draws repeat for the same buttonRight.
         // Only counts 1 to 15 match a table row; any other count keeps the previous stage values.
         this.canvas2.random.setSeed(100*buttonDown);count=GraphicsManager.modulo(buttonDown,15)+1;lateralLimit=5000;angleStep=45;
         if(count==1){this.asfIndex=0;this.carSpeedA=0;this.carRouteA=0;this.carRouteB=1;this.cityIndex=0;boostMode=false;paused=false;}
         if(count==2){this.asfIndex=1;this.carSpeedA=1;this.carRouteA=2;this.carRouteB=3;this.cityIndex=1;boostMode=false;paused=false;}
         if(count==3){this.asfIndex=2;this.carSpeedA=2;this.carRouteA=5;this.carRouteB=4;this.cityIndex=2;boostMode=false;paused=false;}
         if(count==4){this.asfIndex=3;this.carSpeedA=3;this.carRouteA=7;this.carRouteB=6;this.cityIndex=3;boostMode=false;paused=false;}
         if(count==5){this.asfIndex=4;this.carSpeedA=4;this.carRouteA=9;this.carRouteB=8;this.cityIndex=4;boostMode=false;paused=false;}
         if(count==6){this.asfIndex=2;this.carSpeedA=8;this.carRouteA=11;this.carRouteB=13;this.cityIndex=5;boostMode=false;paused=true;}
         if(count==7){this.asfIndex=5;this.carSpeedA=6;this.carRouteA=13;this.carRouteB=12;this.cityIndex=6;boostMode=false;paused=false;}
         if(count==8){this.asfIndex=6;this.carSpeedA=7;this.carRouteA=15;this.carRouteB=14;this.cityIndex=7;boostMode=false;paused=false;}
         if(count==9){this.asfIndex=4;this.carSpeedA=8;this.carRouteA=17;this.carRouteB=2;this.cityIndex=1;boostMode=false;paused=false;}
         if(count==10){this.asfIndex=4;this.carSpeedA=5;this.carRouteA=3;this.carRouteB=11;this.cityIndex=5;boostMode=false;paused=false;}
         if(count==11){this.asfIndex=2;this.carSpeedA=8;this.carRouteA=16;this.carRouteB=3;this.cityIndex=1;boostMode=false;paused=false;}
         if(count==12){this.asfIndex=0;this.carSpeedA=6;this.carRouteA=16;this.carRouteB=8;this.cityIndex=4;boostMode=false;paused=false;}
         if(count==13){this.asfIndex=4;this.carSpeedA=9;this.carRouteA=3;this.carRouteB=8;this.cityIndex=9;boostMode=true;paused=false;}
         if(count==14){this.asfIndex=1;this.carSpeedA=7;this.carRouteA=10;this.carRouteB=4;this.cityIndex=9;boostMode=false;paused=false;}
         if(count==15){this.asfIndex=5;this.carSpeedA=10;this.carRouteA=9;this.carRouteB=8;this.cityIndex=10;boostMode=false;paused=false;}
      }
      // City overrides run after either path and replace the 5000/45 defaults.
      if(this.cityIndex==1){lateralLimit=4000;}
      if(this.cityIndex==5){lateralLimit=3500;}
      if(this.cityIndex==6){lateralLimit=0;angleStep=5;}
      if(this.cityIndex==7){lateralLimit=3500;}
      if(this.cityIndex==10){lateralLimit=5550;}
   }

   public final void setupCamera(){
      // The visible 3D area starts baseY2 pixels down and is bonusScore = height - baseY2 tall, so
      // the aspect ratio uses that height. For example, a 176x208 screen with centerY 104 on level
      // 2 gives baseY2 26, height 182 and far plane 1000*7+500 = 7500. Levels other than 1 to 3
      // keep the previous field of view, heights and distance.
      this.buttonUp=100;this.maxSprites=16-level*4;if(this.canvas2.canvasWidth>208 && this.maxSprites>4){this.maxSprites=4;}if(
         (this.canvas2.canvasHeight<140 && this.cloudPhase < 1024)){this.maxSprites=0;}bonusTimer3=0;this.bonusMax=this.canvas2.canvasWidth;if(level
         ==1){this.scene.fieldOfView=70.0f;this.baseHeight=350;this.bonusBase=0;this.camDistance=700;}if(level==2){this.scene.
         fieldOfView=67.0f;this.baseHeight=325;this.bonusBase=this.canvas2.centerY>>2;this.camDistance=675;}if(level==3){this.scene
         .fieldOfView=65.0f;this.baseHeight=300;this.bonusBase=this.canvas2.centerY>>1;this.camDistance=450;}this.bonusMin=this.canvas2.canvasHeight-this.bonusBase;this
         .scene.nearPlane=250.0f;this.scene.farPlane=trackLength*(9-level)+halfScale;this.scene.camera.setPerspective(this.scene.fieldOfView,(float)this.
         bonusMax/this.bonusMin,this.scene.nearPlane,this.scene.farPlane);
   }

   public final void initGame() {
      // level must be set before setupCamera, which reads it.
      this.level=this.scene.ready;
      this.setupCamera();

      // With speedFactor 2 the countdown is 12250/45 = 272 frames when accelerating, otherwise
      // 50750/45 = 1127.
      this.accelY=(this.cheatEntered?12250:50750)/(25+this.speedFactor*10);

      this.finishedCount=0;
      this.updateScoreText();

      this.frameDelay=1;
      this.finished=false;
      this.crashed = false;
      this.autoSteer=false;
      this.messageTimer=0;

      this.meshCount=this.canvas2.centerY>>1;

      this.buttonDown=0;
      this.lapTimer = 0;

      this.bonusCount=30;
      // buttonRight was just zeroed, so n is 4 here. activeCarSlots only ever grows, and stays
      // below maxAccSlots before growing.
      int n=4+this.buttonDown/2;
      if(n>this.activeCarSlots && this.activeCarSlots<this.maxAccSlots){
         this.activeCarSlots=n;
      }

      UpdateLoading(1, 8, "");
      this.LoadMap();

      this.camX = this.trackLength;
      this.horizonY = this.trackLength;
      this.hudY = this.trackLength;

      this.inMenuLoop = true;
      this.blockFlags = 0;
      this.blockY=0;
      this.blockCount=0;
      this.blockZ=0;
      this.blockFrames=-1;
      this.blockX=-1;
      this.hitCount=-1;
      this.offsetY=-678;
      this.missCount=this.offsetY;
   }

   public final void loadCarPalette(int n,int paletteCount){
      int paletteSize=32;
      // Car indices below 4 use 128 palette entries, and the rest use 32.
      if(n<4){
         paletteSize=128;
      }
      String paletteFile="/data/cars/car0"+n+"/pal_0"+paletteCount+".act";
      this.canvas2.loadPalette(paletteFile,this.auxPal,paletteSize);
   }

   public final void spawnCar(int slot,int carIndex,boolean doLoad){
      int newCar=maxAccSlots;
      if(this.carType==0){newCar=this.canvas2.randomInt(newCar-3)+4;}
      else{newCar=this.canvas2.randomInt(newCar);}
      if(carIndex>0){newCar=carIndex;}
      else{
         // Redraw until the choice differs from slots 0 to 3, which includes this slot's previous
         // car. Only values 4 and up are redrawn.
         while(newCar==this.accFrames[0] || newCar==this.accFrames[1] || newCar==this.accFrames[2] || newCar==this.accFrames[3]){
            newCar=this.canvas2.randomInt(maxAccSlots - 3) + 4;
         }
      }
      this.accFrames[slot]=newCar;
      for(int i=0;i<5;i++){
         // Each slot owns five image entries, 100+slot*5 up to 100+slot*5+4. Slot 2 uses 110 to
         // 114.
         this.canvas2.images[100+slot*5+i]=null;
      }
      // The palette is drawn even when doLoad is false, so the seeded random sequence advances the
      // same way either way.
      int paletteCount=this.canvas2.randomInt(5)+0;
      if(doLoad){
         this.loadCarPalette(this.accFrames[slot],paletteCount);
      }
      this.LoadCar(slot,"/data/cars/car0"+this.accFrames[slot],this.accFrames[slot],paletteCount,doLoad);
      this.InitCar(slot);
   }

   public final void runGameLoop(){
      boolean exitLoop=false;

      this.InitMask();
      UpdateLoading(2, 8, "");
      this.cameraMode = 1;
      this.camTilt = 0;
      this.accFrames[0]=this.cameraX;
      UpdateLoading(3, 8, "");
      // Human models load only on the first load and only for car indices below 4. Later frames
      // check the same limit before updating them.
      if(firstRun && this.accFrames[0] < 4){
         LoadHuman(0, "/data/acc/human/human_0" + this.cameraX);
         attachHuman(0, 0, true);
         LoadHuman(1, "/data/acc/human/human_02");
         attachHuman(1, 0, false);
      }
      UpdateLoading(4, 8, "");

      int humanBase=1;
      if(this.carType==0){
         spawnCar(humanBase,9,this.level>1);
      }
      else{
         boolean z;
         int newCar;
         if(autoDrive){do{
            newCar=this.canvas2.randomInt(3)+1;
            z=newCar==this.accFrames[0];}while(z);
         }
         else{
            do{
               newCar=this.canvas2.randomInt(9)+1;
               z=newCar==this.accFrames[0];
            }while(z);
         }
         spawnCar(humanBase,newCar,true);
         this.carDepth[humanBase]=trackLength*2;
         this.carSpeed2[humanBase]=50;

         if(autoDrive){
            this.respawnCar(humanBase);
            this.carPosX[humanBase]=0.0f;
            this.carDepth[humanBase]=0;
            this.carSpeed2[humanBase]=0;
            this.carPosY[humanBase]=-1.0f;
            // Side -1 gives -425-225 = -650. Subtracting missCount, which initGame sets to -678,
            // puts the car at 28.
            this.carLaneOffsets[humanBase]=(int)(this.carPosY[humanBase]*425.0f-225.0f);
            if(this.carPosY[humanBase] > 0.0f){
               this.carLaneOffsets[humanBase]+=this.missCount;
            }
            else{
               this.carLaneOffsets[humanBase]-=this.missCount;
            }
            this.carX2[humanBase]=this.carLaneOffsets[humanBase];
            if(this.firstRun && this.accFrames[humanBase] < 4){
               this.LoadHuman(2,"/data/acc/human/human_0" + this.accFrames[humanBase]);
               this.attachHuman(2,1,true);
               this.LoadHuman(3,"/data/acc/human/human_02");
               this.attachHuman(3,1,false);
            }
         }
      }
      this.HandleCar(humanBase,true);

      this.canvas2.loadImage(29,"/pics/heart_1.png");
      this.canvas2.loadImage(30,"/pics/heart_2.png");
      this.canvas2.loadImage(31,"/pics/cross.png");

      UpdateLoading(5, 8, "");

      if(this.carType==0){
         this.spawnCar(2,5,level > 1);
      }
      else{
         this.spawnCar(2,0,level > 1);
      }
      this.carDepth[2]=trackLength;
      this.carSpeed2[2]=50;

      this.HandleCar(2,true);
      UpdateLoading(6, 8, "");
      this.HideSmoke();
      if(this.firstRun){
         if(this.level<2){
            this.LoadSmoke("/data/acc/smoke");
         }
         else{
            this.KillSmoke();
         }
      }
      UpdateLoading(7, 8, "");
      this.initHeart();

      this.carDirection[0]=1;
      this.firstRun=false;
      this.carAngle[0]=0;
      this.carForce[0]=-60;

      this.carX2[0]=-500;
      this.carDepth[0]=0;

      this.carX=0;this.carZ=0;
      this.SetLightCar(0,this.boostMode);
      this.SetFogCar();
      ((Transformable)this.scene.meshes[10])
            .setTranslation(this.carX,0.0f,this.carZ);
      ((Node)this.scene.meshes[10])
            .setRenderingEnable(true);
      this.hasPauseMenu=true;
      this.buttonUp=100;

      this.canvas2.startTimer();

      do{
         this.blinkTimer=1-this.blinkTimer;
         if(this.messageTimer>0){
            // The decay is about 1/16 per frame plus 1, so 352 becomes 329.
            this.messageTimer=this.messageTimer-((this.messageTimer>>4)+1);}
         if(!this.finished && !this.crashed){
            if(this.accelY>0){
               this.accelY--;
               // With cheatEntered the timer refills instead of ending the race.
               if(this.accelY<=0){
                  if(this.laneChanged){
                     this.accelY=50750/(25+this.speedFactor*10);
                  }
                  else{
                     this.onRaceWon();
                  }
               }
            }
         }
         else{
            // After a win or crash the loop keeps running until the message timer decays below
            // 100.
            if(this.messageTimer<100){
               exitLoop=true;
            }
         }
         // bonusFlags starts at 30. From 30 to 11, car 0 is held with gear 0 and its speed and
         // angle are zeroed. From 25 to 11 it also gets a scripted force and smoke. From 10 to 1
         // only the mask runs, and normal control resumes at 0.
         if(this.bonusCount==0){
            this.controlCar(0,this.cheatEntered);
            this.controlCar(1,true);
            this.controlCar(2,true);
         }
         else{
            if(this.bonusCount>0){
               this.HandleMask();
               if(this.bonusCount>10){
                  int newCar=0;
                  this.controlCar(newCar,false);
                  this.frameDelay=newCar;
                  if(this.bonusCount>10 && this.bonusCount<=25){
                     if(this.autoDrive){
                        // At bonusFlags 13 the cosine argument is about pi/3, giving 0.5, so force
                        // is 5+10 = 15 here and 5+20 = 25 below.
                        this.carForce[0]=5+(int)(
                              Math.cos(-((this.bonusCount-13)/3.0f)+1.0466667f)*20.0);
                        // This eases carX2 a quarter of the way toward -200 each frame. From -500
                        // the first step gives -425. The branch below eases toward 0, giving -375.
                        this.carX2[0]-=(this.carX2[0]+200)/4;
                     }
                     else{
                        this.carForce[0]=5+(int)(
                              Math.cos(-((this.bonusCount-13)/3.0f)+1.0466667f)*40.0);
                        this.carX2[0]-=this.carX2[0]/4;
                     }
                     this.PlaceSmk((int)(this.carX2[0]+this.carDirX[0]*250),this.carHeading2[newCar],
                           (int)(this.carDepth[newCar]+this.carDirZ[newCar]*250),this.carForce[0],
                           this.carSpeed2[newCar]>>1);
                  }
                  this.carSpeed2[0]=newCar;this.carAngle[0]=newCar;
               }
               this.bonusCount--;
            }
         }
         this.ControlCam(0);
         this.handleScore();
         this.handleHeart();
         this.bonusTimer+=0x10;
         // bonusTimer cycles through -128 to 128 in steps of 16, so 128+16 wraps to -112.
         if(this.bonusTimer>0x80){this.bonusTimer-=0x100;}
         this.pulsePhase+=0x19;
         // pulsePhase stays within 0 to 200.
         if(this.pulsePhase>0xc8){this.pulsePhase-=0xc8;}
         if(this.level<2){
            this.ControlSmoke();
         }
         // Simulation, rendering and input run only when frameLagging is set. The countdowns above
         // and the frame limiter run on every pass.
         if(this.canvas2.frameLagging){
            if(!this.finished){
               if(this.accFrames[0]<4){
                  this.updateHuman(0,0);
                  this.updateHuman(1,0);
               }
               if(this.autoDrive && this.accFrames[1]<4){
                  this.updateHuman(2,1);
                  this.updateHuman(3,1);
               }
            }
            if(this.level<2){
               this.HandleSmoke();
            }
            this.HandleCam();

            this.HandleCar(0,this.cheatEntered);
            this.HandleCar(1,true);
            this.HandleCar(2,true);
            if(this.accFrames[0]<4){
               this.HandleHuman(0);
               this.HandleHuman(1);
            }
            if(this.autoDrive && this.accFrames[1]<4){
               this.HandleHuman(2);
               this.HandleHuman(3);
            }

            this.updateRace(true);
            if(this.musicTimer++ > 100){
               this.musicTimer=0;
               this.startMusic();
            }
            this.renderScene(true,0);
            if(this.finished && this.cheatEntered){this.DrawLogo(1);}
            this.drawHud();
            // && short-circuits, so the 1-2 pair is resolved only when neither pair with car 0
            // collided, and 0-2 is skipped when 0-1 hit.
            if(!this.checkCollision(0,1) &&
                  !this.checkCollision(0,2)){
               this.checkCollision(1,2);
            }
            // This reads accelerating && (key 5 | primary | secondary). The single | evaluates all
            // three input checks before the race is ended early.
            if((this.cheatEntered && this.input.matchKey(5, true)
                  | this.input.isPrimaryPressed() | this.input.isSecondaryPressed())){
               this.input.releasePrimary();
               this.input.releaseSecondary();this.onRaceWon();
            }
            // Java binds | tighter than &&, so this reads (key 42 or primary) and not finished.
            if((this.input.isKeyDown(42) | this.input.isPrimaryPressed() && !this.finished)){
               this.canvas2.dirty=true;
               this.musicSuspended = false;
               this.input.releasePrimary();
               this.input.setKeyState(42, false);
            }
            if(this.input.isKeyDown(48)){
               this.input.resetAllKeys();
               // Key 48 toggles camera mode 1 with mode 6, which uses near plane 325. -1+2 is mode
               // 1, which restores the per-level near plane.
               if(this.cameraMode==1){
                  this.scene.nearPlane=325.0f;
                  this.cameraMode=6;}
               else{
                  if(this.level==1){
                     this.scene.nearPlane=250.0f;
                  }
                  if(this.level==2){
                     this.scene.nearPlane=300.0f;
                  }
                  if(this.level==3){
                     this.scene.nearPlane=350.0f;
                  }
                  this.cameraMode=-1+2;
               }
               this.scene.farPlane=trackLength*(9-this.level)+halfScale;
               this.scene.camera.setPerspective(this.scene.fieldOfView,(float)this.bonusMax/this.bonusMin,this.
                     scene.nearPlane,this.scene.farPlane);
            }
            this.DrawMask();
            if(this.bonusCount>0||cheatEntered && !
                  finished){this.DrawLogo(1);}
            this.drawPopup(messages[10],-1);
            this.UpdateIMC();Thread.yield()
            ;
         }
         this.canvas2.limitFrameRate(this.buttonUp);Thread.yield();
      }
      while(!exitLoop);
      // This restores camera mode 1 and the level near plane, kills cars 0 to 3, and asks for a
      // name only when not accelerating.
      this.carLaneSide=0;this.buttonUp=100;this.hasPauseMenu=
            false;this.cameraMode=
            -1+2;if(this.level==1){this.scene.nearPlane=250.0f;}if(
            this.level==2){this.scene.nearPlane=300.0f;}if(this.level==3){this.scene.nearPlane=350.0f;
      }this.scene.farPlane=trackLength*(9-this.level)+halfScale;this.scene.camera.setPerspective(this.scene.
            fieldOfView,(float)this.bonusMax/this.bonusMin,this.scene.nearPlane,this.scene.farPlane);this.KillCar(0
      );this.KillCar(1);this.KillCar(2
      );this.KillCar(3);this.releaseSprite(10);this.releaseSprite(this.
            activeMusic);if(this.finished | this.crashed){((Node)this.scene.meshes[100
            ]).setRenderingEnable(false);((Node)this.scene.meshes[101
            ]).setRenderingEnable(false);if(!this.cheatEntered){this.enterName();}}this.writeHudText();}

   public final void drawBackground2(){
      this.canvas2.graphics.setClip(0,0,this.canvas2.canvasWidth,this
            .canvas2.canvasHeight);
      int y2=this.horizonY2-(this.camTilt>>3)+10;
      this.canvas2.graphics.setColor(this.backgroundColor);
      this.canvas2.graphics.fillRect(0,0,this.canvas2.canvasWidth
            ,y2+this.canvas2.getImageHeight(10));
      // The first tile starts within one image width left of 0, so tiles cover from the left edge.
      // For image width 128 and offset 300 the start is -84, with tiles at -84, 44 and 172. The
      // loop ends only if the image width is positive.
      int x2=GraphicsManager.modulo(this.camAngle+this.bonusStep,this.canvas2.getImageWidth(10))-this.canvas2.
            getImageWidth(10);
      int width=this.canvas2.canvasWidth;
      do{
         // Anchor 6 is LEFT|VCENTER.
         if(!(x2<width)){break;}this.canvas2.graphics.drawImage(this.canvas2.
               images[10],x2,y2,6);x2+=this.canvas2.getImageWidth(10);
      }while(true);
   }

   public final void renderScene(boolean background,int musicTrack){if(background){this.drawBackground2();}
      // musicTrack is passed as the M3G bindTarget hints, and 0 requests none.
      this.scene.graphics3D.bindTarget(this.canvas2.graphics,true,musicTrack);
      this.scene.graphics3D.setViewport(this.bonusTimer3,this.bonusBase,this.bonusMax,this.bonusMin);
      this.scene.graphics3D.render(this.scene.world);this.scene.graphics3D.releaseTarget();Thread.yield();if(
         this.canvas2.canvasWidth==208){System.gc();}}

   public final void showMessage(String msg,int timer){this.messageTimer=timer;this.hintText=msg;}
   /**
    * A width of 176 gives a timer of 352 here and 704 on a loss.
    */
   public final void onRaceWon(){showMessage(messages[11],canvas2.canvasWidth<<1);finished=true;}
   public final void onRaceLost(){showMessage(messages[54],canvas2.canvasWidth<<2);crashed=true;}

   /**
    * This keeps the last six characters, so 42 becomes "000042". The initial seven-zero text lasts
    * until the first call.
    */
   public final void updateScoreText(){scoreText="000000"+finishedCount;
      scoreText=scoreText.substring(scoreText.length()-6,scoreText.length());}
   /**
    * accelY>>3 is shown as seconds, so 1127 gives 140, shown as "2:20". The text is rebuilt only
    * when the value changes.
    */
   public final void updateTimeText(){this.accelZ=this.accelY>>3;if(this.lastSecondsShown!=this.accelZ){this.lastSecondsShown
         =this.accelZ;int minutes=this.accelZ/60;int seconds=this.accelZ-minutes*60;if(seconds<10){timeText=minutes+":0"+seconds;}else
      {timeText=minutes+":"+seconds;}}
   }

    public final void drawInfoPanel(String label, String value, int x, int y) {
        canvas2.selectFont(0);
        canvas2.drawImage(21, x, y, 3);
        canvas2.drawString(label, x+2, y, 36);
        canvas2.drawString(value, x+10, y, 20);
    }

    public final void drawHud() {
        canvas2.drawImage(20, buttonRight, buttonLeft, 40);
        // Shows a 10-pixel band of image 23 chosen by gear. Gear 0 shows rows 50-59 of the image
        // and gear 5 shows rows 0-9. The full clip must be restored before any other drawing.
        canvas2.graphics.setClip(buttonRight-72, buttonLeft-frameDelay*10, 8, 10);

        canvas2.drawImage(23, buttonRight-72, buttonLeft-50, 20);
        canvas2.graphics.setClip(0, 0, canvas2.canvasWidth, canvas2.canvasHeight);

        canvas2.graphics.setColor(255,0,0);
        // For example, carAngle2 250 gives 250*0.017444445/25 ≈ 0.174, so the needle angle is
        // about 1.874 radians, with length 24.
        angle=Math.abs(carAngle2[carIndex]*0.017444445f/25.0f)+1.7f;
        cosAngle2=(float)Math.cos(angle);
        sinAngle2=(float)Math.sin(angle);
        canvas2.graphics.drawLine(buttonRight-28, buttonLeft-14, buttonRight-28+(int)(cosAngle2*(float)24.0f), buttonLeft-14+(int)(sinAngle2*(float)24.0f));
        // The time panel jitters only while accelY is strictly between 0 and 100.
        if(accelY<100&&accelY>0) {
            scrollSpeed=canvas2.randomInt(6)-3;
            scrollLimit=canvas2.randomInt(6)-3;
        }
        else {
            scrollSpeed=0;
            scrollLimit=0;
        }
        updateScoreText();
        updateTimeText();
        drawInfoPanel(messages[15], timeText, scrollSpeed+iconWidth, scrollLimit+iconHeight);
        int offsetX=0;
        if(canvas2.canvasWidth<140) {
            offsetX=20;
        }
        drawInfoPanel(messages[16], scoreText, reserveCount+offsetX, comboCount);
        if(autoDrive) {
            int place=1;
            // Shows place 2 when car 1's depth is below car 0's.
            if(carDepth[1]<carDepth[0])
                place=2;
            drawInfoPanel(messages[17], ""+place, barX, accelX);
        }
        if(messageTimer>100) {
            int shift2;
            // shift2 is how far messageTimer exceeds canvasWidth. Width 176 and timer 300 give
            // 124, moving the box left and the text right by 124, while the outline moves 62.
            if((shift2=messageTimer-canvas2.canvasWidth)<0)
                shift2=0;
            canvas2.graphics.setColor(10,10,20);
            canvas2.graphics.fillRoundRect(5-shift2, meshCount-2, canvas2.canvasWidth-9, canvas2.currentLineHeight+3, 8, 8);
            canvas2.graphics.setColor(100,100,130);
            canvas2.graphics.fillRoundRect(5-shift2, meshCount-2, canvas2.canvasWidth-9, canvas2.halfLineHeight+1, 8, 8);
            canvas2.graphics.setColor(130,130,180);
            canvas2.graphics.drawRoundRect(5-shift2, meshCount-2, canvas2.canvasWidth-9, canvas2.halfLineHeight+1, 8, 8);
            canvas2.graphics.setColor(225,225,255);
            canvas2.graphics.drawRoundRect(5-(shift2>>1), meshCount-2, canvas2.canvasWidth-9, canvas2.currentLineHeight+3, 8, 8);
            canvas2.drawString(hintText, canvas2.centerX+shift2, meshCount, 17);
        }
        else if(lapTimer<2) {
            PutCrossRoad(canvas2.centerX, canvas2.centerY>>1);
        }
        else if(lapTimer==15&&carsPassed<5) {
            PutNav(canvas2.centerX, canvas2.currentLineHeight<<1);
        }
        else {
            int textY=canvas2.centerY>>1;
            if(bestScore==3)
                canvas2.drawString(messages[20]+" :"+bonusValue, canvas2.centerX, textY, 17);
            else if(bestScore==1)
                canvas2.drawString(messages[18]+" :"+bonusValue, canvas2.centerX, textY, 17);
            else if(bestScore==2)
                canvas2.drawString(messages[19]+" :"+bonusValue, canvas2.centerX, textY, 17);
            if(bestScore!=0) {
                // dDX is bonusTimer rounded down to even and wrapped to 0..127. The two copies 128
                // apart inside a 128-wide clip make the strip wrap as it scrolls.
                int dDX=GraphicsManager.modulo(bonusTimer>>1<<1,128),dDY=GraphicsManager.modulo(bonusTimer>>1,8);
                canvas2.graphics.setClip(canvas2.centerX-64, textY, 128, 32);
                canvas2.drawImage(24, canvas2.centerX+dDX, textY+dDY, 17);
                canvas2.drawImage(24, canvas2.centerX+dDX-128, textY+dDY, 17);
                canvas2.graphics.setClip(0, 0, canvas2.canvasWidth, canvas2.canvasHeight);
            }
            putHeart();
        }
        if(autoDrive) {
            // Depth is limited to between -5000 and -250, so the divisor stays between 2750 and
            // 7500. The long product keeps the multiplication from overflowing before the int
            // cast.
            if(carDepth[1]<-quarterScale&&carDepth[1]>-halfScale*10) {
                int arrowX=-(int)((camX-carLane[1])*2L*canvas2.canvasWidth)/(-carDepth[1]+2500)+canvas2.centerX+camAngle*5,
                        arrowY=(int)((horizonY-(carRow[1]+125))*3L*canvas2.canvasHeight)/(-carDepth[1]+2500)+canvas2.centerY-15;
                canvas2.drawString(messages[22], arrowX, arrowY, 3);
            }
        }
        canvas2.drawString("km/h: "+carSpeed2[carIndex],5,canvas2.canvasHeight-5,36);
    }

    /**
     * Needs trackUvs from buildTrackMesh. Column u goes 100,250,500,centre,500,250,100, and the
     * centre is 997+amount/3, matching the missCount widening. After scale 0.001 and bias 0.0005,
     * row 2 with farLimit 2000 has v = 4.0005.
     */
    public final void rebuildTrackUvs(int amount) {
        int x;
        trackVertices=null;
        trackVertices=new VertexArray(trackUvs.length / 2,2,2);
        for(int v=0;v<blockSize;v++) {
            for(int u=0;u<7;u++) {
                x=(v*7+u)*2;
                if(u==0)
                    trackUvs[x]=100;
                if(u==1)
                    trackUvs[x]=250;
                if(u==2)
                    trackUvs[x]=500;
                if(u==3)
                    trackUvs[x]=(short)(997+amount/3);
                if(u==4)
                    trackUvs[x]=500;
                if(u==5)
                    trackUvs[x]=250;
                if(u==6)
                    trackUvs[x]=100;
                trackUvs[x+1]=(short)(v*farLimit);
            }
        }
        trackVertices.set(0, trackUvs.length / 2, trackUvs);
        asfBuffer.setTexCoords(0, trackVertices, 0.001f, new float[]{0.0005f, 0.0005f});
    }

    public final Mesh buildTrackMesh() {
        int x, i3;
        trackUvs=null;
        leftIndices=null;
        rightIndices=null;
        // Builds a 7-column by blockSize-row grid. X runs from -4500 to 4500 in steps of 1500, and
        // Z is v*farLimit, which must fit in a short: 2000*4 = 8000.
        trackUvs=new short[7*blockSize*2];
        leftIndices=new short[7*blockSize*3];
        rightIndices=new short[7*blockSize*3];
        paletteBytes = new byte[7 *blockSize*3];
        for(int v=0;v<blockSize;v++) {
            for(int u=0;u<7;u++) {
                x=(v*7+u)*3;
                leftIndices[x+0]=(short)(u*1500-4500);
                leftIndices[x+1]=0;
                leftIndices[x+2]=(short)(v*farLimit);
                paletteBytes[x+0]=0;
                // Every normal is (0,127,0), pointing straight up.
                paletteBytes[x+1]=127;
                paletteBytes[x+2]=0;
            }
        }
        normalsArray=null;
        colorArray=null;
        normalsArray = new VertexArray(leftIndices.length / 3,3,2);
        colorArray = new VertexArray(paletteBytes.length / 3,3,1);
        normalsArray.set(0, leftIndices.length / 3, leftIndices);
        asfBuffer.setPositions(normalsArray, 1.0f, null);
        colorArray.set(0, paletteBytes.length / 3, paletteBytes);
        asfBuffer.setNormals(colorArray);
        int index=0;
        int[] stripIndices=new int[130];
        for(int i=0;i<blockSize-1;i++) {
            x=i*7;
            // Each strip zigzags between row i (vertices x..x+6) and row i+1 (x+7..x+13), using 14
            // indices for 12 triangles. The 15th write is overwritten by the next row's first
            // index, which has the same value, x+7. The 130 slots allow blockSize up to 10.
            stripIndices[index+0]=x+0;

            stripIndices[index+1]=x+7;
            stripIndices[index+2]=x+1;
            stripIndices[index+3]=x+8;
            stripIndices[index+4]=x+2;

            stripIndices[index+5]=x+9;
            stripIndices[index+6]=x+3;
            stripIndices[index+7]=x+10;
            stripIndices[index+8]=x+4;

            stripIndices[index+9]=x+11;
            stripIndices[index+10]=x+5;
            stripIndices[index+11]=x+12;
            stripIndices[index+12]=x+6;
            stripIndices[index+13]=x+13;
            stripIndices[index+14]=x+7;
            index+=14;
        }
        int[] stripLengths=new int[blockSize-1];
        for(i3=0;i3<blockSize-1;i3++)
            stripLengths[i3]=14;
        TriangleStripArray strips=new TriangleStripArray(stripIndices,stripLengths);
        return new Mesh(asfBuffer, strips, null);
    }

    public final void updateTrackGeometry() {
        // Skips the rebuild only when there is no bend and missCount is unchanged. The three
        // assignments below record the values this rebuild used.
        if(blockFrames==blockFlags&&blockFlags==0&&blockX==blockY&&blockY==0&&hitCount==missCount) return;
        blockFrames=blockFlags;
        blockX=blockY;
        hitCount=missCount;
        int x=0;
        bendFactorX=blockY/50000.0f;
        bendFactorY=blockFlags/50000.0f;
        float z=-cameraSpeed;
        short rowZ=0;
        camTilt=0;
        for(int i=0;i<blockSize;i++) {
            float bx=z*bendFactorX;
            float by=z*bendFactorY;
            bendX=bx*bx*bx;
            bendY=by*by*by;
            // Columns 0-2 move by -missCount, column 3 stays put and columns 4-6 move by
            // +missCount, so the road widens around its centre. The bend adds (z*blockY/50000)^3;
            // for example, blockY 70 and z 4000 give 5.6 cubed, about 175 units.
            int x2=-4500+(int)bendX-missCount;
            for(int k=0;k<7;k++) {
                if(k==3||k==4)
                    x2+=missCount;
                leftIndices[x+0]=(short)x2;
                // rightIndices is freshly zeroed in buildTrackMesh, so the height here comes only
                // from bendY.
                leftIndices[x+1]=(short)(int)(rightIndices[x+1]+bendY);
                leftIndices[x+2]=rowZ;
                x2+=1500;
                x+=3;
            }
            rowZ+=(short)farLimit;
            z+=(float)(short)farLimit;
        }
        normalsArray.set(0, leftIndices.length / 3, leftIndices);
        hitCount=missCount;
        rebuildTrackUvs(missCount);
    }

    public static String twoDigits(int value) {
        // 7 gives "07" and 12 gives "12"; negatives are also below 10, so -3 gives "0-3".
        if(value<10) {
            return"0"+value;
        }
        return""+value;
    }

    public final void updateRace(boolean crossed) {
        bonusStep+=(blockZ*carSpeed2[carIndex])/8000;
        // Eases blockY toward blockZ: a gap of 140 at speed 100 moves 3 per call. It stops moving
        // once |gap|*speed is below 4000.
        blockY+=((blockZ-blockY)*carSpeed2[carIndex])/4000;
        blockFlags+=(blockCount-blockFlags)*carSpeed2[carIndex]/4000;
        cameraSpeed+=(float)carAccel[0];
        int shift=(offsetY-missCount)*carSpeed2[carIndex]/4000;
        // Limits the lateral drift to 25 per call; the car is pushed outward by half of it.
        if(GraphicsManager.abs(shift)>25) {
            shift=25*GraphicsManager.sign(shift);
        }
        missCount+=shift;
        if(carX2[carIndex]>0)
            carX2[carIndex]=carX2[carIndex]+(shift>>1);
        else
            carX2[carIndex]=carX2[carIndex]-(shift>>1);
        // Subtracting farLimit wraps the camera back one row so the mesh can be reused. navX gains
        // farLimit/trackLength (2 by default), so a new section starts on the 7th crossing; if
        // farLimit were below trackLength, it would gain 0.
        if(cameraSpeed>farLimit&&crossed) {
            inMenuLoop=true;
            cameraSpeed-=(float)farLimit;
            navX+=(farLimit/trackLength);
            if(navX>12) {
                int tempZ;
                // Repeats until the new bend differs from the last one. Values are multiples of
                // 30; line 354 does the same with multiples of 70.
                for(tempZ=blockCount;tempZ==blockCount;)
                    blockCount=(canvas2.randomInt(5)-2)*30;
                int oldBlockZ=blockZ;
                boolean endRoad=false;
                // From the fifth pass on, lapTimer 14 and later gives a straight road. At 15 mesh
                // activeMusic appears 14 track lengths ahead, and at 16 the race ends.
                if(carsPassed>=5) {
                    if(lapTimer>13) {
                        offsetY=-678;
                        blockZ=0;
                        endRoad=true;
                    }
                    if(lapTimer==15) {
                        int index=activeMusic;
                        carX3[index]=0;
                        carY[index]=300;
                        carZ2[index]=(-trackLength*14);
                        ((Node)scene.meshes[index]).setRenderingEnable(true);
                        autoSteer=true;
                    }
                    if(lapTimer==16) {
                        camAngle=carAngle[0];
                        carSpeed2[0]-=(carSpeed2[0]/3);
                        cameraMode=2;
                        camTargetDist=700;
                        onRaceLost();
                        carHeading[0]=360;
                    }
                }
                if(!endRoad) {
                    if(lapTimer==14||lapTimer<3) {
                        offsetY=-678;
                        blockZ=0;
                    } 
                    else if(lapTimer==15&&carsPassed<5) {
                        offsetY=2000;
                        blockZ=0;
                    } else {
                        while(oldBlockZ==blockZ)
                            blockZ=(canvas2.randomInt(5)-2)*70;
                        int lane;
                        if(canvas2.randomInt(8)==0) {
                            lane=canvas2.randomInt(4)+1;
                        } 
                        else {
                            lane=canvas2.randomInt(5)-3;
                        }
                        offsetY=lane*230+10;
                    }
                    // For example, carsPassed 2 and speedFactor 2 add 600*36/45 = 480 to accelY.
                    if(lapTimer>15&&carsPassed<5) {
                        accelY+=600*(40-carsPassed*2)/(25+speedFactor*10);
                        dirty=true;
                    }
                }
                navX=0;
                lapTimer++;                
            }           
            // The stage change is spread over successive segment crossings, one loadFlag step
            // each. Step 0 sets up, 1 and 2 load side images, 3 loads the road texture and 10
            // spawns a car. Above 20, loadFlag goes to -1, and the increment returns it to 0.
            if(dirty) {
                if(loadStep == 0) {                    
                    bonusSlot = ((canvas2.randomInt(2) + 1));
                    if(autoDrive)
                        bonusSlot = 2;
                    carsPassed++;
                    if(accMaxLevel < carsPassed)
                        accMaxLevel = carsPassed;
                    if(carX2[0] > 0) {
                        carDirection[carsPassed - 1] = 1;
                        // buttonRight tracks how many of the passes so far went left. After pass k
                        // it lies between k(k+1)/2 and k(k+1)/2+k. A right pass keeps the left
                        // count and a left pass adds one, so R,L,L,R runs 0,1,4,8,12. After four
                        // passes, buttonRight-10 is the number of lefts, and 10 to 14 never
                        // change.
                        if(buttonDown == 0)
                            buttonDown = 1;
                        else if(buttonDown == 1)
                            buttonDown = 3;
                        else if(buttonDown == 2)
                            buttonDown = 4;
                        else if(buttonDown == 3)
                            buttonDown = 6;
                        else if(buttonDown == 4)
                            buttonDown = 7;
                        else if(buttonDown == 5)
                            buttonDown = 8;
                        else if(buttonDown == 6)
                            buttonDown = 10;
                        else if(buttonDown == 7)
                            buttonDown = 11;
                        else if(buttonDown == 8)
                            buttonDown = 12;
                        else if(buttonDown == 9)
                            buttonDown = 13;
                        else if(buttonDown == 10)
                            buttonDown = 10;
                        else if(buttonDown == 11)
                            buttonDown = 11;
                        else if(buttonDown == 12)
                            buttonDown = 12;
                        else if(buttonDown == 13)
                            buttonDown = 13;
                        else if(buttonDown == 14)
                            buttonDown = 14;
                    } else {
                        carDirection[carsPassed - 1] = -1;
                        if(buttonDown == 0)
                            buttonDown = 2;
                        else if(buttonDown == 1)
                            buttonDown = 4;
                        else if(buttonDown == 2)
                            buttonDown = 5;
                        else if(buttonDown == 3)
                            buttonDown = 7;
                        else if(buttonDown == 4)
                            buttonDown = 8;
                        else if(buttonDown == 5)
                            buttonDown = 9;
                        else if(buttonDown == 6)
                            buttonDown = 11;
                        else if(buttonDown == 7)
                            buttonDown = 12;
                        else if(buttonDown == 8)
                            buttonDown = 13;
                        else if(buttonDown == 9)
                            buttonDown = 14;
                        else if(buttonDown == 10)
                            buttonDown = 10;
                        else if(buttonDown == 11)
                            buttonDown = 11;
                        else if(buttonDown == 12)
                            buttonDown = 12;
                        else if(buttonDown == 13)
                            buttonDown = 13;
                        else if(buttonDown == 14)
                            buttonDown = 14;
                    }
                    // Clearing both images makes updateSideObjects skip reloadAccessory until
                    // steps 1 and 2 below load the new side images.
                    canvas2.images[90] = null;
                    canvas2.images[91] = null;
                    chooseStage(carType);
                    showMessage(messages[55]+" "+carsPassed, canvas2.canvasWidth<<1);
                    LoadBack();
                    updateFog();
                    SetLightCar(0, boostMode);
                    SetLightCar(1, boostMode);
                    SetLightCar(2, boostMode);
                    SetFogCar();
                } else if(loadStep == 1) {
                    canvas2.loadImage(90,"/data/sideobjs/side_"+twoDigits(carRouteA)+".png");
                } else if(loadStep == 2) {
                    canvas2.loadImage(91,"/data/sideobjs/side_"+twoDigits(carRouteB)+".png");
                } else if(loadStep == 3) {
                    scene.loadTexture(10, "/data/asf/asf_"+twoDigits(asfIndex)+".png", null, false, false);
                    scene.appearances[10].setFog(scene.fog);
                } else if(loadStep == 10) {
                    spawnCar(bonusSlot, 0, level > 1);
                    bonusSlot = -1;
                } else if(loadStep > 20) {
                    loadStep = -1;
                    lapTimer = 0;
                    dirty = false;
                }
                loadStep++;
                canvas2.startTimer();
            }
            updateSideObjects();
        }
        // Geometry, side objects and mesh 10 are refreshed only when frameLagging is set. Mesh 10
        // stays 500 ahead of the wrapped camera position.
        if(canvas2.frameLagging) {
            updateTrackGeometry();
            HandleSideObjects();
            Transformable trn=(Transformable)scene.meshes[10];
            trn.setTranslation(carX,0.0f,cameraSpeed+500.0f);
        }
    }

    public final void updateSideObjects() {
        int side;
        // A cell sum of 0 means empty. Otherwise the sum indexes scene.meshes and carFlag, so it
        // must stay below 200.
        if((side=cellFlags[0][0]+cellValues[0][0])>0) {
            if(dirty && canvas2.images[90] != null) {
                reloadAccessory(side);
            }
            if(scene.meshes[side] != null)
                ((Node)scene.meshes[side]).setRenderingEnable(false);
            carFlag[side]=0;
        }
        if((side=cellFlags[1][0]+cellValues[1][0])>0) {
            if(dirty && canvas2.images[91] != null) {
                reloadAccessory(side);
            }
            if(scene.meshes[side] != null)
                ((Node)scene.meshes[side]).setRenderingEnable(false);
            carFlag[side]=0;
        }
        // Reads index i+1 up to blockSize, so blockSize must stay at most 10 for the 11-wide cell
        // arrays.
        for(int i=0;i<blockSize;i++) {
            cellFlags[0][i]=cellFlags[0][i+1];
            cellValues[0][i]=cellValues[0][i+1];
            cellFlags[1][i]=cellFlags[1][i+1];
            cellValues[1][i]=cellValues[1][i+1];
        }
        int typeA=canvas2.randomInt(2)+1;
        int rand1;
        // A negative slot leaves the cell empty. Objects spawn only when randomInt(5)+1 exceeds
        // level, so higher levels get fewer.
        if((rand1=findFreeSlot(typeA))>=0&&(canvas2.randomInt(5)+1)>level) {
            cellFlags[0][blockSize-1]=rand1;
            cellValues[0][blockSize-1]=blockIds[typeA];
            int sign=cellFlags[0][blockSize-1]+cellValues[0][blockSize-1];
            carFlag[sign]=1;
            if(scene.meshes[sign] != null)
                ((Node)scene.meshes[sign]).setRenderingEnable(true);
        } else {
            cellFlags[0][blockSize-1]=0;
            cellValues[0][blockSize-1]=0;
        }
        int typeB=canvas2.randomInt(2)+1;
        int rand2;
        if((rand2=findFreeSlot(typeB))>=0&&(canvas2.randomInt(5)+1)>level) {
            cellFlags[1][blockSize-1]=rand2;
            cellValues[1][blockSize-1]=blockIds[typeB];
            int sign=cellFlags[1][blockSize-1]+cellValues[1][blockSize-1];
            carFlag[sign]=1;
            if(scene.meshes[sign] != null)
                ((Node)scene.meshes[sign]).setRenderingEnable(true);
        } else {
            cellFlags[1][blockSize-1]=0;
            cellValues[1][blockSize-1]=0;
        }
    }

    // Returns a free mesh index within the group, or -1 when all are used.
    public final int findFreeSlot(int group) {
        // The cursor wraps within the group and moves at most groupSize + 1 times, so every slot
        // is checked. It stays on the free slot, so the next search starts there. The result is
        // relative to groupBase, and -1 means the group is full.
        for (int tries = 0; carFlag[groupFlags[group] + blockIds[group]] != 0 && tries < groupSizes[group] + 1; tries++) {
            groupFlags[group]++;
            if (groupFlags[group] >= groupSizes[group]) {
                groupFlags[group] = 0;
            }
        }
        if (carFlag[groupFlags[group] + blockIds[group]] == 0) {
            return groupFlags[group];
        }
        return -1;
    }

    public final void reloadAccessory(int mesh) {
        System.out.println("ReloadAcc:" + mesh);
        int accIndex = slotToObject[mesh];
        // Types 1 and 2 only swap the texture. Type 3 reloads the city side model, and only before
        // gameState 2. Fog is reassigned for every type at the end.
        if (accessoryType[accIndex] == 1) {
            scene.loadTextureFromCache(mesh, 90, true, false);
        } else if (accessoryType[accIndex] == 2) {
            scene.loadTextureFromCache(mesh, 91, true, false);
        } else if (accessoryType[accIndex] == 3 && level < 2) {
            String texturePath = "/data/city" + twoDigits(cityIndex) + "/side_64X64.png";
            String modelPath = "/data/city" + twoDigits(cityIndex) + "/side.m3g";
            // The type value doubles as the group index, so type 3 loads into the base slot of
            // group 3.
            int group = accessoryType[accIndex];
            scene.blendMode = 68;
            if (scene.meshes[mesh] != null) {
                ((Group) scene.world).removeChild(scene.meshes[mesh]);
                scene.meshes[mesh] = null;
            }
            scene.loadModel(mesh, blockIds[group], blockIds[group], modelPath, texturePath, true, false, false, null, scene.fog);
            ((Transformable) scene.meshes[mesh]).setScale(scaleX[accIndex], scaleY[accIndex], scaleZ[accIndex]);
            ((Transformable) scene.meshes[mesh]).setTranslation(0.0F, 0.0F, 0.0F);
            scene.polygonModes[mesh].setPerspectiveCorrectionEnable(false);
            ((Node) scene.meshes[mesh]).setRenderingEnable(true);
            scene.appearances[mesh].setLayer(9);
            scene.appearances[mesh].setFog(scene.fog);
            scene.meshes[mesh].setAppearance(0, scene.appearances[mesh]);
            ((Group) scene.world).addChild(scene.meshes[mesh]);
        }
        scene.appearances[mesh].setFog(scene.fog);
    }

    public final void HandleSideObjects() {
        for (int seg = 0; seg < blockSize; seg++) {
            // Left side of the road.
            int leftPoint = (seg * 7 + 2) * 3;
            int leftMesh;
            // A sum of 0 means there is no object on this side of the segment.
            if ((leftMesh = cellFlags[0][seg] + cellValues[0][seg]) > 0) {
                System.out.println("HandleSideObjects:for 1: if 1");
                float depth;
                // Positive depth means the point lies behind the camera, so the object is hidden
                // instead of moved.
                if ((depth = cameraSpeed - leftIndices[leftPoint + 2]) > 0.0F) {
                    if (scene.meshes[leftMesh] != null) {
                        ((Node) scene.meshes[leftMesh]).setRenderingEnable(false);
                    }
                } else {
                    // Nearer segments get higher layers (14 for segment 0), so they draw over
                    // farther ones. Layers are only rewritten while layersDirty is set, and it is
                    // cleared at the end.
                    if (inMenuLoop && scene.meshes[leftMesh] != null) {
                        scene.appearances[leftMesh].setLayer(14 - seg);
                    }
                    if (scene.meshes[leftMesh] != null) {
                        ((Transformable) scene.meshes[leftMesh]).setTranslation(-leftIndices[leftPoint + 0] + maxParticles, leftIndices[leftPoint + 1] + slotHeights[leftMesh], depth);
                        ((Transformable) scene.meshes[leftMesh]).setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
                        ((Transformable) scene.meshes[leftMesh]).postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                    }
                }
            }
            // Right side of the road.
            int rightPoint = (seg * 7 + 4) * 3;
            int rightMesh;
            if ((rightMesh = cellFlags[1][seg] + cellValues[1][seg]) > 0) {
                float depth;
                if ((depth = cameraSpeed - leftIndices[rightPoint + 2]) > 0.0F) {
                    if (scene.meshes[rightMesh] != null) {
                        ((Node) scene.meshes[rightMesh]).setRenderingEnable(false);
                    }
                } else {
                    if (inMenuLoop && scene.meshes[rightMesh] != null) {
                        scene.appearances[rightMesh].setLayer(14 - seg);
                    }
                    if (scene.meshes[rightMesh] != null) {
                        ((Transformable) scene.meshes[rightMesh]).setTranslation(-leftIndices[rightPoint + 0] - maxParticles, leftIndices[rightPoint + 1] + slotHeights[rightMesh], depth);
                        ((Transformable) scene.meshes[rightMesh]).setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
                        ((Transformable) scene.meshes[rightMesh]).postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                    }
                }
            }
        }
        if (level < 2) {
            // Recycled roadside accessory that moves with the player.
            int mesh = blockIds[3];
            carZ2[mesh] += carAccel[carIndex];
            if (carZ2[mesh] > 0) {
                // Once the accessory passes the player, it jumps 8 distance units ahead (14 in
                // city 6). It lands on the side of the road the player is on, with a random
                // multiple of angleStep as heading.
                carZ2[mesh] = -trackLength * (cityIndex == 6 ? 14 : 8);
                if (dirty) {
                    reloadAccessory(mesh);
                }
                if (carX2[carIndex] < 0) {
                    carX3[mesh] = -lateralLimit - missCount;
                } else {
                    carX3[mesh] = lateralLimit + missCount;
                }
                slotAngles[mesh] = angleStep * canvas2.randomInt(8);
            }
            int segment;
            // The segment under the object comes from its distance ahead of trackPos, clamped to
            // the last visible segment.
            if ((segment = (int) ((-carZ2[mesh] + cameraSpeed) / farLimit)) > blockSize - 1) {
                segment = blockSize - 1;
            }
            // Adding 9 and 10 to the segment's first point index reads the x and y of the
            // segment's fourth point.
            int point = (segment * 7 + 0) * 3;
            ((Transformable) scene.meshes[mesh]).setTranslation(carX3[mesh] - leftIndices[point + 9], leftIndices[point + 10], carZ2[mesh]);
            ((Transformable) scene.meshes[mesh]).setOrientation(slotAngles[mesh] - (carZ2[mesh] * blockY >> 15), 0.0F, 1.0F, 0.0F);
        }
        int mesh = blockIds[4];
        // This object advances until it is more than 250 units behind. It is then hidden and never
        // updated again. Any exception while moving it is logged and ignored.
        if (carZ2[mesh] <= 250) {
            try {
                carZ2[mesh] += carAccel[carIndex];
                if (carZ2[mesh] > 250) {
                    ((Node) scene.meshes[mesh]).setRenderingEnable(false);
                }
                int segment;
                if ((segment = (int) ((-carZ2[mesh] + cameraSpeed) / farLimit)) > blockSize - 1) {
                    segment = blockSize - 1;
                }
                int point = (segment * 7 + 0) * 3;
                ((Transformable) scene.meshes[mesh])
                        .setTranslation(carX3[mesh] - leftIndices[point + 9], carY[mesh] + leftIndices[point + 10], carZ2[mesh]);
            } catch (Exception e1) {
                System.out.println("HandleSideObjects:if (MeshAccZ[nMesh]<=250 exception");
            }
        }
        inMenuLoop = false;
    }

    public final void setMaterialColor(int mesh, int red, int green, int blue) {
        // 1024 is Material.AMBIENT, so this sets the ambient color.
        scene.materials[mesh].setColor(1024, GraphicsManager.packRgb(red, green, blue));
    }

    // Resolves a collision between two cars; returns true when they touched.
    public final boolean checkCollision(int car, int other) {
        int dx = GraphicsManager.abs(carX2[car] - carX2[other]);
        int dz;
        // Cars touch when they are closer than 330 along z and 160 across.
        if ((dz = GraphicsManager.abs(carDepth[car] - carDepth[other])) < 330 && dx < 160) {
            int speed = carSpeed2[car];
            // Car 0 reacts by speed band. Above 305 it overturns. Above 250 it starts a full roll
            // away from the other car, unless it is already rolling. Above 100 it is steered by
            // half the lateral offset. Slower hits only exchange speeds.
            if (car == 0) {
                int offset = carX2[car] - carX2[other];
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
                // Only non-player cars are pushed apart, each by half the overlap. At dz = 230 the
                // overlap is 100, so each car moves 50 units.
                carDepth[car] += (330 - dz) / 2;
                carDepth[other] -= (330 - dz) / 2;
            }
            // Both speeds come from the value saved before any change, exchanged and then shifted
            // by a tenth of the z gap in opposite directions; after the push below, a gap of 300
            // moves 30 units of speed between the cars.
            carSpeed2[car] = carSpeed2[other] - (carDepth[car] - carDepth[other]) / 10;
            carSpeed2[other] = speed + (carDepth[car] - carDepth[other]) / 10;
            RecalcRevs(car);
            return true;
        }
        return false;
    }

    // Places a traffic car on a random lane near the player.
    public final void respawnCar(int car) {
        carSpeed2[car] = 100 + 50 * canvas2.randomInt(3);
        carPosX[car] = canvas2.randomInt(3) * 10 + 5;
        // Lanes are 425 wide, with centers at 425 * lane - 225. Integer division snaps the
        // player's x to a lane number, so x = 300 gives lane 1. This also overwrites carLane[0].
        carPosY[0] = (carX2[0] + 225) / 425;
        carPosY[car] = carPosY[0] + canvas2.randomInt(5) - 2.0F;
        // Lanes are clamped to -2..3, so target x ranges from -1075 to 1050.
        if (carPosY[car] < -2.0F) {
            carPosY[car] = -2.0F;
        } else if (carPosY[car] > 3.0F) {
            carPosY[car] = 3.0F;
        }
        carLaneOffsets[car] = (int) (carPosY[car] * 425.0F) - 225;
        // Lanes right of zero shift right by laneOffset and the rest shift left, widening the gap
        // around the center.
        if (carPosY[car] > 0.0F) {
            carLaneOffsets[car] += missCount;
        } else {
            carLaneOffsets[car] -= missCount;
        }
        carX2[car] = carLaneOffsets[car];
    }

    public final void moveCar(int car) {
        // 0.017444445 is close to pi/180 and converts degrees to radians.
        carDirX[car] = (float) Math.sin(carAngle[car] * 0.017444445F);
        carDirZ[car] = (float) Math.cos(carAngle[car] * 0.017444445F);
        prevXPositions[car] = carX2[car];
        smokeZ[car] = carDepth[car];
        carX2[car] = (int) (carX2[car] - carDirX[car] * carSpeed2[car]);
        carAccel[car] = (int) (carDirZ[car] * carSpeed2[car]);
        // Car 0 stays at z = 0. Every other car's z moves by its own step minus the player's, so
        // negative z is ahead and positive z is behind.
        if (car == 0) {
            carDepth[car] = 0;
            return;
        }
        boolean rivalCar = car == 1 && autoDrive;
        carDepth[car] -= carAccel[car] - carAccel[carIndex];
        if (!rivalCar) {
            // Recycle cars that got too far ahead or behind.
            if (carDepth[car] > halfScale && bonusSlot != car) {
                carDepth[car] = -trackLength * 5;
                respawnCar(car);
                if (loadStep == 0 && level < 2) {
                    int paint = canvas2.randomInt(5);
                    // Each car has five image slots, one per paint, starting at 100 + 5 * car. A
                    // paint is recoloured and loaded only while its slot is still empty.
                    int image = 100 + car * 5 + paint;
                    int mesh = 150 + car * 9;
                    if (canvas2.images[image] == null) {
                        loadCarPalette(accFrames[car], paint);
                        canvas2.loadImageWithData(image,
                                "/data/cars/car0" + accFrames[car] + "/chassis_64X64.png", auxPal, 1);
                    }
                    scene.loadTextureFromCache(mesh, image, false, false);
                }
            }
            // A car more than 20 distance units ahead is held at that limit and respawned, unless
            // allowFallBehind is set.
            if (carDepth[car] < -trackLength * 20 && !finished) {
                carDepth[car] = -trackLength * 20;
                respawnCar(car);
            }
        }
    }

    // Shows the intro splash until it times out or the player presses a key.
    public final void runIntro() {
        introRunning = true;
        boolean finished = false;
        level = 1;
        KillMap();
        canvas2.loadImage(10, "/data/acc/splash/T_64X64.png");
        int[] pixel = new int[10];
        // The splash color is the top-left pixel of the splash texture. The image is dropped once
        // it has been read.
        canvas2.images[10].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        backgroundColor = pixel[0];
        canvas2.images[10] = null;
        LoadGeneric(106, "/data/acc/splash", 68);
        // The scale grows with the screen's width-to-height ratio, so 176x208 gives about 6.4.
        float scale = 7.6F * canvas2.canvasWidth / canvas2.canvasHeight;
        ((Transformable) scene.meshes[106]).setScale(scale, scale, scale * 1.4F);
        scene.appearances[106].setLayer(11);
        LoadGeneric(107, "/data/acc/plate", 68);
        scene.appearances[107].setLayer(12);
        LoadGeneric(108, "/data/acc/micrologoL", 68);
        scene.appearances[108].setLayer(13);
        ((Transformable) scene.meshes[107]).setScale(2.2F, 4.5F, 2.2F);
        Transformable logo = scene.meshes[108];
        if (canvas2.canvasWidth < 176) {
            logo.setScale(3.2F, 4.2F, 1.1F);
        } else {
            logo.setScale(1.8F, 4.2F, 0.5F);
        }
        float splashZ = 0.0F;
        int spin = 1600;
        camAngle = 0;
        camX = 0;
        horizonY = 0;
        hudY = 0;
        scene.fieldOfView = 40.0F;
        scene.nearPlane = 10.0F;
        scene.farPlane = 7500.0F;
        scene.camera.setPerspective(scene.fieldOfView, (float) bonusMax / bonusMin, scene.nearPlane, scene.farPlane);
        setupCamera();
        String cheatCode = "6427636786";
        resumeState = 0;
        while (!finished) {
            sinAngle = (float) Math.sin(camAngle * 0.017444445F);
            cosAngle = (float) Math.cos(camAngle * 0.017444445F);
            if (canvas2.frameLagging) {
                HandleCam();
                // Each frame, splashZ closes a tenth of the gap to camZ - 2750.
                splashZ += (hudY - 2750 - splashZ) / 10.0F;
                // spin loses a sixteenth per frame. Below 16 the shift yields 0 and it settles at
                // 15, so the spin < 20 checks are always reached. The plates turn by spin / 16
                // degrees, starting at 100.
                spin -= spin >> 4;
                orientMesh(scene.meshes[106], 90.0F, 1.0F, 0.0F, 0.0F);
                ((Transformable) scene.meshes[106]).setTranslation(camX, horizonY - 90, splashZ);
                orientMesh(scene.meshes[107], 90.0F, 1.0F, 0.0F, 0.0F);
                ((Transformable) scene.meshes[107]).postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                ((Transformable) scene.meshes[107]).postRotate(spin >> 4, 0.0F, 1.0F, 0.0F);
                ((Transformable) scene.meshes[107]).setTranslation(camX + splashZ + 2750.0F, horizonY + 310, hudY - 1500);
                orientMesh(scene.meshes[108], 90.0F, 1.0F, 0.0F, 0.0F);
                ((Transformable) scene.meshes[108]).postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                ((Transformable) scene.meshes[108]).postRotate(-(spin >> 4), 0.0F, 1.0F, 0.0F);
                ((Transformable) scene.meshes[108]).setTranslation(camX - splashZ - 2750.0F, horizonY - 350, hudY - 1500);
                // Because of the post-increment, startMusic runs every 12th visible frame.
                if (musicTimer++ > 10) {
                    musicTimer = 0;
                    startMusic();
                }
                renderScene(false, 10);
                if (spin < 20) {
                    drawPopup(laneChanged ? "CHEATER" : messages[14], 0);
                }
                UpdateIMC();
            }
            // Cheat code entry on the number keys.
            try {
                // Subtracting 48 ('0') gives the expected digit, and key codes 48 to 57 are the
                // number keys. A wrong digit restarts the sequence. Once the whole code has been
                // entered, charAt throws and the catch skips further checking.
                int expected = cheatCode.charAt(resumeState) - 48;
                for (int digit = 0; digit < 10; digit++) {
                    if (canvas.keyInput.isKeyDown(48 + digit)) {
                        canvas.keyInput.resetAllKeys();
                        if (expected != digit) {
                            resumeState = 0;
                        } else {
                            resumeState++;
                            if (resumeState == cheatCode.length()) {
                                laneChanged = true;
                            }
                        }
                    }
                }
            } catch (Exception e1) {
                System.out.println("ex:" + e1.getMessage());
            }
            if (!timerRunning && spin < 20) {
                // introEndTime records when the spin settled. The intro ends 5 seconds later, or
                // earlier on input 5, which is ignored until then.
                if (lastTimestamp <= 0L) {
                    lastTimestamp = System.currentTimeMillis();
                }
                timerRunning = true;
            }
            if (timerRunning && System.currentTimeMillis() - lastTimestamp > 5000L) {
                finished = true;
            }
            if (input.matchKey(5, true) && timerRunning) {
                finished = true;
            }
            canvas2.limitFrameRate(buttonUp);
        }
        introRunning = false;
        carLaneSide = 0;
        // The three splash meshes are released before the game continues.
        scene.unloadMesh(106);
        scene.unloadMesh(107);
        scene.unloadMesh(108);
        System.gc();
        canvas2.limitFrameRate(1000);
    }

    // Draws a rising text popup; align is -1 (left), 0 (center) or 1 (right).
    public final void drawPopup(String text, int align) {
        // popupProgress rises by 6 per call, and drawing stops at 180, after 30 calls. runIntro
        // resets it. The single & evaluates both operands.
        if (this.canvas2.frameLagging & carLaneSide < 180) {
            carLaneSide += 6;
            int textWidth = this.canvas2.getStringWidth(text);
            int fontHeight = this.canvas2.currentLineHeight;
            // The border's red and green cycle in steps of 25 up to 200 over full blue, so it
            // pulses.
            pulsePhase += 25;
            if (pulsePhase > 200) {
                pulsePhase -= 200;
            }
            // The box slides up by at most one font height. With fontHeight 16, rise 16 and screen
            // height 208, baseY is 224 and the box top is 187, 22 pixels tall.
            int rise = carLaneSide < fontHeight ? carLaneSide : fontHeight;
            boolean smallScreen = this.canvas2.canvasWidth < 176;
            int baseY = this.canvas2.canvasHeight - (GraphicsManager.sign(rise) * fontHeight >> 6) + fontHeight;
            int textX;
            int textY;
            int anchor;
            if (align == -1) {
                this.canvas2.graphics.setColor(0);
                this.canvas2.graphics.fillRoundRect(1, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                this.canvas2.graphics.setColor(pulsePhase, pulsePhase, 255);
                this.canvas2.graphics.drawRoundRect(1, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                textX = 5;
                textY = smallScreen ? baseY - fontHeight - rise - 2 : baseY - fontHeight - rise;
                // Anchor 20 is TOP|LEFT, and the 17 below is TOP|HCENTER.
                anchor = 20;
            } else if (align == 1) {
                this.canvas2.graphics.setColor(0);
                this.canvas2.graphics.fillRoundRect(this.canvas2.canvasWidth - textWidth - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                this.canvas2.graphics.setColor(pulsePhase, pulsePhase, 255);
                this.canvas2.graphics.drawRoundRect(this.canvas2.canvasWidth - textWidth - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                textX = this.canvas2.canvasWidth - textWidth;
                textY = smallScreen ? baseY - fontHeight - rise - 2 : baseY - fontHeight - rise;
                anchor = 20;
            } else {
                // Any other align value returns after advancing the popup, without drawing.
                if (align != 0) {
                    return;
                }
                this.canvas2.graphics.setColor(0);
                this.canvas2.graphics.fillRoundRect(this.canvas2.centerX - textWidth / 2 - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                this.canvas2.graphics.setColor(pulsePhase, pulsePhase, 255);
                this.canvas2.graphics.drawRoundRect(this.canvas2.centerX - textWidth / 2 - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                textX = this.canvas2.centerX + 3;
                textY = smallScreen ? baseY - fontHeight - rise - 2 : baseY - fontHeight - rise;
                anchor = 17;
            }
            this.canvas2.drawString(text, textX, textY, anchor);
        }
    }
}
