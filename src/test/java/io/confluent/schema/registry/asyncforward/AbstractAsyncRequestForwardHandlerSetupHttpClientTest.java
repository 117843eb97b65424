/*
 * Tests how the forwarding handler builds its asynchronous HTTP client by driving setupHttpClient
 * through a small concrete subclass. Each test gets fresh mocks for the registry config, SSL
 * factory and hostname verifier from setup. It then calls setupHttpClientWrapper, which passes the
 * subclass's own factory and verifier into setupHttpClient. The first two tests build a real
 * client, with and without an SSL factory, and close it; the third swaps the static builder
 * factories for mocks to capture the reactor settings the handler applies.
 */
package io.confluent.schema.registry.asyncforward;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.confluent.kafka.schemaregistry.client.security.SslFactory;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.rest.RestConfigException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.impl.async.HttpAsyncClientBuilder;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.core5.reactor.IOReactorConfig;
import org.eclipse.jetty.server.Request;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

public class AbstractAsyncRequestForwardHandlerSetupHttpClientTest {

  private SchemaRegistryConfig config;
  private SslFactory sslFactory;
  private HostnameVerifier hostnameVerifier;
  private TestAsyncHandler handler;

  @BeforeEach
  public void setup() throws Exception {
    config = mock(SchemaRegistryConfig.class);
    sslFactory = mock(SslFactory.class);
    hostnameVerifier = mock(HostnameVerifier.class);
    handler = new TestAsyncHandler(config, sslFactory, hostnameVerifier, null);
  }

  @Test
  public void testSetupHttpClientNoSslFactory() throws Exception {
    // Only the subclass's copy is cleared; the factory already given to the superclass constructor
    // is unchanged, and setupHttpClientWrapper reads the copy.
    handler.setSslFactory(null);

    CloseableHttpAsyncClient client = handler.setupHttpClientWrapper();

    assertNotNull(client, "Client should not be null");
    client.close();
  }

  @Test
  public void testSetupHttpClientWithSslFactory() throws Exception {
    SSLContext mockSSLContext = mock(SSLContext.class);
    when(sslFactory.sslContext()).thenReturn(mockSSLContext);

    CloseableHttpAsyncClient client = handler.setupHttpClientWrapper();

    assertNotNull(client, "Client should not be null");
    // The count is exact, so the test fails if setupHttpClient asks the factory for its context
    // more or fewer than three times.
    verify(sslFactory, times(3)).sslContext();
    client.close();
  }

  @Test
  public void testSetupHttpClientConfigurations() {
    ArgumentCaptor<IOReactorConfig> reactorConfigCaptor = ArgumentCaptor.forClass(IOReactorConfig.class);

    PoolingAsyncClientConnectionManagerBuilder mockBuilder = mock(PoolingAsyncClientConnectionManagerBuilder.class);
    HttpAsyncClientBuilder mockHttpBuilder = mock(HttpAsyncClientBuilder.class);

    // Each builder setter is stubbed to return its own builder so chained calls keep working; an
    // unstubbed setter would return null from the mock and break the chain.
    when(mockBuilder.build()).thenReturn(mock(PoolingAsyncClientConnectionManager.class));
    when(mockBuilder.setMaxConnTotal(anyInt())).thenReturn(mockBuilder);
    when(mockBuilder.setMaxConnPerRoute(anyInt())).thenReturn(mockBuilder);
    when(mockBuilder.setTlsStrategy(any())).thenReturn(mockBuilder);
    when(mockBuilder.setDefaultConnectionConfig(any())).thenReturn(mockBuilder);

    when(mockHttpBuilder.setIOReactorConfig(any())).thenReturn(mockHttpBuilder);
    when(mockHttpBuilder.setIoReactorExceptionCallback(any())).thenReturn(mockHttpBuilder);
    when(mockHttpBuilder.setConnectionManager(any())).thenReturn(mockHttpBuilder);
    when(mockHttpBuilder.setVersionPolicy(any())).thenReturn(mockHttpBuilder);
    when(mockHttpBuilder.setKeepAliveStrategy(any())).thenReturn(mockHttpBuilder);
    when(mockHttpBuilder.setRetryStrategy(any())).thenReturn(mockHttpBuilder);
    when(mockHttpBuilder.build()).thenReturn(mock(CloseableHttpAsyncClient.class));

    // The static mocks last only for this try block and are closed at its end, so the other tests
    // still get the real builders.
    try (var mockedConnBuilder = mockStatic(PoolingAsyncClientConnectionManagerBuilder.class);
         var mockedHttpBuilder = mockStatic(HttpAsyncClientBuilder.class)) {
      mockedConnBuilder.when(PoolingAsyncClientConnectionManagerBuilder::create).thenReturn(mockBuilder);
      mockedHttpBuilder.when(HttpAsyncClientBuilder::create).thenReturn(mockHttpBuilder);

      // This returns the mock client from mockHttpBuilder.build(), so there is no real client to
      // close.
      CloseableHttpAsyncClient client = handler.setupHttpClientWrapper();

      assertNotNull(client, "Client should not be null");
      verify(mockHttpBuilder).setIOReactorConfig(reactorConfigCaptor.capture());
      IOReactorConfig capturedConfig = reactorConfigCaptor.getValue();
      // The expected 100 is the value of ioThreadCount, which getAsyncHttpClientConfig passes as
      // the fourth constructor argument.
      assertEquals(100, capturedConfig.getIoThreadCount(), "IO Thread count should be set to 100");
    }
  }

