package app.persistence;

import java.io.Serializable;

import state.StateBundle;

/**
 * Object whose state can be restored from a {@link StateBundle}.
 */
public interface Persistable extends Serializable {

    /**
     * Restores this object's state in place from bundle. Implementers must also be Serializable.
     */
    void restoreFrom(StateBundle bundle);

    /**
     * Creates a copy of this persistable.
     *
     * @return a copy of the persistable
     */
    Persistable copy();
}
