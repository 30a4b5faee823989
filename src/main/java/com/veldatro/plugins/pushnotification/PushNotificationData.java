package com.veldatro.plugins.pushnotification;

import java.io.Serializable;

/**
 * The payload of the last notification shown, saved for the game, and whether the player opened it.
 */
public class PushNotificationData implements Serializable {

	/**
	 * Kept fixed, so saved files stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	public String pushData;
	public boolean isPushMsgClicked;
}
