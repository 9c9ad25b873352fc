package LordaVel;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GraphicsManager;
import unnamed.MultiTapInput;
import unnamed.SceneRenderer;
import unnamed.SoundPlayer;

// Main game class: race logic, traffic, roadside objects, the intro splash and popups.
public class MainPRG extends MIDlet implements Runnable {
    // Palette buffer used to recolor car textures.
    public byte[] auxPal = new byte[768];
    public String[] menuLabels = new String[11];
    public Display display;
    // Localized texts.
    public String[] messages;
    public String[] menuTexts;
    public int[] modeCars;
    public int[] modeSettings;
    public int raceMode = 1;
    public GameScreen canvas;
    public GraphicsManager canvas2;
    public SceneRenderer scene;
    public SoundPlayer sound;
    public MultiTapInput input;
    public int playerCarIndex = 0;
    public int menuIndex = 0;
    public int menuOption = 0;
    public int gameState = 0;
    public int frameCounter = 0;
    // Track length covered by one segment of track points.
    public int segmentLength = 2000;
    public int distanceUnit = 1000;
    public int halfViewDistance = viewDistance / 2;
    public int distanceUnitSq = distanceUnit * distanceUnit;
    // Extra lateral offset applied to traffic and roadside objects.
    public int laneOffset = 0;
    public boolean rivalActive = false;
    public int levelIndex = 0;
    public int trackIndex = 0;
    public int cityIndex = 0;
    public int musicDelay = 0;
    // Camera angle and position.
    public int camAngle = 0;
    public int camX = 0;
    public int camY = 600;
    public int camZ = 0;
    public float camSin = 0.0F;
    public float camCos = 0.0F;
    // Sleep interval between frames.
    public int frameDelay;
    // Accessory definitions: type and scale.
    public int[] accType = new int[accTypeCount + 1];
    public float[] accScaleX = new float[accTypeCount + 1];
    public float[] accScaleY = new float[accTypeCount + 1];
    public float[] accScaleZ = new float[accTypeCount + 1];
    // Per-mesh state.
    public int[] meshAccType = new int[200];
    public int[] meshOffsetY = new int[200];
    public int[] meshAngle = new int[200];
    public int[] meshAccX = new int[200];
    public int[] meshAccY = new int[200];
    public int[] meshAccZ = new int[200];
    public int[] meshUsed = new int[200];
    // Mesh slot groups: size, first mesh index and search cursor.
    public int[] groupSize = new int[groupCount + 1];
    public int[] groupBase = new int[groupCount + 1];
    public int[] groupCursor = new int[groupCount + 1];
    // Roadside objects per side (0 = left, 1 = right) and segment.
    public int[][] sideBase = new int[2][11];
    public int[][] sideOffset = new int[2][11];
    public VertexBuffer[] vertexBuffers = new VertexBuffer[vertexBufferCount + 1];
    public boolean[] slotEnabled = new boolean[slotCount + 1];
    public Group[] carGroups = new Group[maxCars + 1];
    public Group[] wheelGroups = new Group[maxCars + 1];
    // Per-car state.
    public int[] carAngle = new int[maxCars + 1];
    public int[] carRoll = new int[maxCars + 1];
    public int[] carSpeed = new int[maxCars + 1];
    public int[] carTargetX = new int[maxCars + 1];
    public int[] carStepZ = new int[maxCars + 1];
    public int[] carX = new int[maxCars + 1];
    public int[] carZ = new int[maxCars + 1];
    public float[] carAccel = new float[maxCars + 1];
    public float[] carLane = new float[maxCars + 1];
    public int[] carPrevX = new int[maxCars + 1];
    public int[] carPrevZ = new int[maxCars + 1];
    public int[] carModel = new int[maxCars + 1];
    public float[] carSin = new float[maxCars + 1];
    public float[] carCos = new float[maxCars + 1];
    public int sideDistance = 5000;
    public int angleStep = 45;
    public int borderPulse = 0;
    public int splashColor = 0;
    public int viewWidth = 0;
    public int viewHeight = 0;
    public boolean allowFallBehind = false;
    public int visibleSegments = 5;
    public int curveFactor = 0;
    public short[] trackPoints;
    public float trackPos = 0.0F;
    public int carTextureLock = 0;
    public boolean reloadAccessories = false;
    // Car that is never recycled when it falls behind.
    public int protectedCar;
    public int roadHalfWidth = 200;
    public boolean layersDirty = false;
    public boolean introFinished = false;
    public long introEndTime = 0L;
    public boolean inIntro = false;
    // Number of correct cheat digits entered so far.
    public int cheatProgress;
    public boolean cheatActive = false;
    public int popupProgress = 0;

