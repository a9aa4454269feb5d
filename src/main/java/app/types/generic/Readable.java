package app.types.generic;

/** A value that can be read. */
public interface Readable<R> { }
