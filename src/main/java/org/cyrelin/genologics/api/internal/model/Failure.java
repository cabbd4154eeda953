/*
 * Holds the text of the message element inside a reply's failure.
 */
package org.cyrelin.genologics.api.internal.model;

public class Failure {
    protected String message;

    public String getMessage() {
        return message;
    }
}
