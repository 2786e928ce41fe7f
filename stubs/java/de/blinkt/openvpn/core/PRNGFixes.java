/* Stand-in (stubs/) for the OpenVPN engine, which no package registry serves: its service goes
   to connected when started and to not connected when stopped, and tells the state listeners. */
package de.blinkt.openvpn.core;

public class PRNGFixes {
    /** The engine's fix for weak random numbers on old Android versions; none is needed here. */
    public static void apply() { }
}
