// Stand-in for the platform's file appender: a log4j file appender that creates the file's folder.
package com.torneno.common.logging;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;

public class AppianFileAppender extends FileAppender {
  @Override
  public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
      throws IOException {
    File parent = new File(fileName).getAbsoluteFile().getParentFile();
    if (parent != null) {
      parent.mkdirs();
    }
    super.setFile(fileName, append, bufferedIO, bufferSize);
  }
}
