/*
 * Stand-in for the simulation program's controller API: only the members the controllers call.
 */
package no.norvanex.generic.control;

/**
 * A generic controller: init once, step every time step, finish at the end.
 */
public interface IController {

    void init(double dt, Parameters parameters);

    void step(double t, Signal measurements, Signal output);

    void finish();
}
