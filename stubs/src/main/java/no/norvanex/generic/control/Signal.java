/*
 * Stand-in for the simulation program's controller API: only the members the controllers call.
 */
package no.norvanex.generic.control;

import java.util.Set;

/**
 * A set of entities, each with named components.
 */
public interface Signal {

    Set<String> getAvaliableEntities();

    SignalEntity getEntity(String id);
}
