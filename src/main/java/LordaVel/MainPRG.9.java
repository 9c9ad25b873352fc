package LordaVel;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

import unnamed.MultiTapInput;
import unnamed.SoundPlayer;
import unnamed.SceneRenderer;
import unnamed.GraphicsManager;

public class MainPRG extends MIDlet implements Runnable {

    public String[] labels=new String[11];
    public int[] labelValues=new int[11];
    public String[] messages;
    public String[] menuItems;
    public int difficulty=1;
    public GraphicsManager canvas2;
    public SceneRenderer scene;
    public SoundPlayer sound;
    public MultiTapInput input;
    public int carType;
    public int carIndex=0,baseCarType=0,level=0,blockCount2=0;
    public int farLimit=2000;
    public int trackLength=1000;
    /**
     * Initialisers run in order, so with trackLength 1000 these are 500, 250, 1,000,000 and
     * 250,000.
     */
    public int halfScale=trackLength/2;
    public int quarterScale=halfScale/2;
    public int scaleSquared=trackLength*trackLength;
    public int halfScaleSquared=halfScale*halfScale;
    public int hitCount=0,missCount=0,offsetY=0;
    public boolean autoDrive=false,boostMode=false;
    public int textureIndex=0,asfIndex=0,carRouteA=0,carRouteB=0,carX=0,camTilt=0,camAngle=0,camX=0,barTop=600,gear=0;
    public int horizonY,hudY,buttonRight;
    public int carsPassed=0,speedFactor=2;
    public int scoreX,comboCount,barX,accelX,accelY,iconWidth,iconHeight;
    public int[] carX3=new int[200],carY=new int[200],carZ2=new int[200],carFlag=new int[200];
    public int[] blockIds=new int[maxSideItems+1];
    public int[][] cellFlags=new int[2][11],cellValues=new int[2][11];
    public int activeMusic;
    public boolean[] smokeActive=new boolean[maxHumans+1];
    public Group[] carGroups2=new Group[maxCars+1];
    public int[] carAngle=new int[maxCars+1],
            carHeading=new int[maxCars+1],
            carSpeed2=new int[maxCars+1],
            carAngle2=new int[maxCars+1],
            carAccel=new int[maxCars+1],
            carX2=new int[maxCars+1],
            carDepth=new int[maxCars+1],
            carLane=new int[maxCars+1],
            carRow=new int[maxCars+1];
    public short[] fogParams=new short[12];
    public int accMaxLevel=2,bonusTimer=0,cameraMode=1,camTargetDist=650;
    public int[] carDirs=new int[10];
    public int bestScore=0,bonusValue=0;
    public String hintText="";
    public int messageTimer=0,bonusFrames=0;
    public boolean autoSteer=false;
    public int scrollSpeed=0,scrollLimit=0;
    public String scoreText="0000000",timeText="00";
    public float angle=0.0f,cosAngle2=0.0f,sinAngle2=0.0f;
    public int meshCount;
    public VertexArray trackMap;
    public int blockSize=5;
    public int blockX=0,blockY=0,blockZ=0,blockFrames=0,blockFlags=0,blockCount=0;
    public short[] leftIndices,rightIndices,trackUvs;
    public byte[] uv2;
    public VertexBuffer vb;
    public VertexArray vertices,norms;
    public float bendX=0.0f,bendY=0.0f,bendFactorX=0.0f,bendFactorY=0.0f,cameraSpeed=0.0f;
    public int navX=0,lapTimer=0,loadFlag=0;
    public boolean levelRev=false;
    public int passedType2;
    public boolean lapActive=false;

    public final void drawInfoPanel(String label, String value, int x, int y) {
        canvas2.selectFont(0);
        canvas2.drawImage(21, x, y, 3);
        canvas2.drawString(label, x+2, y, 36);
        canvas2.drawString(value, x+10, y, 20);
    }

