/*
 * Base for the params types: each builder starts with its own empty CustomSet, and the built
 * object keeps that same set.
 */
package de.norlalin.htd.android.lib.analytics.params;

import de.norlalin.htd.android.lib.structure.CustomSet;

import java.util.Set;

public abstract class ParamsBase {
    protected Set<Param> params;

    ParamsBase(Set<Param> params) {
        this.params = params;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<Param> getParams() {
        return params;
    }

    public static abstract class ParamsBuilder {
        protected Set<Param> params = new CustomSet<>();
    }
}
