// Stand-in for the SIP/media engine's TransportType: the SIP transports an address can name.
package org.linphone.core;

public enum TransportType {
    Udp,
    Tcp,
    Tls
}
