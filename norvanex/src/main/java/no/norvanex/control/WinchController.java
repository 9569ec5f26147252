/*
 * Drives the run speed of every winch in the output signal with a clamped PID law, so that the
 * vertical position of a fixed point on one body tracks a set height. init must run first, because
 * it reads the gains, limits, body id and point, and may open a log file. step is then called once
 * per time step: it computes the error from the body's measured transform and position, updates
 * the filtered integral and the derivative, and writes one speed to each entity that has a
 * runSpeed component. finish closes the log file if one was opened.
 */
package no.norvanex.control;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import no.norvanex.generic.control.IController;
import no.norvanex.generic.control.Parameters;
import no.norvanex.generic.control.Signal;
import no.norvanex.generic.control.SignalEntity;

/**
 * PID-controller setting the run speed of all winches so that the height of a
 * point on a body follows a set value.
 */
public class WinchController implements IController {

    // Variables
    private double z_set, err, prev_err, d_err, eInt, Kp, Ki, Kd, u, u_max, dt;
    /**
     * One-element buffer holding u; the same array is passed to every winch in step.
     */
    private double[] runSpeed_arr = new double[1];
    private boolean logValues = false;
    private PrintStream stream;
    private int logInterval = 1;
    private int stepsSinceLog = 0;
    private double z;
    /**
     * Holds integral action off until the error first changes sign; init does not reset it.
     */
    private boolean hasCrossedZero = false;
    private double x0, y0, z0;
    private String bodyId;
    /**
     * The space flag reserves a sign column, so positive and negative values line up in the log.
     */
    String format = "  % 1.4e";

    @Override
    public void init(double dt, Parameters parameters) {

        this.dt = dt;

        // Optionally change logging interval from default of 1
        if (parameters.getIntNames().contains("logInterval")) {
            // This is read before the filename check, because a logInterval of zero or less turns
            // file logging off.
            this.logInterval = parameters.getInt("logInterval");
        }

        // Attempts to Echo to file
        if (parameters.getStringNames().contains("filename") && this.logInterval > 0) {
            logValues = true;
            String filename = parameters.getString("filename");
            try {
                FileOutputStream fos = new FileOutputStream(filename);
                stream = new PrintStream(fos);
                System.out.println("Echoing to file: " + filename);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // If the file cannot be opened, the controller keeps running without logging.
                logValues = false;
            }
        }

        // Parameters
        this.z_set = parameters.getReal("zSet");
        this.Kp = parameters.getReal("Kp");
        this.Ki = parameters.getReal("Ki");
        this.Kd = parameters.getReal("Kd");
        this.u_max = parameters.getReal("uMax");
        this.x0 = parameters.getReal("x0");
        this.y0 = parameters.getReal("y0");
        this.z0 = parameters.getReal("z0");
        this.bodyId = parameters.getString("bodyID");

        // Intermediate values
        this.err = 0;
        this.d_err = 0;
        this.eInt = 0;
        this.prev_err = 0;
        this.u = 0;
        this.z = 0;

        if (logValues) {
            writeParameters(parameters);
        }
    }

    @Override
    public void step(double t, Signal measurements, Signal output) {

        if (logValues) {
            // stepsSinceLog starts at 0, so with logInterval 3 the first write happens on the
            // fourth call and then on every third call after that. The output signal is logged
            // before this step sets runSpeed.
            if (stepsSinceLog >= logInterval) {
                writeSignal(measurements);
                writeSignal(output);
                stepsSinceLog = 0;
            }
            stepsSinceLog++;
        }

        // At t == 0 only the reference error is stored and no speed is written, so the first
        // derivative uses a real previous error rather than 0.
        if (t == 0) {
            this.prev_err = getErr(measurements);
            return;
        }

        this.err = getErr(measurements);

        // Calculate time integral of error using trapezoid rule
        this.eInt += (this.prev_err + this.err) * this.dt / 2;
        this.d_err = (this.err - this.prev_err) / this.dt;

        // Until the first sign change, the integral is cleared on every step, including the step
        // where the crossing happens. Accumulation starts on the following step.
        if (!this.hasCrossedZero) {
            this.eInt = 0;
        }

        this.u = this.Kp * this.err + this.Kd * this.d_err + this.Ki * this.eInt;

        // Limit output
        if (this.u > this.u_max) {
            this.u = this.u_max;
        } else if (this.u < -this.u_max) {
            this.u = -this.u_max;
        }

        runSpeed_arr[0] = this.u;

        // Set the output
        Set<String> winches = output.getAvaliableEntities();
        for (String id : winches) {
            SignalEntity winch = output.getEntity(id);
            // Only entities with a runSpeed component are set
            if (winch.getAvailableComponents().contains("runSpeed")) {
                winch.set("runSpeed", this.runSpeed_arr);
            }
        }

        // Integral action is enabled once the error has changed sign
        if ((this.err * this.prev_err) < 0 && !this.hasCrossedZero) {
            this.hasCrossedZero = true;
        }

        this.prev_err = this.err;
    }

    @Override
    public void finish() {
        if (logValues) {
            stream.close();
        }
    }

    /*
     * Print all control parameters in a readable way
     */
    private void writeParameters(Parameters par) {
        stream.println("===== init() from external jar-file =====");
        stream.format("dt = " + format + "\n", dt);
                
        stream.println();
        stream.println("--- Integer parameters ---");
        List<String> ints = new ArrayList<String>(par.getIntNames());
        Collections.sort(ints);
        for (String name : ints) {
            stream.println(name + ": " + par.getInt(name));
        }

        stream.println();
        stream.println("--- Real number parameters ---");
        List<String> reals = new ArrayList<String>(par.getRealNames());
        Collections.sort(reals);
        for (String name : reals) {
            stream.format("%s: " + format + "\n", name, par.getReal(name));
        }


        stream.println();
        stream.println("--- String parameters ---");
        List<String> strings = new ArrayList<String>(par.getStringNames());
        Collections.sort(strings);
        for (String name : strings) {
            stream.println(name + ": " + par.getString(name));
        }

        stream.println();
    }

    /*
     * Print the contents of the signal in a readable way
     */
    private void writeSignal(Signal signal) {
        List<String> entities = new ArrayList<String>(signal.getAvaliableEntities());
        Collections.sort(entities);
        for (String en : entities) {
            SignalEntity entity = signal.getEntity(en);
            stream.println("--Entity: " + en);
            List<String> components = new ArrayList<String>(entity.getAvailableComponents());
            Collections.sort(components);
            for (String comp : components) {
                double[] vals = entity.get(comp);
                stream.println(" -Component: " + comp);
                for (int i = 0; i < vals.length; i++) {
                    // Starts a new line after every three values, so a 9-element T prints as three
                    // rows of three.
                    if (i > 0 && i % 3 == 0) {
                        stream.print("\n");
                    }
                    stream.format(format, vals[i]);
                }
                stream.println();
            }
            stream.println();
        }
    }

    /**
     * Stores z as a side effect; step relies on this being called before the error is compared
     * with prev_err.
     */
    private double getErr(Signal state) {
        // Transformation matrix of the body
        double[] transform = state.getEntity(bodyId).get("T");

        // Position of the body
        double[] position = state.getEntity(bodyId).get("position");

        // Vertical coordinate of the point (x0, y0, z0) given in body coordinates
        this.z = position[2] + transform[2] * x0 + transform[5] * y0 + transform[8] * z0;

        // A positive error means the point is above zSet.
        return this.z - this.z_set;

    }
}
