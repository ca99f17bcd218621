// Stand-in for the platform's export to a zip file. runTransport writes the objects remaining to
// export into the zip at the driver's path: a document's file as content/<uuid>/file.<extension>, any other
// object as one entry <type>/<uuid>.xml. An object that cannot be exported is counted as failed and
// the rest go on. The export properties of each type's haul are collected for outputParameters.
// Documents are read through the content service of the running context (see XmlExportSpringConfig).
package com.torneno.ix.xml;

import com.torneno.ix.Haul;
import com.torneno.ix.LocalIdMap;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.ix.data.StripDesignObjectForExport;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlZipExportDriver {
  private static final Logger LOG = LoggerFactory.getLogger(XmlZipExportDriver.class);

  /** The content service of the running context, set by XmlExportSpringConfig. */
  static volatile ContentService contentService;

  private final ServiceContext context;
  private final String path;
  private LocalIdMap remaining = new LocalIdMap();
  private final LocalIdMap failed = new LocalIdMap();
  private final Map<TypedUuid, String> failureReasons = new LinkedHashMap<>();
  private final Properties exportProperties = new Properties();

  /** A driver writing to the zip file at the path, whose folder must exist. */
  public XmlZipExportDriver(ServiceContext context, String path) throws FileNotFoundException {
    File folder = new File(path).getAbsoluteFile().getParentFile();
    if (folder == null || !folder.isDirectory()) {
      throw new FileNotFoundException("No folder for the export file " + path);
    }
    this.context = context;
    this.path = path;
  }

  /** The objects still to export; add to it before runTransport. */
  public LocalIdMap getRemaining() {
    return remaining;
  }

  public void runTransport() throws IOException, AppianException {
    Map<IaType, Map<String, Long>> byType = new LinkedHashMap<>();
    remaining.forEach((object, localId) ->
        byType.computeIfAbsent(object.getType(), type -> new LinkedHashMap<>()).put(object.getUuid(), localId));
    remaining = new LocalIdMap();
    LOG.debug("Exporting {} types of objects to {} for {}", byType.size(), path, context.getName());
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
      for (Map.Entry<IaType, Map<String, Long>> objects : byType.entrySet()) {
        // Only connected systems would have parameterized properties (their configuration); the
        // stand-in has no source for them, so every haul has none.
        Haul<Long, String> haul = new Haul<>(objects.getKey(), Map.of());
        Optional<Properties> properties = getParameterizedExportPropertiesForHaul(haul);
        properties.ifPresent(exportProperties::putAll);
        for (Map.Entry<String, Long> object : objects.getValue().entrySet()) {
          export(zip, new TypedUuid(objects.getKey(), object.getKey()), object.getValue());
        }
      }
    }
  }

  private void export(ZipOutputStream zip, TypedUuid object, Long localId) throws IOException {
    if (object.getType() != IaType.DOCUMENT) {
      String xml = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n<%s uuid=\"%s\"/>%n",
          object.getType().getName(), object.getUuid());
      write(zip, object.getType().getName() + "/" + object.getUuid() + ".xml", xml.getBytes(StandardCharsets.UTF_8));
      return;
    }
    ContentService content = contentService;
    if (localId == null || content == null) {
      fail(object, localId == null ? "the document has no local id" : "no content service is running");
      return;
    }
    Document document;
    byte[] bytes;
    try {
      document = content.download(localId, ContentConstants.VERSION_CURRENT, false)[0];
      try (InputStream in = document.getInputStream()) {
        bytes = in.readAllBytes();
      }
    } catch (AppianException | IOException e) {
      fail(object, e.getMessage());
      return;
    }
    write(zip, "content/" + object.getUuid() + "/file." + document.getExtension(), bytes);
  }

  private static void write(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(bytes);
    zip.closeEntry();
  }

  private void fail(TypedUuid object, String reason) {
    failed.put(object, null);
    failureReasons.put(object, reason);
  }

  /** The export properties of a haul; a subclass may choose which. */
  public <H extends Haul<I, U>, I, U> Optional getParameterizedExportPropertiesForHaul(H haul) throws AppianException {
    return haul.getParameterizedExportPropertiesWithSensitiveData(StripDesignObjectForExport.NO);
  }

  public LocalIdMap getFailed() {
    return failed;
  }

  /** One line per failed object, with the reason when asked for. */
  public String getFailedLogString(boolean withReasons) {
    StringBuilder log = new StringBuilder();
    failureReasons.forEach((object, reason) ->
        log.append(object).append(withReasons ? ": " + reason : "").append(System.lineSeparator()));
    return log.toString();
  }

  public boolean hasExportProperties() {
    return !exportProperties.isEmpty();
  }

  /**
   * Writes the export properties as name=value lines, sorted by name, in UTF-8; with comments, under
   * a heading dated in the locale. The stream stays open.
   */
  public void outputParameters(Locale locale, OutputStream out, boolean withComments) throws IOException {
    Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    if (withComments) {
      writer.write("# Export properties, " + DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale)
          .format(new Date()) + System.lineSeparator());
    }
    for (String name : new TreeSet<>(exportProperties.stringPropertyNames())) {
      writer.write(name + "=" + exportProperties.getProperty(name) + System.lineSeparator());
    }
    writer.flush();
  }
}
