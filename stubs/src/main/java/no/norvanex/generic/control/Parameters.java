/*
 * Stand-in for the simulation program's controller API: only the members the controllers call.
 */
package no.norvanex.generic.control;

import java.util.Set;

/**
 * Named controller parameters of three kinds: integers, reals and strings.
 */
public interface Parameters {

    Set<String> getIntNames();

    Set<String> getRealNames();

    Set<String> getStringNames();

    int getInt(String name);

    double getReal(String name);

    String getString(String name);
}
