/*
 * Formatter fixed to String input that adds no methods of its own.
 */
package com.elbevex.valmelio.experiments;

public interface JsonFormatter extends Formatter<String> {
}
