/*
 * Checked exception whose message always begins with a fixed validation prefix.
 */
package net.melrotec.edugain.validation;

/**
 * The Validation Exception.<br><br>
 * 
 * 
 *
 */

public class ValidationException extends Exception {

	/**
	 * Example: "key load error" becomes "eduGAINValException: key load error".
	 */
	public ValidationException(String s) { super("eduGAINValException: " + s); }

}
