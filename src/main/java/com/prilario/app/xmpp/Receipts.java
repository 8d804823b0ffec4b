package com.prilario.app.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message delivery receipts (XEP-0184, namespace urn:xmpp:receipts): a message carrying
 * &lt;request/&gt; asks the receiver to answer with &lt;received id='...'/&gt;, the id being the
 * packet id of the message received.
 */
public class Receipts {

	public static final String	NAMESPACE	= "urn:xmpp:receipts";

	/**
	 * &lt;request xmlns='urn:xmpp:receipts'/&gt;
	 */
	public static class Request implements PacketExtension {

		public String getElementName() {
			return "request";
		}

		public String getNamespace() {
			return NAMESPACE;
		}

		public String toXML() {
			return "<request xmlns='" + NAMESPACE + "'/>";
		}
	}

	/**
	 * &lt;received xmlns='urn:xmpp:receipts' id='...'/&gt;
	 */
	public static class Received implements PacketExtension {

		private String	id;

		public Received(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public String getElementName() {
			return "received";
		}

		public String getNamespace() {
			return NAMESPACE;
		}

		public String toXML() {
			// The id is escaped because it is copied from a received message into an attribute.
			return "<received xmlns='" + NAMESPACE + "' id='" + StringUtils.escapeForXML(id) + "'/>";
		}
	}

	public static class RequestProvider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// The request element has no content to read.
			return new Request();
		}
	}

	public static class ReceviedProvider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			// A received element without an id gives a Received whose id is null.
			return new Received(parser.getAttributeValue("", "id"));
		}
	}

}
