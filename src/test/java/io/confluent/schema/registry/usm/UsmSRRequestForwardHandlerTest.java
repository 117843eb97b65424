/*
 * Unit tests for UsmSRRequestForwardHandler, run against Mockito mocks of the config, the Jetty
 * request and response, the forwarding policy and the metrics manager. setUp builds a new handler
 * for each test after stubbing the request headers (X-Forward reads "false") and the configured
 * skip-header list, so each test stubs only the config getters or request fields it needs. The
 * tests check the target base URL, the extra headers sent with a forwarded call, the forward
 * decision by target path, HTTP method, X-Forward header, mode and fallback policy, the header
 * skip set, the forward URI and the metric calls. The static Request.getAuthenticationState is
 * replaced only inside try-with-resources blocks, so the stub ends when each block closes.
 */
package io.confluent.schema.registry.usm;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import io.confluent.kafka.schemaregistry.storage.Mode;
import io.confluent.schema.registry.asyncforward.AsyncHttpClientConfig;
import io.confluent.schema.registry.asyncforward.AsyncRequestForwardUtils;
import io.confluent.schema.registry.metrics.MetricsManager;

import jakarta.ws.rs.core.UriBuilder;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.security.AuthenticationState;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.MockitoAnnotations;

/**
 * Test class for UsmSRRequestForwardHandler.
 */
public class UsmSRRequestForwardHandlerTest {

  /**
   * Unstubbed getters on this mock return Mockito defaults (null, empty or zero), so each test
   * stubs only the remote URL, key, secret or prefix it reads.
   */
  @Mock
  private UsmSchemaRegistryConfig config;

  @Mock
  private Request request;

  @Mock
  private Response response;

  /**
   * Returned from request.getHeaders() in setUp, so the handler reads the X-Forward header through
   * this mock.
   */
  @Mock
  private HttpFields httpFields;

  /**
   * With no stub, remoteCRUDFallBackEnabled returns false, so only the test that stubs it to true
   * turns on the local fallback path.
   */
  @Mock
  private UsmSRForwardingPolicy forwardingPolicy;

  /**
   * Given to the handler so the record* calls in testMetricsRecording reach a mock and not a real
   * metrics registry.
   */
  @Mock
  private MetricsManager mockMetricsManager;

  /**
   * Rebuilt in setUp before every test, so stubs from one test never carry into another.
   */
  private UsmSRRequestForwardHandler handler;

  /**
   * Returns FORWARD on every call, the mode in which POST, PUT and DELETE to /subjects are
   * expected to be forwarded.
   */
  private final Supplier<Mode> forwardModeSupplier = () -> Mode.FORWARD;

  /**
   * Returns READWRITE, the mode in which the tests expect no write method to be forwarded.
   */
  private final Supplier<Mode> rwModeSupplier = () -> Mode.READWRITE;

  @BeforeEach
  public void setUp() {
    // Fills the @Mock fields; it must come before any when(...) call, which would fail on a null
    // field.
    MockitoAnnotations.openMocks(this);
    // Prepare common mock responses
    when(httpFields.get("X-Forward")).thenReturn("false");
    // Default header state is X-Forward "false";
    // testShouldNotForwardRequestForPostMethodForwardedToLeader overrides it to "true" to cover
    // requests already forwarded.
    when(request.getHeaders()).thenReturn(httpFields);
    // Supplies the one extra skip header, extra_header, that testGetHeadersToSkip expects next to
    // the built-in ones; it is stubbed before the handler is built so the value is ready whenever
    // the handler reads it.
    when(config.getList("usm.schema.registry.forward.skip.headers.list"))
        .thenReturn(List.of("extra_header"));
    handler = new UsmSRRequestForwardHandler(config, forwardingPolicy, mockMetricsManager);
  }

