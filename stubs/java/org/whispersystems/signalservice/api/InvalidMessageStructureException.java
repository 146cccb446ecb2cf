// Stand-in for the Signal service library's exception of the same name.
package org.whispersystems.signalservice.api;

public class InvalidMessageStructureException extends Exception {

    public InvalidMessageStructureException(String message) {
        super(message);
    }
}