    // Returns a free mesh index within the group, or -1 when all are used.
    public final int findFreeSlot(int group) {
        // The cursor wraps within the group and moves at most groupSize + 1 times, so every slot
        // is checked. It stays on the free slot, so the next search starts there. The result is
        // relative to groupBase, and -1 means the group is full.
        for (int tries = 0; meshUsed[groupCursor[group] + groupBase[group]] != 0 && tries < groupSize[group] + 1; tries++) {
            groupCursor[group]++;
            if (groupCursor[group] >= groupSize[group]) {
                groupCursor[group] = 0;
            }
        }
        if (meshUsed[groupCursor[group] + groupBase[group]] == 0) {
            return groupCursor[group];
        }
        return -1;
    }

    public final void reloadAccessory(int mesh) {
        System.out.println("ReloadAcc:" + mesh);
        int accIndex = meshAccType[mesh];
        // Types 1 and 2 only swap the texture. Type 3 reloads the city side model, and only before
        // gameState 2. Fog is reassigned for every type at the end.
        if (accType[accIndex] == 1) {
            scene.applyTexture(mesh, 90, true, false);
        } else if (accType[accIndex] == 2) {
            scene.applyTexture(mesh, 91, true, false);
        } else if (accType[accIndex] == 3 && gameState < 2) {
            String texturePath = "/data/city" + padNumber(cityIndex) + "/side_64X64.png";
            String modelPath = "/data/city" + padNumber(cityIndex) + "/side.m3g";
            // The type value doubles as the group index, so type 3 loads into the base slot of
            // group 3.
            int group = accType[accIndex];
            scene.loadMode = 68;
            if (scene.meshes[mesh] != null) {
                ((Group) scene.root).removeChild(scene.meshes[mesh]);
                scene.meshes[mesh] = null;
            }
            scene.loadMesh(mesh, groupBase[group], groupBase[group], modelPath, texturePath, true, false, false, null, scene.fog);
            ((Transformable) scene.meshes[mesh]).setScale(accScaleX[accIndex], accScaleY[accIndex], accScaleZ[accIndex]);
            ((Transformable) scene.meshes[mesh]).setTranslation(0.0F, 0.0F, 0.0F);
            scene.polygonModes[mesh].setPerspectiveCorrectionEnable(false);
            ((Node) scene.meshes[mesh]).setRenderingEnable(true);
            scene.appearances[mesh].setLayer(9);
            scene.appearances[mesh].setFog(scene.fog);
            scene.meshes[mesh].setAppearance(0, scene.appearances[mesh]);
            ((Group) scene.root).addChild(scene.meshes[mesh]);
        }
        scene.appearances[mesh].setFog(scene.fog);
    }

