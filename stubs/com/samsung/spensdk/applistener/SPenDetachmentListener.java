/*
 * Stand-in for the Samsung S Pen SDK's detachment listener (com.samsung.spensdk.applistener). The
 * S Pen SDK is not on this machine.
 */
package com.samsung.spensdk.applistener;

public interface SPenDetachmentListener {

	void onSPenDetached(boolean detached);
}
