/*
 * Tests the request-handling path of AbstractSyncRequestForwardHandler through a subclass whose
 * hooks are driven by two settable fields, the forwarding decision and the target base URL. A
 * mocked CloseableHttpAsyncClient is injected, so a forward shows up only as a call to execute.
 * Tests capture the FutureCallback passed to that call and invoke completed, failed or cancelled
 * on it by hand to drive the response side. Static Jetty helpers (Content.Source, Content.Sink,
 * Response) are mocked inside try-with-resources blocks, which substitutes request bodies and
 * response streams and lets the tests verify writeError calls. Counters in the subclass check that
 * forward and forward-error metrics are each recorded exactly once.
 */
package io.confluent.schema.registry.asyncforward;

import static org.junit.Assert.fail;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.confluent.kafka.schemaregistry.client.security.SslFactory;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.message.BasicHeader;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.ConnectionMetaData;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

public class AbstractSyncRequestForwardHandlerTest {

  private TestSyncHandler handler;
  private Request mockRequest;
  private Response mockResponse;
  private Callback mockCallback;
  private CloseableHttpAsyncClient mockHttpClient;
  private HttpResponse mockHttpResponse;

  /**
   * Runs before each test, so every test gets a new handler with zeroed counters and fresh mocks.
   */
  @BeforeEach
  public void setup() throws Exception {
    SchemaRegistryConfig config = mock(SchemaRegistryConfig.class);
    SslFactory sslFactory = mock(SslFactory.class);
    HostnameVerifier hostnameVerifier = mock(HostnameVerifier.class);
    mockHttpClient = mock(CloseableHttpAsyncClient.class);
    // Injecting the mock client means nothing goes over the network, and callbacks run only when a
    // test calls them.
    handler = new TestSyncHandler(config, sslFactory, hostnameVerifier, mockHttpClient);
    mockRequest = mock(Request.class);
    mockResponse = mock(Response.class);
    mockCallback = mock(Callback.class);
    mockHttpResponse = mock(HttpResponse.class);
  }

  /**
   * With shouldForwardRequest returning false, the handler must not call the client at all.
   */
  @Test
  public void testHandleShouldNotForward() throws Exception {
    // Setup
    handler.setShouldForward(false);
    when(mockRequest.getMethod()).thenReturn("GET");
    when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
    when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

    // Execute
    handler.handle(mockRequest, mockResponse, mockCallback);

    // Verify no forwarding occurred
    verify(mockHttpClient, never()).execute(any(HttpUriRequest.class), any(FutureCallback.class));
  }

  /**
   * With forwarding on and a base URL that parses, exactly one execute call is expected.
   */
  @Test
  public void testHandleShouldForward() throws Exception {
    // Setup
    handler.setShouldForward(true);
    when(mockRequest.getMethod()).thenReturn("GET");
    when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
    when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

    // Set a valid target base URL to avoid the error path
    handler.setTargetBaseUrl("http://example.com");

    // Execute
    handler.handle(mockRequest, mockResponse, mockCallback);

    // Verify forwarding occurred
    verify(mockHttpClient).execute(any(HttpUriRequest.class), any(FutureCallback.class));
  }

