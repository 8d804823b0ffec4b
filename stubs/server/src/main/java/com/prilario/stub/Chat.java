/*
 * A stand-in for the chat side of the app's own backend, which can't be had: the chat server itself is
 * Debian's prosody (config in stubs/xmpp); this class gives each user an XMPP account (name = userID,
 * password = loginToken) by in-band registration, and from an account of its own pushes the
 * notifications MainService reads: type 1 new fan, 2 new comment or reply, 3 praise.
 */
package com.prilario.stub;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

class Chat {
	private static final String NAME = "notice";
	private static final String PASSWORD = "notice";

	private final String host;
	private final int port;
	private XMPPConnection connection;
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	Chat(String host, int port) {
		this.host = host;
		this.port = port;
	}

	private ConnectionConfiguration config() {
		// the host is also the XMPP domain, as the app's MainService has it
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, host);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		return config;
	}

	/** Creates the account in band; an account that exists already (409) is left as it is. */
	void register(String user, String password) {
		XMPPConnection x = new XMPPConnection(config());
		try {
			x.connect();
			x.getAccountManager().createAccount(user, password);
			System.out.println("xmpp: registered " + user);
		} catch (XMPPException e) {
			if (e.getXMPPError() != null && e.getXMPPError().getCode() == 409) {
				System.out.println("xmpp: " + user + " exists");
			} else {
				System.out.println("xmpp: register " + user + " failed: " + e);
			}
		} finally {
			try {
				x.disconnect();
			} catch (Exception e) {
				// already closed
			}
		}
	}

	/** Logs the server's own account in, registering it first. */
	synchronized void connect() throws XMPPException {
		if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
			return;
		}
		register(NAME, PASSWORD);
		connection = new XMPPConnection(config());
		connection.connect();
		connection.login(NAME, PASSWORD, "server");
	}

	/** Sends {"type":type,"data":data} to the user, off the caller's thread. */
	void push(final int toUserID, int type, JSONObject data) {
		final String body = new JSONObject().fluentPut("type", type).fluentPut("data", data).toJSONString();
		sender.execute(new Runnable() {
			public void run() {
				try {
					connect();
					Message message = new Message(toUserID + "@" + host, Message.Type.chat);
					message.setBody(body);
					connection.sendPacket(message);
					System.out.println("xmpp: pushed to " + toUserID + ": " + body);
				} catch (Exception e) {
					System.out.println("xmpp: push to " + toUserID + " failed: " + e);
				}
			}
		});
	}
}
