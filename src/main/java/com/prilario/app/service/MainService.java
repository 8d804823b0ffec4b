/*
 * Runs as a background Android service that keeps one XMPP connection, held in static fields, for
 * the signed-in user. It turns incoming messages into local records, shared-preference counters
 * and a status-bar notification. onCreate builds the database helpers and preferences. Each start
 * command that finds a stored "userID" rebuilds the connection with chatConn and then logs in on a
 * new thread with chatLogin, which registers chatManagerListener. That listener attaches a message
 * listener to each chat; each message answers receipt requests, then has its JSON body parsed and
 * dispatched on its "type" field.
 */
package com.prilario.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.prilario.app.db.service.ChatMsgService;
import com.prilario.app.db.service.ChatService;
import com.prilario.app.db.service.NewCommentService;
import com.prilario.app.db.service.NewFansService;
import com.prilario.app.entity.ChatEntity;
import com.prilario.app.entity.ChatMsg;
import com.prilario.app.entity.NewComment;
import com.prilario.app.entity.NewFans;
import com.prilario.app.ui.MainActivity;
import com.prilario.app.ui.R;
import com.prilario.app.xmpp.Receipts;

import java.io.File;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;

public class MainService extends Service {

	/**
	 * Broadcast action set after a type-0 message is stored; that intent also carries
	 * "messageFrom" and "messageBody" extras.
	 */
	public static final String NEW_CHAT_MESSAGE = "NEW_CHAT_MESSAGE";// 新聊天消息动作

	/**
	 * Preference key of the new-follower count, raised by one for each type-1 message.
	 */
	public static final String NEW_FANS = "newfuns";// 新粉丝数量

	/**
	 * Preference key of the new-comment count, raised by one for each type-2 message.
	 */
	public static final String NEW_COMMENTS = "newcomments";// 新评论

	/**
	 * Passed to ConnectionConfiguration as the service name and to login as its third argument.
	 */
	public static final String ChatDomain = System.getProperty("prilario.chat", "203.0.113.10");// 聊天服务器域

	public static final String ChatIP = System.getProperty("prilario.chat", "203.0.113.10");// 聊天服务器IP

	public static final int ChatPort = 5222;// 聊天服务器端口号

	public static String onTalking="";// 正在聊天

	/**
	 * Static so other classes can reach the live connection. chatConn replaces connection on every
	 * start command, and chatLogin sets chatManager only after a successful login, so chatManager
	 * stays null until then.
	 */
	public static XMPPConnection connection = null; // 聊天会话
	public static ChatManager chatManager = null; // 聊天会话管理器
	public static ConnectionConfiguration connectionConfig = null; // 聊天连接设置

	private static MainService mainService;
	private ChatService chatService;
	private ChatMsgService chatMsgService;
	private NewFansService newFansService;
	private NewCommentService newCommentService;
	/**
	 * One Notification object is reused for every message; its fields are overwritten each time
	 * before it is posted.
	 */
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private static final String TAG = "MainService";
	/**
	 * Preferences file "user_token" holds the login values "userID" and "loginToken" and the two
	 * counters; editor is the single editor used for all writes.
	 */
	private SharedPreferences share;
	private SharedPreferences.Editor editor;

	public MainService() {
		mainService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// initData must run before any start command, because onStartCommand reads share.
		initData();
		Log.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Connecting only when a "userID" is stored means no login is tried before the user has
		// signed in. Each start command closes the static connection and builds a new one in its
		// place.
		if (share.contains("userID")) {
			chatConn();
			chatLogin();
		}
		Log.d(TAG, "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "onStart");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// connection stays null if no start command ever found a stored "userID".
		if (connection != null) {
			connection.disconnect();
		}
		Log.d(TAG, "onDestroy");
	}

	/**
	 * Creates the four database services, the preferences and the reused notification, all kept
	 * for the life of the service.
	 */
	private void initData() {
		chatService = new ChatService(this);
		chatMsgService = new ChatMsgService(this);
		newFansService = new NewFansService(this);
		newCommentService = new NewCommentService(this);
		share = getSharedPreferences("user_token", MODE_PRIVATE);
		editor = share.edit();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotification = new Notification();
		setNotification();
	}

	private void setNotification() {

	}

	/**
	 * Builds a fresh configuration and connection but does not connect; chatLogin does that.
	 * Allowing reconnection lets Smack restore a dropped link by itself after login.
	 */
	private void chatConn() {
		connectionConfig=new ConnectionConfiguration(ChatIP,ChatPort,ChatDomain);
		// 允许自动重连
		connectionConfig.setReconnectionAllowed(true);
		connectionConfig.setSendPresence(true);

		//设置的SDK 14以上可以增加以下语句，设置加密方式
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			connectionConfig.setTruststoreType("AndroidCAStore");
			connectionConfig.setTruststorePassword(null);
			connectionConfig.setTruststorePath(null);
		} else {
			// 设置未14以下获取加密方式
			connectionConfig.setTruststoreType("BKS");
			String path = System.getProperty("javax.net.ssl.trustStore");
			if (path == null)
				path = System.getProperty("java.home") + File.separator + "etc"
						+ File.separator + "security" + File.separator
						+ "cacerts.bks";
			connectionConfig.setTruststorePath(path);
		}
		// With mode enabled, TLS is used when the server offers it rather than being required.
		connectionConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		// The connection of an earlier start command is closed before it is replaced.
		if (connection != null) {
			connection.disconnect();
		}
		connection = new XMPPConnection(connectionConfig);

		// 注册消息回执扩展
		ProviderManager.getInstance().addExtensionProvider("request",	"urn:xmpp:receipts", new Receipts.RequestProvider());
		ProviderManager.getInstance().addExtensionProvider("received","urn:xmpp:receipts",new Receipts.ReceviedProvider());
	}

