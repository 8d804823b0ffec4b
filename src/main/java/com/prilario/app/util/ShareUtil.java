/*
 * The two WeChat methods differ only in the scene they pass to wxShareWebpage, which uses the
 * application's shared IWXAPI and shows a toast instead when WeChat is not installed. The QQ and
 * Qzone methods build a Bundle of title, summary and image for the application's mTencent, and a
 * ShareListener turns the result into a toast.
 */
package com.prilario.app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.prilario.app.application.MyApplication;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * Sharing to WeChat (a chat or Moments: a web page with a thumbnail) and to QQ or Qzone (a local
 * picture).
 */
public class ShareUtil {

	public static void wxShare(String title, String description, Bitmap thumb, String webpageUrl) {
		wxShareWebpage(title, description, thumb, webpageUrl, SendMessageToWX.Req.WXSceneSession);
	}

	public static void wxmommentsShare(String title, String description, Bitmap thumb, String webpageUrl) {
		wxShareWebpage(title, description, thumb, webpageUrl, SendMessageToWX.Req.WXSceneTimeline);
	}

	/**
	 * QQ takes one local image path under "imageLocalUrl"; Qzone, below, takes a list of paths
	 * under "imageUrl".
	 */
	public static void qqShare_local(Activity activity, String title, String summary, String localImagePath) {
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("summary", summary);
		params.putString("imageLocalUrl", localImagePath);
		MyApplication.getInstance().mTencent.shareToQQ(activity, params, new ShareListener(activity));
	}

	public static void qzoneShare_local(Activity activity, String title, String summary, String localImagePath) {
		ArrayList<String> images = new ArrayList<String>();
		images.add(localImagePath);
		Bundle params = new Bundle();
		params.putString("title", title);
		params.putString("summary", summary);
		params.putStringArrayList("imageUrl", images);
		MyApplication.getInstance().mTencent.shareToQzone(activity, params, new ShareListener(activity));
	}

	/**
	 * thumb must not be null, since it is always scaled to 120 x 120 after the install check.
	 */
	private static void wxShareWebpage(String title, String description, Bitmap thumb, String webpageUrl, int scene) {
		IWXAPI api = MyApplication.getInstance().api;
		if (!api.isWXAppInstalled()) {
			Toast.makeText(MyApplication.getInstance(), "未安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		// The message is a link to webpageUrl, with the title and description shown beside it.
		WXMediaMessage msg = new WXMediaMessage(new WXWebpageObject(webpageUrl));
		msg.title = title;
		msg.description = description;
		// WeChat takes a small thumbnail only
		msg.setThumbImage(Bitmap.createScaledBitmap(thumb, 120, 120, true));
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The time in milliseconds keeps the transaction ids of successive requests apart.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		api.sendReq(req);
	}

	/**
	 * Holds the activity only so it can show the result toasts; a cancelled share shows nothing.
	 */
	private static class ShareListener implements IUiListener {
		private Activity activity;

		ShareListener(Activity activity) {
			this.activity = activity;
		}

		@Override
		public void onComplete(Object response) {
			Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText(activity, "分享失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
		}
	}
}
