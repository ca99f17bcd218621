// Stand-in for the platform's content data: a content object as design guidance is given it.
package com.torneno.content;

public class ContentData {
  private final Object content;

  public ContentData(Object content) {
    this.content = content;
  }

  public Object getContent() {
    return content;
  }
}
