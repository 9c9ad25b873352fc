package LordaVel;

import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;
import unnamed.GraphicsManager;
import unnamed.MultiTapInput;
import unnamed.SceneRenderer;
import unnamed.SoundPlayer;

public class MainPRG extends MIDlet implements Runnable
{
    public String labels[] = new String[11];
    public int entryScores[] = new int[11];
    public Display display;
    public String stringTable[];
    public int menuIndex = 0;
    public GameScreen canvas;
    public GraphicsManager canvas2;
    public SceneRenderer scene;
    public SoundPlayer sound;
    public MultiTapInput input;
    public int carIndex = 0;
    public int cameraX = 0;
    public int cameraY = 0;
    public int level = 0;
    public int trackLength = 1000;
    public int halfScale = trackLength / 2;
    public int quarterScale = halfScale / 2;
    public int area = trackLength * trackLength;
    public int halfArea = halfScale * halfScale;
    public int missCount = 0;
    public boolean autoDrive = false;
    public boolean boostMode = false;
    public int blinkTimer = 0;
    public int camX = 0;
    public int camZ = 0;
    public float cosAngle = 0.0F;
    public int gear = 0;
    public int speedFactor = 2;
    public Group carGroups[] = new Group[maxCars + 1];
    public Group carGroups2[] = new Group[maxCars + 1];
    public Group bodyGroups[] = new Group[maxCars + 1];
    public Group carRoots[] = new Group[maxCars + 1];  //phy car Pos
    public int carOffRoad[] = new int[maxCars + 1];
    public int damageFlags[] = new int[maxCars + 1];
    public int planeTargets[] = new int[maxCars + 1];
    public int carSpeed[] = new int[maxCars + 1];
    public int carAngle[] = new int[maxCars + 1];
    public int carForce[] = new int[maxCars + 1];
    public int carHeading[] = new int[maxCars + 1];
    public int carSpeed2[] = new int[maxCars + 1];
    public int carAngle2[] = new int[maxCars + 1];
    public int carBoost[] = new int[maxCars + 1];
    public int carLaneOffsets[] = new int[maxCars + 1];
    public int planeSpeeds[] = new int[maxCars + 1];
    public int carX2[] = new int[maxCars + 1];
    public int carHeading2[] = new int[maxCars + 1];
    public int carDepth[] = new int[maxCars + 1];
    public int carAirState[] = new int[maxCars + 1];
    public int carSpinAngle[] = new int[maxCars + 1];
    public float aggression[] = new float[maxCars + 1];
    public float carLaneSides[] = new float[maxCars + 1];
    public int carLane[] = new int[maxCars + 1];
    public int carRow[] = new int[maxCars + 1];
    public int aiMode[] = new int[maxCars + 1];
    public int carSmoke[] = new int[maxCars + 1];
    public int carPitch[] = new int[maxCars + 1];
    public int carAccel2[] = new int[maxCars + 1];
    public int accX[] = new int[maxCars + 1];
    public int accY[] = new int[maxCars + 1];
    public int accZ[] = new int[maxCars + 1];
    public int accStates[] = new int[maxCars + 1];
    public int carTilt[] = new int[maxCars + 1];
    public int carBaseHeight[] = new int[maxCars + 1];
    public int gearRatios[] = new int[8];
    public float carDirX[] = new float[maxCars + 1];
    public float carDirZ[] = new float[maxCars + 1];
    public int accMaxLevel = 2;
    public int bottomBound = 5;
    public int langIndex = 0;
    public boolean accelerating = false;
    public int lastSpeed;
    public int boostPower = 0;
    public String playerName = "";
    public String defaultSettingsText = "";
    public int bonusFlags = 0;
    public boolean autoSteer = false;
    public int blockY = 0;
    public float bendX = 0.0F;
    public float bendY = 0.0F;
    public float bendFactorX = 0.0F;
    public float bendFactorY = 0.0F;
    public int bonusSlot;

    public void CarAI(int i)
    {
        boolean flag = (i == 1 && autoDrive) || (i == 0 && accelerating);
        if(autoSteer)
        {
            // Integer division runs before the float store, so this is a whole lane number, e.g.
            // carX2[0] = 700 gives 925 / 425 = 2.
            carLaneSides[0] = (carX2[0] + 225) / 425;
            // Lane n is centred at n*425 - 225, so with the player in lane 2 car 1 aims at 200 and
            // car 2 at 1050.
            if(i == 1)
                carLaneOffsets[i] = (int)((carLaneSides[0] - 1.0F) * 425.0F) - 225;
            else if(i == 2)
                carLaneOffsets[i] = (int)((carLaneSides[0] + 1.0F) * 425.0F) - 225;
        } else
        {
            carLaneOffsets[i] = (int)(carLaneSides[i] * 425.0F) - 225;
        }
        // missCount pushes the target outward: positive lane sides add it, zero or negative sides
        // subtract it.
        if(carLaneSides[i] > 0.0F)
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
                carLaneSides[i] = carLaneSides[j] + 1.0F;
                if(carLaneSides[i] > 3F)
                    carLaneSides[i] -= 2.0F;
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
        boolean flag = (i == 1 && autoDrive) || (i == 0 && !accelerating);
        // Adding the sign makes any nonzero step move at least one unit, e.g. 30 moves 16 and 1
        // moves 1.
        if(!accelerating)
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
                aggression[i]++;
            else
            if(aggression[i] < 35F && carDepth[i] > trackLength * -6)
                aggression[i]++;
            else
            if(aggression[i] > 25F)
                aggression[i]--;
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
        if(accelerating)
        {
            // Revs gain a fixed push divided by the gear ratio plus 32 per off-road unit; the
            // divisor must be nonzero.
            carAngle2[i] += (boostPower + 35000) / (gearRatios[gear] + (carOffRoad[i] << 5));
            // Losing a 35th per call makes revs settle near 35 times the increment, e.g. an
            // increment of 100 settles near 3500.
            carAngle2[i] -= carAngle2[i] / 35;
            // Shift points drop 50 per gear, 5000 in gear 0 down to 4800 in gear 4; gear never
            // passes 5.
            if(gear < 5 && carAngle2[i] > 5000 - gear * 50)
            {
                gear++;
                RecalcRevs(i);
            }
            // In gear 0 the speed is not derived from revs and keeps its decayed value.
            if(gear != 0)
                carSpeed2[i] = (carAngle2[i] * gearRatios[gear]) / 3500;
            if(carSpeed2[i] < 0)
                carSpeed2[i] = 0;
            int j = GraphicsManager.sign(carSpeed2[i]);
            if(gear == 0)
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
            carSpeed2[i] = (int)(carSpeed2[i] + (aggression[i] - (Math.abs(accX[i]) >> 4)));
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
                    if(aggression[j] < 25F)
                        aggression[j]++;
                    if(aggression[i] > 5F)
                        aggression[i]--;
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
        if(bonusFlags == 0)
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
                    setLayerColor(j + 6, 100 + (carSmoke[i] << 3), carSmoke[i] << 2, carSmoke[i] << 1);
                else
                    setLayerColor(j + 6, carSmoke[i] << 3, carSmoke[i] << 3, carSmoke[i] << 3);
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
                int k1 = Math.abs(carDepth[i] - camZ);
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
            String s = randomDriverName();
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
}
