/*
 * Converts Portal publishing tokens to and from MessagePack-encoded Transit bytes. Writing selects
 * the marshaller by token class and reading selects it by the marshaller's tag constant. The write
 * and read paths share no state between calls.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.torneno.portaldesigner.searchserver.PortalPublishingMessageToken;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

public class PortalPublishingKafkaMessageHandler implements KafkaMessageHandler<PortalPublishingMessageToken> {
  @Override
  public byte[] toKafkaMessageValue(PortalPublishingMessageToken obj) throws Exception {
    // A new stream and writer are created for each token, and the bytes are returned once the
    // write returns.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Writer<Object> writer = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, getWriteHandlers());
    writer.write(obj);
    return out.toByteArray();
  }

  @Override
  public PortalPublishingMessageToken fromKafkaMessageValue(byte[] value) throws Exception {
    // The stream is closed by try-with-resources, and the cast throws ClassCastException if the
    // decoded value is not a publishing token.
    try(ByteArrayInputStream inputStream = new ByteArrayInputStream(value)) {
      Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, inputStream, getReadHandlers());
      return (PortalPublishingMessageToken) reader.read();
    }
  }

  @Override
  public Class<?> getSupportedMessageType() {
    return PortalPublishingMessageToken.class;
  }

  protected Map<Class, WriteHandler<?, ?>> getWriteHandlers() {
    // Keyed by class, so only exact PortalPublishingMessageToken instances use this marshaller.
    return ImmutableMap.of(PortalPublishingMessageToken.class, new PortalPublishingMessageTransitMarshaller());
  }

  protected Map<String, ReadHandler<?, ?>> getReadHandlers() {
    // This key must equal the tag PortalPublishingMessageTransitMarshaller writes. Otherwise
    // reading will not yield a PortalPublishingMessageToken.
    return ImmutableMap.of(PortalPublishingMessageTransitMarshaller.PORTAL_PUBLISHING_MESSAGE_TOKEN_TAG, new PortalPublishingMessageTransitMarshaller());
  }
}
