/*
 * Checks that the builder-style with* methods of EventsContextsClient put entries into its private
 * parameter map. A subclass replaces getSchemaRegistryEvents so that, instead of sending a
 * request, it reads that map by reflection into capturedAdditionalParams. Each test sets up a
 * client, calls getSchemaRegistryEvents once so the map is captured, and then asserts on the
 * captured keys and values.
 */
package io.confluent.schema.importer.client.rest;

import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.schema.manager.web.rest.SchemaRegistryEventsResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for {@link EventsContextsClient}.
 */
public class EventsContextsClientTest {

  private static class TestableEventsContextsClient extends EventsContextsClient {
    /**
     * Stays null until getSchemaRegistryEvents has run once, so each test must make that call
     * before reading this field.
     */
    public Map<String, String> capturedAdditionalParams;
    
    public TestableEventsContextsClient(String baseUrl) {
      super(baseUrl);
    }
    
    /**
     * Ignores context, ts and limit, because these tests look only at the map that the with* calls
     * filled.
     */
    @Override
    public SchemaRegistryEventsResponse getSchemaRegistryEvents(String context, long ts, long limit)
        throws RestClientException, IOException {
      // Use reflection to capture the additional params
      try {
        // The lookup goes through EventsContextsClient.class rather than getClass(), because
        // getDeclaredField searches only the exact class that declares the field. The string must
        // match the field name spelled as it stands.
        Field additionalParamsField = EventsContextsClient.class.getDeclaredField("additonalParams");
        // The field is private to the parent class, so it can only be read after access checks are
        // switched off.
        additionalParamsField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> params = (Map<String, String>) additionalParamsField.get(this);
        // Keeps the client's own map reference, so the assertions see exactly what the with* calls
        // stored.
        capturedAdditionalParams = params;
      } catch (NoSuchFieldException | IllegalAccessException e) {
        // Wrapped unchecked so that a renamed or missing field fails the test at once instead of
        // leaving the capture null.
        throw new RuntimeException("Failed to access additionalParams field", e);
      }
      
      // Return an empty response as we're only testing the additional params capture
      return new SchemaRegistryEventsResponse(null, 0L);
    }
  }

  @Test
  public void testWithKafkaClusterId_addsToAdditionalParams() throws Exception {
    // Given
    TestableEventsContextsClient client = new TestableEventsContextsClient("http://localhost:8081");
    String kafkaClusterId = "test-kafka-cluster-123";
    
    // When
    client.withKafkaClusterId(kafkaClusterId);
    // The arguments have no effect here; the call only triggers the capture.
    client.getSchemaRegistryEvents("test-context", 1000L, 100L);
    
    // Then
    Map<String, String> additionalParams = client.capturedAdditionalParams;
    Assert.assertNotNull("Additional params should be captured", additionalParams);
    Assert.assertTrue("Should contain kafkaClusterId key", additionalParams.containsKey("kafkaClusterId"));
    Assert.assertEquals("Should have correct kafkaClusterId value", kafkaClusterId, 
                 additionalParams.get("kafkaClusterId"));
  }

  @Test
  public void testWithGroupId_addsToAdditionalParams() throws Exception {
    // Given
    TestableEventsContextsClient client = new TestableEventsContextsClient("http://localhost:8081");
    String groupId = "test-group-456";
    
    // When
    client.withGroupId(groupId);
    client.getSchemaRegistryEvents("test-context", 2000L, 50L);
    
    // Then
    Map<String, String> additionalParams = client.capturedAdditionalParams;
    Assert.assertNotNull("Additional params should be captured", additionalParams);
    Assert.assertTrue("Should contain groupId key", additionalParams.containsKey("groupId"));
    Assert.assertEquals("Should have correct groupId value", groupId, 
                 additionalParams.get("groupId"));
  }

  @Test
  public void testAllAdditionalParams_chainedCalls() throws Exception {
    // Given
    TestableEventsContextsClient client = new TestableEventsContextsClient("http://localhost:8081");
    String kafkaClusterId = "kafka-cluster-abc";
    String groupId = "group-def";
    String importerName = "importer-ghi";
    
    // When
    client.withKafkaClusterId(kafkaClusterId)
          .withGroupId(groupId)
          .withImporterName(importerName);
    
    client.getSchemaRegistryEvents("production-context", 4000L, 200L);
    
    // Then
    Map<String, String> additionalParams = client.capturedAdditionalParams;
    Assert.assertNotNull("Additional params should be captured", additionalParams);
    
    // Exactly 3 entries means each of the three chained calls added one key and the map holds no
    // default entries.
    Assert.assertEquals("Should have 3 additional parameters", 3, additionalParams.size());
    Assert.assertEquals("Should have correct kafkaClusterId", kafkaClusterId, 
                 additionalParams.get("kafkaClusterId"));
    Assert.assertEquals("Should have correct groupId", groupId, 
                 additionalParams.get("groupId"));
    // withImporterName stores its value under the key "entityName", not "importerName".
    Assert.assertEquals("Should have correct entityName", importerName, 
                 additionalParams.get("entityName"));
  }
}
