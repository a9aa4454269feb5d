package app.types.generic;

/** A value that can be set. */
public interface Settable<V> { }
