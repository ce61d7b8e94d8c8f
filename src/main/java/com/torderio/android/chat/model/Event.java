/*
 * Small event objects posted on EventBus. Each carries one final value set at construction, and
 * subscribers tell the events apart by their class.
 */
package com.torderio.android.chat.model;

/**
 * EventBus events of the conversation screen.
 */
public class Event {

	public static class TextColorSelectEvent {
		private final int position;

		public TextColorSelectEvent(int position) {
			this.position = position;
		}

		public int getPosition() {
			return position;
		}
	}

	public static class SelectPhotoEvent {
		/** The MediaStore image id. */
		private final long id;

		public SelectPhotoEvent(long id) {
			this.id = id;
		}

		public long getId() {
			return id;
		}
	}

	public static class StickerClickEvent {
		private final String stickerId;

		public StickerClickEvent(String stickerId) {
			this.stickerId = stickerId;
		}

		public String getStickerId() {
			return stickerId;
		}
	}

	/**
	 * Posted by Frame when Resend is tapped on a failed message of one's own. It carries the
	 * message object bound at that moment.
	 */
	public static class ResendMessageEvent {
		private final Message message;

		public ResendMessageEvent(Message message) {
			this.message = message;
		}

		public Message getMessage() {
			return message;
		}
	}

	/**
	 * Posted the same way for Delete. Both buttons are shown only while the message status is 2.
	 */
	public static class DeleteMessageEvent {
		private final Message message;

		public DeleteMessageEvent(Message message) {
			this.message = message;
		}

		public Message getMessage() {
			return message;
		}
	}

	/**
	 * Carries the topic entity itself, not its id.
	 */
	public static class LeaveGroupEvent {
		private final TopicEntity topic;

		public LeaveGroupEvent(TopicEntity topic) {
			this.topic = topic;
		}

		public TopicEntity getTopic() {
			return topic;
		}
	}
}
