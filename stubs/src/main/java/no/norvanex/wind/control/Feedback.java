/*
 * Stand-in for the simulation program's controller API: only the members the controllers call.
 */
package no.norvanex.wind.control;

/**
 * What the turbine controller hands back each step.
 */
public interface Feedback {

    void setGearShaftOmega(double omega);

    void setGeneratedPower(double power);

    void setPitchAngleReference(int blade, double pitch);

    void setTorqueReference(double torque);
}
