// Stand-in for the SIP/media engine's CoreListenerStub: a listener whose callbacks do nothing unless overridden.
package org.linphone.core;

/**
 * This stub has only these six callbacks, while the library's listener has many more, such as
 * onGlobalStateChanged.
 */
public class CoreListenerStub {
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onMessageReceived(Core core, ChatRoom chatRoom, ChatMessage message) {
    }

    public void onMessageReceivedUnableDecrypt(Core core, ChatRoom chatRoom, ChatMessage message) {
    }

    public void onChatRoomRead(Core core, ChatRoom chatRoom) {
    }

    public void onRegistrationStateChanged(Core core, ProxyConfig proxyConfig, RegistrationState state, String message) {
    }

    public void onLogCollectionUploadStateChanged(Core core, Core.LogCollectionUploadState state, String info) {
    }
}
