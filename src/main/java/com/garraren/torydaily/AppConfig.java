/*
 * Holds two compile-time build flags, debug and staging, both off.
 */
package com.garraren.torydaily;

public class AppConfig {
	
	public static final boolean DEBUG   = false;
	public static final boolean STAGING = false;
 }
