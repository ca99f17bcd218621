// Stand-in for the platform's file appender: a log4j file appender that creates the file's folder and
// writes the layout's header only into a file that has no content yet.
package com.torneno.common.logging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;

public class AppianFileAppender extends FileAppender {
  private boolean hasContent;

  @Override
  public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
      throws IOException {
    File parent = new File(fileName).getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    hasContent = append && new File(fileName).length() > 0;
    super.setFile(fileName, append, bufferedIO, bufferSize);
  }

  @Override
  protected void writeHeader() {
    if (!hasContent) {
      super.writeHeader();
    }
  }
}