  /**
   * Drives a POST through to a success callback whose response has no entity, because getEntity on
   * the mocked response is not stubbed and returns null.
   */
  @Test
  public void testHandlePostRequestCallbackCompleted() throws Exception {
    // The static mock is active only inside this block; closing it in try-with-resources keeps it
    // from leaking into later tests on the same thread.
    try (var mockStaticSource = Mockito.mockStatic(Content.Source.class)) {

      // Setup
      handler.setShouldForward(true);
      handler.setTargetBaseUrl("http://example.com");
      when(mockRequest.getMethod()).thenReturn("POST");
      when(mockRequest.getHttpURI()).thenReturn(
          HttpURI.from("testTarget"));
      when(mockRequest.getHeaders()).thenReturn(
          HttpFields.build().add(HttpHeader.CONTENT_TYPE, "application/octet-stream")
      );
      // The declared length is 10 while the stream below yields 5 bytes; none of the assertions
      // here depend on the two matching.
      when(mockRequest.getLength()).thenReturn(10L);

      // Create a ByteArrayInputStream with test data
      byte[] requestData = new byte[]{1, 2, 3, 4, 5};
      ByteArrayInputStream bais = new ByteArrayInputStream(requestData);
      // Replaces the static call so the request body comes from this array instead of from Jetty's
      // request content.
      mockStaticSource.when(() -> Content.Source.asInputStream(mockRequest)).
          thenReturn(bais);

      // Execute
      handler.handle(mockRequest, mockResponse, mockCallback);

      // Setup mock response for callback
      StatusLine mockStatusLine = mock(StatusLine.class);
      // This is stubbed after handle has returned, which works because completed is invoked by
      // hand further down.
      when(mockStatusLine.getStatusCode()).thenReturn(HttpStatus.SC_OK);
      when(mockHttpResponse.getStatusLine()).thenReturn(mockStatusLine);

      // Setup header for response
      Header mockHeader = new BasicHeader("Content-Type", "application/json");
      Header[] mockHeaders = new Header[]{mockHeader};
      when(mockHttpResponse.getAllHeaders()).thenReturn(mockHeaders);

      // Create a callback captor to capture the FutureCallback
      @SuppressWarnings("unchecked")
      ArgumentCaptor<FutureCallback<HttpResponse>> callbackCaptor =
          ArgumentCaptor.forClass(FutureCallback.class);
      // Captures the callback handed to the mock client; it never runs unless the test calls it.
      verify(mockHttpClient).execute(any(HttpUriRequest.class), callbackCaptor.capture());
      FutureCallback<HttpResponse> callback = callbackCaptor.getValue();

      // Manually call the completed method
      callback.completed(mockHttpResponse);

      // Verify response was set correctly
      verify(mockResponse).setStatus(HttpStatus.SC_OK);
      // Since entity is null, we don't verify callback completion or writing to response
      // However, forward count should be recorded
      assertTrue(handler.isForwardCountRecordedOnce());

    }

  }

  /**
   * Same flow as the previous test, but the response has a non-null entity, and the test checks
   * that the entity is written to the output stream Content.Sink supplies for the Jetty response.
   */
  @Test
  public void testHandlePostRequestCallbackCompletedWithEntity() throws Exception {

    try (
        var mockStaticSource = Mockito.mockStatic(Content.Source.class);
        var mockStaticSink = Mockito.mockStatic(Content.Sink.class)
    ) {

      // Setup
      handler.setShouldForward(true);
      handler.setTargetBaseUrl("http://example.com");
      when(mockRequest.getMethod()).thenReturn("POST");
      when(mockRequest.getHttpURI()).thenReturn(
          HttpURI.from("testTarget"));
      when(mockRequest.getHeaders()).thenReturn(
          HttpFields.build().add(HttpHeader.CONTENT_TYPE, "application/octet-stream")
      );
      when(mockRequest.getLength()).thenReturn(10L);
      // Unlike the null-entity test, connection metadata, protocol and response headers get real
      // values here, since a mock would return null for each.
      ConnectionMetaData mockConnectionMetaData = mock(ConnectionMetaData.class);
      when(mockRequest.getConnectionMetaData()).thenReturn(mockConnectionMetaData);
      when(mockConnectionMetaData.getProtocol()).thenReturn("HTTP/1.1");
      when(mockResponse.getHeaders()).thenReturn(HttpFields.build());

      // Create a ByteArrayInputStream with test data
      byte[] requestData = new byte[]{1, 2, 3, 4, 5};
      ByteArrayInputStream bais = new ByteArrayInputStream(requestData);
      mockStaticSource.when(() -> Content.Source.asInputStream(mockRequest)).
          thenReturn(bais);

      // Create an output stream
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The test verifies that exactly this stream is the one passed to writeTo.
      mockStaticSink.when(() -> Content.Sink.asOutputStream(mockResponse)).
          thenReturn(baos);

      // Create a mock HttpEntity to test writeTo functionality
      HttpEntity mockEntity = mock(HttpEntity.class);
      byte[] responseData = "test response".getBytes();
      ByteArrayInputStream entityStream = new ByteArrayInputStream(responseData);
      // Because the entity is a mock, writeTo writes nothing; this stream only backs getContent,
      // and the assertion checks the writeTo call, not the bytes in the buffer.
      when(mockEntity.getContent()).thenReturn(entityStream);
      when(mockHttpResponse.getEntity()).thenReturn(mockEntity);

      // Setup response with non-null entity
      StatusLine mockStatusLine = mock(StatusLine.class);
      when(mockStatusLine.getStatusCode()).thenReturn(HttpStatus.SC_OK);
      when(mockHttpResponse.getStatusLine()).thenReturn(mockStatusLine);

      // Setup header for response
      Header mockHeader = new BasicHeader("Content-Type", "application/json");
      Header[] mockHeaders = new Header[]{mockHeader};
      when(mockHttpResponse.getAllHeaders()).thenReturn(mockHeaders);

      // Execute
      handler.handle(mockRequest, mockResponse, mockCallback);

      // Create a callback captor to capture the FutureCallback
      @SuppressWarnings("unchecked")
      ArgumentCaptor<FutureCallback<HttpResponse>> callbackCaptor =
          ArgumentCaptor.forClass(FutureCallback.class);
      verify(mockHttpClient).execute(any(HttpUriRequest.class), callbackCaptor.capture());
      FutureCallback<HttpResponse> callback = callbackCaptor.getValue();

      // Manually call the completed method
      callback.completed(mockHttpResponse);

      // Verify that the entity was written to the response output stream
      verify(mockEntity).writeTo(baos);

    }

  }

