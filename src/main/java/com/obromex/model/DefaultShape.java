/*
 * Concrete Shape with no members of its own; its implicit constructor leaves the label null.
 */
package com.obromex.model;

public class DefaultShape extends Shape {

}
