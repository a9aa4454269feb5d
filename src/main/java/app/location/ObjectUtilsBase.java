/*
 * Empty package-private base class that ObjectUtils extends.
 */
package app.location;

class ObjectUtilsBase {
}
