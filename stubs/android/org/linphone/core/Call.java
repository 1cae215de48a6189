// Stand-in for the SIP/media engine's Call: an outgoing call's state kept in memory; there is no peer and no media.
package org.linphone.core;

public class Call {
    public enum State {
        Idle,
        OutgoingInit,
        OutgoingProgress,
        OutgoingRinging,
        Connected,
        StreamsRunning,
        End,
        Released,
        Error
    }

    private final Core core;
    private final Address remoteAddress;
    private volatile State state = State.Idle;

    Call(Core core, Address remoteAddress) {
        this.core = core;
        this.remoteAddress = remoteAddress;
    }

    public State getState() {
        return state;
    }

    public Address getRemoteAddress() {
        return remoteAddress;
    }

    public Core getCore() {
        return core;
    }

    public void terminate() {
        core.terminateCall(this);
    }

    void setState(State state) {
        this.state = state;
    }
}
