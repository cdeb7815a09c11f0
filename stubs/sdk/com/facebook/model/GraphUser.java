// Stand-in for the Facebook Android SDK 3.x GraphUser: the signed-in user.
package com.facebook.model;

public interface GraphUser extends GraphObject {

	/**
	 * Only getName; the SDK's GraphUser also has getId, getFirstName and others.
	 */
	String getName();
}