    public final void HandleSideObjects() {
        for (int seg = 0; seg < visibleSegments; seg++) {
            // Left side of the road.
            int leftPoint = (seg * 7 + 2) * 3;
            int leftMesh;
            // A sum of 0 means there is no object on this side of the segment.
            if ((leftMesh = sideBase[0][seg] + sideOffset[0][seg]) > 0) {
                System.out.println("HandleSideObjects:for 1: if 1");
                float depth;
                // Positive depth means the point lies behind the camera, so the object is hidden
                // instead of moved.
                if ((depth = trackPos - trackPoints[leftPoint + 2]) > 0.0F) {
                    if (scene.meshes[leftMesh] != null) {
                        ((Node) scene.meshes[leftMesh]).setRenderingEnable(false);
                    }
                } else {
                    // Nearer segments get higher layers (14 for segment 0), so they draw over
                    // farther ones. Layers are only rewritten while layersDirty is set, and it is
                    // cleared at the end.
                    if (layersDirty && scene.meshes[leftMesh] != null) {
                        scene.appearances[leftMesh].setLayer(14 - seg);
                    }
                    if (scene.meshes[leftMesh] != null) {
                        ((Transformable) scene.meshes[leftMesh]).setTranslation(-trackPoints[leftPoint + 0] + roadHalfWidth, trackPoints[leftPoint + 1] + meshOffsetY[leftMesh], depth);
                        ((Transformable) scene.meshes[leftMesh]).setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
                        ((Transformable) scene.meshes[leftMesh]).postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                    }
                }
            }
            // Right side of the road.
            int rightPoint = (seg * 7 + 4) * 3;
            int rightMesh;
            if ((rightMesh = sideBase[1][seg] + sideOffset[1][seg]) > 0) {
                float depth;
                if ((depth = trackPos - trackPoints[rightPoint + 2]) > 0.0F) {
                    if (scene.meshes[rightMesh] != null) {
                        ((Node) scene.meshes[rightMesh]).setRenderingEnable(false);
                    }
                } else {
                    if (layersDirty && scene.meshes[rightMesh] != null) {
                        scene.appearances[rightMesh].setLayer(14 - seg);
                    }
                    if (scene.meshes[rightMesh] != null) {
                        ((Transformable) scene.meshes[rightMesh]).setTranslation(-trackPoints[rightPoint + 0] - roadHalfWidth, trackPoints[rightPoint + 1] + meshOffsetY[rightMesh], depth);
                        ((Transformable) scene.meshes[rightMesh]).setOrientation(90.0F, 1.0F, 0.0F, 0.0F);
                        ((Transformable) scene.meshes[rightMesh]).postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                    }
                }
            }
        }
        if (gameState < 2) {
            // Recycled roadside accessory that moves with the player.
            int mesh = groupBase[3];
            meshAccZ[mesh] += carStepZ[playerCarIndex];
            if (meshAccZ[mesh] > 0) {
                // Once the accessory passes the player, it jumps 8 distance units ahead (14 in
                // city 6). It lands on the side of the road the player is on, with a random
                // multiple of angleStep as heading.
                meshAccZ[mesh] = -distanceUnit * (cityIndex == 6 ? 14 : 8);
                if (reloadAccessories) {
                    reloadAccessory(mesh);
                }
                if (carX[playerCarIndex] < 0) {
                    meshAccX[mesh] = -sideDistance - laneOffset;
                } else {
                    meshAccX[mesh] = sideDistance + laneOffset;
                }
                meshAngle[mesh] = angleStep * canvas2.random(8);
            }
            int segment;
            // The segment under the object comes from its distance ahead of trackPos, clamped to
            // the last visible segment.
            if ((segment = (int) ((-meshAccZ[mesh] + trackPos) / segmentLength)) > visibleSegments - 1) {
                segment = visibleSegments - 1;
            }
            // Adding 9 and 10 to the segment's first point index reads the x and y of the
            // segment's fourth point.
            int point = (segment * 7 + 0) * 3;
            ((Transformable) scene.meshes[mesh]).setTranslation(meshAccX[mesh] - trackPoints[point + 9], trackPoints[point + 10], meshAccZ[mesh]);
            ((Transformable) scene.meshes[mesh]).setOrientation(meshAngle[mesh] - (meshAccZ[mesh] * curveFactor >> 15), 0.0F, 1.0F, 0.0F);
        }
        int mesh = groupBase[4];
        // This object advances until it is more than 250 units behind. It is then hidden and never
        // updated again. Any exception while moving it is logged and ignored.
        if (meshAccZ[mesh] <= 250) {
            try {
                meshAccZ[mesh] += carStepZ[playerCarIndex];
                if (meshAccZ[mesh] > 250) {
                    ((Node) scene.meshes[mesh]).setRenderingEnable(false);
                }
                int segment;
                if ((segment = (int) ((-meshAccZ[mesh] + trackPos) / segmentLength)) > visibleSegments - 1) {
                    segment = visibleSegments - 1;
                }
                int point = (segment * 7 + 0) * 3;
                ((Transformable) scene.meshes[mesh])
                        .setTranslation(meshAccX[mesh] - trackPoints[point + 9], meshAccY[mesh] + trackPoints[point + 10], meshAccZ[mesh]);
            } catch (Exception e1) {
                System.out.println("HandleSideObjects:if (MeshAccZ[nMesh]<=250 exception");
            }
        }
        layersDirty = false;
    }

    public final void setMaterialColor(int mesh, int red, int green, int blue) {
        // 1024 is Material.AMBIENT, so this sets the ambient color.
        scene.materials[mesh].setColor(1024, GraphicsManager.rgb(red, green, blue));
    }

