/*
 * Pairs an integer response code with a readable message built from
 * AbstractPurchaseManager.getResponseDesc. Code zero counts as success and any other code counts
 * as failure.
 */
package de.galtevel.module.iap.utils;

import de.galtevel.module.iap.AbstractPurchaseManager;

public class ManagerResult {

	int response;

	String message;


	public ManagerResult(final int aResponse, final String aCustomMessage) {
		super();

		this.response = aResponse;

		// A null, empty or whitespace-only custom message falls back to the bare description.
		// Otherwise the description is appended in parentheses, so "timeout" becomes "timeout
		// (response: <desc>)".
		if (aCustomMessage != null && aCustomMessage.trim().length() != 0) {
			this.message = aCustomMessage + " (response: "
					+ AbstractPurchaseManager.getResponseDesc(aResponse) + ")";
		} else {
			this.message = AbstractPurchaseManager.getResponseDesc(aResponse);
		}
	}


	/**
	 * @return the response
	 */
	public int getResponse() {
		return response;
	}


	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}


	public boolean isSuccess() {
		return response == 0;
	}


	public boolean isFailure() {
		return !isSuccess();
	}


	@Override
	public String toString() {
		return "ManagerResult: " + getMessage();
	}
}
