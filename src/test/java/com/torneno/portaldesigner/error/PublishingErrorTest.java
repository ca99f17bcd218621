/*
 * Tests how a publishing error survives a round trip through PublishingErrorSerializer and how it
 * is translated. Translation goes through a registry built from PublishingErrorSpringConfig plus
 * one test sanitizer bean. Two refusals are also checked: the reader rejecting a message written
 * with version 2, and the registry rejecting two sanitizers that claim the same error code. The
 * sanitizer replaces the parameters of its single code with "(hidden)", and the translated text
 * then shows that.
 */
package com.torneno.portaldesigner.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

class PublishingErrorTest {

  /** A sanitizer bean, as a validator config would contribute one. */
  @Configuration
  static class SanitizerConfig {
    @Bean
    PublishingErrorSanitizer recordTypeSanitizer() {
      return new PublishingErrorSanitizer() {
        @Override
        public Set<ErrorCode> getMostPrivilegedErrorCodes() {
          // The one code this sanitizer claims; registering the sanitizer twice makes that claim
          // collide.
          return Set.of(ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY);
        }

        @Override
        public PublishingError sanitizePublishingError(PublishingError error, Locale locale) {
          // Keeps the error's type but drops its parameters, so the record type name never reaches
          // the text.
          return new PublishingError(ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY, List.of("(hidden)"), error.getType());
        }
      };
    }
  }

  private static final PublishingErrorSerializer SERIALIZER = new PublishingErrorSerializer();

  @Test
  void errorsReadBackAndTranslate() {
    PublishingError error = new PublishingError(ErrorCode.PAS_RESPONSE_STATUS_413_NO_PRECEDENTS, List.of("30", "25"),
        PublishingError.ErrorType.CONFIGURATION, Map.of("plugins/big.jar", "12.5"));
    assertEquals(error, SERIALIZER.fromJson(SERIALIZER.toJson(error)));
    // Checked on its own so the round trip is shown to keep the info map, here a plug-in path
    // mapped to its size.
    assertEquals(error.getErrorInfoMap(), SERIALIZER.fromJson(SERIALIZER.toJson(error)).getErrorInfoMap());

    // Try-with-resources closes the context once the translations are done.
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(PublishingErrorSpringConfig.class, SanitizerConfig.class)) {
      PublishingErrorTransformerRegistry registry = context.getBean(PublishingErrorTransformerRegistry.class);

      // The code's two parameters, 30 and 25, fill the bundle size and the limit.
      assertEquals("The portal bundle is 30 MB, larger than the limit of 25 MB.", error.getTranslatedText(Locale.US, registry));
      // "Secret record type" is replaced by the sanitizer, so only "(hidden)" is shown.
      assertEquals("The service account cannot see the record type (hidden).",
          new PublishingError(ErrorCode.PRTL_YES_DESIGNER_NO_SERVICE_ACCOUNT_RECORD_TYPE_PERMISSIONS_SINGULAR_ERROR_KEY, List.of("Secret record type"), PublishingError.ErrorType.PUBLISH)
              .getTranslatedText(Locale.US, registry));
      // A code string that is no ErrorCode falls back to a generic message naming the raw code;
      // null parameters add no Details part, while ["a","b"] adds their printed list.
      assertEquals("The portal could not be published. Error code: NOT_A_CODE",
          new PublishingError(1L, "NOT_A_CODE", null, PublishingError.ErrorType.PUBLISH, null).getTranslatedText(Locale.US, registry));
      assertEquals("The portal could not be published. Error code: NOT_A_CODE. Details: [a, b]",
          new PublishingError(1L, "NOT_A_CODE", List.of("a", "b"), PublishingError.ErrorType.PUBLISH, null)
              .getTranslatedText(Locale.US, registry));
    }
  }

  @Test
  void readerRefusesAnotherVersionAndReadsShortLists() {
    // Written with version 2 so that reading it must fail; any RuntimeException satisfies the
    // check.
    String otherVersion = SERIALIZER.toJson(new PublishingError(2L, "PRTL_FAIL", null, PublishingError.ErrorType.PUBLISH, null));
    assertThrows(RuntimeException.class, () -> SERIALIZER.fromJson(otherVersion));

    // A tagged list of only version, code and parameters, with no type or info map; it still reads
    // as a PUBLISH error equal to the three-argument constructor's.
    String threeElements = "[\"~#PUBLISHING_ERROR_TAG\",[1,\"PRTL_FAIL\",null]]";
    assertEquals(new PublishingError(ErrorCode.PRTL_FAIL, null, PublishingError.ErrorType.PUBLISH),
        SERIALIZER.fromJson(threeElements));
  }

  @Test
  void registryRefusesACodeClaimedTwice() {
    // Both list entries are the same instance, so the same code is claimed twice and the
    // constructor throws IllegalArgumentException.
    PublishingErrorSanitizer sanitizer = new SanitizerConfig().recordTypeSanitizer();
    assertThrows(IllegalArgumentException.class, () -> new PublishingErrorTransformerRegistry(List.of(sanitizer, sanitizer)));
  }
}
