/*
 * Drives dllWrapper through init, two steps and finish, and checks both what it hands the library
 * and what it hands back. The private avrSWAP array is read by reflection once, right after init,
 * and then watched across steps, so the checks rely on the wrapper reusing that one array. A
 * second test makes the library fail mid-run and expects step to throw IllegalStateException while
 * the earlier feedback stays in place.
 */
package no.norvanex.wind.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

import no.norvanex.host.Host.TurbineFeedback;
import no.norvanex.host.Host.TurbineMeasurements;

/**
 * Runs dllWrapper against the stand-in DISCON library in stubs/, whose torque demand is
 * 0.1 * (generator speed)^2, whose pitch demands are the measured pitches, and which fails on
 * a negative generator speed.
 */
public class dllWrapperTest {

    @Test
    public void handsBackTheLibraryDemandsEachStep() throws ReflectiveOperationException {
        dllWrapper controller = new dllWrapper();
        TurbineMeasurements measurements = new TurbineMeasurements(3);
        TurbineFeedback feedback = new TurbineFeedback(3);
        controller.init(0.05, 3, " control.in ");
        // Fetched once after init; each later step must write into this same array for swap to see
        // its values.
        Field sent = dllWrapper.class.getDeclaredField("avrSWAP");
        sent.setAccessible(true);
        float[] swap = (float[]) sent.get(controller);
        // Each row is rotor speed, then the three blade pitches.
        double[][] steps = {{1.0, 0.01, 0.02, 0.03}, {1.2, 0.05, 0.06, 0.07}};
        double torque = 0.0;
        for (double[] s : steps) {
            measurements.set("omega", s[0]);
            measurements.set("pitch", s[1], s[2], s[3]);
            controller.step(measurements, feedback);
            // Generator speed is rotor speed times 164, so 1.0 gives 164 and 1.2 gives 196.8, as
            // the gearShaftOmega check also requires.
            double speed = s[0] * 164;
            // The power sent is the last torque demand times the generator speed
            double power = torque * speed;
            // On the first step torque is 0, so power and the tolerance are both 0 and the slot
            // must be exactly zero; on the second it holds 2689.6 * 196.8, about 529313.
            assertEquals(power, swap[13], 1e-3 * power);
            assertEquals(power, swap[14], 1e-3 * power);
            // 0.1 * 164^2 = 2689.6 after the first step, which the next pass uses as the previous
            // demand.
            torque = 0.1 * speed * speed;
            // Torque comes back in thousands: 2.6896 after the first step.
            assertEquals(torque / 1000, feedback.torqueReference, 1e-3 * torque / 1000);
            // Unlike the swap slots, the reported power uses this step's torque demand.
            assertEquals(speed * torque / 1000, feedback.generatedPower, 1e-3 * speed * torque / 1000);
            assertEquals(speed, feedback.gearShaftOmega, 1e-3);
            assertArrayEquals(new double[] {s[1], s[2], s[3]}, feedback.pitchReference, 1e-6);
        }
        controller.finish();
    }

    @Test
    public void failedCallAppliesNoDemands() {
        dllWrapper controller = new dllWrapper();
        TurbineMeasurements measurements = new TurbineMeasurements(3);
        TurbineFeedback feedback = new TurbineFeedback(3);
        controller.init(0.05, 3, "control.in");
        measurements.set("omega", 1.0);
        controller.step(measurements, feedback);
        // Torque from the good step, 0.1 * 164^2 / 1000 = 2.6896, which the failing step must
        // leave untouched.
        double torque = feedback.torqueReference;
        measurements.set("omega", -1.0);
        assertThrows(IllegalStateException.class, () -> controller.step(measurements, feedback));
        assertEquals(torque, feedback.torqueReference);
    }
}
