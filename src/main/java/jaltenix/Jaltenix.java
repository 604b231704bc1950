/*
 * Static entry point to a native library. Loading the class runs Seq.touch and then _init, in that
 * order. The package's record classes call touch() from their own static blocks, so this setup has
 * finished before any of their native methods run. All operations are static native methods: most
 * take a profile name string, many also take a long conversation handle, and results come back as
 * Strings or longs whose content the native side defines.
 */
package jaltenix;

import go.Seq;

/**
 * Abstract with only a private constructor, so it is never instantiated and serves purely as a
 * holder of static calls.
 */
public abstract class Jaltenix {
	static { Seq.touch(); _init(); }
	
	private Jaltenix() {}
	
	/**
	 * Has no body; calling it only forces class initialization, which runs the static block above
	 * once per class loader.
	 */
	public static void touch() {}
	/**
	 * Called from the static initializer, and only after Seq.touch has run.
	 */
	private static native void _init();
	
	public static native void acceptConversation(String profile, long handle);
	public static native void archiveConversation(String profile, long handle);
	public static native void blockContact(String profile, long handle);
	/**
	 * Both copies of the new password are passed through as separate arguments; nothing is
	 * compared on the Java side.
	 */
	public static native void changePassword(String profile, String currentPassword, String newPassword, String newPasswordAgain);
	public static native void checkDownloadStatus(String profile, String fileKey);
	public static native void createGroup(String profile, String server, String groupName);
	public static native void createProfile(String profile, String password);
	public static native void createServer(String onionServerName, String worldReadableDescription, boolean allowUnknownConnections);
	public static native void deleteContact(String profile, long handle);
	public static native void deleteProfile(String profile, String password);
	public static native void deleteServer(String profile, String onion);
	public static native void destroyServers();
	public static native void downloadFile(String profile, long handle, String fileKey, String downloadPath, String nameSuggestion);
	public static native void exportProfile(String profileHandle, String target);
	public static native String getAppBusEvent();
	public static native String getConversationAttribute(String profile, long handle, String key);
	public static native String getDebugInfo();
	public static native String getMessage(String profile, long handle, long index);
	public static native String getMessageByID(String profile, long handle, long messageID);
	/**
	 * The index and count arrive as longs and are forwarded with no range check in Java.
	 */
	public static native String getMessages(String profile, long handle, long index, long count);
	public static native String getMessagesByContentHash(String profile, long handle, String hash);
	public static native String getProfileAttribute(String profile, String key);
	public static native void importBundle(String profile, String serverBundle);
	public static native String importProfile(String target, String password);
	public static native void launchServer(String onion);
	public static native void launchServers();
	public static native void loadProfiles(String password);
	public static native void loadServers(String password);
	public static native void reconnectJaltenixForeground();
	public static native void resetTor();
	public static native void sendAppEvent(String eventJSON);
	public static native String sendInvitation(String profile, long handle, long target);
	public static native String sendMessage(String profile, long handle, String message);
	public static native void sendProfileEvent(String profile, String eventJSON);
	public static native void setConversationAttribute(String profile, long handle, String key, String value);
	/**
	 * Unlike the other per-conversation calls, this one takes a channel number as well as the
	 * conversation and the message index.
	 */
	public static native void setMessageAttribute(String profile, long conversation, long channel, long index, String key, String value);
	public static native void setProfileAttribute(String profile, String key, String value);
	public static native void setServerAttribute(String onion, String key, String value);
	public static native String shareFile(String profile, long handle, String serializedManifest);
	public static native void shutdownJaltenix();
	public static native long startJaltenix(String appDir, String torPath);
	public static native long started();
	public static native void stopServer(String onion);
	public static native void stopServers();
	public static native void unblockContact(String profile, long handle);
	public static native void verifyOrResumeDownload(String profile, long handle, String serializedManifest);
}
