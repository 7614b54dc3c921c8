/*
 * Declares an empty class with no fields or methods.
 */
package com.obroria.jelly.utils;

public class Catalog {
}
