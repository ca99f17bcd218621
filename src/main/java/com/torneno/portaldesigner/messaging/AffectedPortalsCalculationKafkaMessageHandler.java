/*
 * Converts affected-portals tokens to and from Kafka message bytes using Transit's MessagePack
 * format. Writing uses handlers keyed by class, and reading uses handlers keyed by tag string, so
 * every tag the write side emits must also be registered for reading. Both maps pair the token
 * marshaller with the TypedUuid marshaller because a token's rep embeds TypedUuid values that need
 * their own encoding.
 */
package com.torneno.portaldesigner.messaging;

import com.appian.kafka.KafkaMessageHandler;
import com.torneno.ix.analysis.index.TypedUuid;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

public class AffectedPortalsCalculationKafkaMessageHandler implements KafkaMessageHandler<AffectedPortalsCalculationMessageToken> {
  @Override
  public byte[] toKafkaMessageValue(AffectedPortalsCalculationMessageToken obj) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Each call gets its own writer and byte buffer, so no encoder state carries over between
    // messages.
    Writer<Object> writer = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, getWriteHandlers());
    writer.write(obj);
    return out.toByteArray();
  }

  @Override
  public AffectedPortalsCalculationMessageToken fromKafkaMessageValue(byte[] value) throws Exception {
    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(value)) {
      Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, inputStream, getReadHandlers());
      // The cast throws ClassCastException if the top-level decoded value is not a token.
      return (AffectedPortalsCalculationMessageToken) reader.read();
    }
  }

  public Class<?> getSupportedMessageType() {
    return AffectedPortalsCalculationMessageToken.class;
  }

  /**
   * The keys are classes, and Transit picks a handler by the runtime class of each value it
   * writes.
   */
  protected Map<Class, WriteHandler<?, ?>> getWriteHandlers() {
    return ImmutableMap.of(AffectedPortalsCalculationMessageToken.class, new AffectedPortalsCalculationMessageTransitMarshaller(),
        TypedUuid.class, new TypedUuidTransitMarshaller());
  }

  /**
   * The keys must equal the strings returned by each marshaller's tag method, or those values
   * cannot be matched back to a handler.
   */
  protected Map<String, ReadHandler<?, ?>> getReadHandlers() {
    return ImmutableMap.of(
        AffectedPortalsCalculationMessageTransitMarshaller.AFFECTED_PORTALS_MESSAGE_TOKEN_TAG,
        new AffectedPortalsCalculationMessageTransitMarshaller(),
        TypedUuidTransitMarshaller.TYPED_UUID_MESSAGE_TOKEN_TAG,
        new TypedUuidTransitMarshaller());
  }
}
