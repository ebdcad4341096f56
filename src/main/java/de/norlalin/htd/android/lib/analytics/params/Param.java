/*
 * Key/value pair whose equality and hash depend on its key alone.
 */
package de.norlalin.htd.android.lib.analytics.params;

class Param<Value> {
    private final String key;
    private final Value value;

    Param(String key, Value value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Value getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Param<?> param = (Param<?>) o;

        // Equality ignores the value, so ("origin", "A") equals ("origin", "B"), and a Set relying
        // on equals and hashCode keeps at most one param per key. A null key equals only another
        // null key.
        return getKey() != null ? getKey().equals(param.getKey()) : param.getKey() == null;

    }

    @Override
    public int hashCode() {
        // Matches equals: the hash comes from the key only, and is 0 for a null key.
        return getKey() != null ? getKey().hashCode() : 0;
    }
}
