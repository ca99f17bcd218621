/*
 * Converts Portal bulk load tokens to and from MessagePack-encoded Transit bytes for the Kafka
 * layer. Writing looks up the marshaller by token class, which tags the value. Reading looks it up
 * by that tag string. So a round trip works only while both maps use the same marshaller and tag.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

public class PortalBulkLoadKafkaMessageHandler implements KafkaMessageHandler<PortalBulkLoadMessageToken> {
  @Override
  public byte[] toKafkaMessageValue(PortalBulkLoadMessageToken obj) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A fresh handler map and writer are built for each message; nothing is shared between calls.
    Writer<Object> writer = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, getWriteHandlers());
    writer.write(obj);
    return out.toByteArray();
  }

  @Override
  public PortalBulkLoadMessageToken fromKafkaMessageValue(byte[] value) throws Exception {
    try(ByteArrayInputStream inputStream = new ByteArrayInputStream(value)) {
      Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, inputStream, getReadHandlers());
      // The cast throws ClassCastException if the bytes decode to anything other than a token.
      return (PortalBulkLoadMessageToken) reader.read();
    }
  }

  @Override
  public Class<?> getSupportedMessageType() {
    return PortalBulkLoadMessageToken.class;
  }

  protected Map<Class, WriteHandler<?, ?>> getWriteHandlers() {
    return ImmutableMap.of(PortalBulkLoadMessageToken.class, new PortalBulkLoadMessageTransitMarshaller());
  }

  protected Map<String, ReadHandler<?, ?>> getReadHandlers() {
    return ImmutableMap.of(PortalBulkLoadMessageTransitMarshaller.PORTAL_BULK_LOAD_MESSAGE_TOKEN_TAG, new PortalBulkLoadMessageTransitMarshaller());
  }
}
