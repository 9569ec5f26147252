package no.norvanex.wind.control;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Variable-speed, collective-pitch turbine controller. init reads the parameter file once, step is
 * called every simulation step, and the control law in normalControl runs only every dTcontroller
 * seconds. Between control updates the last references are repeated.
 */
public class WindTurbineController implements IController {

    private int nblades; //Number of rotor blades
    private int nstep;  // simulation steps
    private double simTime; // simulation time (s)
    private double dt;      //simulation timestep
    private String torqueString = "TORQUE";
    private String powerString = "POWER";
    private int ConstPower = 0; //constant power operation or constant torque
    private double cornerFreq = 0.25; //omega g filter - low pass
    private double kK = 0.109965; //pitch gain scheduling
    private double kI = 8.068634E-3; //Integral gain
    private double kP = 1.882681E-2; //Proportional gain
    private double kD = 0.0; //derivative gain (not used)
    private double oldPerr = 0.0; //Old Proportional error
    private double newPerr = 0.0; //New Proportional error
    /**
     * Controller parameters
     */
    private double VS_CtInSp = 70.16224;
    private double VS_Rgn2K = 2.332287;
    private double VS_Rgn2Sp = 91.21091;
    private double VS_SlPc = 10.0;
    private double VS_Rgn3MP = 1.0;
    private double Pnom = 5.2966e6; //nominal power
    private double Tnom = 43093.55; //nominal torque (not used if constant power used)
    private double Ng = 97;
    private double omega_g_nom = 122.9096;
    private double Qgmax = 47356; //max shaft torque demand (Nm)
    private double Qgmin = 0; //min shaft torque demand (Nm)
    private double dQgmax = 1.5e4; //max shaft torque rate (Nm/s)
    private double dQgmin = -1.5e4; //min shaft torque rate (Nm/s)
    private double th_max = 90; //max pitch angle (deg)
    private double th_min = 0; //min pitch angle (deg)
    private double dthmax = 8; //max pitch ang rate (deg/s)
    private double dthmin = -8; //min ptich ang rate (deg/s)
    private double dTcontroller = 0.0125; //control time step
    private double lastControlTime = 0;
    private double ElapsedTime = 0;
    private double initialPitch = 0.0; //inital pitch angle for warm-up (deg)
    private double warmUpTime = 0.0; //controller warm-up time (s)
    private int endWarmUp = 0;
    //misc
    private double oldTorque;
    private double oldIntErr;
    private double oldOmegaGf;
    private double newTorque;
    private double newIntErr;
    private double newOmegaGf;
    private double[] measPitch;
    private double[] oldPitchC;
    private double[] newPitchC;
    private double dPitch;
    private double dTorque;
    //output file
    private int writeOutputFile = 0;
    private int writePos=0;
    private int writeVel=0;
    private int writeAcc=0;
    BufferedWriter out;
    FileWriter fstream;
    private double dTwrite=0.0125;
    private double lastWriteTime = 0;
    private double ElapsedTimeW = 0;
    private int fixedPitchOn=0;
    private double fixedPitch=0.0; //fixed pitch angle (only used if fixedPitchOn=1) - deg
    
