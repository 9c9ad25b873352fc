package LordaVel;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

import unnamed.GraphicsManager;
import unnamed.MultiTapInput;
import unnamed.SceneRenderer;
import unnamed.SoundPlayer;

public class MainPRG extends MIDlet implements Runnable {
   /**
    * 768 bytes hold 256 RGB triples.
    */
   public byte[] auxPal=new byte[768];
   public String[] labels=new String[11];
   public int[] entryScores=new int[11];
   public Display display;
   public String[] messages;
   public String[] extraTexts;
   public int[] carTypes;
   public int[] carVariants;
   public int difficulty=1;
   public GraphicsManager canvas2;
   public SceneRenderer scene;
   public SoundPlayer sound;
   public MultiTapInput input;
   public int carType;
   public int cameraX=0;
   public int level=0;
   public int lives=0;
   public int blockCount2=0;
   public int farLimit=2000;
   public int trackLength=1000;
   /**
    * Initializers run in textual order, giving halfScale 500, quarterScale 250, area 1000000 and
    * halfArea 250000. Changing trackLength later does not update them.
    */
   public int halfScale=trackLength/2;
   public int quarterScale=halfScale/2;
   public int area=(trackLength*trackLength);
   public int halfArea=(halfScale*halfScale);

   public int hitCount=0;
   public int missCount=0;
   public int offsetY=0;
   public boolean autoDrive=false;
   public boolean boostMode=false;
   public boolean paused=false;

   public int carSpeedA=0;
   public int asfIndex=0;
   public int carRouteA=0;
   public int carRouteB=0;
   public int cityIndex=0;

   public int blinkTimer=0;
   public int musicTimer=0;
   public int carX=0;
   public int carZ=0;
   public int camTilt=0;
   public int camAngle=0;
   public int camX=0;
   public int camHeight=600;
   public int camZ=0;
   public int gear=0;
   public int horizonY;
   public int hudY;
   public boolean firstLoad=true;
   public int frameDelay;
   public int buttonRight;
   public int speedFactor=2;
   public int finishedCount;
   public int gaugeX;
   public int comboCount;
   public int barX;
   public int accelX;
   public int accelY;
   public int accelZ;
   public int lastSecondsShown;
   public int boardWidth;
   public int boardHeight;
   public int maxSprites2=16;
   public int activeMusic;
   /**
    * These array sizes come from humanCount, maxCars and maxAccSlots as they hold when the field
    * initializers run.
    */
   public VertexBuffer[] vertexBuffers=new VertexBuffer[humanCount+1];
   public VertexArray[] carVertexArrays=new VertexArray[humanCount+1];
   public int maxAccSlots=9;
   public Group[] carGroups=new Group[maxCars+1];
   public Group[] carGroups2=new Group[maxCars+1];

   public int[] carAngle=new int[maxCars+1];
   public int[] carForce=new int[maxCars+1];
   public int[] carSpeed2=new int[maxCars+1];
   public int[] carLaneOffsets=new int[maxCars+1];

   public int[] carX2=new int[maxCars+1];
   public int[] carHeading2=new int[maxCars+1];
   public int[] carDepth=new int[maxCars+1];
   public float[] aggression=new float[maxCars+1];
   public float[] carLaneSides=new float[maxCars+1];

   public int[] accFrames=new int[maxCars+1];

   public float[] carDirX=new float[maxCars+1];
   public float[] carDirZ=new float[maxCars+1];

   public boolean musicSuspended=false;
   public int activeCarSlots=4;
   public int lateralLimit=5000;
   public int angleStep=45;
   public int cloudPhase=0;
   public int pulsePhase=0;
   public int bonusTimer=0;
   public boolean accelerating=false;
   public int cameraMode=1;
   public int camDistance=650;
   public int[] carDirection=new int[10];
   public String hintText="";

   public int messageTimer=0;
   public int backgroundColor=0;
   public int baseY=0;
   public int horizonY2=0;
   public int baseHeight=0;
   public int bonusTimer2=0;
   public int baseY2=0;
   public int bonusLevel=0;
   public int bonusScore=0;
   public int bonusFrames=0;
   public int bonusFlags=0;

   public boolean finished=false;
   public boolean hasPauseMenu=false;
   public boolean crashed=false;
   public boolean autoSteer=false;

   public String scoreText="0000000";
   public String timeText="00";

   public int meshCount;
   public int blockX=0;
   public int blockY=0;
   public int blockZ=0;
   public int blockFrames=0;
   public int blockFlags=0;
   public int blockCount=0;
   public int lapTimer=0;

