// Stand-in for the Facebook Android SDK 3.x GraphObject: a Graph API result.
package com.facebook.model;

/**
 * Empty here; the SDK's GraphObject has asMap, getProperty and setProperty.
 */
public interface GraphObject {
}
