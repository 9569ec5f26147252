/*
 * Stand-in for the simulation program's controller API: only the members the controllers call.
 */
package no.norvanex.generic.control;

import java.util.Set;

/**
 * One entity of a signal: named components, each an array of values.
 */
public interface SignalEntity {

    Set<String> getAvailableComponents();

    double[] get(String component);

    void set(String component, double[] values);
}
