/*
 * Shows a one-to-one chat with a single peer, whose integer user ID, name, avatar and header image
 * URL come from the launching intent. Setup reads those extras, opens an XMPP chat addressed to
 * the peer's ID at the shared chat domain, fills a list adapter with the peer's stored messages
 * and registers a broadcast receiver for incoming ones. Sending wraps the typed text in a JSON
 * body, sends it with a receipt request, writes a conversation summary and a message row to the
 * local database, then appends the message to the list. Incoming broadcasts from this peer are
 * appended too, and the peer's unread count is cleared on open, on each such message and on
 * destroy. Three image listeners size the header image and the two kinds of avatar, fading each
 * URI in the first time it loads.
 */
package com.prilario.app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.prilario.app.R;
import com.prilario.app.application.MyApplication;
import com.prilario.app.db.service.ChatMsgService;
import com.prilario.app.db.service.ChatService;
import com.prilario.app.entity.ChatEntity;
import com.prilario.app.entity.ChatMsg;
import com.prilario.app.service.MainService;
import com.prilario.app.util.DensityUtil;
import com.prilario.app.widget.MyListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;

public class ChatActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "ChatActivity";

	/**
	 * Peer ID, or -1 when the intent lacks the extra; its string form is the chat ID in both
	 * database services and the local part of the chat address.
	 */
	private int userID;
	private String picUrl;
	private String userName;
	/**
	 * Peer's avatar, shown beside received messages and saved in the conversation summary; the
	 * local user's own avatar comes from MyApplication.userPic.
	 */
	private String userPic;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Header image options fall back to img_default, while avatarOptions falls back to the
	 * portrait placeholder.
	 */
	DisplayImageOptions options;
	DisplayImageOptions avatarOptions;
	/**
	 * Each listener is one instance shared by every row, so its record of URIs already faded in
	 * lasts as long as the activity.
	 */
	private ImageLoadingListener displayListener = new DisplayListener();
	private ImageLoadingListener avatarDisplayListener = new AvatarDisplayListener();
	private ImageLoadingListener sendAvatarDisplayListener = new SendAvatarDisplayListener();

	/**
	 * Created once in initData; every send goes through this chat.
	 */
	private Chat newChat;
	private MyAdapter myAdapter;

	private ChatService chatService;
	private ChatMsgService chatMsgService;

	private ImageButton back_;
	private TextView title_;
	private ImageView image_;
	private MyListView listview_;
	private ScrollView scrollview_;
	private EditText inputcomment_;
	private Button send_;
	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// Order matters: initData builds the services and adapter that loadData uses, and initView
		// finds the views loadData fills; the receiver is registered only once the adapter exists.
		initData();
		initView();
		loadData();
		registerComponent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 友盟统计
		MobclickAgent.onPageStart("SplashScreen"); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 友盟统计
		MobclickAgent.onPageEnd("SplashScreen");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterComponent();
		// Clears the peer's unread count once more on leaving, after the receiver has been
		// removed.
		chatService.clearNewCount(String.valueOf(userID));
	}

	private void initData() {
		Intent intent = getIntent();
		userID = intent.getIntExtra("userID", -1);
		picUrl = intent.getStringExtra("picUrl");

		userName = intent.getStringExtra("userName");
		userPic = intent.getStringExtra("userPic");

		// 各种初始化
		chatService = new ChatService(this);
		chatMsgService = new ChatMsgService(this);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_default) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.img_default) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.img_default) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.build();

		avatarOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.pic_portrait_default) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.pic_portrait_default) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.pic_portrait_default) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.build();

		// No message listener is passed, so incoming text reaches this screen only through
		// msgBroadcastReceiver; for userID 42 the address is "42@" followed by
		// MainService.ChatDomain.
		newChat = MainService.chatManager.createChat(userID + "@" + MainService.ChatDomain, null);

		myAdapter = new MyAdapter();

		// Opening the chat counts as reading it, so the peer's unread count is reset here.
		chatService.clearNewCount(String.valueOf(userID));
	}

	private void initView() {
		back_ = (ImageButton) findViewById(R.id.title_back);
		title_ = (TextView) findViewById(R.id.title_text);
		image_ = (ImageView) findViewById(R.id.activity_chat_image);
		listview_ = (MyListView) findViewById(R.id.activity_chat_listview);
		inputcomment_ = (EditText) findViewById(R.id.whisper_input_edittext);
		send_ = (Button) findViewById(R.id.whisper_input_send);
		scrollview_ = (ScrollView) findViewById(R.id.activity_chat_scrollview);

		title_.setText("与" + userName + "的聊天");
		back_.setOnClickListener(this);
		send_.setOnClickListener(this);

		// Used by onClick to hide the keyboard after a send.
		imm = (InputMethodManager) inputcomment_.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private void loadData() {
		imageLoader.displayImage(picUrl, image_, options, displayListener);

		// Loads this peer's stored messages with arguments 0 and 100; the list shows them in the
		// order the service returns.
		List<ChatMsg> chatMsgList = chatMsgService.queryChatMsgList(
				String.valueOf(userID), 0, 100);

		myAdapter.appendToList(chatMsgList);
		listview_.setAdapter(myAdapter);

		// The list sits inside the scroll view, so scrolling that view to the bottom reveals the
		// newest message.
		scrollview_.fullScroll(ScrollView.FOCUS_DOWN);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			finish();
			break;
		case R.id.whisper_input_send:
			// Only empty input is ignored; text made of spaces is still sent.
			if (inputcomment_.getText().length() != 0) {
				imm.hideSoftInputFromWindow(inputcomment_.getWindowToken(), 0);
				try {
					Message msg = new Message();
					JSONObject json = new JSONObject();
					JSONObject data = new JSONObject();

					// The body becomes JSON such as
					// {"type":0,"data":{"msg":"hi","avatar":...,"nick":...}}, carrying the local
					// user's avatar and nick so the receiver can show them.
					data.put("msg", inputcomment_.getText().toString());
					data.put("avatar", MyApplication.userPic);
					data.put("nick", MyApplication.userName);
					json.put("type", 0);
					json.put("data", data);
					msg.setBody(json.toString());
					// Adds a "request" element in the urn:xmpp:receipts namespace, which asks the
					// receiving client for a delivery receipt.
					msg.addExtension(new DefaultPacketExtension("request",
							"urn:xmpp:receipts"));
					// Sending comes before any database write, so if it throws, nothing is stored,
					// the list is unchanged and the text stays in the input.
					newChat.sendMessage(msg);

					// One timestamp serves as the summary's last update, the message time and part
					// of the message ID, which takes the form "42@" followed by that value.
					long time = System.currentTimeMillis();
					ChatEntity chatEntity = new ChatEntity();
					// Chat ID and user ID are both the peer's ID, and the summary holds the peer's
					// name and avatar with the sent text as its last message.
					chatEntity.setChatID(String.valueOf(userID));
					chatEntity.setUserID(String.valueOf(userID));
					chatEntity.setUserName(userName);
					chatEntity.setUserAvatar(userPic);
					chatEntity.setLastMsg(inputcomment_.getText().toString());
					chatEntity.setLastUpdate(time);
					chatEntity.setNewMsgCount(chatEntity.getNewMsgCount());
					chatService.insert(chatEntity);

					ChatMsg chatMsg = new ChatMsg();
					chatMsg.setChatID(String.valueOf(userID));
					chatMsg.setChatMsgID(String.valueOf(userID) + "@" + time);
					chatMsg.setTime(time);
					chatMsg.setMessage(inputcomment_.getText().toString());
					chatMsg.setType("send");
					chatMsgService.insert(chatMsg);

					// Appends to the list and notifies it, so the row appears without reloading
					// from the database.
					myAdapter.addChatMsg(chatMsg);

					// Input is cleared only after the send and both inserts have succeeded.
					inputcomment_.setText("");
					scrollview_.fullScroll(ScrollView.FOCUS_DOWN);
				} catch (Exception e) {
					e.printStackTrace();
					// Not sent: the text stays in the input, and the user is told.
					Toast.makeText(this, "发送失败", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}

	/**
	 * Handles only NEW_CHAT_MESSAGE; the sender's local part is the text before the first "@", so
	 * "42@host/res" matches userID 42 and messages from other peers are ignored here.
	 */
	private BroadcastReceiver msgBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("NEW_CHAT_MESSAGE")) {
				String messageFrom = intent.getStringExtra("messageFrom");
				if (messageFrom.substring(0, messageFrom.indexOf("@")).equals(
						String.valueOf(userID))) {
					String msg = intent.getStringExtra("messageBody");

					// The list entry carries only the text and the type "receive"; no database row
					// is written here.
					ChatMsg chatMsg = new ChatMsg();
					chatMsg.setMessage(msg);
					chatMsg.setType("receive");
					myAdapter.addChatMsg(chatMsg);

					// The message is already on screen, so it should not count as unread.
					chatService.clearNewCount(String.valueOf(userID));
				}
			}
		}
	};

	private void registerComponent() {
		IntentFilter chatMessageFilter = new IntentFilter();
		chatMessageFilter.addAction("NEW_CHAT_MESSAGE");
		registerReceiver(msgBroadcastReceiver, chatMessageFilter);
	}

	private void unregisterComponent() {
		// Called from onDestroy to pair with registerComponent in onCreate.
		if (msgBroadcastReceiver != null)
			unregisterReceiver(msgBroadcastReceiver);
	}

	/**
	 * Header image: on success it is 150 dp tall at full width with CENTER_CROP and fades in over
	 * 500 ms the first time a URI is shown; on failure the same layout gets img_default. The
	 * LinearLayout params assume a LinearLayout parent.
	 */
	class DisplayListener extends SimpleImageLoadingListener {

		/**
		 * URIs already faded in, so a later load of the same URI appears without animation.
		 */
		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						DensityUtil.dip2px(ChatActivity.this, 150));
				imageView.setLayoutParams(lp);
				imageView.setBackgroundColor(getResources().getColor(
						R.color.img_bg));

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);// 不允许拉伸压缩
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						DensityUtil.dip2px(ChatActivity.this, 150));
				imageView.setLayoutParams(lp);
				imageView.setBackgroundColor(getResources().getColor(
						R.color.img_bg));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);// 不允许拉伸压缩
				imageView.setImageResource(R.drawable.img_default);
			}
		}
	}

	/**
	 * Received-message avatar: a 36 dp square with no alignment rule, which replaces the layout's
	 * own params; failure shows the portrait placeholder.
	 */
	class AvatarDisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						DensityUtil.dip2px(ChatActivity.this, 36),
						DensityUtil.dip2px(ChatActivity.this, 36));
				imageView.setLayoutParams(lp);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);// 不允许拉伸压缩
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						DensityUtil.dip2px(ChatActivity.this, 36),
						DensityUtil.dip2px(ChatActivity.this, 36));
				imageView.setLayoutParams(lp);
				imageView.setImageResource(R.drawable.pic_portrait_default);
			}
		}
	}

	/**
	 * Sent-message avatar: as the received one, but the fresh params lose any alignment from the
	 * layout file, so ALIGN_PARENT_RIGHT is added again on both branches.
	 */
	class SendAvatarDisplayListener extends SimpleImageLoadingListener {

		final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						DensityUtil.dip2px(ChatActivity.this, 36),
						DensityUtil.dip2px(ChatActivity.this, 36));
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageView.setLayoutParams(lp);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);// 不允许拉伸压缩
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			} else {
				ImageView imageView = (ImageView) view;
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						DensityUtil.dip2px(ChatActivity.this, 36),
						DensityUtil.dip2px(ChatActivity.this, 36));
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				imageView.setLayoutParams(lp);
				imageView.setImageResource(R.drawable.pic_portrait_default);

			}
		}
	}

	class ViewHolder {
		private ImageView avatar_;
		private TextView message_;
	}

	/**
	 * Keeps messages in display order; appendToList adds the initial batch and addChatMsg adds one
	 * at a time, and both ignore null and notify the list.
	 */
	class MyAdapter extends BaseAdapter {
		List<ChatMsg> mList = new ArrayList<ChatMsg>();

		public void appendToList(List<ChatMsg> list) {
			if (list != null) {
				mList.addAll(list);
				notifyDataSetChanged();
			}
		}

		public void addChatMsg(ChatMsg chatMsg) {
			if (chatMsg != null) {
				mList.add(chatMsg);
				notifyDataSetChanged();
			}
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the ID.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on every call, picking the sent or received layout by type;
			// sent rows load MyApplication.userPic and received rows load the peer's userPic.
			ViewHolder holder = new ViewHolder();
			if (mList.get(position).getType().equals("send")) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(
						R.layout.item_chat_send, null);
				holder.avatar_ = (ImageView) convertView
						.findViewById(R.id.item_chat_send_avatar);
				holder.message_ = (TextView) convertView
						.findViewById(R.id.item_chat_send_message);
				imageLoader.displayImage(MyApplication.userPic,
						holder.avatar_, avatarOptions,
						sendAvatarDisplayListener);
			} else if (mList.get(position).getType().equals("receive")) {
				convertView = LayoutInflater.from(ChatActivity.this).inflate(
						R.layout.item_chat_receive, null);
				holder.avatar_ = (ImageView) convertView
						.findViewById(R.id.item_chat_receive_avatar);
				holder.message_ = (TextView) convertView
						.findViewById(R.id.item_chat_receive_message);
				imageLoader.displayImage(userPic, holder.avatar_,
						avatarOptions, avatarDisplayListener);
			}

			holder.message_.setText(mList.get(position).getMessage());
			return convertView;
		}
	}

}
