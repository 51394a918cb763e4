package exceptions;

/**
 * Thrown when a rich-media string cannot be read.
 */
public class RichMediaParseException extends Exception {

    public RichMediaParseException(String message, Throwable cause) {
        super(message, cause);
    }

}
