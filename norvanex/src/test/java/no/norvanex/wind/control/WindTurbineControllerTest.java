/*
 * Tests WindTurbineController by writing its 32-value input file, calling init with dt 0.1 and
 * three blades, and stepping it with a rotor speed and one pitch for all blades. The file is read
 * value by value, with the lines starting with ' skipped, so each test edits values before init to
 * switch a feature on or change a limit. The checks cover generator torque by speed region in both
 * torque modes, pitch control with its rate and range limits, the warm-up ramp and fixed pitch,
 * the rows written to ControlOutput.txt, and the exception a bad number raises.
 */
package no.norvanex.wind.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.norvanex.host.Host.TurbineFeedback;
import no.norvanex.host.Host.TurbineMeasurements;

public class WindTurbineControllerTest {

    private static final double DEG = Math.PI / 180.0;

    /*
     * Values 1 to 32. The corner frequency is so high that the filter passes omega * Ng straight
     * through, and dt is the control time step, so control runs every step after the first.
     * Region limits: cut-in 70, Rgn2Sp 90, SySp 108, TrGnSp about 114.7, rated 118.8 rad/s.
     */
    private final String[] values = {"TORQUE", "1000", "0.1", "0.01", "0.02", "70", "2.0", "90",
        "10", "1.0", "5e6", "40000", "100", "120", "50000", "0", "1e9", "-1e9", "90", "0", "100",
        "-100", "0.1", "0", "0", "0", "0", "0", "0", "0.1", "0", "0"};

    private final WindTurbineController controller = new WindTurbineController();
    private final TurbineMeasurements measurements = new TurbineMeasurements(3);
    private final TurbineFeedback feedback = new TurbineFeedback(3);

    @TempDir
    Path dir;

    /** Writes the parameter file with a comment before every value and one inside the list. */
    private void init() throws IOException {
        List<String> lines = new ArrayList<String>();
        // A header comment line, then a comment line before each value, all of which the reader
        // must skip.
        lines.add("' controller parameters");
        for (int i = 0; i < values.length; i++) {
            lines.add("' value " + (i + 1));
            lines.add(values[i]);
        }
        Path file = dir.resolve("control.in");
        Files.write(file, lines);
        // dt 0.1 matches value 3, so control runs on every step after the first.
        controller.init(0.1, 3, file.toString());
    }

    /** One step with the same measured pitch on every blade. */
    private void step(double omega, double pitch) {
        measurements.set("omega", omega);
        measurements.set("pitch", pitch, pitch, pitch);
        controller.step(measurements, feedback);
    }

    @Test
    public void setsTorqueAndPitchReferencesEachStep() throws IOException {
        init();
        step(1.0, 0.0);
        // The first step sets no torque or pitch.
        assertEquals(0.0, feedback.torqueReference);
        assertArrayEquals(new double[3], feedback.pitchReference);
        // Region 2: 2.0 * 100^2 Nm, reported times Ng / 1000
        step(1.0, 0.0);
        // Generator speed is 1.0 * 100 = 100 rad/s, giving 2.0 * 100^2 = 20000 Nm, reported as
        // 20000 * 100 / 1000 = 2000.
        assertEquals(2000.0, feedback.torqueReference, 1e-6);
        assertArrayEquals(new double[3], feedback.pitchReference);
        // Region 3 with constant torque; speed and power are from the previous update
        step(1.3, 0.0);
        assertEquals(100.0, feedback.gearShaftOmega, 1e-6);
        assertEquals(1.3 * 2000.0, feedback.generatedPower, 1e-6);
        // Constant region-3 torque of 40000 Nm, reported as 4000.
        assertEquals(4000.0, feedback.torqueReference, 1e-6);
        // Speed error 130 - 120 = 10 gives 0.02 * 10 plus 0.01 times the integrated 10 * 0.1,
        // which is 0.21 rad; the rate limit of 100 deg/s over 0.1 s allows about 0.175 rad, so the
        // limit sets the pitch.
        double pitch = Math.min(0.02 * 10 + 0.01 * 1.0, 100 * DEG * 0.1);
        assertArrayEquals(new double[] {pitch, pitch, pitch}, feedback.pitchReference, 1e-9);
        controller.finish();
    }

    @Test
    public void torqueFollowsTheRegionOfTheFilteredSpeed() throws IOException {
        // POWER mode holds region 3 at constant power, so the torque falls as speed rises.
        values[0] = "POWER";
        init();
        step(0.6, 0.0);
        double[] omegas = {0.6, 0.8, 1.0, 1.16, 1.3};
        double slope25 = 5e6 / 118.8 / (118.8 - 108.0);
        // Generator speeds 60, 80, 100, 116 and 130: 60 is below cut-in 70, giving 0; 80 lies on
        // the line from 0 at 70 to 2.0 * 90^2 at 90, giving 8100; 100 gives 20000; 116 is past
        // TrGnSp, so it uses the region 2.5 slope times 116 - 108; 130 gives 5e6 / 130 Nm.
        double[] torques = {0.0, 2.0 * 90 * 90 / 20 * 10, 2.0 * 100 * 100, slope25 * 8.0, 5e6 / 130};
        for (int i = 0; i < omegas.length; i++) {
            step(omegas[i], 0.0);
            assertEquals(torques[i] / 1e3 * 100, feedback.torqueReference, 1e-6, "omega " + omegas[i]);
        }
        // The pitch commanded above rated speed is over VS_Rgn3MP, which keeps region 3 below it.
        step(1.0, feedback.pitchReference[0]);
        // Rotor speed 1.0 is 100 rad/s, yet with that pitch the torque is rated power over speed,
        // 5e6 / 100 Nm, reported as 5000.
        assertEquals(5e6 / 100 / 1e3 * 100, feedback.torqueReference, 1e-6);
    }

