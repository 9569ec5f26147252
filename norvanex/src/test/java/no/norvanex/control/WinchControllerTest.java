/*
 * Tests WinchController through the host's map-backed parameters and signals. A point 0.5 above
 * the body origin is held at height zSet by a PID on the height error, written as runSpeed on
 * winch1 and winch2, while fender gains none. The helpers keep the call order: init once, then
 * step with t = 0, DT, 2 DT and so on, then finish. The cases pin the silent first step, the uMax
 * clamp, when the integral starts, and the log file's layout.
 */
package no.norvanex.control;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.norvanex.host.Host.MapParameters;
import no.norvanex.host.Host.MapSignal;

public class WinchControllerTest {

    /**
     * Also the spacing of the t values passed to step.
     */
    private static final double DT = 0.1;

    private final WinchController controller = new WinchController();
    private final MapParameters parameters = new MapParameters();
    private final MapSignal measurements = new MapSignal();
    private final MapSignal output = new MapSignal();
    /**
     * Counts calls so that each step gets t = steps * DT, starting at 0; JUnit makes a new
     * instance per test, so it restarts at 0 in each test.
     */
    private int steps = 0;

    @TempDir
    Path dir;

    /** zSet 10; the point is 0.5 above the body origin. */
    private void init(double kp, double ki, double kd, double uMax) {
        parameters.reals.put("zSet", 10.0);
        parameters.reals.put("Kp", kp);
        parameters.reals.put("Ki", ki);
        parameters.reals.put("Kd", kd);
        parameters.reals.put("uMax", uMax);
        parameters.reals.put("x0", 0.0);
        parameters.reals.put("y0", 0.0);
        parameters.reals.put("z0", 0.5);
        parameters.strings.put("bodyID", "body");
        // The preset 9.0 shows whether a step wrote a run speed; the fender's force must come
        // through untouched.
        output.entity("winch1").set("runSpeed", new double[] {9.0});
        output.entity("winch2").set("runSpeed", new double[] {9.0});
        output.entity("fender").set("force", new double[] {1.0, 2.0, 3.0});
        // Identity orientation, so the point's offset (0, 0, 0.5) adds straight onto the body
        // position.
        measurements.entity("body").set("T", new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1});
        controller.init(DT, parameters);
    }

    /** One step with the point at height z; returns the run speed of winch1. */
    private double step(double z) {
        // Subtracting the 0.5 offset puts the point itself at height z.
        measurements.entity("body").set("position", new double[] {0.0, 0.0, z - 0.5});
        controller.step(steps++ * DT, measurements, output);
        return output.entity("winch1").get("runSpeed")[0];
    }

    @Test
    public void setsPidRunSpeedOnEveryWinchAfterTheFirstStep() {
        init(0.5, 0.0, 0.05, 10.0);
        // The first step only takes the error, 2.0 here, and leaves the preset 9.0 in place.
        assertEquals(9.0, step(12.0), 1e-12);
        // err 1.7, d_err (1.7 - 2.0) / 0.1 = -3
        assertEquals(0.5 * 1.7 + 0.05 * -3.0, step(11.7), 1e-9);
        assertEquals(0.5 * 1.7 + 0.05 * -3.0, output.entity("winch2").get("runSpeed")[0], 1e-9);
        assertArrayEquals(new double[] {1.0, 2.0, 3.0}, output.entity("fender").get("force"));
        assertFalse(output.entity("fender").getAvailableComponents().contains("runSpeed"));
    }

    @Test
    public void runSpeedIsLimitedToUMaxBothWays() {
        init(1.0, 0.0, 0.0, 0.3);
        step(15.0);
        assertEquals(0.3, step(15.0), 1e-12);
        assertEquals(-0.3, step(5.0), 1e-12);
    }

    @Test
    public void integralStartsOnlyAfterTheErrorChangesSign() {
        // Only Ki is nonzero, so the run speed is the integral alone.
        init(0.0, 1.0, 0.0, 10.0);
        step(12.0);
        // Errors 2 and 1 share a sign, so nothing is integrated yet.
        assertEquals(0.0, step(11.0), 1e-12);
        // The step that crosses zSet still has no integral.
        assertEquals(0.0, step(9.0), 1e-12);
        // Trapezoid over the last step: (-1 + -2) * 0.1 / 2
        assertEquals(-0.15, step(8.0), 1e-9);
        // Never reset after that
        assertEquals(-0.15 + (-2.0 + 1.0) * 0.1 / 2, step(11.0), 1e-9);
    }

    @Test
    public void logEchoesParametersThenSignalsEveryLogInterval() throws IOException {
        Path log = dir.resolve("winch.log");
        parameters.strings.put("filename", log.toString());
        parameters.ints.put("logInterval", 2);
        init(0.5, 0.0, 0.0, 10.0);
        step(12.0);
        // An error of 1.0 times Kp 0.5 gives 0.5, the value the step-3 log must show for winch1.
        double second = step(11.0);
        step(10.5);
        step(10.2);
        step(10.1);
        controller.finish();

        String text = Files.readString(log);
        // Values are written in four-digit exponent form, dt included.
        assertTrue(text.startsWith("===== init() from external jar-file =====\ndt =    1.0000e-01\n"));
        assertTrue(text.contains("--- Integer parameters ---\nlogInterval: 2\n"));
        assertTrue(text.contains("Kp:    5.0000e-01\n"));
        assertTrue(text.contains("bodyID: body\nfilename: " + log + "\n"));
        // Logged at steps 3 and 5, before the output is set
        assertEquals(2, text.split("--Entity: body").length - 1);
        // At step 3 the point is at 10.5, so the logged body position is 10.5 - 0.5 = 10.0.
        assertTrue(text.contains(" -Component: position\n   0.0000e+00   0.0000e+00   1.0000e+01\n"));
        // Rows of the identity T.
        assertTrue(text.contains("   1.0000e+00   0.0000e+00   0.0000e+00\n   0.0000e+00   1.0000e+00"));
        // The step-3 log shows winch1 still holding step 2's run speed, because the log is written
        // before the output is updated.
        assertTrue(text.contains("--Entity: winch1\n -Component: runSpeed\n   "
                + String.format("%1.4e", second) + "\n"));
    }

    @Test
    public void unopenableLogFileLeavesLoggingOff() {
        // The parent folder does not exist, so the file cannot be opened.
        parameters.strings.put("filename", dir.resolve("missing").resolve("winch.log").toString());
        init(0.5, 0.0, 0.0, 10.0);
        step(12.0);
        step(11.0);
        step(10.5);
        controller.finish();
        // Control still runs: 0.5 * (10.5 - 10) = 0.25 after the third step.
        assertEquals(0.25, output.entity("winch1").get("runSpeed")[0], 1e-9);
        // Nothing is created for the missing folder.
        assertFalse(Files.exists(dir.resolve("missing")));
    }
}
