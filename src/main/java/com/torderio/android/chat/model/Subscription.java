/*
 * Plain public-field holder for an MQTT connection: broker address, credentials, an optional
 * last-will message, and the topics to subscribe to with their QoS.
 */
package com.torderio.android.chat.model;

import java.util.ArrayList;

/**
 * The MQTT broker, credentials, will and topics that the subscriptions answer gives.
 */
public class Subscription {

	public String host;
	public int port;
	/** "tcp" or "ssl". */
	public String encrypt;
	public String clientId;
	public String username;
	public String password;
	/** Null when the answer gives none. */
	public Will will;
	/**
	 * Starts empty and never null, so topics can be added or iterated without a null check.
	 */
	public ArrayList<SubscribeTopic> topics = new ArrayList<SubscribeTopic>();

	public static class SubscribeTopic {
		public String topicName;
		public int qos;
	}

	public static class Will {
		public String topic;
		public String payload;
		public int qos;
	}
}
