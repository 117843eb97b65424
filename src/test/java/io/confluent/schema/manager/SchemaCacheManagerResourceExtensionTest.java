/*
 * Unit-tests `SchemaCacheManagerResourceExtension.wireKafkaUpdateHandlers` with mocked handlers
 * and a mocked cache manager, across all four cases of each handler argument being null or
 * present. Every present handler must be given that same manager through `setCacheManager`, and a
 * null argument must be skipped without an exception.
 */
package io.confluent.schema.manager;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import org.junit.jupiter.api.Test;

/**
 * Verifies the conditional wiring of the Kafka-shaped update handlers onto the
 * {@link SchemaCacheManager} by {@link SchemaCacheManagerResourceExtension}: present
 * handlers are wired, absent ones are skipped without error.
 */
class SchemaCacheManagerResourceExtensionTest {

  /**
   * JUnit Jupiter creates a new test-class instance for each test method by default, so every test
   * gets its own extension.
   */
  private final SchemaCacheManagerResourceExtension extension =
      new SchemaCacheManagerResourceExtension();

  @Test
  void wireKafkaUpdateHandlers_bothAbsent_doesNotThrow() {
    SchemaCacheManager cacheManager = mock(SchemaCacheManager.class);

    // Both handler arguments are null, so the test can only fail if the call throws.
    assertDoesNotThrow(() -> extension.wireKafkaUpdateHandlers(null, null, cacheManager),
        "a backend with no Kafka-shaped update handlers registered must be a no-op, not an NPE");
  }

  @Test
  void wireKafkaUpdateHandlers_bothPresent_wiresBoth() {
    SchemaCacheManager cacheManager = mock(SchemaCacheManager.class);
    SchemaCacheManagerUpdateHandler schemaHandler = mock(SchemaCacheManagerUpdateHandler.class);
    SchemaCacheManagerDekUpdateHandler dekHandler = mock(SchemaCacheManagerDekUpdateHandler.class);

    extension.wireKafkaUpdateHandlers(schemaHandler, dekHandler, cacheManager);

    // Mockito's plain `verify` means exactly one call, and it must carry this very manager
    // instance.
    verify(schemaHandler).setCacheManager(cacheManager);
    verify(dekHandler).setCacheManager(cacheManager);
  }

  @Test
  void wireKafkaUpdateHandlers_onlySchemaHandlerPresent_wiresOnlyThat() {
    SchemaCacheManager cacheManager = mock(SchemaCacheManager.class);
    SchemaCacheManagerUpdateHandler schemaHandler = mock(SchemaCacheManagerUpdateHandler.class);

    // The absent DEK handler has no mock to verify, so this test also shows that a null second
    // argument does not throw.
    extension.wireKafkaUpdateHandlers(schemaHandler, null, cacheManager);

    verify(schemaHandler).setCacheManager(cacheManager);
  }

  @Test
  void wireKafkaUpdateHandlers_onlyDekHandlerPresent_wiresOnlyThat() {
    SchemaCacheManager cacheManager = mock(SchemaCacheManager.class);
    SchemaCacheManagerDekUpdateHandler dekHandler = mock(SchemaCacheManagerDekUpdateHandler.class);

    // The mirror case: a null schema handler must be skipped while the DEK handler is still wired.
    extension.wireKafkaUpdateHandlers(null, dekHandler, cacheManager);

    verify(dekHandler).setCacheManager(cacheManager);
  }
}
