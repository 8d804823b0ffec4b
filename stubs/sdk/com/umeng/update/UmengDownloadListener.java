// A plain stand-in for the Umeng update SDK's download listener, which is not available here:
// no registry serves the SDK. Nothing is ever downloaded, so it has no members.
package com.umeng.update;

public interface UmengDownloadListener {
}
