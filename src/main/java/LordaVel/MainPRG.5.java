package LordaVel;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.midlet.MIDlet;

import unnamed.MultiTapInput;
import unnamed.GameScreen;
import unnamed.SceneRenderer;
import unnamed.GraphicsManager;

public class MainPRG extends MIDlet implements Runnable{


    public GameScreen canvas;
    public GraphicsManager canvas2;
    public SceneRenderer scene;
    public MultiTapInput input;
    public int camAngle = 0;

    public int carIndex = 0; //Index of the car the camera follows
    public int gameMode = 0;
    public int level = 0;
    
    public int humanCount = 3;
    /**
     * Sized from humanCount at construction. Raising it later needs new arrays.
     */
    public int[] carZ3 = new int[humanCount + 1]; 
    public int[] carSpeeds = new int[humanCount + 1]; 
    public int[] carLanes = new int[humanCount + 1]; 
    public int[] humanState = new int[humanCount + 1];
    public static int KIND_ONE = 3;
    public static int KIND_TWO = 5;

    public int maxHumans = 2;
    public int humanCount2 = 0; //Index of the last placed smoke
    public int[] humanTimers = new int[maxHumans + 1];
    public int[] humanOffsetX = new int[maxHumans + 1];
    public int[] humanOffsetY = new int[maxHumans + 1];
    public int[] humanSpeeds = new int[maxHumans + 1];
    public int[] humanLanes = new int[maxHumans + 1]; 

    public boolean[] smokeActive = new boolean[maxHumans + 1]; //Is this smoke active?
    
    public int[] carOffRoad = new int[maxCars + 1];
    public int[] carAngle = new int[maxCars + 1];
    public int[] carForce = new int[maxCars + 1];
    public int[] carHeading = new int[maxCars + 1];
    public int[] carSpeed2 = new int[maxCars + 1];
    public int[] carAngle2 = new int[maxCars + 1];
    public int[] carAccel = new int[maxCars + 1];
    public int[] carX2 = new int[maxCars + 1];
    public int[] carDepth = new int[maxCars + 1];
    public int[] carAirState = new int[maxCars + 1];
    public int[] aiMode = new int[maxCars + 1];
    public int[] carSmoke = new int[maxCars + 1];
    public int[] accX = new int[maxCars + 1];
    public int[] accY = new int[maxCars + 1];
    public int[] accZ = new int[maxCars + 1];
    public int[] accStates = new int[maxCars + 1];
    public int[] accFrames = new int[maxCars + 1];
    public int[] gearRatios = new int[8];
    
    public int trackLength = 1000;
    public int blockCount2 = 0;
    /**
     * Worked out once at construction: 500 and 250. Changing trackLength later leaves them as they
     * were.
     */
    public int halfScale = trackLength / 2;
    public int quarterScale = halfScale / 2;
    public int camHeight = 600;
    public int camX = 0;
    public int camZ = 0;
    public int camTilt = 0;
    public float sinAngle = 0.0f;
    public float cosAngle = 0.0f;
    public int gear = 0;
    public int shiftDelay = 0;
    public int bottomBound = 5;
    public int carsPassed = 0;
    public int lives = 0;
    public int pulsePhase = 0;
    public int finishedCount;
    public int bonusTimer = 0;
    public int cameraMode = 1;
    
    public int camDistance = 650;
    public int camTargetDist = 650;

    public int heartCapacity = 5;
    public int[] heartTargetX = new int[heartCapacity];
    public int[] heartTargetY = new int[heartCapacity];
    public int[] heartX = new int[heartCapacity];
    public int[] heartY = new int[heartCapacity];
    public int[] heartLife = new int[heartCapacity];
    
    public int heartHead = 0;
    public int heartDelay = 0;
    
    public int[] carDirection = new int[10];
    public int bestScore = 0;
    public int bonusValue = 0;
    public int lastSpeed;
    public int boostPower = 0; //0 = No boost 
    public int baseHeight = 0;
    public int bonusFlags = 0;
    
    
    public String[] labels = new String[11];
    public String[] messages;
    
