/*
 * Carries one fence transition: its type code and the waypoint name taken from the fence id.
 */
package com.bellerio.notnav;

public class GeofenceTrigger {
	public static final int ENTER = 1;
	public static final int EXIT = 2;
	String id;
	int type;
}
