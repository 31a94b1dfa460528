package net.melrotec.edugain.meta.query;

/**
 * Raised when metadata cannot be fetched or read.
 */
public class MetaQueryException extends Exception {

	public MetaQueryException(String message) {
		super(message);
	}
}
