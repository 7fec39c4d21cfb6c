/*
 * Holds the state kept for one sound: its identifier, whether it is a background sound, its sound
 * ID, a stream ID that starts at 0, and whether a local file was created for it.
 */
package com.syvino.android.sororitylife;

final class SoundInfo {
	String soundIdentifier;
	boolean isBackgroundSound;
	int soundID;
	int streamID;
	boolean localFileCreated;

	SoundInfo(String soundIdentifier, boolean isBackgroundSound, int soundID,
			boolean localFileCreated) {
		this.soundIdentifier = soundIdentifier;
		this.isBackgroundSound = isBackgroundSound;
		this.soundID = soundID;
		this.streamID = 0;
		this.localFileCreated = localFileCreated;
	}
}
