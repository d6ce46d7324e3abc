package com.torrelix.iab;

/**
 * Thrown when the billing helper cannot be set up or the store cannot be asked. The response is
 * the store's response code, or a negative code of the helper's own.
 */
public class IabException extends Exception {
	public final int response;

	public IabException(int response, String message) {
		super(message + " (response: " + response + ")");
		this.response = response;
	}
}