  /**
   * The space makes the base URL unparsable as a URI. handle is expected to throw
   * IllegalArgumentException synchronously, record exactly one forward error, and never reach
   * execute.
   */
  @Test
  public void testHandleWithForwardError() throws Exception {
    // Setup
    handler.setShouldForward(true);
    // Set invalid target base URL to trigger an error
    handler.setTargetBaseUrl("http:// invalid-url");
    when(mockRequest.getMethod()).thenReturn("GET");
    when(mockRequest.getHttpURI()).thenReturn(
        HttpURI.from("testTarget"));
    when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

    // Execute and verify that IllegalArgumentException is thrown
    try {
      handler.handle(mockRequest, mockResponse, mockCallback);
      // Reached only if handle returns normally, which fails the test.
      fail("Expected an IllegalArgumentException due to invalid URI");
    } catch (IllegalArgumentException e) {
      // Expected exception is thrown for invalid URL
    }

    // Verify error was recorded
    assertTrue(
        handler.isForwardErrorCountRecordedOnce(),
        "Forward error count should be recorded");

    // Verify no actual HTTP request was made
    verify(mockHttpClient, never()).execute(any(HttpUriRequest.class), any(FutureCallback.class));
  }

  /**
   * Simulates a transport failure. After failed runs, the handler must call Response.writeError
   * with status 500 and record exactly one forward error.
   */
  @Test
  public void testAsyncErrorHandling() throws Exception {
    // Keep Response static mocking active for the entire test
    try (var mockStaticResponse = Mockito.mockStatic(Response.class)) {
      // Test failure case
      handler.setShouldForward(true);
      handler.setTargetBaseUrl("http://example.com");
      when(mockRequest.getMethod()).thenReturn("GET");
      when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
      when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

      // Execute
      handler.handle(mockRequest, mockResponse, mockCallback);

      // Capture the callback
      ArgumentCaptor<FutureCallback<HttpResponse>> callbackCaptor =
          ArgumentCaptor.forClass(FutureCallback.class);
      // any() also matches a null request, which any(HttpUriRequest.class) in other tests would
      // not.
      verify(mockHttpClient).execute(any(), callbackCaptor.capture());
      FutureCallback<HttpResponse> callback = callbackCaptor.getValue();

      // Test failure handling
      callback.failed(new Exception("Simulated failure"));

      // Verify error was handled
      mockStaticResponse.verify(() ->
          Response.writeError(mockRequest, mockResponse, mockCallback, HttpStatus.SC_INTERNAL_SERVER_ERROR)
      );
      assertTrue(handler.isForwardErrorCountRecordedOnce());

    }
  }

  /**
   * Same checks as the failure test, but reached through cancelled: a 500 via writeError and one
   * recorded forward error.
   */
  @Test
  public void testAsyncCancelledHandling() throws Exception {
    // Keep Response static mocking active for the entire test
    try (var mockStaticResponse = Mockito.mockStatic(Response.class)) {
      // Test cancellation case
      handler.setShouldForward(true);
      handler.setTargetBaseUrl("http://example.com");
      when(mockRequest.getMethod()).thenReturn("GET");
      when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
      when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

      // Execute
      handler.handle(mockRequest, mockResponse, mockCallback);

      // Capture the callback
      ArgumentCaptor<FutureCallback<HttpResponse>> callbackCaptor =
          ArgumentCaptor.forClass(FutureCallback.class);
      verify(mockHttpClient).execute(any(), callbackCaptor.capture());
      FutureCallback<HttpResponse> callback = callbackCaptor.getValue();

      // Test cancellation handling
      callback.cancelled();

      // Verify error was handled
      mockStaticResponse.verify(() ->
          Response.writeError(mockRequest, mockResponse, mockCallback, HttpStatus.SC_INTERNAL_SERVER_ERROR)
      );
      assertTrue(handler.isForwardErrorCountRecordedOnce());
    }
  }

