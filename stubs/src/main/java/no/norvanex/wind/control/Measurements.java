/*
 * Stand-in for the simulation program's controller API: only the members the controllers call.
 */
package no.norvanex.wind.control;

/**
 * What the turbine controller is handed each step.
 */
public interface Measurements {

    double getOmega();

    double getPitchAngle(int blade);

    /** Six values. */
    double[] getPosition();

    /** Six values. */
    double[] getVelocity();

    /** Six values. */
    double[] getAcceleration();

    double[] getHubWindVelocity();

    /** Six values. */
    double[] getAddNodeMeas(int node);
}
