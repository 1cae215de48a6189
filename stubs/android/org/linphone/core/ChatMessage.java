// Stand-in for the SIP/media engine's ChatMessage: only named in listener signatures; no chat, no network.
package org.linphone.core;

public interface ChatMessage {
}
