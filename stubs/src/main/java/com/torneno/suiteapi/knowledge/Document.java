// Stand-in for the platform's document: content with a file extension and the file's bytes.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class Document extends Content {
  private final String extension;
  private final byte[] bytes;

  public Document(String name, String extension, byte[] bytes) {
    super(name);
    this.extension = extension;
    this.bytes = bytes.clone();
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  /** The file name: name and extension. */
  public String getDisplayName() {
    return getName() + "." + extension;
  }
}
