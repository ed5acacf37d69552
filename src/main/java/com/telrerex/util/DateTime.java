/*
 * An empty public class: it declares no fields, constructors or methods.
 */
package com.telrerex.util;

public class DateTime {
}
