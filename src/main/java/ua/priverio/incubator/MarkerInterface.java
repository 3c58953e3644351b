/*
 * Declares an empty interface that adds no methods to its implementers.
 */
package ua.priverio.incubator;

public interface MarkerInterface
{
}
