/*
 * Tests how AbstractSyncRequestForwardHandler builds its async HTTP client, using a nested
 * subclass whose setupHttpClientWrapper calls setupHttpClient. Each test starts from fresh Mockito
 * mocks for the config, SSL factory and hostname verifier. It then builds a client with or without
 * an SSL factory, asserts that a client came back, and closes it. The subclass keeps its own
 * reference to the SSL factory, so swapping that reference changes only what the wrapper passes
 * and not what the constructor gave the superclass.
 */
package io.confluent.schema.registry.asyncforward;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.Mockito.mock;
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

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class AbstractSyncRequestForwardHandlerSetupHttpClientTest {

  private SchemaRegistryConfig config;
  private SslFactory sslFactory;
  private HostnameVerifier hostnameVerifier;
  private TestSyncHandler handler;

  @BeforeEach
  public void setup() throws Exception {
    config = mock(SchemaRegistryConfig.class);
    sslFactory = mock(SslFactory.class);
    hostnameVerifier = mock(HostnameVerifier.class);
    // The handler is built with a null async client; these tests obtain clients only through the
    // wrapper.
    handler = new TestSyncHandler(config, sslFactory, hostnameVerifier, null);
  }

  @Test
  public void testSetupHttpClientNoSslFactory() throws Exception {
    // Only the subclass's copy is cleared; the superclass still holds the mock from setup, so
    // setupHttpClient receives null as its factory argument.
    handler.setSslFactory(null);
    CloseableHttpAsyncClient client = handler.setupHttpClientWrapper();

    // Assert
    assertNotNull(client, "Client should not be null");
    // Closes the client so the resources it holds are released before the next test.
    client.close();
  }

  @Test
  public void testSetupHttpClientWithSslFactory() throws Exception {
    // Arrange
    SSLContext mockSSLContext = mock(SSLContext.class);
    // Without this stub the mocked factory would return null from sslContext.
    when(sslFactory.sslContext()).thenReturn(mockSSLContext);

    // Act
    CloseableHttpAsyncClient client = handler.setupHttpClientWrapper();

    // Assert
    assertNotNull(client, "Client should not be null");
    // Mockito counts every call on this mock since setup, including any made by the constructor,
    // so the test fails if the handler reads the context a different number of times.
    verify(sslFactory, times(3)).sslContext();
    client.close();
  }

  /**
   * Minimal concrete handler: every abstract hook returns a fixed value, and the client builder is
   * reached through setupHttpClientWrapper.
   */
  static class TestSyncHandler extends AbstractSyncRequestForwardHandler {
    private boolean shouldForward;
    private boolean forwardCountRecorded;
    private boolean forwardErrorCountRecorded;
    private String targetBaseUrl;
    /**
     * Kept apart from the factory given to super, so a test can change what the wrapper passes
     * without building a new handler.
     */
    private SslFactory testSslFactory;
    private HostnameVerifier hostnameVerifier;

    public TestSyncHandler(
        SchemaRegistryConfig config,
        SslFactory sslFactory,
        HostnameVerifier hostnameVerifier,
        CloseableHttpAsyncClient httpAsyncClient
    ) throws RestConfigException {
      super(config, sslFactory, hostnameVerifier, httpAsyncClient);
      this.testSslFactory = sslFactory;
      this.hostnameVerifier = hostnameVerifier;
    }

    public void setSslFactory(SslFactory sslFactory) {
      this.testSslFactory = sslFactory;
    }

    @Override
    public String getTargetBaseUrl(org.eclipse.jetty.server.Request request) {
      return targetBaseUrl;
    }

    @Override
    public boolean shouldForwardRequest(org.eclipse.jetty.server.Request request, String target) {
      return shouldForward;
    }

    @Override
    public Map<String, String> getCustomHeaders(org.eclipse.jetty.server.Request request) {
      Map<String, String> customHeaders = new HashMap<>();
      return customHeaders;
    }

    @Override
    public Set<String> getHeadersToSkip(org.eclipse.jetty.server.Request request) {
      return Set.of();
    }

    @Override
    public AsyncHttpClientConfig getAsyncHttpClientConfig(SchemaRegistryConfig config) {
      // Returns fixed settings and ignores the mocked config, whose getters would otherwise return
      // Mockito defaults.
      return new AsyncHttpClientConfig(5000, 5000, 5000, 100, 10, 2, 3000, 1000, 8192, 8192, 0, 100, 1000, true);
    }

    @Override
    public void recordForwardCount() {
      forwardCountRecorded = true;
    }

    @Override
    public void recordForwardErrorCount() {
      forwardErrorCountRecorded = true;
    }

    /**
     * Passes the current test factory and the verifier captured at construction.
     */
    public CloseableHttpAsyncClient setupHttpClientWrapper() {
      return setupHttpClient(testSslFactory, hostnameVerifier);
    }
  }

}