    // Resolves a collision between two cars; returns true when they touched.
    public final boolean checkCollision(int car, int other) {
        int dx = GraphicsManager.abs(carX[car] - carX[other]);
        int dz;
        // Cars touch when they are closer than 330 along z and 160 across.
        if ((dz = GraphicsManager.abs(carZ[car] - carZ[other])) < 330 && dx < 160) {
            int speed = carSpeed[car];
            // Car 0 reacts by speed band. Above 305 it overturns. Above 250 it starts a full roll
            // away from the other car, unless it is already rolling. Above 100 it is steered by
            // half the lateral offset. Slower hits only exchange speeds.
            if (car == 0) {
                int offset = carX[car] - carX[other];
                if (speed > 305) {
                    CarOverTurn(car);
                } else if (speed > 250 && GraphicsManager.abs(carRoll[car]) < 10) {
                    carRoll[car] = -360 * GraphicsManager.sign(offset);
                    Vibrate(200);
                } else if (speed > 100) {
                    carAngle[car] -= offset / 2;
                    Vibrate(100);
                }
            } else {
                // Only non-player cars are pushed apart, each by half the overlap. At dz = 230 the
                // overlap is 100, so each car moves 50 units.
                carZ[car] += (330 - dz) / 2;
                carZ[other] -= (330 - dz) / 2;
            }
            // Both speeds come from the value saved before any change, exchanged and then shifted
            // by a tenth of the z gap in opposite directions; after the push below, a gap of 300
            // moves 30 units of speed between the cars.
            carSpeed[car] = carSpeed[other] - (carZ[car] - carZ[other]) / 10;
            carSpeed[other] = speed + (carZ[car] - carZ[other]) / 10;
            RecalcRevs(car);
            return true;
        }
        return false;
    }

    // Places a traffic car on a random lane near the player.
    public final void respawnCar(int car) {
        carSpeed[car] = 100 + 50 * canvas2.random(3);
        carAccel[car] = canvas2.random(3) * 10 + 5;
        // Lanes are 425 wide, with centers at 425 * lane - 225. Integer division snaps the
        // player's x to a lane number, so x = 300 gives lane 1. This also overwrites carLane[0].
        carLane[0] = (carX[0] + 225) / 425;
        carLane[car] = carLane[0] + canvas2.random(5) - 2.0F;
        // Lanes are clamped to -2..3, so target x ranges from -1075 to 1050.
        if (carLane[car] < -2.0F) {
            carLane[car] = -2.0F;
        } else if (carLane[car] > 3.0F) {
            carLane[car] = 3.0F;
        }
        carTargetX[car] = (int) (carLane[car] * 425.0F) - 225;
        // Lanes right of zero shift right by laneOffset and the rest shift left, widening the gap
        // around the center.
        if (carLane[car] > 0.0F) {
            carTargetX[car] += laneOffset;
        } else {
            carTargetX[car] -= laneOffset;
        }
        carX[car] = carTargetX[car];
    }

    public final void moveCar(int car) {
        // 0.017444445 is close to pi/180 and converts degrees to radians.
        carSin[car] = (float) Math.sin(carAngle[car] * 0.017444445F);
        carCos[car] = (float) Math.cos(carAngle[car] * 0.017444445F);
        carPrevX[car] = carX[car];
        carPrevZ[car] = carZ[car];
        carX[car] = (int) (carX[car] - carSin[car] * carSpeed[car]);
        carStepZ[car] = (int) (carCos[car] * carSpeed[car]);
        // Car 0 stays at z = 0. Every other car's z moves by its own step minus the player's, so
        // negative z is ahead and positive z is behind.
        if (car == 0) {
            carZ[car] = 0;
            return;
        }
        boolean rivalCar = car == 1 && rivalActive;
        carZ[car] -= carStepZ[car] - carStepZ[playerCarIndex];
        if (!rivalCar) {
            // Recycle cars that got too far ahead or behind.
            if (carZ[car] > halfViewDistance && protectedCar != car) {
                carZ[car] = -distanceUnit * 5;
                respawnCar(car);
                if (carTextureLock == 0 && gameState < 2) {
                    int paint = canvas2.random(5);
                    // Each car has five image slots, one per paint, starting at 100 + 5 * car. A
                    // paint is recoloured and loaded only while its slot is still empty.
                    int image = 100 + car * 5 + paint;
                    int mesh = 150 + car * 9;
                    if (canvas2.images[image] == null) {
                        loadCarPalette(carModel[car], paint);
                        canvas2.loadImageWithPalette(image,
                                "/data/cars/car0" + carModel[car] + "/chassis_64X64.png", auxPal, 1);
                    }
                    scene.applyTexture(mesh, image, false, false);
                }
            }
            // A car more than 20 distance units ahead is held at that limit and respawned, unless
            // allowFallBehind is set.
            if (carZ[car] < -distanceUnit * 20 && !allowFallBehind) {
                carZ[car] = -distanceUnit * 20;
                respawnCar(car);
            }
        }
    }

