/*
 * Names four kinds of IPv4 value: an address, listen address, netmask and network.
 */
package org.evdevia.util.net;

public enum IPAddressType {
	IPv4Address,
	IPv4ListenAddress,
	IPv4Netmask,
	IPv4Network;
}
