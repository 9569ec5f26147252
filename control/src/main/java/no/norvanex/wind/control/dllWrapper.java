/*
 * Drives an external native controller loaded through JNA. init fills a shared 200-slot float
 * array with setup values. Each step copies measurements and the previous step's outputs into that
 * array, calls the native routine, and passes the pitch, torque and shaft-speed values it returns
 * to the feedback object. finish makes one last call. The array, file name and message buffers
 * persist across calls, so init must run before step, and finish after the last step. Slot 0 marks
 * the call phase: 0 on the first step, 1 after it and -1 at the end.
 */
package no.norvanex.wind.control;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.apache.commons.lang3.StringUtils;

public class dllWrapper implements IController {

    public interface extController extends Library {
        /**
         * The library is loaded when this constant is first used, which is the first step call; if
         * it cannot be found, JNA throws UnsatisfiedLinkError there.
         */
        extController INSTANCE = Native.load(
                "DISCON.dll",
                extController.class);

        void DISCON(float[] avrSWAP,
                    int[] aviFAIL,
                    String accINFILE,
                    String avcOUTNAME,
                    String avcMSG);
    }

    private int nstep;
    private float simTime;
    private float dt;
    /**
     * Scales rotor speed in the speed and power slots and in the generated power sent to feedback.
     */
    private float Ng = 164.0f;
    private float[] measPitch;
    private float oldPitchC[];
    private float newPitchC[];
    private float oldTorque;
    private float oldOmegaGf;
    private float newOmegaGf;
    private float newTorque;
    private float avrSWAP[] = new float[200]; // Array of data sent to and from the controller
    private int aviFAIL[] = new int[1];       // Fail flag returned by the controller
    private int nblades;
    private String accINFILE;
    private String avcOUTNAME;
    private String avcMSG;


    /**
     * Requires nblades of at least 3, because step reads and writes blade indices 0 to 2 directly.
     */
    public void init(double dt, int nblades, String filename) {
        this.nblades = nblades;
        measPitch = new float[this.nblades];
        oldPitchC = new float[this.nblades];
        newPitchC = new float[this.nblades];
        aviFAIL[0] = 1;
        oldTorque = 0;

        accINFILE = filename.trim();
        avcOUTNAME = StringUtils.repeat(" ", 200);
        avcMSG = StringUtils.repeat(" ", 200);
        this.dt = (float) dt;

        for (int i = 0; i < 199; i++)
            this.avrSWAP[i] = 0f;
        this.nstep = 0;
        this.avrSWAP[0] = 0;
        this.avrSWAP[2] = (float) dt;
        this.avrSWAP[9] = 0;
        this.avrSWAP[60] = nblades;
        this.avrSWAP[48] = 100;
        this.avrSWAP[49] = (accINFILE.length() + 1);
        this.avrSWAP[34] = 1;
        this.avrSWAP[50] = 0;
    }

    /**
     * One step's outputs become the next step's inputs through oldTorque and oldPitchC, which are
     * zero on the first step.
     */
    public void step(Measurements measurements, Feedback feedback) {
        nstep++;
        // Time starts at zero, so with dt 0.05 the third step gives 0.1.
        simTime = (nstep - 1) * dt;

        float Omega = (float) measurements.getOmega();

        for (int i = 0; i < nblades; i++)
            measPitch[i] = (float) measurements.getPitchAngle(i);

        measurements.getPosition();
        measurements.getVelocity();
        measurements.getAcceleration();
        measurements.getHubWindVelocity();


        avrSWAP[1] = simTime;
        avrSWAP[3] = measPitch[0];
        avrSWAP[10] = oldPitchC[0];
        avrSWAP[13] = oldTorque * Omega * Ng;
        avrSWAP[14] = oldTorque * Omega * Ng;
        avrSWAP[19] = Omega * Ng;
        avrSWAP[20] = Omega;
        avrSWAP[22] = oldTorque;
        avrSWAP[32] = measPitch[1];
        avrSWAP[33] = measPitch[2];
        avrSWAP[52] = 0f;
        avrSWAP[53] = 0f;
        avrSWAP[36] = 0f;
        avrSWAP[61] = 10f;
        avrSWAP[62] = 79f;
        avrSWAP[63] = 20f;
        // Additional node data
        avrSWAP[119] = (float) measurements.getAddNodeMeas(0)[0];
        avrSWAP[120] = (float) measurements.getAddNodeMeas(0)[1];
        avrSWAP[121] = (float) measurements.getAddNodeMeas(0)[2];
        avrSWAP[122] = (float) measurements.getAddNodeMeas(0)[3];
        avrSWAP[123] = (float) measurements.getAddNodeMeas(0)[4];
        avrSWAP[124] = (float) measurements.getAddNodeMeas(0)[5];

        // Cleared before each call so that a negative value can only come from this call and not
        // from the 1 set in init.
        aviFAIL[0] = 0;
        extController.INSTANCE.DISCON(avrSWAP, aviFAIL, accINFILE, avcOUTNAME, avcMSG);
        // A negative flag means the call failed, so its outputs are not applied.
        if (aviFAIL[0] < 0)
            throw new IllegalStateException("DISCON failed at t = " + simTime + " with flag " + aviFAIL[0]);

        newOmegaGf = avrSWAP[84];
        feedback.setGearShaftOmega(newOmegaGf);
        newTorque = avrSWAP[46];
        // Uses the new torque with the measured speed, so Omega 1.2 and torque 40000 give 1.2 ×
        // 164 × 40000 / 1000 = 7872.
        float genPow = Omega * Ng * newTorque / 1000f;
        feedback.setGeneratedPower(genPow);
        newPitchC[0] = avrSWAP[41];
        newPitchC[1] = avrSWAP[42];
        newPitchC[2] = avrSWAP[43];

        // Moves every later call from the first-call phase to the running phase.
        this.avrSWAP[0] = 1;
        for (int i = 0; i < nblades; i++) {
            feedback.setPitchAngleReference(i, newPitchC[i]);
        }
        feedback.setTorqueReference(newTorque / 1000.);
        oldTorque = newTorque;
        oldPitchC = newPitchC;
        oldOmegaGf = newOmegaGf;
    }

    public void finish() {
        // Marks this as the last call; its fail flag is not checked.
        avrSWAP[0] = -1;
        // Final call to the controller
        extController.INSTANCE.DISCON(avrSWAP, aviFAIL, accINFILE, avcOUTNAME, avcMSG);

    }
}
