/*
 * Holds one queued item: a type, an int value, an XMLEvent payload, a notification type with a
 * done flag, and the time the object was created.
 */
package net.melrilor.scrabblet;

import net.melrilor.scrablib.XMLEvent;

public class QueueMessage {
	private int type;
	private int value;
	private XMLEvent xml;
	private int notificationType = 0;
	private boolean notificationDone;

	/**
	 * Set at construction; there is no setter.
	 */
	private long creationTime = System.currentTimeMillis();

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setValue(int v) {
		value = v;
	}

	public int getValue() {
		return value;
	}

	public void setXML(XMLEvent event) {
		xml = event;
	}

	public XMLEvent getXML() {
		return xml;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public int getCreationTimeInSeconds() {
		// Truncates milliseconds to whole seconds: 5,999 ms gives 5.
		return (int) (getCreationTime() / 1000);
	}

	/**
	 * Setting a notification clears the done flag, so the new notification counts as not yet done.
	 */
	public void setNotification(int notif) {
		notificationType = notif;
		notificationDone = false;
	}

	public int getNotification() {
		return notificationType;
	}

	public boolean notificationDone() {
		return notificationDone;
	}

	public void notificationDone(boolean done) {
		notificationDone = done;
	}
}
