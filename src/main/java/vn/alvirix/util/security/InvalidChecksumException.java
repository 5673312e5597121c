/*
 * Checked exception for a stored entry whose recomputed checksum mismatches.
 */
package vn.alvirix.util.security;

public class InvalidChecksumException extends Exception {

	private static final long serialVersionUID = -8140891016951677544L;

}
