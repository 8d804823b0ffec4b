// A plain stand-in for the Umeng update SDK's dialog button listener, which is not available
// here: no registry serves the SDK. No update dialog is ever shown, so it has no members.
package com.umeng.update;

public interface UmengDialogButtonListener {
}
