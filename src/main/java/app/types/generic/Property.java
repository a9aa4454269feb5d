/*
 * Joins Readable and FunctionType over a single result type R.
 */
package app.types.generic;

public interface Property<R> extends Readable<R>, functions.FunctionType<R> { }
