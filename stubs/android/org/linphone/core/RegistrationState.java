// Stand-in for the SIP/media engine's RegistrationState: the states a proxy config's registration goes through.
package org.linphone.core;

public enum RegistrationState {
    None,
    Progress,
    Ok,
    Cleared,
    Failed
}