	/**
	 * Connects and logs in on a new thread, because Android does not allow network calls on the
	 * main thread. Missing credentials default to empty strings. A failed connect or login is only
	 * printed, so chatManager stays unset and no listener is added; nothing tries again until the
	 * next start command.
	 */
	public void chatLogin() {
		new Thread(){
			@Override
			public void run() {
				super.run();
				try {
					connection.connect();
					Log.d(TAG, String.valueOf(connection.isConnected()));
					// 登录到服务器
					connection.login(share.getString("userID",""), share.getString("loginToken",""),ChatDomain);
					//加入到聊天列表
					chatManager = connection.getChatManager();
					chatManager.addChatListener(chatManagerListener);
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 *
	 * 消息监听器
	 *
	 */
	public ChatManagerListener chatManagerListener = new ChatManagerListener() {

		// Runs for chats started locally and by the peer alike, so every chat's messages go
		// through the same handling.
		@Override
		public void chatCreated(Chat chat, boolean createdLocally) {
			chat.addMessageListener(new MessageListener() {
				@Override
				public void processMessage(Chat chat, Message message) {
					// Any exception, such as a body that isn't JSON or has no "data" object, is
					// caught and printed, so no notification or broadcast follows for that
					// message.
					try
					{
						Log.d(TAG, "RCV:"+message.getBody());
						//是否制定了request扩展(发送回执)
						Receipts.Request request=(Receipts.Request) message.getExtension("request", "urn:xmpp:receipts");

						// A sender that asks for a receipt gets a reply addressed to it, carrying
						// a Received extension with the original packet id so it can match the
						// receipt to its message.
						if (request!=null) {
							//创建回执扩展后发送
							Message msgReceived = new Message(message.getFrom());//to被设置为发给此消息的源码发送者
							msgReceived.addExtension(new Receipts.Received(message.getPacketID()));//使用原消息id（回复）
							chat.sendMessage(msgReceived);
							Log.d(TAG, "ID\u4e3a" + message.getPacketID()+"\u7684\u6d88\u606f\u5ba2\u6237\u7aef\u5df2\u63a5\u6536");
						}

						//是否获取到Received扩展(如已接收到回执)
						Receipts.Received received=(Receipts.Received) message.getExtension("received", "urn:xmpp:receipts");
						if (received!=null) {
							Log.d(TAG, "ID\u4e3a "+received.getId()+" \u7684\u6d88\u606f\u670d\u52a1\u5668\u7aef\u5df2\u63a5\u6536");
						}

						//忽略空消息体
						String body=message.getBody();
						// Receipt-only messages have no body and stop here, after their receipt
						// handling.
						if (body==null || "".equals(body)) {
							return;
						}
						Log.d(TAG,"body0:"+body);
						Intent intent = new Intent();
						Log.d(TAG, "body:" + message.getBody());
						// The body is expected to be JSON with an int "type" and a "data" object.
						// For example, {"type":1,"data":{"userName":"a"}} takes the new-follower
						// branch.
						JSONObject jsonObject=JSONObject.parseObject(message.getBody());
						JSONObject data=jsonObject.getJSONObject("data");
						Intent mIntent = new Intent(MainService.this, MainActivity.class);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						mNotification.icon = R.drawable.ic_launcher; //通知的图标
						mNotification.defaults = Notification.DEFAULT_SOUND; //设置适合当前模式的音频
						// Each branch sets the "startType" extra that MainActivity gets when the
						// notification is tapped: 1 for chat, 2 for followers and comments, 3 for
						// praise.
						switch (jsonObject.getIntValue("type")){
							case 0://聊天消息
								mIntent.putExtra("startType", 1);
								mNotification.tickerText = data.getString("msg");

								// Every PendingIntent uses request code 0 and the same target
								// activity, so a later notification reuses the earlier one; its
								// "startType" extra is updated each time.
								PendingIntent chatPendingIntent = PendingIntent.getActivity(MainService.this, 0,mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								mNotification.setLatestEventInfo(MainService.this, "\u6709\u4eba\u79c1\u804a\u4e86\u4f60", data.getString("nick")+":"+data.getString("msg"), chatPendingIntent);

								//保存聊天消息
								long time = System.currentTimeMillis();

								// Both ids are the part of the sender address before "@", so
								// "42@host/res" gives "42". An address without "@" makes indexOf
								// return -1 and substring throw, and the outer catch absorbs that.
								ChatEntity entity = new ChatEntity();
								entity.setChatID(message.getFrom().substring(0,message.getFrom().indexOf("@")));
								entity.setUserID(message.getFrom().substring(0,message.getFrom().indexOf("@")));
								entity.setUserName(data.getString("nick"));
								entity.setUserAvatar(data.getString("avatar"));
								entity.setLastMsg(data.getString("msg"));
								entity.setLastUpdate(time);
								entity.setNewMsgCount(entity.getNewMsgCount() + 1);
								chatService.insert(entity);

								ChatMsg chatMsg = new ChatMsg();
								chatMsg.setChatID(message.getFrom().substring(0, message.getFrom().indexOf("@")));
								// The message id joins the sender id and the receive time in
								// milliseconds with "@".
								chatMsg.setChatMsgID(message.getFrom().substring(0, message.getFrom().indexOf("@")) + "@" + time);
								chatMsg.setTime(time);
								chatMsg.setMessage(data.getString("msg"));
								chatMsg.setType("receive");
								chatMsgService.insert(chatMsg);


								intent.setAction(NEW_CHAT_MESSAGE);
								intent.putExtra("messageFrom", message.getFrom());
								intent.putExtra("messageBody", data.getString("msg"));
								break;
							case 1://新关注
								mIntent.putExtra("startType", 2);
								PendingIntent newFansPendingIntent = PendingIntent.getActivity(MainService.this, 0,mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								mNotification.setLatestEventInfo(MainService.this, "\u6709\u65b0\u5173\u6ce8", data.getString("userName") + "\u5173\u6ce8\u4e86\u4f60", newFansPendingIntent);
								// The counter is set to 1 when the key is absent and otherwise
								// grows by one, so 3 becomes 4.
								if (share.contains(NEW_FANS)) {
									int new_fans_count=share.getInt(NEW_FANS,0);
									editor.putInt(NEW_FANS,++new_fans_count);
									editor.commit();
								}else {
									editor.putInt(NEW_FANS,1);
									editor.commit();
								}
								NewFans newFans=new NewFans();
								newFans.setUserID(data.getIntValue("userID"));
								newFans.setUserName(data.getString("userName"));
								newFans.setUserPic(data.getString("userPic"));

								newFansService.insert(newFans);
								break;
							case 2 ://新回复或新评论
								mIntent.putExtra("startType", 2);
								PendingIntent newCommentPendingIntent = PendingIntent.getActivity(MainService.this, 0,mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								// An isReply of 1 picks the reply wording. Any other value,
								// including a missing field that fastjson reads as 0, picks the
								// comment wording.
								if (data.getIntValue("isReply")==1) {//新回复
									mNotification.setLatestEventInfo(MainService.this, "\u6709\u65b0\u56de\u590d", data.getString("userName") + "\u56de\u590d\u4e86\u4f60", newCommentPendingIntent);
								}else {//新评论
									mNotification.setLatestEventInfo(MainService.this, "\u6709\u65b0\u8bc4\u8bba", data.getString("userName") + "\u8bc4\u8bba\u4e86\u4f60", newCommentPendingIntent);
								}
								NewComment newComment=new NewComment();
								newComment.setUserID(data.getIntValue("userID"));
								newComment.setUserName(data.getString("userName"));
								newComment.setUserPic(data.getString("userPic"));
								newComment.setPicID(data.getIntValue("picID"));
								newComment.setCommentContent(data.getString("commentContent"));
								newComment.setCommentID(data.getIntValue("commentID"));
								newComment.setIsReply(data.getIntValue("isReply"));

								newCommentService.insert(newComment);
								// Here a missing key is read as 0, so the first comment also
								// stores 1.
								editor.putInt(NEW_COMMENTS, share.getInt(NEW_COMMENTS, 0) + 1).commit();
								break;
							// Praise only raises a notification; nothing is stored or counted.
							case 3://赞你
								mIntent.putExtra("startType", 3);
								PendingIntent praisePendingIntent = PendingIntent.getActivity(MainService.this, 0,mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								mNotification.setLatestEventInfo(MainService.this, "\u4f60\u7684\u7167\u7247\u88ab\u8d5e\u4e86", data.getString("userName") + "\u8d5e\u4e86\u4f60", praisePendingIntent);
								break;
							default:
								break;
						}

						// 点击后自动清除通知
						mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
						// Every notification uses id 0, so each new one replaces the one before it
						// in the status bar.
						mNotificationManager.notify(0, mNotification);
						Log.d(TAG, "from = " + message.getFrom() + " body = " + message.getBody());
						// The broadcast is sent for every message that gets this far; only type 0
						// gives it the NEW_CHAT_MESSAGE action and extras.
						sendBroadcast(intent);// 发送广播
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};
}