    public final void drawHud() {
        canvas2.drawImage(20, horizonY, hudY, 40);
        // Shows a 10-pixel band of image 23 chosen by gear. Gear 0 shows rows 50-59 of the image
        // and gear 5 shows rows 0-9. The full clip must be restored before any other drawing.
        canvas2.graphics.setClip(horizonY-72, hudY-gear*10, 8, 10);

        canvas2.drawImage(23, horizonY-72, hudY-50, 20);
        canvas2.graphics.setClip(0, 0, canvas2.canvasWidth, canvas2.canvasHeight);

        canvas2.graphics.setColor(255,0,0);
        // For example, carAngle2 250 gives 250*0.017444445/25 ≈ 0.174, so the needle angle is
        // about 1.874 radians, with length 24.
        angle=Math.abs(carAngle2[carIndex]*0.017444445f/25.0f)+1.7f;
        cosAngle2=(float)Math.cos(angle);
        sinAngle2=(float)Math.sin(angle);
        canvas2.graphics.drawLine(horizonY-28, hudY-14, horizonY-28+(int)(cosAngle2*(float)24.0f), hudY-14+(int)(sinAngle2*(float)24.0f));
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
        drawInfoPanel(messages[16], scoreText, scoreX+offsetX, comboCount);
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
                // dDX is bonusTimer rounded down to even. The two copies 128 apart inside a
                // 128-wide clip make the strip wrap as it scrolls.
                int dDX=bonusTimer>>1<<1,dDY=GraphicsManager.modulo(bonusTimer>>1,8);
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
                        arrowY=(int)((barTop-(carRow[1]+125))*3L*canvas2.canvasHeight)/(-carDepth[1]+2500)+canvas2.centerY-15;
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
        trackMap=null;
        trackMap=new VertexArray(trackUvs.length / 2,2,2);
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
        trackMap.set(0, trackUvs.length / 2, trackUvs);
        vb.setTexCoords(0, trackMap, 0.001f, new float[]{0.0005f, 0.0005f});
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
        uv2 = new byte[7 *blockSize*3];
        for(int v=0;v<blockSize;v++) {
            for(int u=0;u<7;u++) {
                x=(v*7+u)*3;
                leftIndices[x+0]=(short)(u*1500-4500);
                leftIndices[x+1]=0;
                leftIndices[x+2]=(short)(v*farLimit);
                uv2[x+0]=0;
                // Every normal is (0,127,0), pointing straight up.
                uv2[x+1]=127;
                uv2[x+2]=0;
            }
        }
        vertices=null;
        norms=null;
        vertices = new VertexArray(leftIndices.length / 3,3,2);
        norms = new VertexArray(uv2.length / 3,3,1);
        vertices.set(0, leftIndices.length / 3, leftIndices);
        vb.setPositions(vertices, 1.0f, null);
        norms.set(0, uv2.length / 3, uv2);
        vb.setNormals(norms);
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
        return new Mesh(vb, strips, null);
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
        vertices.set(0, leftIndices.length / 3, leftIndices);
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
        bonusFrames+=(blockZ*carSpeed2[carIndex])/8000;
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
            lapActive=true;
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
                        levelRev=true;
                    }
                }
                navX=0;
                lapTimer++;                
            }           
            // The stage change is spread over successive segment crossings, one loadFlag step
            // each. Step 0 sets up, 1 and 2 load side images, 3 loads the road texture and 10
            // spawns a car. Above 20, loadFlag goes to -1, and the increment returns it to 0.
            if(levelRev) {
                if(loadFlag == 0) {                    
                    passedType2 = ((canvas2.randomInt(2) + 1));
                    if(autoDrive)
                        passedType2 = 2;
                    carsPassed++;
                    if(accMaxLevel < carsPassed)
                        accMaxLevel = carsPassed;
                    if(carX2[0] > 0) {
                        carDirs[carsPassed - 1] = 1;
                        // buttonRight tracks how many of the passes so far went left. After pass k
                        // it lies between k(k+1)/2 and k(k+1)/2+k. A right pass keeps the left
                        // count and a left pass adds one, so R,L,L,R runs 0,1,4,8,12. After four
                        // passes, buttonRight-10 is the number of lefts, and 10 to 14 never
                        // change.
                        if(buttonRight == 0)
                            buttonRight = 1;
                        else if(buttonRight == 1)
                            buttonRight = 3;
                        else if(buttonRight == 2)
                            buttonRight = 4;
                        else if(buttonRight == 3)
                            buttonRight = 6;
                        else if(buttonRight == 4)
                            buttonRight = 7;
                        else if(buttonRight == 5)
                            buttonRight = 8;
                        else if(buttonRight == 6)
                            buttonRight = 10;
                        else if(buttonRight == 7)
                            buttonRight = 11;
                        else if(buttonRight == 8)
                            buttonRight = 12;
                        else if(buttonRight == 9)
                            buttonRight = 13;
                        else if(buttonRight == 10)
                            buttonRight = 10;
                        else if(buttonRight == 11)
                            buttonRight = 11;
                        else if(buttonRight == 12)
                            buttonRight = 12;
                        else if(buttonRight == 13)
                            buttonRight = 13;
                        else if(buttonRight == 14)
                            buttonRight = 14;
                    } else {
                        carDirs[carsPassed - 1] = -1;
                        if(buttonRight == 0)
                            buttonRight = 2;
                        else if(buttonRight == 1)
                            buttonRight = 4;
                        else if(buttonRight == 2)
                            buttonRight = 5;
                        else if(buttonRight == 3)
                            buttonRight = 7;
                        else if(buttonRight == 4)
                            buttonRight = 8;
                        else if(buttonRight == 5)
                            buttonRight = 9;
                        else if(buttonRight == 6)
                            buttonRight = 11;
                        else if(buttonRight == 7)
                            buttonRight = 12;
                        else if(buttonRight == 8)
                            buttonRight = 13;
                        else if(buttonRight == 9)
                            buttonRight = 14;
                        else if(buttonRight == 10)
                            buttonRight = 10;
                        else if(buttonRight == 11)
                            buttonRight = 11;
                        else if(buttonRight == 12)
                            buttonRight = 12;
                        else if(buttonRight == 13)
                            buttonRight = 13;
                        else if(buttonRight == 14)
                            buttonRight = 14;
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
                } else if(loadFlag == 1) {
                    canvas2.loadImage(90,"/data/sideobjs/side_"+twoDigits(carRouteA)+".png");
                } else if(loadFlag == 2) {
                    canvas2.loadImage(91,"/data/sideobjs/side_"+twoDigits(carRouteB)+".png");
                } else if(loadFlag == 3) {
                    scene.loadTexture(10, "/data/asf/asf_"+twoDigits(asfIndex)+".png", null, false, false);
                    scene.appearances[10].setFog(scene.fog);
                } else if(loadFlag == 10) {
                    spawnCar(passedType2, 0, level > 1);
                    passedType2 = -1;
                } else if(loadFlag > 20) {
                    loadFlag = -1;
                    lapTimer = 0;
                    levelRev = false;
                }
                loadFlag++;
                canvas2.startTimer();
            }
            updateSideObjects();
        }
        // Geometry, side objects and mesh 10 are refreshed only when frameLagging is set. Mesh 10
        // stays 500 ahead of the wrapped camera position.
        if(canvas2.frameLagging) {
            updateTrackGeometry();
            handleSideObjects();
            Transformable trn=(Transformable)scene.meshes[10];
            trn.setTranslation(carX,0.0f,cameraSpeed+500.0f);
        }
    }

    public final void updateSideObjects() {
        int side;
        // A cell sum of 0 means empty. Otherwise the sum indexes scene.meshes and carFlag, so it
        // must stay below 200.
        if((side=cellFlags[0][0]+cellValues[0][0])>0) {
            if(levelRev && canvas2.images[90] != null) {
                reloadAccessory(side);
            }
            if(scene.meshes[side] != null)
                ((Node)scene.meshes[side]).setRenderingEnable(false);
            carFlag[side]=0;
        }
        if((side=cellFlags[1][0]+cellValues[1][0])>0) {
            if(levelRev && canvas2.images[91] != null) {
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

}
