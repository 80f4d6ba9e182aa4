/*
 * Empty abstract base class with no fields or methods for subclasses to inherit.
 */
package net.gartania.engine.common;

public abstract class A_Director {

}