  /**
   * Minimal concrete handler: the forwarding hooks return fixed or default values, the metric
   * hooks only set flags, and the client configuration is fixed.
   */
  static class TestAsyncHandler extends AbstractAsyncRequestForwardHandler {

    private boolean shouldForward;
    private boolean forwardCountRecorded;
    private boolean forwardErrorCountRecorded;
    private String targetBaseUrl;
    private SslFactory testSslFactory;
    private HostnameVerifier hostnameVerifier;
    /**
     * Static, so it is shared by all instances and read on each call to getAsyncHttpClientConfig.
     */
    static int ioThreadCount = 100;

    public TestAsyncHandler(SchemaRegistryConfig config, SslFactory sslFactory, HostnameVerifier hostnameVerifier,
        CloseableHttpAsyncClient httpAsyncClient)
        throws RestConfigException {
      super(config, sslFactory, hostnameVerifier, httpAsyncClient);
      // Kept separately so setSslFactory can swap the factory that setupHttpClientWrapper uses.
      testSslFactory = sslFactory;
      this.hostnameVerifier = hostnameVerifier;
    }

    public void setSslFactory(SslFactory sslFactory) {
      this.testSslFactory = sslFactory;
    }

    @Override
    public String getTargetBaseUrl(Request request) {
      return this.targetBaseUrl;
    }

    @Override
    public boolean shouldForwardRequest(Request request, String target) {
      // Returns false unless the field is set, since a boolean field defaults to false.
      return this.shouldForward;
    }

    @Override
    public Map<String, String> getCustomHeaders(Request request) {
      // Builds a new, empty, mutable map on each call.
      Map<String, String> customHeaders = new HashMap<>();
      return customHeaders;
    }

    @Override
    public Set<String> getHeadersToSkip(Request request) {
      return Set.of();
    }

    @Override
    public AsyncHttpClientConfig getAsyncHttpClientConfig(SchemaRegistryConfig config) {
      return new AsyncHttpClientConfig(
          5000, 5000, 5000, ioThreadCount, 10, 2, 3000L, 1000L,
          8 * 1024, 8 * 1024, 0, 100L, 1000L, true
      );
    }

    @Override
    public void recordForwardCount() {
      this.forwardCountRecorded = true;
    }

    @Override
    public void recordForwardErrorCount() {
      this.forwardErrorCountRecorded = true;
    }

    /**
     * Exposes the inherited setupHttpClient, called with this subclass's stored factory and
     * verifier.
     */
    public CloseableHttpAsyncClient setupHttpClientWrapper() {
      return setupHttpClient(testSslFactory, hostnameVerifier);
    }
  }
}