   public boolean inMenuLoop=false;
   public boolean cheatEntered=false;
   public int idleCounter=0;

   public final void updateLayout() {
      this.barX=this.canvas2.centerX-16;
      this.accelX=20;
      this.gaugeX=this.canvas2.canvasWidth-65;
      this.comboCount=20;
      this.horizonY=this.canvas2.canvasWidth;
      this.hudY=this.canvas2.canvasHeight;
      this.boardWidth=10;
      this.boardHeight=20;

      // horizonY holds the canvas width only as the breakpoint test. A width of 176 gives 236 and
      // 240 gives 248, while 260 and wider keep the width itself.
      if(this.horizonY < 180) {
         this.horizonY        = this.canvas2.canvasWidth + 60;
         this.hudY            = this.canvas2.canvasHeight;
         this.gaugeX          = this.canvas2.canvasWidth - 65;
         this.comboCount      = 20;
      }
      else if(this.horizonY < 260) {
         this.horizonY        = this.canvas2.canvasWidth + 8;
         this.hudY            = this.canvas2.canvasHeight;
         this.gaugeX          = this.canvas2.canvasWidth - 65;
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
         this.canvas2.random.setSeed(100*(buttonRight+n));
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
         this.canvas2.random.setSeed(100*buttonRight);count=GraphicsManager.modulo(buttonRight,15)+1;lateralLimit=5000;angleStep=45;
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
      this.frameDelay=100;this.maxSprites2=16-level*4;if(this.canvas2.canvasWidth>208 && this.maxSprites2>4){this.maxSprites2=4;}if(
         (this.canvas2.canvasHeight<140 && this.cloudPhase < 1024)){this.maxSprites2=0;}bonusTimer2=0;this.bonusLevel=this.canvas2.canvasWidth;if(level
         ==1){this.scene.fieldOfView=70.0f;this.baseHeight=350;this.baseY2=0;this.camDistance=700;}if(level==2){this.scene.
         fieldOfView=67.0f;this.baseHeight=325;this.baseY2=this.canvas2.centerY>>2;this.camDistance=675;}if(level==3){this.scene
         .fieldOfView=65.0f;this.baseHeight=300;this.baseY2=this.canvas2.centerY>>1;this.camDistance=450;}this.bonusScore=this.canvas2.canvasHeight-this.baseY2;this
         .scene.nearPlane=250.0f;this.scene.farPlane=trackLength*(9-level)+halfScale;this.scene.camera.setPerspective(this.scene.fieldOfView,(float)this.
         bonusLevel/this.bonusScore,this.scene.nearPlane,this.scene.farPlane);
   }

   public final void initGame() {
      // level must be set before setupCamera, which reads it.
      this.level=this.scene.ready;
      this.setupCamera();

      // With speedFactor 2 the countdown is 12250/45 = 272 frames when accelerating, otherwise
      // 50750/45 = 1127.
      this.accelY=(this.accelerating?12250:50750)/(25+this.speedFactor*10);

      this.finishedCount=0;
      this.updateScoreText();

      this.gear=1;
      this.finished=false;
      this.crashed = false;
      this.autoSteer=false;
      this.messageTimer=0;

      this.meshCount=this.canvas2.centerY>>1;

      this.buttonRight=0;
      this.lapTimer = 0;

      this.bonusFlags=30;
      // buttonRight was just zeroed, so n is 4 here. activeCarSlots only ever grows, and stays
      // below maxAccSlots before growing.
      int n=4+this.buttonRight/2;
      if(n>this.activeCarSlots && this.activeCarSlots<this.maxAccSlots){
         this.activeCarSlots=n;
      }

      UpdateLoading(1, 8, "");
      this.LoadMap();

      this.camX = this.trackLength;
      this.camHeight = this.trackLength;
      this.camZ = this.trackLength;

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
      if(firstLoad && this.accFrames[0] < 4){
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
            this.resetCarPosition(humanBase);
            this.aggression[humanBase]=0.0f;
            this.carDepth[humanBase]=0;
            this.carSpeed2[humanBase]=0;
            this.carLaneSides[humanBase]=-1.0f;
            // Side -1 gives -425-225 = -650. Subtracting missCount, which initGame sets to -678,
            // puts the car at 28.
            this.carLaneOffsets[humanBase]=(int)(this.carLaneSides[humanBase]*425.0f-225.0f);
            if(this.carLaneSides[humanBase] > 0.0f){
               this.carLaneOffsets[humanBase]+=this.missCount;
            }
            else{
               this.carLaneOffsets[humanBase]-=this.missCount;
            }
            this.carX2[humanBase]=this.carLaneOffsets[humanBase];
            if(this.firstLoad && this.accFrames[humanBase] < 4){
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
      if(this.firstLoad){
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
      this.firstLoad=false;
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
      this.frameDelay=100;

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
                  if(this.cheatEntered){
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
         if(this.bonusFlags==0){
            this.controlCar(0,this.accelerating);
            this.controlCar(1,true);
            this.controlCar(2,true);
         }
         else{
            if(this.bonusFlags>0){
               this.HandleMask();
               if(this.bonusFlags>10){
                  int newCar=0;
                  this.controlCar(newCar,false);
                  this.gear=newCar;
                  if(this.bonusFlags>10 && this.bonusFlags<=25){
                     if(this.autoDrive){
                        // At bonusFlags 13 the cosine argument is about pi/3, giving 0.5, so force
                        // is 5+10 = 15 here and 5+20 = 25 below.
                        this.carForce[0]=5+(int)(
                              Math.cos(-((this.bonusFlags-13)/3.0f)+1.0466667f)*20.0);
                        // This eases carX2 a quarter of the way toward -200 each frame. From -500
                        // the first step gives -425. The branch below eases toward 0, giving -375.
                        this.carX2[0]-=(this.carX2[0]+200)/4;
                     }
                     else{
                        this.carForce[0]=5+(int)(
                              Math.cos(-((this.bonusFlags-13)/3.0f)+1.0466667f)*40.0);
                        this.carX2[0]-=this.carX2[0]/4;
                     }
                     this.PlaceSmk((int)(this.carX2[0]+this.carDirX[0]*250),this.carHeading2[newCar],
                           (int)(this.carDepth[newCar]+this.carDirZ[newCar]*250),this.carForce[0],
                           this.carSpeed2[newCar]>>1);
                  }
                  this.carSpeed2[0]=newCar;this.carAngle[0]=newCar;
               }
               this.bonusFlags--;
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

            this.HandleCar(0,this.accelerating);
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
            if(this.finished && this.accelerating){this.DrawLogo(1);}
            this.drawHud();
            // && short-circuits, so the 1-2 pair is resolved only when neither pair with car 0
            // collided, and 0-2 is skipped when 0-1 hit.
            if(!this.resolveCarCollision(0,1) &&
                  !this.resolveCarCollision(0,2)){
               this.resolveCarCollision(1,2);
            }
            // This reads accelerating && (key 5 | primary | secondary). The single | evaluates all
            // three input checks before the race is ended early.
            if((this.accelerating && this.input.matchKey(5, true)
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
               this.scene.camera.setPerspective(this.scene.fieldOfView,(float)this.bonusLevel/this.bonusScore,this.
                     scene.nearPlane,this.scene.farPlane);
            }
            this.DrawMask();
            if(this.bonusFlags>0||accelerating && !
                  finished){this.DrawLogo(1);}
            this.drawTextBanner(messages[10],-1);
            this.UpdateIMC();Thread.yield()
            ;
         }
         this.canvas2.limitFrameRate(this.frameDelay);Thread.yield();
      }
      while(!exitLoop);
      // This restores camera mode 1 and the level near plane, kills cars 0 to 3, and asks for a
      // name only when not accelerating.
      this.idleCounter=0;this.frameDelay=100;this.hasPauseMenu=
            false;this.cameraMode=
            -1+2;if(this.level==1){this.scene.nearPlane=250.0f;}if(
            this.level==2){this.scene.nearPlane=300.0f;}if(this.level==3){this.scene.nearPlane=350.0f;
      }this.scene.farPlane=trackLength*(9-this.level)+halfScale;this.scene.camera.setPerspective(this.scene.
            fieldOfView,(float)this.bonusLevel/this.bonusScore,this.scene.nearPlane,this.scene.farPlane);this.KillCar(0
      );this.KillCar(1);this.KillCar(2
      );this.KillCar(3);this.releaseSprite(10);this.releaseSprite(this.
            activeMusic);if(this.finished | this.crashed){((Node)this.scene.meshes[100
            ]).setRenderingEnable(false);((Node)this.scene.meshes[101
            ]).setRenderingEnable(false);if(!this.accelerating){this.enterName();}}this.writeHudText();}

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
      int x2=GraphicsManager.modulo(this.camAngle+this.bonusFrames,this.canvas2.getImageWidth(10))-this.canvas2.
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
      this.scene.graphics3D.setViewport(this.bonusTimer2,this.baseY2,this.bonusLevel,this.bonusScore);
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

}
