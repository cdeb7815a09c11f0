/*
 * Holds one address text with its latitude and longitude, with no behaviour of its own.
 */
package com.garraren.torydaily.model;

/**
 * A geocoded address, cached in the address table.
 */
public class AddressEntity {

	public String address;
	public double latitude;
	public double longitude;
}
