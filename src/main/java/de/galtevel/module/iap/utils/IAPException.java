package de.galtevel.module.iap.utils;

public class IAPException extends Exception {

	ManagerResult managerResult;

	/**
	 * @param result
	 */
	public IAPException(final ManagerResult result) {
		// No cause is attached; the message still comes from the result.
		this(result, null);
	}


	/**
	 * @param response
	 * @param message
	 */
	public IAPException(final int response, final String message) {
		this(new ManagerResult(response, message));
	}


	/**
	 * @param result
	 * @param e
	 */
	public IAPException(final ManagerResult result, final Exception e) {
		// The exception message is the result's message, so it already carries the response
		// description; the cause may be null.
		super(result.getMessage(), e);
		this.managerResult = result;
	}


	/**
	 * @param response
	 * @param message
	 * @param e
	 */
	public IAPException(final int response, final String message, final Exception e) {
		this(new ManagerResult(response, message), e);
	}


	/**
	 * @return the result
	 */
	public ManagerResult getResult() {
		return managerResult;
	}
}
