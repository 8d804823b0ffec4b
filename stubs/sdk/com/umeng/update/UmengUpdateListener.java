// A plain stand-in for the Umeng update SDK's listener, which is not available here:
// no registry serves the SDK.
package com.umeng.update;

public interface UmengUpdateListener {

	/** updateStatus: 0 an update is there, 1 none, 2 no Wi-Fi, 3 timeout. */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
