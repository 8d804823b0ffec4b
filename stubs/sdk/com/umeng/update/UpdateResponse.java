// A plain stand-in for the Umeng update SDK's update info, which is not available here:
// no registry serves the SDK. The stand-in never has an update to describe.
package com.umeng.update;

public class UpdateResponse {
}
