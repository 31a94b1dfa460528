package net.melrotec.edugain.base;

/**
 * The eduGAIN base exception, raised by the protocol, configuration and connection classes.
 */
public class BaseException extends Exception {

    /**
     * Instantiates a new base exception.
     *
     * @param message the message
     */
    public BaseException(String message) {
        super(message);
    }
}
