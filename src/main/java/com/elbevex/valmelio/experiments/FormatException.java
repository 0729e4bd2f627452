/*
 * Unchecked exception whose constructors pass an optional message and cause straight to
 * RuntimeException, so throwers need no throws clause.
 */
package com.elbevex.valmelio.experiments;

public class FormatException extends RuntimeException {

    /**
     * Fixed serialization version for this Serializable exception type.
     */
    private static final long serialVersionUID = -5365630128856068164L;

    public FormatException() {
        super();
    }

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }

    public FormatException(Throwable cause) {
        super(cause);
    }
}