  /**
   * An empty base URL must stop the forward before any client call. The handler records one error
   * and writes an error response through the static Response helper.
   */
  @Test
  public void testHandleWithEmptyTargetUrl() throws Exception {
    // Test case where the targetBaseUrl returns an empty string
    try (var mockStaticResponse = mockStatic(Response.class)) {
      // Setup
      handler.setShouldForward(true);
      // An empty string rather than null, so this exercises the empty-value case.
      handler.setTargetBaseUrl(""); // Set empty target URL

      when(mockRequest.getMethod()).thenReturn("GET");
      when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
      when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

      // Execute
      handler.handle(mockRequest, mockResponse, mockCallback);

      // Verify error was recorded
      assertTrue(handler.isForwardErrorCountRecordedOnce());

      // Verify error response was written
      ArgumentCaptor<String> msgArg = ArgumentCaptor.forClass(String.class);
      // Matches the writeError overload that takes a message and captures that message; the status
      // is matched by anyInt, so any code passes.
      mockStaticResponse.verify(() ->
          Response.writeError(
              ArgumentMatchers.any(),
              ArgumentMatchers.any(),
              ArgumentMatchers.any(),
              anyInt(),
              msgArg.capture()
          )
      );

      // Holds the value from the single matching writeError call; the check below tests only for a
      // substring, so extra text in the message still passes.
      String msg = msgArg.getValue();
      assertTrue(
          msg.contains("Target base URL is not set, cannot forward request"),
          "Should contain an error message about target base URL not being set");
      // Verify no HTTP request was made
      verify(mockHttpClient, never()).execute(any(HttpUriRequest.class), any(FutureCallback.class));
    }
  }

  // Test implementation of the abstract class
  static class TestSyncHandler extends AbstractSyncRequestForwardHandler {
    /**
     * Drives shouldForwardRequest; it stays false until a test sets it.
     */
    private boolean shouldForward;
    /**
     * Counters rather than flags, so the RecordedOnce checks fail on duplicate recording as well
     * as on none.
     */
    private int forwardCount;
    private int forwardErrorCount;
    /**
     * Stays null unless a test sets it; every forwarding test sets it, either to a value or to an
     * empty string.
     */
    private String targetBaseUrl;

    public TestSyncHandler(
        SchemaRegistryConfig config,
        SslFactory sslFactory,
        HostnameVerifier hostnameVerifier,
        CloseableHttpAsyncClient httpAsyncClient
    ) {
      super(config, sslFactory, hostnameVerifier, httpAsyncClient);
    }

    @Override
    public Map<String, String> getCustomHeaders(Request request) {
      return Collections.emptyMap();
    }

    @Override
    public Set<String> getHeadersToSkip(Request request) {
      return Set.of();
    }

    @Override
    public String getTargetBaseUrl(Request request) {
      return targetBaseUrl;
    }

    @Override
    public boolean shouldForwardRequest(Request request, String target) {
      return shouldForward;
    }

    @Override
    public AsyncHttpClientConfig getAsyncHttpClientConfig(SchemaRegistryConfig config) {
      // Returns fixed settings and ignores the mocked config.
      return new AsyncHttpClientConfig(5000, 5000, 5000, 100, 10, 2, 3000, 1000, 8192, 8192, 0, 100, 1000, true);
    }

    @Override
    public void recordForwardCount() {
      forwardCount++;
    }

    @Override
    public void recordForwardErrorCount() {
      forwardErrorCount++;
    }

    /**
     * True only for exactly one call; zero or two recordings both make the assertion fail.
     */
    public boolean isForwardCountRecordedOnce() {
      return forwardCount == 1;
    }

    /**
     * Same exactly-one rule for the error counter, so the error paths must not record twice.
     */
    public boolean isForwardErrorCountRecordedOnce() {
      return forwardErrorCount == 1;
    }

    public void setShouldForward(boolean shouldForward) {
      this.shouldForward = shouldForward;
    }

    public void setTargetBaseUrl(String targetBaseUrl) {
      this.targetBaseUrl = targetBaseUrl;
    }
  }
}
