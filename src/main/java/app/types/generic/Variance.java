/*
 * Lists three variance kinds, INVARIANT, IN and OUT, holding no data.
 */
package app.types.generic;

public enum Variance {
    INVARIANT,
    IN,
    OUT
}
