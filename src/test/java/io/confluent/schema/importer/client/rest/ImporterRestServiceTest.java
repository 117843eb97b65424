package io.confluent.schema.importer.client.rest;

import com.fasterxml.jackson.core.type.TypeReference;

import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.schema.manager.web.rest.SchemaRegistryEventsResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Checks how ImporterRestService builds the events request path and query string, with the network
 * call replaced by a recording stub.
 */
public class ImporterRestServiceTest {

  // Testable subclass that captures the parameters passed to httpRequest
  private static class TestableImporterRestService extends ImporterRestService {
    /**
     * These stay null until httpRequest runs, so a null capturedPath means the call never reached
     * it.
     */
    public String capturedPath;
    public String capturedMethod;
    public Map<String, String> capturedRequestProperties;

    public TestableImporterRestService(String baseUrl) {
      super(baseUrl);
    }

    // Override the httpRequest method so no request is actually sent
    public <T> T httpRequest(String path, String method, byte[] body, 
        Map<String, String> requestProperties, TypeReference<T> responseFormat)
        throws IOException, RestClientException {
      // Capture all the parameters passed to this method
      this.capturedPath = path;
      this.capturedMethod = method;
      this.capturedRequestProperties = requestProperties;
      
      // Return an empty response as we're only testing the parameter construction
      T response = (T) new SchemaRegistryEventsResponse(null, 0L);
      // T is erased, so the cast above is not checked here; the tests ignore the returned value.
      return response;
    }
  }

  @Test
  public void testGetSchemaRegistryEvents_pathConstruction() throws Exception {
    // Given
    TestableImporterRestService service = new TestableImporterRestService("http://localhost:8081");
    String context = "test-context";
    long ts = 1234567890L;
    long limit = 100L;
    Map<String, String> additionalParams = new HashMap<>();
    additionalParams.put("format", "json");
    additionalParams.put("includeDeleted", "false");
    Map<String, String> requestProperties = new HashMap<>();
    // Must reach httpRequest unchanged; assertEquals below compares the maps by contents.
    requestProperties.put("Authorization", "Bearer token");

    // When
    service.getSchemaRegistryEvents(requestProperties, context, ts, limit, additionalParams);

    // Then - Verify the path was constructed correctly
    Assert.assertNotNull("Path should be captured", service.capturedPath);
    
    // The path should start with the base path
    Assert.assertTrue("Path should start with events contexts endpoint", 
        service.capturedPath.startsWith("/events/contexts/test-context"));
    
    // The path should contain the ts and limit parameters
    Assert.assertTrue("Path should contain ts parameter", 
        service.capturedPath.contains("ts=1234567890"));
    // HashMap iteration order is unspecified, so each parameter is checked with contains rather
    // than against one exact query string.
    Assert.assertTrue("Path should contain limit parameter", 
        service.capturedPath.contains("limit=100"));
    
    // The path should contain the additional parameters
    Assert.assertTrue("Path should contain format parameter", 
        service.capturedPath.contains("format=json"));
    Assert.assertTrue("Path should contain includeDeleted parameter", 
        service.capturedPath.contains("includeDeleted=false"));
    
    // The method should be GET
    Assert.assertEquals("HTTP method should be GET", "GET", service.capturedMethod);
    
    // The request properties should be passed through
    Assert.assertEquals("Request properties should be passed through", 
        requestProperties, service.capturedRequestProperties);
  }

  @Test
  public void testGetSchemaRegistryEvents_withoutRequestProperties() throws Exception {
    // Given
    TestableImporterRestService service = new TestableImporterRestService("http://localhost:8081");
    String context = "production";
    // 9876543210 exceeds Integer.MAX_VALUE (2147483647), so the path must carry ts as a full long
    // without truncation.
    long ts = 9876543210L;
    long limit = 50L;
    Map<String, String> additionalParams = new HashMap<>();
    additionalParams.put("type", "AVRO");

    // When - call the overload without request properties
    service.getSchemaRegistryEvents(context, ts, limit, additionalParams);

    // Then
    Assert.assertNotNull("Path should be captured", service.capturedPath);
    Assert.assertTrue("Path should contain the context", service.capturedPath.contains("production"));
    Assert.assertTrue("Path should contain ts parameter", service.capturedPath.contains("ts=9876543210"));
    Assert.assertTrue("Path should contain limit parameter", service.capturedPath.contains("limit=50"));
    Assert.assertTrue("Path should contain type parameter", service.capturedPath.contains("type=AVRO"));
    
    Assert.assertEquals("HTTP method should be GET", "GET", service.capturedMethod);
  }

  @Test
  public void testGetSchemaRegistryEvents_emptyAdditionalParams() throws Exception {
    // Given
    TestableImporterRestService service = new TestableImporterRestService("http://localhost:8081");
    String context = "staging";
    long ts = 555L;
    long limit = 25L;
    // With no extra entries, the query string should hold only ts and limit.
    Map<String, String> additionalParams = new HashMap<>(); // empty

    // When
    service.getSchemaRegistryEvents(context, ts, limit, additionalParams);

    // Then
    Assert.assertNotNull("Path should be captured", service.capturedPath);
    Assert.assertTrue("Path should contain the context", service.capturedPath.contains("staging"));
    Assert.assertTrue("Path should contain ts parameter", service.capturedPath.contains("ts=555"));
    Assert.assertTrue("Path should contain limit parameter", service.capturedPath.contains("limit=25"));
    
    // Should only have the two required parameters when no additional params
    String[] parts = service.capturedPath.split("\\?");
    // split takes a regex, so "?" is escaped above. If the path has no "?", this count check is
    // skipped and only the contains checks apply.
    if (parts.length > 1) {
      String queryString = parts[1];
      // Two segments after splitting on "&" means ts and limit only; any additional parameter
      // would make a third.
      String[] queryParams = queryString.split("&");
      Assert.assertEquals("Should only have ts and limit parameters when no additional params", 
          2, queryParams.length);
    }
    
    Assert.assertEquals("HTTP method should be GET", "GET", service.capturedMethod);
  }
}