    // Shows the intro splash until it times out or the player presses a key.
    public final void runIntro() {
        inIntro = true;
        boolean finished = false;
        gameState = 1;
        clearScene();
        canvas2.loadImage(10, "/data/acc/splash/T_64X64.png");
        int[] pixel = new int[10];
        // The splash color is the top-left pixel of the splash texture. The image is dropped once
        // it has been read.
        canvas2.images[10].getRGB(pixel, 0, 1, 0, 0, 1, 1);
        splashColor = pixel[0];
        canvas2.images[10] = null;
        LoadGeneric(106, "/data/acc/splash", 68);
        // The scale grows with the screen's width-to-height ratio, so 176x208 gives about 6.4.
        float scale = 7.6F * canvas2.screenWidth / canvas2.screenHeight;
        ((Transformable) scene.meshes[106]).setScale(scale, scale, scale * 1.4F);
        scene.appearances[106].setLayer(11);
        LoadGeneric(107, "/data/acc/plate", 68);
        scene.appearances[107].setLayer(12);
        LoadGeneric(108, "/data/acc/micrologoL", 68);
        scene.appearances[108].setLayer(13);
        ((Transformable) scene.meshes[107]).setScale(2.2F, 4.5F, 2.2F);
        Transformable logo = scene.meshes[108];
        if (canvas2.screenWidth < 176) {
            logo.setScale(3.2F, 4.2F, 1.1F);
        } else {
            logo.setScale(1.8F, 4.2F, 0.5F);
        }
        float splashZ = 0.0F;
        int spin = 1600;
        camAngle = 0;
        camX = 0;
        camY = 0;
        camZ = 0;
        scene.fov = 40.0F;
        scene.nearClip = 10.0F;
        scene.farClip = 7500.0F;
        scene.camera.setPerspective(scene.fov, (float) viewWidth / viewHeight, scene.nearClip, scene.farClip);
        initCamera();
        String cheatCode = "6427636786";
        cheatProgress = 0;
        while (!finished) {
            camSin = (float) Math.sin(camAngle * 0.017444445F);
            camCos = (float) Math.cos(camAngle * 0.017444445F);
            if (canvas2.visible) {
                HandleCam();
                // Each frame, splashZ closes a tenth of the gap to camZ - 2750.
                splashZ += (camZ - 2750 - splashZ) / 10.0F;
                // spin loses a sixteenth per frame. Below 16 the shift yields 0 and it settles at
                // 15, so the spin < 20 checks are always reached. The plates turn by spin / 16
                // degrees, starting at 100.
                spin -= spin >> 4;
                orientMesh(scene.meshes[106], 90.0F, 1.0F, 0.0F, 0.0F);
                ((Transformable) scene.meshes[106]).setTranslation(camX, camY - 90, splashZ);
                orientMesh(scene.meshes[107], 90.0F, 1.0F, 0.0F, 0.0F);
                ((Transformable) scene.meshes[107]).postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                ((Transformable) scene.meshes[107]).postRotate(spin >> 4, 0.0F, 1.0F, 0.0F);
                ((Transformable) scene.meshes[107]).setTranslation(camX + splashZ + 2750.0F, camY + 310, camZ - 1500);
                orientMesh(scene.meshes[108], 90.0F, 1.0F, 0.0F, 0.0F);
                ((Transformable) scene.meshes[108]).postRotate(-camAngle, 0.0F, 0.0F, 1.0F);
                ((Transformable) scene.meshes[108]).postRotate(-(spin >> 4), 0.0F, 1.0F, 0.0F);
                ((Transformable) scene.meshes[108]).setTranslation(camX - splashZ - 2750.0F, camY - 350, camZ - 1500);
                // Because of the post-increment, startMusic runs every 12th visible frame.
                if (musicDelay++ > 10) {
                    musicDelay = 0;
                    startMusic();
                }
                renderScene(false, 10);
                if (spin < 20) {
                    drawPopup(cheatActive ? "CHEATER" : messages[14], 0);
                }
                UpdateIMC();
            }
            // Cheat code entry on the number keys.
            try {
                // Subtracting 48 ('0') gives the expected digit, and key codes 48 to 57 are the
                // number keys. A wrong digit restarts the sequence. Once the whole code has been
                // entered, charAt throws and the catch skips further checking.
                int expected = cheatCode.charAt(cheatProgress) - 48;
                for (int digit = 0; digit < 10; digit++) {
                    if (canvas.keys.isPressed(48 + digit)) {
                        canvas.keys.clear();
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
            if (!introFinished && spin < 20) {
                // introEndTime records when the spin settled. The intro ends 5 seconds later, or
                // earlier on input 5, which is ignored until then.
                if (introEndTime <= 0L) {
                    introEndTime = System.currentTimeMillis();
                }
                introFinished = true;
            }
            if (introFinished && System.currentTimeMillis() - introEndTime > 5000L) {
                finished = true;
            }
            if (input.wasPressed(5, true) && introFinished) {
                finished = true;
            }
            canvas2.sleep(frameDelay);
        }
        inIntro = false;
        popupProgress = 0;
        // The three splash meshes are released before the game continues.
        scene.unloadMesh(106);
        scene.unloadMesh(107);
        scene.unloadMesh(108);
        System.gc();
        canvas2.sleep(1000);
    }

    // Draws a rising text popup; align is -1 (left), 0 (center) or 1 (right).
    public final void drawPopup(String text, int align) {
        // popupProgress rises by 6 per call, and drawing stops at 180, after 30 calls. runIntro
        // resets it. The single & evaluates both operands.
        if (this.canvas2.visible & popupProgress < 180) {
            popupProgress += 6;
            int textWidth = this.canvas2.stringWidth(text);
            int fontHeight = this.canvas2.fontHeight;
            // The border's red and green cycle in steps of 25 up to 200 over full blue, so it
            // pulses.
            borderPulse += 25;
            if (borderPulse > 200) {
                borderPulse -= 200;
            }
            // The box slides up by at most one font height. With fontHeight 16, rise 16 and screen
            // height 208, baseY is 224 and the box top is 187, 22 pixels tall.
            int rise = popupProgress < fontHeight ? popupProgress : fontHeight;
            boolean smallScreen = this.canvas2.screenWidth < 176;
            int baseY = this.canvas2.screenHeight - (GraphicsManager.sign(rise) * fontHeight >> 6) + fontHeight;
            int textX;
            int textY;
            int anchor;
            if (align == -1) {
                this.canvas2.graphics.setColor(0);
                this.canvas2.graphics.fillRoundRect(1, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                this.canvas2.graphics.setColor(borderPulse, borderPulse, 255);
                this.canvas2.graphics.drawRoundRect(1, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                textX = 5;
                textY = smallScreen ? baseY - fontHeight - rise - 2 : baseY - fontHeight - rise;
                // Anchor 20 is TOP|LEFT, and the 17 below is TOP|HCENTER.
                anchor = 20;
            } else if (align == 1) {
                this.canvas2.graphics.setColor(0);
                this.canvas2.graphics.fillRoundRect(this.canvas2.screenWidth - textWidth - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                this.canvas2.graphics.setColor(borderPulse, borderPulse, 255);
                this.canvas2.graphics.drawRoundRect(this.canvas2.screenWidth - textWidth - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                textX = this.canvas2.screenWidth - textWidth;
                textY = smallScreen ? baseY - fontHeight - rise - 2 : baseY - fontHeight - rise;
                anchor = 20;
            } else {
                // Any other align value returns after advancing the popup, without drawing.
                if (align != 0) {
                    return;
                }
                this.canvas2.graphics.setColor(0);
                this.canvas2.graphics.fillRoundRect(this.canvas2.centerX - textWidth / 2 - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                this.canvas2.graphics.setColor(borderPulse, borderPulse, 255);
                this.canvas2.graphics.drawRoundRect(this.canvas2.centerX - textWidth / 2 - 2, baseY - fontHeight - 5 - rise, textWidth + 9, fontHeight + 6, 8, 8);
                textX = this.canvas2.centerX + 3;
                textY = smallScreen ? baseY - fontHeight - rise - 2 : baseY - fontHeight - rise;
                anchor = 17;
            }
            this.canvas2.drawString(text, textX, textY, anchor);
        }
    }
}
