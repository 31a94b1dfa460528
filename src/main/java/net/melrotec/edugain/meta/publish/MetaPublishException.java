package net.melrotec.edugain.meta.publish;

/**
 * Raised when metadata cannot be published.
 */
public class MetaPublishException extends Exception {

	public MetaPublishException(String message) {
		super(message);
	}
}
