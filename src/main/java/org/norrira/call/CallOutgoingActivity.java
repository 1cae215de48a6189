package org.norrira.call;

/**
 * The screen of a call being placed; it shows and ends the call as CallActivity does.
 */
public class CallOutgoingActivity extends CallActivity {
}
