// Stand-in for the SIP/media engine's ChatRoom: only named in listener signatures; no chat, no network.
package org.linphone.core;

public interface ChatRoom {
}