  // Test: getTargetBaseUrl
  @Test
  public void testGetTargetBaseUrl() {
    String expectedUrl = "https://lsrc-abc.us-west-2.aws.confluent.cloud";
    when(config.getUsmSRRemoteTargetUrl()).thenReturn(expectedUrl);

    // The request is passed but the expected result comes only from the configured remote target
    // URL.
    String url = handler.getTargetBaseUrl(request);

    Assertions.assertEquals(expectedUrl, url,
        "Target base URL should match configured cloud URL");
  }

  // Test: getCustomHeaders
  @Test
  public void testGetCustomHeaders() {
    // Setup
    String expectedUrl = "https://lsrc-abc.us-west-2.aws.confluent.cloud";
    String key = "key";
    String secret = "secret";
    String credentials = key + ":" + secret;
    when(config.getUsmSRRemoteTargetUrl()).thenReturn(expectedUrl);
    when(config.getUsmSRRemoteApiKey()).thenReturn(key);
    when(config.getUsmSRRemoteApiSecret()).thenReturn(secret);
    // The authentication state and principal are mocks so the principal name can be set to a name,
    // an empty string or null.
    AuthenticationState authState = mock(AuthenticationState.class);
    Principal principal = mock(Principal.class);
    when(principal.getName()).thenReturn("test-user");
    when(authState.getUserPrincipal()).thenReturn(principal);

    Map<String, String> customHeaders;

    // Mock the static method getAuthenticationState() on Request class
    try (MockedStatic<Request> requestStatic = mockStatic(Request.class)) {
      // Request.getAuthenticationState is static, so a plain mock cannot stub it; the MockedStatic
      // replaces it only on this thread and only until the try block closes.
      requestStatic
          .when(() -> Request.getAuthenticationState(request))
          .thenReturn(authState);

      customHeaders = handler.getCustomHeaders(request);
    }

    Assertions.assertNotNull(customHeaders,
        "Custom headers should not be null");

    // Four entries appear only when the principal has a non-empty name: Host, Authorization,
    // X-Authenticated-CP-User and Accept-Encoding.
    Assertions.assertEquals(4, customHeaders.size(),
        "Custom headers map should have four entries");

    Assertions.assertTrue(customHeaders.containsKey("Host"),
        "Custom headers should contain the host header");
    // The expected Host comes from the same utility on the same URL, so this checks that the
    // header uses the configured target and not the incoming request host.
    Assertions.assertEquals(AsyncRequestForwardUtils.getHostFromUrl(expectedUrl),
        customHeaders.get("Host"),
        "Custom headers should contain the correct host header value");

    Assertions.assertTrue(customHeaders.containsKey("Authorization"),
        "Custom headers should contain the auth header");
    // Example: key "key" and secret "secret" join as "key:secret", are encoded as UTF-8 bytes to
    // Base64 and get the "Basic " prefix.
    Assertions.assertEquals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(
            StandardCharsets.UTF_8)),
        customHeaders.get("Authorization"),
        "Custom headers should contain the correct auth header value");

    Assertions.assertTrue(customHeaders.containsKey("X-Authenticated-CP-User"),
        "Custom headers should contain the principal header");
    Assertions.assertEquals("test-user",
        customHeaders.get("X-Authenticated-CP-User"),
        "Custom headers should contain the correct principal value");

    Assertions.assertTrue(customHeaders.containsKey("Accept-Encoding"),
        "Custom headers should contain the accept-encoding header");
    // The expected value "identity" asks the remote target for an uncompressed response.
    Assertions.assertEquals("identity",
        customHeaders.get("Accept-Encoding"),
        "Custom headers should contain the correct accept-encoding value");
  }

  @Test
  public void testGetCustomHeadersNoPrincipal() {
    // Setup
    String expectedUrl = "https://lsrc-abc.us-west-2.aws.confluent.cloud";
    String key = "key";
    String secret = "secret";
    String credentials = key + ":" + secret;
    when(config.getUsmSRRemoteTargetUrl()).thenReturn(expectedUrl);
    when(config.getUsmSRRemoteApiKey()).thenReturn(key);
    when(config.getUsmSRRemoteApiSecret()).thenReturn(secret);
    AuthenticationState authState = mock(AuthenticationState.class);
    Principal principal = mock(Principal.class);
    // An empty principal name must drop X-Authenticated-CP-User, leaving three entries.
    when(principal.getName()).thenReturn("");
    when(authState.getUserPrincipal()).thenReturn(principal);

    Map<String, String> customHeaders;

    // Mock the static method getAuthenticationState() on Request class
    try (MockedStatic<Request> requestStatic = mockStatic(Request.class)) {
      requestStatic
          .when(() -> Request.getAuthenticationState(request))
          .thenReturn(authState);

      customHeaders = handler.getCustomHeaders(request);
    }

    Assertions.assertNotNull(customHeaders,
        "Custom headers should not be null");

    // Three entries, Host, Authorization and Accept-Encoding, are expected whenever no usable
    // principal name exists.
    Assertions.assertEquals(3, customHeaders.size(),
        "Custom headers map should have three entries");

    Assertions.assertTrue(customHeaders.containsKey("Host"),
        "Custom headers should contain the host header");
    Assertions.assertEquals(AsyncRequestForwardUtils.getHostFromUrl(expectedUrl),
        customHeaders.get("Host"),
        "Custom headers should contain the correct host header value");

    Assertions.assertTrue(customHeaders.containsKey("Authorization"),
        "Custom headers should contain the auth header");
    Assertions.assertEquals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(
            StandardCharsets.UTF_8)),
        customHeaders.get("Authorization"),
        "Custom headers should contain the correct auth header value");

    Assertions.assertTrue(customHeaders.containsKey("Accept-Encoding"),
        "Custom headers should contain the accept-encoding header");
    Assertions.assertEquals("identity",
        customHeaders.get("Accept-Encoding"),
        "Custom headers should contain the correct accept-encoding value");

    // handle null principal name
    when(principal.getName()).thenReturn(null);
    // The same mocks are restubbed so the second call sees a principal whose getName returns null.
    when(authState.getUserPrincipal()).thenReturn(principal);
    try (MockedStatic<Request> requestStatic = mockStatic(Request.class)) {
      requestStatic
          .when(() -> Request.getAuthenticationState(request))
          .thenReturn(authState);

      customHeaders = handler.getCustomHeaders(request);
    }
    Assertions.assertNotNull(customHeaders,
        "Custom headers should not be null");

    Assertions.assertEquals(3, customHeaders.size(),
        "Custom headers map should have three entries");

    Assertions.assertTrue(customHeaders.containsKey("Host"),
        "Custom headers should contain the host header");
    Assertions.assertEquals(AsyncRequestForwardUtils.getHostFromUrl(expectedUrl),
        customHeaders.get("Host"),
        "Custom headers should contain the correct host header value");

    Assertions.assertTrue(customHeaders.containsKey("Authorization"),
        "Custom headers should contain the auth header");
    Assertions.assertEquals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(
            StandardCharsets.UTF_8)),
        customHeaders.get("Authorization"),
        "Custom headers should contain the correct auth header value");

    Assertions.assertTrue(customHeaders.containsKey("Accept-Encoding"),
        "Custom headers should contain the accept-encoding header");
    Assertions.assertEquals("identity",
        customHeaders.get("Accept-Encoding"),
        "Custom headers should contain the correct accept-encoding value");

    // handle null authentication state
    try (MockedStatic<Request> requestStatic = mockStatic(Request.class)) {
      // A null authentication state is a third case in which the principal header must be left
      // out.
      requestStatic
          .when(() -> Request.getAuthenticationState(request))
          .thenReturn(null);

      customHeaders = handler.getCustomHeaders(request);
    }
    Assertions.assertNotNull(customHeaders,
        "Custom headers should not be null");

    Assertions.assertEquals(3, customHeaders.size(),
        "Custom headers map should have three entries");

    Assertions.assertTrue(customHeaders.containsKey("Host"),
        "Custom headers should contain the host header");
    Assertions.assertEquals(AsyncRequestForwardUtils.getHostFromUrl(expectedUrl),
        customHeaders.get("Host"),
        "Custom headers should contain the correct host header value");

    Assertions.assertTrue(customHeaders.containsKey("Authorization"),
        "Custom headers should contain the auth header");
    Assertions.assertEquals("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(
            StandardCharsets.UTF_8)),
        customHeaders.get("Authorization"),
        "Custom headers should contain the correct auth header value");

    Assertions.assertTrue(customHeaders.containsKey("Accept-Encoding"),
        "Custom headers should contain the accept-encoding header");
    Assertions.assertEquals("identity",
        customHeaders.get("Accept-Encoding"),
        "Custom headers should contain the correct accept-encoding value");
  }

  // Test: validateForwardRequest
  @Test
  public void testValidateForwardRequest() {
    // Called with the literal target "target" and the mock response; the test expects true.
    Assertions.assertTrue(
        handler.validateForwardRequest("target", request, response),
        "validateForwardRequest should always return true");
  }

  // Test: shouldForwardRequest
  @Test
  public void testShouldNotForwardRequestForExporterRequest() {
    // Exporter, importer and mode paths are expected to stay local even in FORWARD mode, and these
    // tests stub no HTTP method.
    String exporterTarget = "/exporters";
    Assertions.assertFalse(
        handler.shouldForwardRequest(request, exporterTarget, forwardModeSupplier),
        "Should not forward exporter requests");
  }

  @Test
  public void testShouldNotForwardRequestForImporterRequest() {
    String importerTarget = "/importers";
    Assertions.assertFalse(
        handler.shouldForwardRequest(request, importerTarget, forwardModeSupplier),
        "Should not forward importer requests");
  }

  @Test
  public void testShouldNotForwardRequestForModeRequest() {
    String modeTarget = "/mode";
    Assertions.assertFalse(
        handler.shouldForwardRequest(request, modeTarget, forwardModeSupplier),
        "Should not forward mode requests");
  }

  @Test
  public void testShouldNotForwardPostWhenLocalPostOptimizationEnabled() {
    // POST in FORWARD mode would be forwarded, as testShouldForwardRequestForPostMethod shows, so
    // the false result here comes only from the policy stub on the next line.
    when(request.getMethod()).thenReturn("POST");
    // The policy receives the same request object, so the stub matches only this request instance.
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);

    boolean result = handler.shouldForwardRequest(request, "/subjects", () -> Mode.FORWARD);

    Assertions.assertFalse(
        result,
        "Should not forward POST request when localPostOptimizationEnabled is true"
    );
  }

  @Test
  public void testShouldNotForwardRequestForPostMethodForwardedToLeader() {
    when(request.getMethod()).thenReturn("POST");
    // X-Forward "true" marks a request already forwarded to the leader, which must not be
    // forwarded again even though it is a POST in FORWARD mode.
    when(httpFields.get("X-Forward")).thenReturn("true");
    Assertions.assertFalse(
        handler.shouldForwardRequest(request, "/subjects", forwardModeSupplier),
        "Should not forward POST requests forwarded to leader");
  }

  @Test
  public void testShouldForwardRequestForPostMethod() {
    // With X-Forward "false" from setUp and the fallback policy returning false by default, a POST
    // to /subjects in FORWARD mode is forwarded.
    when(request.getMethod()).thenReturn("POST");
    Assertions.assertTrue(
        handler.shouldForwardRequest(request, "/subjects", forwardModeSupplier),
        "Should forward POST requests");
  }

  @Test
  public void testShouldForwardRequestForPutMethod() {
    when(request.getMethod()).thenReturn("PUT");
    Assertions.assertTrue(
        handler.shouldForwardRequest(request, "/subjects", forwardModeSupplier),
        "Should forward PUT requests");
  }


  @Test
  public void testShouldForwardRequestForDeleteMethod() {
    when(request.getMethod()).thenReturn("DELETE");
    // The message reads "PUT", but this case checks the DELETE method.
    Assertions.assertTrue(
        handler.shouldForwardRequest(request, "/subjects", forwardModeSupplier),
        "Should forward PUT requests");
  }

  @Test
  public void testShouldNotForwardRequestForGetMethod() {
    // GET to /subjects is not forwarded even in FORWARD mode, so reads stay local.
    when(request.getMethod()).thenReturn("GET");
    Assertions.assertFalse(
        handler.shouldForwardRequest(request, "/subjects", forwardModeSupplier),
        "Should not forward GET requests");
  }

  @Test
  public void testShouldNotForwardRequestForPutMethodInRWMode() {
    // With the same path and method as the forwarding PUT test, READWRITE mode alone turns the
    // answer to false.
    when(request.getMethod()).thenReturn("PUT");
    Assertions.assertFalse(
        handler.shouldForwardRequest(request, "/subjects", rwModeSupplier),
        "Should not forward PUT requests in RW Mode");
  }


  @Test
  public void testShouldNotForwardRequestForDeleteMethodInRWMode() {
    when(request.getMethod()).thenReturn("DELETE");
    Assertions.assertFalse(
        handler.shouldForwardRequest(request, "/subjects", rwModeSupplier),
        "Should not forward DELETE requests in RW Mode");
  }

  @Test
  public void testShouldNotForwardRequestForPOSTMethodInRWMode() {
    when(request.getMethod()).thenReturn("POST");
    Assertions.assertFalse(
        handler.shouldForwardRequest(request, "/subjects", rwModeSupplier),
        "Should not forward POST requests in RW Mode");
  }

  // Test: getAsyncHttpClientConfig
  @Test
  public void testGetAsyncHttpClientConfig() {
    // Static factory called on a config whose getters are all unstubbed, so it must still build a
    // config from Mockito default values.
    AsyncHttpClientConfig clientConfig =
        UsmSRRequestForwardHandler.getAsyncHttpClientConfig(config);

    Assertions.assertNotNull(
        clientConfig,
        "AsyncHttpClientConfig should not be null");
  }

  // Test: Metrics recording methods
  @Test
  public void testMetricsRecording() {
    // These should execute without exceptions
    handler.recordForwardCount();
    // The test passes if none of these calls throws; no interaction with the metrics mock is
    // verified.
    handler.recordForwardErrorCount();
    handler.recordGetFallback();
    handler.recordPostFallback();
  }

  @Test
  public void testGetHeadersToSkip() {
    // The skip set is built from built-in header names plus the configured list, which is stubbed
    // to extra_header in setUp.
    Set<String> headersToSkip = handler.getHeadersToSkip(request);

    // These checks show the set matches names case-insensitively, for example Host, HOST and host
    // all match, so it behaves like a case-insensitive set and not a plain HashSet.
    Assertions.assertTrue(headersToSkip.contains("Host"));
    Assertions.assertTrue(headersToSkip.contains("content-length"));
    Assertions.assertTrue(headersToSkip.contains("transfer-encoding"));
    Assertions.assertTrue(headersToSkip.contains("Authorization"));
    Assertions.assertTrue(headersToSkip.contains("X-Forwarded-Port"));
    Assertions.assertTrue(headersToSkip.contains("auth_token"));
    Assertions.assertTrue(headersToSkip.contains("cookie"));
    Assertions.assertTrue(headersToSkip.contains("HOST"));
    Assertions.assertTrue(headersToSkip.contains("host"));
    Assertions.assertTrue(headersToSkip.contains("Host"));
    Assertions.assertTrue(headersToSkip.contains("CONTENT-LENGTH"));
    Assertions.assertTrue(headersToSkip.contains("content-length"));
    Assertions.assertTrue(headersToSkip.contains("Content-Length"));
    Assertions.assertTrue(headersToSkip.contains("TRANSFER-ENCODING"));
    Assertions.assertTrue(headersToSkip.contains("transfer-encoding"));
    Assertions.assertTrue(headersToSkip.contains("Transfer-Encoding"));
    Assertions.assertTrue(headersToSkip.contains("AUTHORIZATION"));
    Assertions.assertTrue(headersToSkip.contains("authorization"));
    Assertions.assertTrue(headersToSkip.contains("Authorization"));
    Assertions.assertTrue(headersToSkip.contains("X-FORWARDED-PORT"));
    Assertions.assertTrue(headersToSkip.contains("x-forwarded-port"));
    Assertions.assertTrue(headersToSkip.contains("X-Forwarded-Port"));
    Assertions.assertTrue(headersToSkip.contains("AUTH_TOKEN"));
    Assertions.assertTrue(headersToSkip.contains("auth_token"));
    Assertions.assertTrue(headersToSkip.contains("Auth_Token"));
    // The configured extra_header matches in any letter case, like the built-in names.
    Assertions.assertTrue(headersToSkip.contains("extra_header"));
    Assertions.assertTrue(headersToSkip.contains("EXTRA_HEADER"));
    Assertions.assertTrue(headersToSkip.contains("extra_header"));
    Assertions.assertTrue(headersToSkip.contains("Extra_Header"));
    Assertions.assertTrue(headersToSkip.contains("Cookie"));
    Assertions.assertTrue(headersToSkip.contains("COOKIE"));
    Assertions.assertTrue(headersToSkip.contains("CooKiE"));
    // Ordinary headers such as Content-Type, Accept and User-Agent must pass through to the remote
    // target.
    Assertions.assertFalse(headersToSkip.contains("Content-Type"));
    Assertions.assertFalse(headersToSkip.contains("Accept"));
    Assertions.assertFalse(headersToSkip.contains("User-Agent"));
    // Matching is exact apart from case, so a hyphen in place of an underscore (extra-header,
    // auth-token) is not skipped.
    Assertions.assertFalse(headersToSkip.contains("extra-header"));
    Assertions.assertFalse(headersToSkip.contains("EXTRA-HEADER"));
    Assertions.assertFalse(headersToSkip.contains("extra-header"));
    Assertions.assertFalse(headersToSkip.contains("Extra-Header"));
    Assertions.assertFalse(headersToSkip.contains("AUTH-TOKEN"));
    Assertions.assertFalse(headersToSkip.contains("auth-token"));
    Assertions.assertFalse(headersToSkip.contains("Auth-Token"));
    // The empty string is not in the set.
    Assertions.assertFalse(headersToSkip.contains(""));

    // immutable
    Assertions.assertThrows(UnsupportedOperationException.class,
        () -> headersToSkip.add("new-header"));
  }

  @Test
  public void testGetForwardUri() {
    String expectedUrl = "https://lsrc-abc.us-west-2.aws.confluent.cloud";
    when(config.getUsmSRRemoteTargetUrl()).thenReturn(expectedUrl);
    // The context prefix "prefix" is expected to appear in the subject segment of the path as
    // ":.prefix:".
    when(config.getUsmSRRemoteTargetContextPrefix()).thenReturn("prefix");
    HttpURI httpURI = mock(HttpURI.class);
    String path = "/subjects/testSubjects";
    // The handler reads path and query through the request's HttpURI, so all three HttpURI getters
    // are stubbed.
    when(request.getHttpURI()).thenReturn(httpURI);
    when(httpURI.getPath()).thenReturn(path);
    // toURI gives a URI made from the path only, with no query.
    when(httpURI.toURI()).thenReturn(UriBuilder.fromPath(path).build());
    when(httpURI.getQuery()).thenReturn("?subjectPrefix=subjectPrefix");

    // Traced example: base URL plus /subjects/, then ":.prefix:" ahead of testSubjects, a trailing
    // slash, then the query string, give the expected string shown.
    Assertions.assertEquals(
        "https://lsrc-abc.us-west-2.aws.confluent.cloud/subjects/:.prefix:testSubjects/?subjectPrefix=subjectPrefix",
        handler.getForwardUri(request).toString());
  }
}
