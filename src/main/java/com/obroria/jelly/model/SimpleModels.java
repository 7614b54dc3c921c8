/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.obroria.jelly.model;

public class SimpleModels {
}
