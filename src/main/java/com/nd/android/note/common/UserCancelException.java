/*
 * Checked exception that adds no fields or messages of its own.
 */
package com.nd.android.note.common;

public class UserCancelException extends Exception {
	private static final long serialVersionUID = -4335610202961358067L;
}
