package LordaVel;
import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.VertexArray;
import javax.microedition.midlet.MIDlet;

import unnamed.SoundPlayer;
import unnamed.SceneRenderer;
import unnamed.GraphicsManager;

public class MainPRG extends MIDlet implements Runnable {

   public Display display;
   public GraphicsManager canvas2;

   public SceneRenderer scene;
   public SoundPlayer soundPlayer;

   public int gameState = 0;
   public int level = 0;
   public int missCount = 0;
   public short[] leftIndices;

   public boolean autoDrive = false;
   public boolean boostMode = false;

   public int[] carX4 = new int[humanCount + 1];
   public int[] carY2 = new int[humanCount + 1];
   public int[] carLengths = new int[humanCount + 1];
   public int[] carWidths = new int[humanCount + 1];
   public int[] carColors = new int[humanCount + 1];
   public int[] carFrames = new int[humanCount + 1];
   public int[] humanFrame = new int[humanCount + 1];
   public int[] humanState = new int[humanCount + 1];
   public static int KIND_ONE = 3;
   public static int KIND_TWO = 5;
   public static int KIND_NONE = 0;
   public static int KIND_THREE = 2;
   public static int KIND_FOUR = 4;
   public static int KIND_FIVE = 5;
   public static int KIND_SIX = 6;
   public static int KIND_EIGHT = 8;
   public VertexArray[] carVertexArrays = new VertexArray[humanCount + 1];

   public Group[] carGroups2 = new Group[maxCars + 1];
   public int[] carOffRoad = new int[maxCars + 1];
   public int[] carAngle = new int[maxCars + 1];
   public int[] carForce = new int[maxCars + 1];
   public int[] carDrift = new int[maxCars + 1];
   public int[] carSpeed2 = new int[maxCars + 1];
   public int[] carBoost = new int[maxCars + 1];
   public int[] carX2 = new int[maxCars + 1];
   public int[] carHeading2 = new int[maxCars + 1];
   public int[] carDepth = new int[maxCars + 1];
   public int[] carRoll = new int[maxCars + 1];
   public int[] carAirState = new int[maxCars + 1];
   public int[] carSpinAngle = new int[maxCars + 1];
   public int[] carSpinAccel = new int[maxCars + 1];
   public int[] aiMode = new int[maxCars + 1];
   public int[] carPitch = new int[maxCars + 1];
   public int[] carAccel2 = new int[maxCars + 1];
   public int[] accX = new int[maxCars + 1];
   public int[] accZ = new int[maxCars + 1];
   public int[] accStates = new int[maxCars + 1];
   public int[] accFrames = new int[maxCars + 1];

   public int cameraMode2 = 0;
   public boolean accelerating = false;

   public int lastSpeed;

   public float engineNoise = 0.0F;
   public int fxCount = 0;
   public int gameOverTimer = 0;
   public int blockY = 0;
 
   public String str[];

   public String[] labels = new String[11];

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
      boolean drive = car == 1 && autoDrive || car == 0 && accelerating;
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
      updateCarPhysics(car);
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

}
