/*
 * Single-method contract that turns a value of type T into a String.
 */
package com.elbevex.valmelio.experiments;

public interface Formatter<T> {
    String format(T data);
}