    public boolean finished = false;
    public boolean crashed = false;
    public boolean autoSteer = false;
    public int navX = 0;
    public int lapTimer = 0;

    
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
            camZ = carDepth[carIndex] + (int)((halfScale) * cosAngle);
            camHeight = baseHeight;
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
            camZ = trackLength + (int)((halfScale) * cosAngle);
            camHeight = baseHeight + 100;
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
           camZ += (carDepth[carIndex] - ((int)(camDistance * Math.cos(stab)))) - camZ >> 2;
           camHeight = baseHeight - 80;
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
        camHeight = baseHeight;
        // Compound assignment casts the float result back to int, so camX closes 1/1.2 of the gap
        // per frame, truncated: a gap of 120 moves it 100. Z is set outright with no easing.
        camX += ((float)(carX2[carIndex] + (sinAngle * camDistance) - camX) / 1.2f);

        camZ = (int)(carDepth[carIndex] + cosAngle * camDistance);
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
        scene.camera.setTranslation(camX, camHeight + (camTilt >> 1), camZ);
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
        this.humanOffsetY[I] += (int)Math.sin((float)this.humanTimers[I] * 0.017444445f) * this.humanOffsetX[I];
        this.humanLanes[I] += ((int)Math.cos((float)this.humanTimers[I] * 0.017444445f) * this.humanOffsetX[I]) + (this.carAccel[0] >> 2);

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
        carAngle2[carIndex] = (carSpeed2[carIndex] * 3500) / gearRatios[gear];
    }

    public void ControlCarHum(int carIndex)
    {
    lastSpeed = carSpeed2[carIndex];
    
    boolean movingBackwards = false;
    boolean steered = false;
    
    // Removes a third, then one more unit toward zero: 30 becomes 19.
    accX[carIndex] -= (int)((float)accX[carIndex] / 3);
    accX[carIndex] -= GraphicsManager.sign(accX[carIndex]);
    
    if (shiftDelay > 0) {shiftDelay--;}
    if (autoSteer) {carForce[carIndex] = carX2[carIndex] / 5;}
    if (finished || crashed) {gear = 0; this.carSpeed2[carIndex]--;}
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
                this.carAngle2[carIndex] += (this.boostPower + 35000) / (gearRatios[gear] + (this.carOffRoad[carIndex] << 5));
                this.carAngle2[carIndex] -= this.carAngle2[carIndex] / 35;
            }
            else
            {
                shiftDelay = 0;
                aiMode[carIndex] = 0;
                this.carAngle2[carIndex] -= 100;
                if (this.carAngle2[carIndex] < 0) {this.carAngle2[carIndex] = 0;}
            }
        }
        
        if (bonusFlags > 0) {this.gear = 0;}
        
        // Downshift below 2000 + 150 * gear, only above gear 1. The 500 revs are added after
        // recalculating.
        if (gear > 1)
        {
            if (this.carAngle2[carIndex] < (2000 + (gear * 150)))
            {
                this.gear--; RecalcRevs(carIndex);
                this.carAngle2[carIndex] += 500; //Add high revs
            }
        }
        
        if (steered == false)
        {
            accX[carIndex] = 0; //Calm down sharply when no steering at all
            if (GraphicsManager.abs(carForce[carIndex]) < 20) {carForce[carIndex] -= carForce[carIndex] >> 1;}
        }

        //Gearchange
        if (gear < 5)
        {
            //Maximum RPM, switch to higher G and lower revs
            if (this.carAngle2[carIndex] > (5000 - (gear * 50))) {this.gear++; RecalcRevs(carIndex);}
        }
    }
    // Speed follows revs only in gear. In gear 0 it keeps its value apart from the per-frame
    // decrement above.
    if (gear != 0) {carSpeed2[carIndex] = (this.carAngle2[carIndex] * this.gearRatios[this.gear]) / 3500;}
    
    if (this.carSpeed2[carIndex] < 0) {this.carSpeed2[carIndex] = 0;}

    int oldSpeed = GraphicsManager.sign(this.carSpeed2[carIndex]);
    
    //Possibility of complete free-running!
    if (this.gear == 0 || movingBackwards == true)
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

    
}