    @Override
    public void init(double dt, int nblades, String filename) {
        this.simTime = 0.0;
        this.nblades = nblades;
        this.dt = dt;

        this.nstep = 0;
        this.oldTorque = 0.0;
        this.oldIntErr = 0.0;
        this.oldOmegaGf = 0.0;
        this.newTorque = 0.0;
        this.newIntErr = 0.0;
        this.newOmegaGf = 0.0;
        measPitch = new double[nblades];
        oldPitchC = new double[nblades];
        newPitchC = new double[nblades];

        // read controller parameter file
        BufferedReader inputStream = null;

        
        try {
            inputStream = new BufferedReader(new FileReader(filename));
            //First parse the contents of the file
            String lineString;
            int count = 0;
            System.out.println(" ");
            System.out.println("Control System Input ECHO:");
            System.out.println(" ");
            // Any line containing an apostrophe is skipped. The others are taken by position 1 to
            // 32, so adding or removing a non-comment line shifts every later parameter. Missing
            // lines keep the defaults and extra lines are ignored.
            while ((lineString = inputStream.readLine()) != null) {
                int aposind = lineString.indexOf('\'');
                if (aposind != -1) {
                    // comment lines in input file
                    // will not be parsed
                } else {
                    ++count;

                    if (count == 1) {
                        // Exact whole-line match ignoring case, so surrounding blanks count.
                        // Anything other than TORQUE selects constant power.
                        int ConstPowerX = lineString.compareToIgnoreCase(powerString);
                        if (ConstPowerX == 0) {
                            ConstPower = 1;
                            System.out.println("Control with constant POWER in region 3");
                        } else {
                            ConstPowerX = lineString.compareToIgnoreCase(torqueString);
                            if (ConstPowerX != 0) {
                                System.out.println("Error reading POWER or TORQUE. Assuming POWER.");
                                ConstPower = 1;
                            } else {
                                System.out.println("Control with constant TORQUE in region 3");
                            }//end if
                        }//end if
                    }//end if

                    if (count == 2) {
                        // A malformed number throws NumberFormatException. It is not caught here,
                        // so it ends init after the reader is closed.
                        cornerFreq = Double.parseDouble(lineString);
                        System.out.println("Corner Freq:       " + cornerFreq + " Hz");
                    }//end if
                    if (count == 3) {
                        kK = Double.parseDouble(lineString);
                        System.out.println("Kk:                " + kK + " rad");
                    }//end if
                    if (count == 4) {
                        kI = Double.parseDouble(lineString);
                        System.out.println("Ki:                " + kI + " ");
                    }//end if
                    if (count == 5) {
                        kP = Double.parseDouble(lineString);
                        System.out.println("Kp:                " + kP + " s ");
                    }//end if
                    if (count == 6) {
                        VS_CtInSp = Double.parseDouble(lineString);
                        System.out.println("VS_CtInSp:         " + VS_CtInSp + " rad/s");
                    }//end if
                    if (count == 7) {
                        VS_Rgn2K = Double.parseDouble(lineString);
                        System.out.println("VS_Rgn2K:          " + VS_Rgn2K + " N-m/(rad/s)^2");
                    }//end if
                    if (count == 8) {
                        VS_Rgn2Sp = Double.parseDouble(lineString);
                        System.out.println("VS_Rgn2Sp:         " + VS_Rgn2Sp + " rad/s");
                    }//end if
                    if (count == 9) {
                        VS_SlPc = Double.parseDouble(lineString);
                        System.out.println("VS_SlPc:           " + VS_SlPc + " % ");
                    }//end if
                    if (count == 10) {
                        VS_Rgn3MP = Double.parseDouble(lineString);
                        System.out.println("VS_Rgn3MP:         " + VS_Rgn3MP + " deg ");
                    }//end if
                    if (count == 11) {
                        Pnom = Double.parseDouble(lineString);
                        System.out.println("Pnom:              " + Pnom + " W ");
                    }//end if
                    if (count == 12) {
                        Tnom = Double.parseDouble(lineString);
                        System.out.println("Tnom:              " + Tnom + " Nm ");
                    }//end if
                    if (count == 13) {
                        Ng = Double.parseDouble(lineString);
                        System.out.println("Ng:                " + Ng + ":1 ");
                    }//end if
                    if (count == 14) {
                        omega_g_nom = Double.parseDouble(lineString);
                        System.out.println("omega_g_nom:       " + omega_g_nom + " rad/s ");
                    }//end if
                    if (count == 15) {
                        Qgmax = Double.parseDouble(lineString);
                        System.out.println("Qgmax:             " + Qgmax + " Nm ");
                    }//end if
                    if (count == 16) {
                        Qgmin = Double.parseDouble(lineString);
                        System.out.println("Qgmin:             " + Qgmin + " Nm ");
                    }//end if
                    if (count == 17) {
                        dQgmax = Double.parseDouble(lineString);
                        System.out.println("dQgmax:            " + dQgmax + " Nm/s ");
                    }//end if
                    if (count == 18) {
                        dQgmin = Double.parseDouble(lineString);
                        System.out.println("dQgmin:            " + dQgmin + " Nm/s ");
                    }//end if
                    if (count == 19) {
                        th_max = Double.parseDouble(lineString);
                        System.out.println("th_max:            " + th_max + " deg ");
                    }//end if
                    if (count == 20) {
                        th_min = Double.parseDouble(lineString);
                        System.out.println("th_min:            " + th_min + " deg ");
                    }//end if
                    if (count == 21) {
                        dthmax = Double.parseDouble(lineString);
                        System.out.println("dthmax:            " + dthmax + " deg/s ");
                    }//end if
                    if (count == 22) {
                        dthmin = Double.parseDouble(lineString);
                        System.out.println("dthmin:            " + dthmin + " deg/s ");
                    }//end if
                    if (count == 23) {
                        dTcontroller = Double.parseDouble(lineString);
                        System.out.println("Control TimeStep:            " + dTcontroller + " s ");
                    }//end if
                    if (count == 24) {
                        initialPitch = Double.parseDouble(lineString);
                        System.out.println("Initial blade pitch: " + initialPitch + " deg");
                    }//end if
                    if (count == 25) {
                        warmUpTime = Double.parseDouble(lineString);
                        System.out.println("Warm-up time: " + warmUpTime + "s");
                    }//end if
                    if (count == 26) {
                        writeOutputFile = Integer.parseInt(lineString);
                        if (writeOutputFile == 1) {
                            System.out.println("Output file ControlOutput.txt will be created");
                        } else {
                            System.out.println("No control output file will be created");
                        }//end if
                    }//end if
                    if (count == 27) {
                        writePos = Integer.parseInt(lineString);
                        // The message depends on writeOutputFile, which is read earlier, on line
                        // 26 of the file.
                        if (writeOutputFile == 1&&writePos==1) {
                            System.out.println("Position output included (m-rad)");
                        }//end if
                    }//end if
                    if (count == 28) {
                        writeVel = Integer.parseInt(lineString);
                        if (writeOutputFile == 1&&writeVel==1) {
                            System.out.println("Velocity output included (m/s - rad/s)");
                        }//end if
                    }//end if
                    if (count == 29) {
                        writeAcc = Integer.parseInt(lineString);
                        if (writeOutputFile == 1&&writeAcc==1) {
                            System.out.println("Acceleration output included (m/s^2 - rad/s^2)");
                        }//end if
                    }//end if
                    if (count == 30) {
                        dTwrite = Double.parseDouble(lineString);
                        if (writeOutputFile == 1) {
                            System.out.println("Control output time interval: "+dTwrite+"s");
                        }//end if
                    }//end if
                    if (count == 31) {
                        fixedPitchOn = Integer.parseInt(lineString);
                        if (fixedPitchOn == 1) {
                            System.out.println("Fixed Pitch Option On ");
                        }//end if
                    }//end if
                    if (count == 32) {
                        fixedPitch = Double.parseDouble(lineString);
                        if (fixedPitchOn == 1) {
                            System.out.println("Fixed Pitch Angle: " + fixedPitch + "deg");
                        }//end if
                    }//end if

                }//end if
            }//end while
            System.out.println(" ");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(WindTurbineController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // The file and the defaults are in Hz and degrees. These fields hold rad/s and radians
        // from here on.
        cornerFreq = cornerFreq * 2 * Math.PI;
        th_max = th_max * Math.PI / 180.0;
        th_min = th_min * Math.PI / 180.0;
        dthmax = dthmax * Math.PI / 180.0;
        dthmin = dthmin * Math.PI / 180.0;
        initialPitch = initialPitch * Math.PI / 180.0;
        fixedPitch = fixedPitch * Math.PI / 180.0;
        VS_Rgn3MP = VS_Rgn3MP * Math.PI / 180.0;
        
        System.out.println("Controller successfully initialized");
        System.out.println(" ");
        
        if (writeOutputFile == 1){
            try{
                //Create file
                fstream = new FileWriter("ControlOutput.txt");
                out = new BufferedWriter(fstream);
            }catch (Exception e){//Catch exception if any
                System.err.println("Error: " + e.getMessage());
            }
        }//end if
    }//end init
    @Override
    public void step(Measurements measurements, Feedback feedback) {
        double omega_g = measurements.getOmega() * Ng;
        for (int i = 0; i < nblades; i++) {
            this.measPitch[i] = measurements.getPitchAngle(i);
        }
        nstep++; // increase step number
        // The first call gets simTime 0.
        simTime = (nstep - 1) * dt; //get total simTime so far
        
        double [] pos = measurements.getPosition();
        double [] vel = measurements.getVelocity();
        double [] accel = measurements.getAcceleration();

        if (writeOutputFile == 1){
            ElapsedTimeW = simTime-lastWriteTime;
            // Strictly greater, so no row is written at time 0. Rows need at least six entries in
            // each selected array.
            if (ElapsedTimeW > dTwrite){
                try{
                    out.write(""+simTime);
                    if(writePos==1)out.write(" "+pos[0]+" "+pos[1]+" "+pos[2]+" "+pos[3]+" "+pos[4]+" "+pos[5]);
                    if(writeVel==1)out.write(" "+vel[0]+" "+vel[1]+" "+vel[2]+" "+vel[3]+" "+vel[4]+" "+vel[5]);
                    if(writeAcc==1)out.write(" "+accel[0]+" "+accel[1]+" "+accel[2]+" "+accel[3]+" "+accel[4]+" "+accel[5]);
                    out.newLine();
                    out.flush();
                }catch (Exception e){//Catch exception if any
                    System.err.println("Error: " + e.getMessage());
                }//end try
                lastWriteTime = simTime;
            }//end if
        }//end if
        
        // These report values from the previous control update, because normalControl runs after
        // them in this step.
        feedback.setGearShaftOmega(newOmegaGf);
        // Generator torque times rotor speed times Ng, scaled by 1e-3.
        feedback.setGeneratedPower(measurements.getOmega() * newTorque / 1.0e3 * Ng);
        ElapsedTime = simTime - lastControlTime;
        // The 1.00001 factor absorbs rounding in simTime so an update due now is not pushed one
        // step late. With dt = dTcontroller = 0.0125, ElapsedTime can come out as 0.012499999,
        // which would fail a plain comparison.
        if (dTcontroller <= (ElapsedTime*1.00001)) {
            normalControl(omega_g, measPitch);
            lastControlTime = simTime;
        }//end if
        for (int i = 0; i < nblades; i++) {
            feedback.setPitchAngleReference(i, newPitchC[i]);
        }//end for
        // Torque reference is the generator-side torque multiplied by Ng and scaled by 1e-3.
        feedback.setTorqueReference(newTorque / 1.0e3 * Ng);
        // The warm-up and fixed-pitch overrides come after the normal references so they win. They
        // also overwrite oldPitchC, which feeds both the gain schedule and the region test at the
        // next update.
        if (simTime < warmUpTime) {
            //warm-up period
            double WUpitch = 0.0;
            if (simTime < warmUpTime / 2.0) {
                // Linear ramp over the first half of warm-up, then hold. With warmUpTime 10 s and
                // initialPitch 5 deg, the reference at 2.5 s is 2.5 deg.
                WUpitch = initialPitch * simTime / (warmUpTime / 2.0);
            } else {
                WUpitch = initialPitch;
            }//end if
            WUpitch = Math.min(Math.max(WUpitch, th_min), th_max);
            // Uses the last control interval. It is zero at the first step, where the measured
            // pitch is held instead of dividing by zero.
            dPitch = ElapsedTime > 0 ? Math.min(Math.max((WUpitch - measPitch[0]) / ElapsedTime, dthmin), dthmax) : 0.0;
            WUpitch = measPitch[0] + dPitch * ElapsedTime;
            WUpitch = Math.min(Math.max(WUpitch, th_min), th_max);
            for (int j = 0; j < nblades; j++) {
                feedback.setPitchAngleReference(j, WUpitch);
                oldPitchC[j] = WUpitch;
                newPitchC[j] = WUpitch;
            }//end for            
        }else{
            // Applies only after warm-up. dPitch is zeroed because the angle is imposed directly.
            if(fixedPitchOn==1){ //don't use fixed pitch option during warmup
                for (int j = 0; j < nblades; j++) {
                    feedback.setPitchAngleReference(j, fixedPitch);
                    oldPitchC[j] = fixedPitch;
                    newPitchC[j] = fixedPitch;
                    dPitch = 0.0;
                }//end for                
            }//end if
        }//end if
    }//end step

    private void normalControl(double omega_g, double[] measPitch) {
        //filter omega
        double Alpha = Math.exp(-1.0 * ElapsedTime * cornerFreq);
        newOmegaGf = (1 - Alpha) * omega_g + Alpha * oldOmegaGf;
        //determine which region of operation for torque control
        double VS_RtGnSp = 0.99 * omega_g_nom;
        double VS_SySp = VS_RtGnSp / (1.0 + 0.01 * VS_SlPc);
        // Linear torque ramp from zero at cut-in to K*Rgn2Sp^2 at Rgn2Sp. With the defaults this
        // is about 922 Nm per rad/s.
        double VS_Slope15 = VS_Rgn2K * VS_Rgn2Sp * VS_Rgn2Sp / (VS_Rgn2Sp - VS_CtInSp);
        // Line through zero torque at synchronous speed that reaches rated power at 99 % of
        // nominal speed.
        double VS_Slope25 = (Pnom / VS_RtGnSp) / (VS_RtGnSp - VS_SySp);
        
        double VS_TrGnSp = 0.0;
        // A zero region 2 gain would divide by zero in the root formula, so the transition falls
        // back to the synchronous speed.
        if (VS_Rgn2K == 0.0) { 
            VS_TrGnSp = VS_SySp;
        } else {
            // Transition speed where the region 2 curve K*w^2 meets the region 2.5 line Slope25*(w
            // - SySp), taking the smaller root. With the defaults, RtGnSp = 121.68, SySp = 110.62,
            // Slope25 ≈ 3935 and TrGnSp ≈ 119.0 rad/s, where both give about 33000 Nm.
            VS_TrGnSp = (VS_Slope25 - Math.sqrt(VS_Slope25 * (VS_Slope25 - 4.0 * VS_Rgn2K * VS_SySp))) / (2.0 * VS_Rgn2K);
        }//end if
        // true while below rated speed and not in pitch-controlled region 3
        boolean jonsCondition = !(newOmegaGf >= VS_RtGnSp)
                && !((simTime>=warmUpTime)&(Math.abs(oldPitchC[0]) >= VS_Rgn3MP)&(fixedPitchOn==0));
        if (!jonsCondition) {
            ///PITCH CONTROL          
            if (ConstPower == 1) {
                //constant power control (region 3)
                newTorque = Pnom / newOmegaGf;
            } else {
                newTorque = Tnom;
            }//end if
        } else {
            //TORQUE CONTROL
            if (newOmegaGf <= VS_CtInSp) {
                newTorque = 0.0;
            } else if (newOmegaGf < VS_Rgn2Sp) {
                //region 1.5
                newTorque = VS_Slope15 * (newOmegaGf - VS_CtInSp);
            } else if (newOmegaGf < VS_TrGnSp) {
                //region 2
                newTorque = VS_Rgn2K * Math.pow(newOmegaGf, 2.0);
            } else {
                //region 2.5
                newTorque = VS_Slope25 * (newOmegaGf - VS_SySp);
            }//end if
        }//end if
        double Ep = newOmegaGf - omega_g_nom; //proportional error
        newPerr = Ep;
        double Ei = oldIntErr + Ep * ElapsedTime; //integral error
        // Gain falls as commanded pitch rises. At oldPitchC[0] = kK = 0.109965 rad, GK = 0.5.
        double GK = 1.0 / (1.0 + oldPitchC[0] / kK); //pitch angle gain shcedule
        if ((endWarmUp==0)&(simTime>=warmUpTime)){
            // Seeds the integral so GK*kI*Ei equals initialPitch. Pitch control then starts from
            // the warm-up pitch instead of jumping back to the integral built up before. This runs
            // once, guarded by endWarmUp.
            Ei = initialPitch/kI/GK;
            oldIntErr = Ei;
            newIntErr = Ei;
            System.out.println("End of controller warm-up");
            endWarmUp = 1;
        }//end if
        // Anti-windup: Ei is bounded so the integral term alone stays inside th_min..th_max at the
        // current gain schedule.
        Ei=Math.min(Math.max(Ei,th_min/(GK*kI)),th_max/(GK*kI)); //anti-windup
        double PitComP = GK * kP * Ep;
        double PitComI = GK * kI * Ei;
        double PitComT = PitComP + PitComI;
        newIntErr = Ei;
        //max/min shaft torque demand
        newTorque = Math.min(Math.max(newTorque, Qgmin), Qgmax);
        //max/min shaft torque rat demand
        double dTorque = Math.min(Math.max((newTorque - oldTorque) / ElapsedTime, dQgmin), dQgmax);
        // Torque change per update is limited to the rate limits times the interval. For 1.5e4
        // Nm/s over 0.0125 s, that is 187.5 Nm.
        newTorque = oldTorque + dTorque * ElapsedTime;
        //max/min pitch angle
        PitComT = Math.min(Math.max(PitComT, th_min), th_max);
        //max/min pitch rate
        double ddes;
        for (int i = 0; i < nblades; i++) {
            ddes = (PitComT - measPitch[i]) / ElapsedTime;
            dPitch = Math.min(Math.max(ddes, dthmin), dthmax);
            // Pitch per update is limited by dthmax and dthmin. For 8 deg/s over 0.0125 s, that is
            // 0.1 deg.
            newPitchC[i] = oldPitchC[i] + dPitch * ElapsedTime;
            //use old pitch instead of measured blade pitch
            oldPitchC[i] = newPitchC[i];
        }//end for
        //prepare for next params
        oldIntErr = newIntErr;
        oldTorque = newTorque;
        oldOmegaGf = newOmegaGf;
        oldPerr = newPerr;
    }//end normalControl
    
    @Override
    public void finish() {
        if (writeOutputFile == 1) {
            try{
                out.flush();
                out.close();
            }catch (Exception e){//Catch exception if any
                System.err.println("Error: " + e.getMessage());
            }//end try
        }//end if
    }//END FINISH

}//END WINDTURBINE CONTROLLER
