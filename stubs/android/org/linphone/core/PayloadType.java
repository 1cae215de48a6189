// Stand-in for the SIP/media engine's PayloadType: an audio codec by MIME type with an enabled flag; no media.
package org.linphone.core;

public class PayloadType {
    private final String mimeType;
    private volatile boolean enabled = true;

    PayloadType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void enable(boolean enable) {
        enabled = enable;
    }

    public boolean enabled() {
        return enabled;
    }
}
