// Stand-in for the SIP/media engine's Address: a parsed "sip:user@domain" held in memory; no network.
package org.linphone.core;

public class Address {
    private final String username;
    private final String domain;
    private String displayName;
    private TransportType transport = TransportType.Udp;

    Address(String username, String domain) {
        this.username = username;
        this.domain = domain;
    }

    /** Parses "sip:user@domain" or "user@domain", with an optional ";transport=..." after it; null if unparsable. */
    static Address parse(String sipUri) {
        if (sipUri == null) {
            return null;
        }
        String s = sipUri.trim();
        if (s.regionMatches(true, 0, "sip:", 0, 4)) {
            s = s.substring(4);
        }
        TransportType transport = TransportType.Udp;
        int semicolon = s.indexOf(';');
        if (semicolon >= 0) {
            for (String param : s.substring(semicolon + 1).split(";")) {
                if (param.regionMatches(true, 0, "transport=", 0, 10)) {
                    String value = param.substring(10);
                    if (value.equalsIgnoreCase("udp")) {
                        transport = TransportType.Udp;
                    } else if (value.equalsIgnoreCase("tcp")) {
                        transport = TransportType.Tcp;
                    } else if (value.equalsIgnoreCase("tls")) {
                        transport = TransportType.Tls;
                    } else {
                        return null;
                    }
                }
            }
            s = s.substring(0, semicolon);
        }
        // Stricter and simpler than the library's address parser: a display-name form with a space
        // gives null, as does a URI with no user part such as sip:example.org, while a "sips:"
        // prefix stays in the username and a ":port" stays in the domain string.
        int at = s.indexOf('@');
        if (at <= 0 || at != s.lastIndexOf('@') || at == s.length() - 1) {
            return null;
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.isWhitespace(s.charAt(i))) {
                return null;
            }
        }
        Address address = new Address(s.substring(0, at), s.substring(at + 1));
        address.transport = transport;
        return address;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setTransport(TransportType transport) {
        this.transport = transport;
    }

    public TransportType getTransport() {
        return transport;
    }

    public String asStringUriOnly() {
        String uri = "sip:" + username + "@" + domain;
        if (transport == TransportType.Tcp) {
            uri += ";transport=tcp";
        } else if (transport == TransportType.Tls) {
            uri += ";transport=tls";
        }
        return uri;
    }
}