    @Test
    public void torqueAndPitchKeepTheirRateAndRangeLimits() throws IOException {
        // Torque limit 30000 Nm, torque rate 15000 Nm/s, pitch maximum 5 deg and pitch rate 8
        // deg/s; each test has its own instance, so these edits stay in this test.
        values[14] = "30000";
        values[16] = "15000";
        values[18] = "5";
        values[20] = "8";
        init();
        step(1.0, 0.0);
        step(1.0, 0.0);
        // Region 2 asks for 20000 Nm, but the rate limit allows only 15000 * 0.1 = 1500 Nm,
        // reported as 150.
        assertEquals(1500.0 / 1e3 * 100, feedback.torqueReference, 1e-6);
        // 8 deg/s over 0.1 s per update
        step(1.3, 0.0);
        assertEquals(0.8 * DEG, feedback.pitchReference[0], 1e-9);
        // The commanded pitch is fed back as measured, and there are enough updates for both
        // rate-limited values to reach their caps.
        for (int i = 0; i < 30; i++) {
            step(1.3, feedback.pitchReference[0]);
        }
        assertEquals(30000.0 / 1e3 * 100, feedback.torqueReference, 1e-6);
        assertEquals(5 * DEG, feedback.pitchReference[0], 1e-9);
    }

    @Test
    public void warmUpRampsToInitialPitchThenPitchControlStartsThere() throws IOException {
        // Initial pitch of 4 deg; value 25 sets the warm-up length.
        values[23] = "4";
        values[24] = "1.0";
        init();
        // The ramp climbs 0.8 deg per step from 0 and holds 4 deg from the sixth step on.
        double[] expected = {0, 0.8, 1.6, 2.4, 3.2, 4, 4, 4, 4, 4, 4, 4};
        double pitch = 0.0;
        for (int i = 0; i < expected.length; i++) {
            // Rated speed, so the proportional term is zero
            step(1.2, pitch);
            assertEquals(expected[i] * DEG, feedback.pitchReference[2], 1e-9, "step " + i);
            // The next measured pitch is the last command, so pitch control carries on from there.
            pitch = feedback.pitchReference[0];
        }
    }

    @Test
    public void fixedPitchAppliesAfterWarmUp() throws IOException {
        values[23] = "4";
        // A shorter warm-up, so 4 deg is reached on the second step; values 31 and 32 turn on a
        // fixed pitch of 3 deg.
        values[24] = "0.2";
        values[30] = "1";
        values[31] = "3";
        init();
        step(1.3, 0.0);
        step(1.3, 0.0);
        assertEquals(4 * DEG, feedback.pitchReference[1], 1e-9);
        step(1.3, 4 * DEG);
        // Once warm-up is over, every blade gets the fixed 3 deg despite the speed error.
        assertArrayEquals(new double[] {3 * DEG, 3 * DEG, 3 * DEG}, feedback.pitchReference, 1e-9);
    }

    @Test
    public void writesControlOutputRowsEveryDTwrite() throws IOException {
        // Values 26, 27 and 29 switch on the output file, and value 30 sets its interval to 0.15
        // s.
        values[25] = "1";
        values[26] = "1";
        values[28] = "1";
        values[29] = "0.15";
        // This is a relative path, so the file lands in the working directory; the finally block
        // deletes it even when a check fails.
        Path output = Paths.get("ControlOutput.txt");
        try {
            init();
            // The rows hold position, then acceleration; the velocity of 7 never appears.
            measurements.set("position", 1, 2, 3, 4, 5, 6);
            measurements.set("velocity", 7, 7, 7, 7, 7, 7);
            measurements.set("acceleration", 0.1, 0.2, 0.3, 0.4, 0.5, 0.6);
            for (int i = 0; i < 6; i++) {
                step(1.0, 0.0);
            }
            controller.finish();
            String row = " 1.0 2.0 3.0 4.0 5.0 6.0 0.1 0.2 0.3 0.4 0.5 0.6";
            // Six steps give two rows, stamped 0.2 and 0.4.
            assertEquals(List.of("0.2" + row, "0.4" + row), Files.readAllLines(output));
        } finally {
            Files.deleteIfExists(output);
        }
    }

    @Test
    public void malformedNumberEndsInit() {
        // init lets the NumberFormatException from this value propagate.
        values[4] = "0.0x2";
        assertThrows(NumberFormatException.class, this::init);
    }
}
