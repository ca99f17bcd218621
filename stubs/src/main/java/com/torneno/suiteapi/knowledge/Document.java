// Stand-in for the platform's document: content with a file extension and the file's bytes, which
// accessAsReadOnlyFile writes to a temporary file (once) as the platform's document store would hold it.
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.content.Content;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class Document extends Content {
  private final String extension;
  private final byte[] bytes;
  private File file;

  public Document(String name, String extension, byte[] bytes) {
    super(name);
    this.extension = extension;
    this.bytes = bytes.clone();
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(bytes);
  }

  public synchronized File accessAsReadOnlyFile() {
    if (file == null) {
      try {
        file = File.createTempFile("document", "." + extension);
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        file.setReadOnly();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return file;
  }

  public String getExtension() {
    return extension;
  }

  /** The file name: name and extension. */
  public String getDisplayName() {
    return getName() + "." + extension;
  }
}
