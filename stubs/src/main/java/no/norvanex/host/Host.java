/*
 * Stand-in for the simulation program (the host) that loads a controller plug-in by class name and
 * calls it every time step. It simulates nothing: the measurements come from a text file, and it
 * prints what the controller set after each step.
 */
package no.norvanex.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import no.norvanex.generic.control.Parameters;
import no.norvanex.generic.control.Signal;
import no.norvanex.generic.control.SignalEntity;
import no.norvanex.wind.control.Feedback;
import no.norvanex.wind.control.Measurements;

/**
 * Usage: Host CONTROLLER_CLASS INPUT_FILE. Blank lines and lines starting with # are skipped.
 */
public class Host {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: Host CONTROLLER_CLASS INPUT_FILE");
            System.exit(2);
        }
        Object controller = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        List<String[]> lines = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                lines.add(line.split("\\s+"));
            }
        }
        if (controller instanceof no.norvanex.generic.control.IController) {
            runGeneric((no.norvanex.generic.control.IController) controller, lines);
        } else if (controller instanceof no.norvanex.wind.control.IController) {
            runTurbine((no.norvanex.wind.control.IController) controller, lines);
        } else {
            throw new IllegalArgumentException(args[0] + " is not a controller");
        }
    }

    /*
     * dt, then "int|real|string NAME VALUE" and "output ENTITY COMPONENT SIZE", then steps: a "step"
     * line followed by "ENTITY COMPONENT v1 v2 ..." measured values that stay until given again.
     */
    static void runGeneric(no.norvanex.generic.control.IController controller, List<String[]> lines) {
        double dt = 0;
        MapParameters parameters = new MapParameters();
        MapSignal measurements = new MapSignal();
        MapSignal output = new MapSignal();
        int steps = 0;
        for (String[] w : lines) {
            switch (w[0]) {
                case "dt":
                    dt = Double.parseDouble(w[1]);
                    break;
                case "int":
                    parameters.ints.put(w[1], Integer.parseInt(w[2]));
                    break;
                case "real":
                    parameters.reals.put(w[1], Double.parseDouble(w[2]));
                    break;
                case "string":
                    parameters.strings.put(w[1], w[2]);
                    break;
                case "output":
                    output.entity(w[1]).set(w[2], new double[Integer.parseInt(w[3])]);
                    break;
                case "step":
                    if (steps == 0) {
                        controller.init(dt, parameters);
                    } else {
                        stepGeneric(controller, (steps - 1) * dt, measurements, output);
                    }
                    steps++;
                    break;
                default:
                    measurements.entity(w[0]).set(w[1], values(w, 2));
            }
        }
        if (steps > 0) {
            stepGeneric(controller, (steps - 1) * dt, measurements, output);
        }
        controller.finish();
    }

    private static void stepGeneric(no.norvanex.generic.control.IController controller, double t,
            MapSignal measurements, MapSignal output) {
        controller.step(t, measurements, output);
        StringBuilder line = new StringBuilder(String.format("t = %.4f", t));
        for (Map.Entry<String, MapEntity> entity : output.entities.entrySet()) {
            for (Map.Entry<String, double[]> component : entity.getValue().components.entrySet()) {
                line.append(String.format("  %s.%s = %s", entity.getKey(), component.getKey(),
                        Arrays.toString(component.getValue())));
            }
        }
        System.out.println(line);
    }

    /*
     * dt, nblades and file (the controller's own input file), then steps: a "step" line with an
     * optional count followed by named measured values that stay until given again.
     */
    static void runTurbine(no.norvanex.wind.control.IController controller, List<String[]> lines) {
        double dt = 0;
        int nblades = 0;
        String file = null;
        TurbineMeasurements measurements = null;
        TurbineFeedback feedback = null;
        int pending = 0;
        int steps = 0;
        for (String[] w : lines) {
            switch (w[0]) {
                case "dt":
                    dt = Double.parseDouble(w[1]);
                    break;
                case "nblades":
                    nblades = Integer.parseInt(w[1]);
                    break;
                case "file":
                    file = w[1];
                    break;
                case "step":
                    if (measurements == null) {
                        controller.init(dt, nblades, file);
                        measurements = new TurbineMeasurements(nblades);
                        feedback = new TurbineFeedback(nblades);
                    }
                    steps = stepTurbine(controller, dt, steps, pending, measurements, feedback);
                    pending = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                    break;
                default:
                    measurements.set(w[0], values(w, 1));
            }
        }
        stepTurbine(controller, dt, steps, pending, measurements, feedback);
        controller.finish();
    }

    private static int stepTurbine(no.norvanex.wind.control.IController controller, double dt,
            int steps, int count, TurbineMeasurements measurements, TurbineFeedback feedback) {
        for (int i = 0; i < count; i++) {
            controller.step(measurements, feedback);
            System.out.println(String.format("t = %.4f  torque = %s  pitch = %s  gearShaftOmega = %s"
                    + "  power = %s", steps * dt, feedback.torqueReference,
                    Arrays.toString(feedback.pitchReference), feedback.gearShaftOmega,
                    feedback.generatedPower));
            steps++;
        }
        return steps;
    }

    private static double[] values(String[] words, int from) {
        double[] values = new double[words.length - from];
        for (int i = 0; i < values.length; i++) {
            values[i] = Double.parseDouble(words[from + i]);
        }
        return values;
    }

    /** Parameters held in maps. */
    public static class MapParameters implements Parameters {
        public final Map<String, Integer> ints = new TreeMap<String, Integer>();
        public final Map<String, Double> reals = new TreeMap<String, Double>();
        public final Map<String, String> strings = new TreeMap<String, String>();

        public Set<String> getIntNames() {
            return ints.keySet();
        }

        public Set<String> getRealNames() {
            return reals.keySet();
        }

        public Set<String> getStringNames() {
            return strings.keySet();
        }

        public int getInt(String name) {
            return ints.get(name);
        }

        public double getReal(String name) {
            return reals.get(name);
        }

        public String getString(String name) {
            return strings.get(name);
        }
    }

    /** A signal whose entities are held in a map. */
    public static class MapSignal implements Signal {
        public final Map<String, MapEntity> entities = new TreeMap<String, MapEntity>();

        /** The entity with this id, added if it is not there yet. */
        public MapEntity entity(String id) {
            return entities.computeIfAbsent(id, k -> new MapEntity());
        }

        public Set<String> getAvaliableEntities() {
            return entities.keySet();
        }

        public SignalEntity getEntity(String id) {
            return entities.get(id);
        }
    }

    /** An entity whose components are held in a map; set keeps a copy of the values. */
    public static class MapEntity implements SignalEntity {
        public final Map<String, double[]> components = new TreeMap<String, double[]>();

        public Set<String> getAvailableComponents() {
            return components.keySet();
        }

        public double[] get(String component) {
            return components.get(component);
        }

        public void set(String component, double[] values) {
            components.put(component, values.clone());
        }
    }

    /** Turbine measurements by name; all are zeros until set. */
    public static class TurbineMeasurements implements Measurements {
        private final Map<String, double[]> values = new HashMap<String, double[]>();

        public TurbineMeasurements(int nblades) {
            values.put("omega", new double[1]);
            values.put("pitch", new double[nblades]);
            values.put("position", new double[6]);
            values.put("velocity", new double[6]);
            values.put("acceleration", new double[6]);
            values.put("hubWind", new double[3]);
            values.put("addNode", new double[6]);
        }

        /** Sets the named values: omega, pitch, position, velocity, acceleration, hubWind or addNode. */
        public void set(String name, double... v) {
            if (!values.containsKey(name)) {
                throw new IllegalArgumentException("no measurement named " + name);
            }
            values.put(name, v);
        }

        public double getOmega() {
            return values.get("omega")[0];
        }

        public double getPitchAngle(int blade) {
            return values.get("pitch")[blade];
        }

        public double[] getPosition() {
            return values.get("position");
        }

        public double[] getVelocity() {
            return values.get("velocity");
        }

        public double[] getAcceleration() {
            return values.get("acceleration");
        }

        public double[] getHubWindVelocity() {
            return values.get("hubWind");
        }

        public double[] getAddNodeMeas(int node) {
            return values.get("addNode");
        }
    }

    /** Holds what the turbine controller set. */
    public static class TurbineFeedback implements Feedback {
        public double gearShaftOmega, generatedPower, torqueReference;
        public final double[] pitchReference;

        public TurbineFeedback(int nblades) {
            pitchReference = new double[nblades];
        }

        public void setGearShaftOmega(double omega) {
            gearShaftOmega = omega;
        }

        public void setGeneratedPower(double power) {
            generatedPower = power;
        }

        public void setPitchAngleReference(int blade, double pitch) {
            pitchReference[blade] = pitch;
        }

        public void setTorqueReference(double torque) {
            torqueReference = torque;
        }
    }
}
