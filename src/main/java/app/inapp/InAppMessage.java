/*
 * Describes one in-app message and builds it through the nested builder, whose setters each return
 * the builder so calls can be chained. The builder starts with an empty id, not cancelable, type
 * IN_APP, zero expiration and no content. setUrl and setRichMedia set content and type together,
 * while the other setters change one field each. build copies whatever the builder currently holds
 * into a new message, with no checks on content or id.
 */
package app.inapp;

import exceptions.RichMediaParseException;
import app.media.RichMediaContent;

public class InAppMessage {

	private final RichMediaContent content;
	private final String id;
	private final boolean cancelable;
	private final InAppMessageType type;
	private long expirationTime;

	private InAppMessage(RichMediaContent content, String id, boolean cancelable, InAppMessageType type, long
			expirationTime) {
		this.content = content;
		this.id = id;
		this.cancelable = cancelable;
		this.type = type;
		this.expirationTime = expirationTime;
	}

	public long getExpirationTime() {
		return expirationTime;
	}

	public RichMediaContent getContent() {
		return content;
	}

	public InAppMessageType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public static class InAppMessageBuilder {
		private RichMediaContent content;
		private String id = "";
		private boolean cancelable = false;
		private InAppMessageType type = InAppMessageType.IN_APP;
		private long expirationTime = 0;

		public InAppMessageBuilder setExpirationTime(long expirationTime) {
			this.expirationTime = expirationTime;
			return this;
		}

		/**
		 * A null URL leaves the builder unchanged; otherwise the URL is wrapped as content and the
		 * type becomes REMOTE_URL.
		 */
		public InAppMessageBuilder setUrl(String url) {
			if (url == null) {
				return this;
			}
			return setContent(new RichMediaContent(url)).setType(InAppMessageType.REMOTE_URL);
		}

		/**
		 * Changes only the content, so calling it after setUrl or setRichMedia keeps the type
		 * those methods set.
		 */
		public InAppMessageBuilder setContent(RichMediaContent content) {
			this.content = content;
			return this;
		}

		InAppMessageBuilder setType(InAppMessageType type) {
			this.type = type;
			return this;
		}

		public InAppMessageBuilder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public InAppMessage build() {
			return new InAppMessage(content, id, cancelable, type, expirationTime);
		}

		/**
		 * A null string leaves the builder unchanged. On a parse failure the error is logged and
		 * the builder keeps whatever content and type it had before, so build still succeeds
		 * afterwards.
		 */
		public InAppMessageBuilder setRichMedia(String richMediaString) {
			if (richMediaString == null) {
				return this;
			}
			try {
				RichMediaContent richMedia = RichMediaContent.parse(richMediaString);
				return setContent(richMedia).setType(InAppMessageType.RICH_MEDIA);
			} catch (RichMediaParseException e) {
				com.pushwoosh.internal.utils.PWLog.error("Can't parse richMedia: "+richMediaString, e);
			}

			return this;
		}

		public InAppMessageBuilder setId(String id) {
			this.id = id;
			return this;
		}
	}
}
