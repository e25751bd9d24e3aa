package com.velnolio.fabricrequest;

/**
 * Unchecked exception thrown by the FabricRequest library when
 * network requests fail (including security blocks).
 */
public class FabricRequestException extends RuntimeException {

    /**
     * Unchecked. execute() reports it through a failed future instead of throwing.
     */
    public FabricRequestException(String message) {
        super(message);
    }

    public FabricRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
