package de.norlalin.htd.android.lib.structure;

import java.util.LinkedHashSet;

/**
 * A set that keeps its elements in the order they were added.
 */
public class CustomSet<E> extends LinkedHashSet<E> {
}
