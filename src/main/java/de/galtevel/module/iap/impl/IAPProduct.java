/*
 * Immutable holder for one product identifier; toString prints the class name, an arrow and that
 * identifier.
 */
package de.galtevel.module.iap.impl;

public final class IAPProduct {


	public final String productID;


	public IAPProduct(final String productID) {
		super();
		this.productID = productID;
	}


	@Override
	public String toString() {
		return String.format("%s -> %s ", getClass().getName(), productID);
	}
}
