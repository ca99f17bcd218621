// Stand-in for the platform's publish reason, stored and sent as its text.
package com.torneno.portal.persistence;

public enum PublishReason {
  MANUAL_PUBLISH("manualPublish"),
  UNKNOWN("unknown"),
  PRECEDENT_UPSERT("precedentUpsert"),
  PRECEDENT_DELETE("precedentDelete");

  private final String text;

  PublishReason(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public static PublishReason fromText(String text) {
    for (PublishReason reason : values()) {
      if (reason.text.equals(text)) {
        return reason;
      }
    }
    return UNKNOWN;
  }
}
