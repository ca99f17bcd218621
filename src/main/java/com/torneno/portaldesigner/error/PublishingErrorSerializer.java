/*
 * Converts a PublishingError to and from Transit JSON text, with PublishingErrorTransitMarshaller
 * as the only handler in both directions. On write the handler is keyed by class; on read it is
 * keyed by the marshaller's tag, which the writer emits. The output is read back correctly only
 * because the two tags are the same. Text is encoded as UTF-8 both ways.
 */
package com.torneno.portaldesigner.error;

import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class PublishingErrorSerializer {

  public String toJson(PublishingError publishingError) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // New handler maps and a new marshaller are created on each call; no state is kept between
    // conversions.
    Writer<Object> writer = TransitFactory.writer(TransitFactory.Format.JSON, out, getWriteHandlers());
    writer.write(publishingError);

    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  public PublishingError fromJson(String publishingErrorJson) {
    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(publishingErrorJson.getBytes(StandardCharsets.UTF_8))) {
      Reader reader = TransitFactory.reader(TransitFactory.Format.JSON, inputStream, getReadHandlers());
      // The top-level value must be a tagged publishing error; any other JSON yields a different
      // object and this cast fails.
      return (PublishingError) reader.read();
    } catch (IOException e) {
      // Only the stream's close declares IOException here, and closing an in-memory array stream
      // does nothing.
      throw new IllegalStateException("Unexpected I/O error from an in-memory byte array");
    }
  }

  private Map<Class, WriteHandler<?, ?>> getWriteHandlers() {
    return Collections.singletonMap(PublishingError.class, new PublishingErrorTransitMarshaller());
  }

  private Map<String, ReadHandler<?, ?>> getReadHandlers() {
    return Collections.singletonMap(PublishingErrorTransitMarshaller.TRANSIT_TAG, new PublishingErrorTransitMarshaller());
  }
}
