package LordaVel;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GraphicsManager;
import unnamed.SceneRenderer;

/**
 * MIDlet holding race state in parallel arrays indexed by car slot, each sized maxCars + 1 so
 * slots 0 to maxCars are valid. Each car's scene objects live in nine scene slots from 150 + slot
 * * 9: +0 chassis, +1 to +4 wheels, +5 shadow, +6 backlight, +7 front light, +8 ground light.
 */
public class MainPRG extends MIDlet implements Runnable {
        public byte[] auxPal = new byte[768];
        public String[] labels = new String[11];
        public String[] menuItems;
        public int difficulty = 1;
    public GameScreen canvas;
    public GraphicsManager canvas2;
    public SceneRenderer scene;
    public int carIndex = 0;
        public int cameraX = 0;
        public int cameraY = 0;
        public int level = 0;
        public int blockCount2 = 0;
        public int trackLength = 1000;
        /**
         * Computed once when the object is built (1000 / 2 = 500); a later change to trackLength
         * does not update it.
         */
        public int halfScale = this.trackLength / 2;
        public boolean boostMode = false;
        public boolean paused = false;
        public int carSpeedA = 0;
        public int asfIndex = 0;
        public int[] carX3 = new int[200];
        public int[] carY = new int[200];
        public int[] carZ2 = new int[200];
        public int[] carFlag = new int[200];
        public int[] blockIds = new int[this.maxSideItems + 1];
        public int[][] cellFlags = new int[2][11];
        public int[][] cellValues = new int[2][11];
        public int activeMusic;
        public int[] carX4 = new int[this.humanCount + 1];
        public int[] carSpeeds = new int[this.humanCount + 1];
        /**
         * Field initializers run in textual order, so maxCars must stay above the arrays sized
         * from it; declared later, those arrays would be built with length 1.
         */
        public int maxCars = 3;
        public Group[] carGroups = new Group[this.maxCars + 1];
        public Group[] carGroups2 = new Group[this.maxCars + 1];
        public Group[] bodyGroups = new Group[this.maxCars + 1];
        public Group[] carRoots = new Group[this.maxCars + 1];
        public int[] carSpeed = new int[this.maxCars + 1];
        public int[] carAngle = new int[this.maxCars + 1];
        public int[] carForce = new int[this.maxCars + 1];
        public int[] carDrift = new int[this.maxCars + 1];
        public int[] carGear = new int[this.maxCars + 1];
        public int[] carSpeed2 = new int[this.maxCars + 1];
        public int[] carBoost = new int[this.maxCars + 1];
        public int[] carX2 = new int[this.maxCars + 1];
        public int[] carHeading2 = new int[this.maxCars + 1];
        public int[] carDepth = new int[this.maxCars + 1];
        public float[] aggression = new float[this.maxCars + 1];
        public float[] carScale = new float[this.maxCars + 1];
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
        public int[] accZ = new int[this.maxCars + 1];
        public int[] accFrames = new int[this.maxCars + 1];
        public int[] carTilt = new int[this.maxCars + 1];
        public int[] carBaseHeight = new int[this.maxCars + 1];
        public int activeCarSlots = 4;
        public int accMaxLevel = 2;
        public boolean accsLoaded = false;
        public int backgroundColor = 0;
        public int baseY = 0;
        public int horizonY2 = 0;
        public int baseHeight = 0;
        public int baseY2 = 0;
        public int bonusScore = 0;
        public int blockSize = 5;
        public VertexBuffer asfBuffer;
        public boolean finished2;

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
                this.aggression[slot] = this.canvas2.randomInt(20) + 5;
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
                        ((Group) this.scene.world).removeChild(this.carGroups[slot]);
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
                this.carScale[slot] = this.getGripFactor(slot);
                // Parsed as (carType < activeCarSlots && livery < accMaxLevel) || !accsLoaded, so
                // while accsLoaded is false the car's own texture is always used.
                if (carType < this.activeCarSlots && livery < this.accMaxLevel || !this.accsLoaded) {
                        if (!accsEnabled) {
                                this.scene.loadModel(baseMesh + 0, 0, 0, modelPrefix + "/chassis.m3g", modelPrefix + "/chassis_64X64.png", false, false, false, null, null);
                        } else {
                                this.scene.loadModel(baseMesh + 0, 0, 0, modelPrefix + "/chassis.m3g", modelPrefix + "/chassis_64X64.png", false, false, false, this.auxPal, null);
                        }

                        ((Transformable) this.scene.meshes[baseMesh + 0]).setScale(this.carScale[slot], this.carScale[slot], this.carScale[slot]);
                } else {
                        // Cars outside the allowed range share one texture and get a stretched,
                        // non-uniform scale.
                        this.scene.loadModel(baseMesh + 0, 0, 0, modelPrefix + "/chassis.m3g", "/data/cars/telo.png", false, false, false, null, null);
                        ((Transformable) this.scene.meshes[baseMesh + 0]).setScale(this.carScale[slot] * 1.25F, this.carScale[slot] * 1.2F, this.carScale[slot] * 1.01F);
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
                        this.setLayerColor(baseMesh + 6, 70, 20, 20);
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
                        this.setLayerColor(157, 100, 100, 100);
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
                        this.setLayerColor(158, 100, 100, 100);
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
                this.horizonY2 = this.baseY2 + (this.bonusScore >> 1) - this.canvas2.getImageHeight(10) / 4 - (350 - this.baseHeight) / 25;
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
                if (this.finished2) {
                        this.UpdateLoading(1, 4, "");
                }

                // Runs before LoadCar, which is passed accsEnabled true and so hands auxPal to the
                // chassis load.
                this.loadCarPalette(this.cameraX, pos);
                if (this.finished2) {
                        this.UpdateLoading(2, 4, "");
                }

                // Releases the slot's nine scene entries before LoadCar fills the same slots
                // again.
                this.KillCar(this.carIndex);
                if (this.finished2) {
                        this.UpdateLoading(3, 4, "");
                }

                // cameraX is appended after "car0", so only single-digit values give two-digit
                // folder names; cameraY is passed as the livery.
                this.LoadCar(this.carIndex, "/data/cars/car0" + String.valueOf(this.cameraX), this.cameraX, this.cameraY, true);
                if (this.finished2) {
                        this.UpdateLoading(4, 4, "");
                }

                if (this.finished2) {
                        this.InitCar(this.carIndex);
                        this.finished2 = false;
                }

                // Runs last, so it zeroes carDepth, accFrames and the other fields InitCar and
                // LoadCar just set; only aggression and carScale survive.
                this.ResetCarVars(this.carIndex);
        }

}
