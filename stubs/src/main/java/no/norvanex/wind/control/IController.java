/*
 * Stand-in for the simulation program's controller API: only the members the controllers call.
 */
package no.norvanex.wind.control;

/**
 * A turbine controller: init once with its input file, step every time step, finish at the end.
 */
public interface IController {

    void init(double dt, int nblades, String filename);

    void step(Measurements measurements, Feedback feedback);

    void finish();
}
