/*
 * Kinds of content that the in-app message builder assigns to messages.
 */
package app.inapp;

public enum InAppMessageType {
  IN_APP,
  RICH_MEDIA,
  REMOTE_URL,
}
