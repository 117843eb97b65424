/*
 * Exercises the static request-classification and validation helpers of UsmSRUtils using mocked
 * Jetty and JAX-RS requests, a mocked config and a mocked SLF4J logger. Each request test stubs
 * only getMethod, so the helpers are judged on the HTTP method plus a separate target-path
 * argument, and an unstubbed mock returns null for getMethod. The config test walks one mocked
 * config from missing fields to a complete setup and checks the exact error logged at each step,
 * so its expectations also fix the order in which fields are checked.
 */
package io.confluent.schema.registry.usm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.eclipse.jetty.server.Request;
import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

/**
 * Unit tests for {@link UsmSRUtils} request classification, URL validation
 * and config validation helpers.
 */
class UsmSRUtilsTest {

  // -------------------------------------------------------------------------
  // Jetty Request overload: isSubjectPostRequest(Request, String)
  // -------------------------------------------------------------------------

  @Test
  void testIsSubjectPostRequestTrue() {
    // Only the method is stubbed because the path comes from the second argument, so one mock
    // serves both the bare collection path and a subject nested under it.
    Request request = mock(Request.class);
    when(request.getMethod()).thenReturn("POST");

    assertTrue(UsmSRUtils.isSubjectPostRequest(request, "/subjects"));
    assertTrue(UsmSRUtils.isSubjectPostRequest(request, "/subjects/abc"));
  }

  @Test
  void testIsSubjectPostRequestFalseForNonPost() {
    Request request = mock(Request.class);

    // Re-stubbing getMethod replaces the earlier answer, so one mock can step through several
    // methods. PUT is a rejected case here even though isPostPutRequest accepts it.
    when(request.getMethod()).thenReturn("GET");
    assertFalse(UsmSRUtils.isSubjectPostRequest(request, "/subjects"));

    when(request.getMethod()).thenReturn("PUT");
    assertFalse(UsmSRUtils.isSubjectPostRequest(request, "/subjects"));
  }

  @Test
  void testIsSubjectPostRequestFalseForNonSubjectsPath() {
    Request request = mock(Request.class);
    when(request.getMethod()).thenReturn("POST");

    // /not-subjects contains the word subjects but must not match, so a loose substring check
    // would fail this test.
    assertFalse(UsmSRUtils.isSubjectPostRequest(request, "/not-subjects"));
    assertFalse(UsmSRUtils.isSubjectPostRequest(request, "/foo"));
  }

  @Test
  void testIsSubjectPostRequestFalseForNullOrEmptyTarget() {
    Request request = mock(Request.class);
    when(request.getMethod()).thenReturn("POST");

    // A null or empty target must give false rather than throw, even when the method is POST.
    assertFalse(UsmSRUtils.isSubjectPostRequest(request, null));
    assertFalse(UsmSRUtils.isSubjectPostRequest(request, ""));
  }

  // -------------------------------------------------------------------------
  // Container overload: isSubjectPostRequest(ContainerRequestContext, String)
  // -------------------------------------------------------------------------

  @Test
  void testIsSubjectPostRequestWithContextTrue() {
    // Repeats the Jetty-overload expectations for the JAX-RS ContainerRequestContext so the two
    // overloads stay in step.
    ContainerRequestContext ctx = mock(ContainerRequestContext.class);
    when(ctx.getMethod()).thenReturn("POST");

    assertTrue(UsmSRUtils.isSubjectPostRequest(ctx, "/subjects"));
    assertTrue(UsmSRUtils.isSubjectPostRequest(ctx, "/subjects/abc"));
  }

  @Test
  void testIsSubjectPostRequestWithContextFalseForNonPost() {
    ContainerRequestContext ctx = mock(ContainerRequestContext.class);

    when(ctx.getMethod()).thenReturn("GET");
    assertFalse(UsmSRUtils.isSubjectPostRequest(ctx, "/subjects"));

    when(ctx.getMethod()).thenReturn("PUT");
    assertFalse(UsmSRUtils.isSubjectPostRequest(ctx, "/subjects"));
  }

  @Test
  void testIsSubjectPostRequestWithContextFalseForNonSubjectsPath() {
    ContainerRequestContext ctx = mock(ContainerRequestContext.class);
    when(ctx.getMethod()).thenReturn("POST");

    assertFalse(UsmSRUtils.isSubjectPostRequest(ctx, "/not-subjects"));
    assertFalse(UsmSRUtils.isSubjectPostRequest(ctx, "/foo"));
  }

  @Test
  void testIsSubjectPostRequestWithContextFalseForNullOrEmptyTarget() {
    ContainerRequestContext ctx = mock(ContainerRequestContext.class);
    when(ctx.getMethod()).thenReturn("POST");

    assertFalse(UsmSRUtils.isSubjectPostRequest(ctx, null));
    assertFalse(UsmSRUtils.isSubjectPostRequest(ctx, ""));
  }

  @Test
  void testIsSubjectPostRequestWithContextCaseInsensitive() {
    // The method comparison must ignore case, so post, Post and POST all count as POST for this
    // overload.
    ContainerRequestContext ctx = mock(ContainerRequestContext.class);
    
    // Test lowercase post
    when(ctx.getMethod()).thenReturn("post");
    assertTrue(UsmSRUtils.isSubjectPostRequest(ctx, "/subjects"));
    
    // Test mixed case Post
    when(ctx.getMethod()).thenReturn("Post");
    assertTrue(UsmSRUtils.isSubjectPostRequest(ctx, "/subjects"));
    
    // Test uppercase POST
    when(ctx.getMethod()).thenReturn("POST");
    assertTrue(UsmSRUtils.isSubjectPostRequest(ctx, "/subjects"));
  }

  @Test
  void testIsSubjectPostRequestWithContextForContextBasedSubjects() {
    ContainerRequestContext ctx = mock(ContainerRequestContext.class);
    when(ctx.getMethod()).thenReturn("POST");

    // Context-based subject paths are also treated as subject POSTs.
    assertTrue(UsmSRUtils.isSubjectPostRequest(ctx, "/contexts/mycontext/subjects"));
    // The nested form with a subject name after the context's subjects segment must match as well,
    // mirroring /subjects/abc above.
    assertTrue(UsmSRUtils.isSubjectPostRequest(ctx, "/contexts/mycontext/subjects/my-subject"));
  }

  // -------------------------------------------------------------------------
  // Tests for isPostPutRequest
  // -------------------------------------------------------------------------

  @Test
  void testIsPostPutRequestForPostMethod() {
    // isPostPutRequest takes no path argument and is judged only on the request's method.
    Request request = mock(Request.class);
    when(request.getMethod()).thenReturn("POST");
    
    assertTrue(UsmSRUtils.isPostPutRequest(request));
  }

  @Test
  void testIsPostPutRequestForPutMethod() {
    Request request = mock(Request.class);
    when(request.getMethod()).thenReturn("PUT");
    
    assertTrue(UsmSRUtils.isPostPutRequest(request));
  }

  @Test
  void testIsPostPutRequestForOtherMethods() {
    Request request = mock(Request.class);
    
    // Test various HTTP methods that should return false
    String[] nonPostPutMethods = {"GET", "DELETE", "PATCH", "HEAD", "OPTIONS", "TRACE"};
    
    // Each iteration overrides the previous stub, and the message names the method because a
    // failing assertion inside a loop would otherwise not show which value broke it.
    for (String method : nonPostPutMethods) {
      when(request.getMethod()).thenReturn(method);
      assertFalse(UsmSRUtils.isPostPutRequest(request), 
          "Method " + method + " should return false");
    }
  }

  @Test
  void testIsPostPutRequestCaseInsensitive() {
    Request request = mock(Request.class);
    
    // Test case variations of POST
    String[] postVariations = {"POST", "post", "Post", "pOsT"};
    
    // Mixed spellings such as pOsT must be accepted, so the comparison ignores case for both
    // verbs.
    for (String method : postVariations) {
      when(request.getMethod()).thenReturn(method);
      assertTrue(UsmSRUtils.isPostPutRequest(request), 
          "POST variation '" + method + "' should return true");
    }
    
    // Test case variations of PUT
    String[] putVariations = {"PUT", "put", "Put", "pUt"};
    
    for (String method : putVariations) {
      when(request.getMethod()).thenReturn(method);
      assertTrue(UsmSRUtils.isPostPutRequest(request), 
          "PUT variation '" + method + "' should return true");
    }
  }

  @Test
  void testIsPostPutRequestWithNullMethod() {
    Request request = mock(Request.class);
    // Null is also what an unstubbed mock would return, and the helper must answer false rather
    // than throw a NullPointerException.
    when(request.getMethod()).thenReturn(null);
    
    assertFalse(UsmSRUtils.isPostPutRequest(request));
  }

  @Test
  void testIsPostPutRequestWithEmptyMethod() {
    Request request = mock(Request.class);
    // An empty method string must match neither verb.
    when(request.getMethod()).thenReturn("");
    
    assertFalse(UsmSRUtils.isPostPutRequest(request));
  }

  @Test
  void testIsPostPutRequestWithInvalidMethod() {
    Request request = mock(Request.class);
    
    // Test various invalid methods that should return false
    String[] invalidMethods = {"INVALID", "123", "POST_PUT", "P0ST", "PU7"};
    
    // Near-misses such as P0ST with a digit zero and POST_PUT check that the whole method string
    // is compared, not a prefix or a look-alike spelling.
    for (String method : invalidMethods) {
      when(request.getMethod()).thenReturn(method);
      assertFalse(UsmSRUtils.isPostPutRequest(request), 
          "Invalid method '" + method + "' should return false");
    }
  }

  // -------------------------------------------------------------------------
  // Tests for handleRequestLocally
  // -------------------------------------------------------------------------

  @Test
  void testHandleRequestLocallyImporterExporterMode() {
    // Test importers endpoints
    assertTrue(UsmSRUtils.handleRequestLocally("importers"));
    // These targets have no leading slash, unlike the isSubjectPostRequest paths. Importers,
    // exporters and mode, bare or followed by a sub-resource, are all expected to be handled
    // locally.
    assertTrue(UsmSRUtils.handleRequestLocally("importers/resource"));
    
    // Test exporters endpoints
    assertTrue(UsmSRUtils.handleRequestLocally("exporters"));
    assertTrue(UsmSRUtils.handleRequestLocally("exporters/resource"));
    
    // Test mode endpoints
    assertTrue(UsmSRUtils.handleRequestLocally("mode"));
    assertTrue(UsmSRUtils.handleRequestLocally("mode/resource"));
  }

  @Test
  void testHandleRequestLocallySubjectOrOther() {
    // Test subjects endpoints - should not be handled locally
    assertFalse(UsmSRUtils.handleRequestLocally("subjects"));
    // Subject targets must not be handled locally, and neither must unrecognised first segments
    // such as foo or bar.
    assertFalse(UsmSRUtils.handleRequestLocally("subjects/resource"));
    
    // Test other endpoints that don't match the criteria
    assertFalse(UsmSRUtils.handleRequestLocally("foo"));
    assertFalse(UsmSRUtils.handleRequestLocally("bar/resource"));
  }

  /**
   * Null and empty targets must return false, not throw.
   */
  @Test
  void testHandleRequestLocallyNullOrEmpty() {
    // Test null target
    assertFalse(UsmSRUtils.handleRequestLocally(null));
    
    // Test empty target
    assertFalse(UsmSRUtils.handleRequestLocally(""));
  }

  /**
   * An accepted URL needs the https scheme, a host starting with lsrc-, and one of the three
   * domain suffixes shown below, optionally followed by port 443.
   */
  @Test
  public void testEndpointPrivateDomain() {
    // Valid endpoints
    assertTrue(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud"));
    assertTrue(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.stag.cpdev.cloud"));
    assertTrue(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.devel.cpdev.cloud"));

    // Invalid endpoints - missing https or wrong domain
    assertFalse(
        UsmSRUtils.isValidLSRCUrl("lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud"));
    assertFalse(
        UsmSRUtils.isValidLSRCUrl("http://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud"));
    // A changed suffix or an extra label appended after a valid suffix is rejected, so the test
    // expects the accepted suffix to end the host.
    assertFalse(UsmSRUtils.isValidLSRCUrl(
        "https://lsrc-c5nro0z.us-west-1.aws.private.invalid.cloud"));
    assertFalse(UsmSRUtils.isValidLSRCUrl(
        "https://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud.invalid"));

    // Valid endpoints with explicit port 443
    assertTrue(UsmSRUtils.isValidLSRCUrl(
        "https://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud:443"));
    // Naming port 443 explicitly is still accepted because it is the default https port. Other
    // ports are rejected in testInvalidFormats.
    assertTrue(UsmSRUtils.isValidLSRCUrl(
        "https://lsrc-c5nro0z.us-west-1.aws.private.stag.cpdev.cloud:443"));
    assertTrue(UsmSRUtils.isValidLSRCUrl(
            "https://lsrc-c5nro0z.us-west-1.aws.private.devel.cpdev.cloud:443"));
  }

  @Test
  public void testInvalidFormats() {
    // Invalid cluster ID format
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://invalid-c5nro0z.us-west-1.aws.private.confluent.cloud"));
    // The cluster label needs a segment after lsrc- and must not end with a hyphen. Hosts starting
    // with psrc- are rejected under every domain suffix, with or without port 443.
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc.us-west-1.aws.private.confluent.cloud"));
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z-.us-west-1.aws.private.confluent.cloud"));
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://psrc-c5nro0z.us-west-1.aws.private.confluent.cloud"));
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://psrc-c5nro0z.us-west-1.aws.private.stag.cpdev.cloud"));
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://psrc-c5nro0z.us-west-1.aws.private.devel.cpdev.cloud"));
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://psrc-c5nro0z.us-west-1.aws.private.confluent.cloud:443"));
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://psrc-c5nro0z.us-west-1.aws.private.stag.cpdev.cloud:443"));
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://psrc-c5nro0z.us-west-1.aws.private.devel.cpdev.cloud:443"));

    // Invalid region format
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.invalid_region.aws.private.confluent.cloud"));

    // Invalid cloud provider
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.invalid_cloud.private.confluent.cloud"));

    // Extra trailing domain parts
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud.invalid.confluent.cloud"));
    // Appending a repeated suffix after a valid one is rejected for each domain, which a check
    // that only looked for the suffix somewhere in the host would accept.
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.stag.cpdev.cloud.invalid.cpdev.cloud"));
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.devel.cpdev.cloud.invalid.cpdev.cloud"));

    // Empty/null values and unrelated URLs
    assertFalse(UsmSRUtils.isValidLSRCUrl(""));
    // Null and empty input must return false instead of throwing.
    assertFalse(UsmSRUtils.isValidLSRCUrl(null));
    assertFalse(UsmSRUtils.isValidLSRCUrl("not.a.valid.url"));
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://not.a.valid.url"));

    // Wrong protocol prefix (http:// instead of https://)
    assertFalse(UsmSRUtils.isValidLSRCUrl("http://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud"));

    // Invalid protocol
    assertFalse(UsmSRUtils.isValidLSRCUrl("ftp://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud"));

    // Missing protocol entirely
    assertFalse(UsmSRUtils.isValidLSRCUrl("lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud"));

    // Non-standard ports
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud:8443"));   // External port
    // 443 is the only explicit port accepted: 8443, 80 and an arbitrary number are all rejected,
    // and so is a non-numeric port below.
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud:12345")); // Random port
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud:80"));    // HTTP port on HTTPS

    // Non-numeric port
    assertFalse(UsmSRUtils.isValidLSRCUrl("https://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud:invalid"));
  }

  @Test
  public void testValidateHybridSRExtensionConfigs() {
    // Mock dependencies
    Logger mockLogger = mock(Logger.class);
    // One config mock is reused across all the steps below with stubs layered on it, so each case
    // depends on values set by the cases before it. Reordering the steps changes which field is
    // missing.
    UsmSchemaRegistryConfig config = mock(UsmSchemaRegistryConfig.class);

    // Test null config
    assertFalse(UsmSRUtils.validateHybridSRExtensionConfigs(null, mockLogger));
    // verify matches the exact message text, and reset clears the logger's recorded calls so the
    // next verify sees only the next invocation.
    verify(mockLogger).error("UsmSchemaRegistryConfig is null");
    reset(mockLogger);

    // Test null remote URL
    when(config.getUsmSRRemoteTargetUrl()).thenReturn(null);
    // The key and secret getters are still unstubbed and return null here, so expecting the URL
    // error also fixes that the URL is checked before the key and secret.
    assertFalse(UsmSRUtils.validateHybridSRExtensionConfigs(config, mockLogger));
    verify(mockLogger).error("USM SR remote target endpoint is not configured");
    reset(mockLogger);

    // Test empty remote URL
    when(config.getUsmSRRemoteTargetUrl()).thenReturn("");
    assertFalse(UsmSRUtils.validateHybridSRExtensionConfigs(config, mockLogger));
    verify(mockLogger).error("USM SR remote target endpoint is not configured");
    reset(mockLogger);

    // Test null API key
    when(config.getUsmSRRemoteTargetUrl()).thenReturn("https://lsrc-c5nro0z.us-west-1.aws.confluent.cloud");
    // The URL format check is not reached in this step because isUsmSRRemoteUrlValidationEnabled
    // is still unstubbed and returns false, so only the key's presence decides the result.
    when(config.getUsmSRRemoteApiKey()).thenReturn(null);
    assertFalse(UsmSRUtils.validateHybridSRExtensionConfigs(config, mockLogger));
    verify(mockLogger).error("USM SR remote API key is not configured");
    reset(mockLogger);

    // Test empty API key
    when(config.getUsmSRRemoteApiKey()).thenReturn("");
    assertFalse(UsmSRUtils.validateHybridSRExtensionConfigs(config, mockLogger));
    verify(mockLogger).error("USM SR remote API key is not configured");
    reset(mockLogger);

    // Test null API secret
    when(config.getUsmSRRemoteApiKey()).thenReturn("valid-key");
    // The URL and key are now non-empty, so the secret is the first missing field.
    when(config.getUsmSRRemoteApiSecret()).thenReturn(null);
    assertFalse(UsmSRUtils.validateHybridSRExtensionConfigs(config, mockLogger));
    verify(mockLogger).error("USM SR remote API secret is not configured");
    reset(mockLogger);

    // Test empty API secret
    when(config.getUsmSRRemoteApiSecret()).thenReturn("");
    assertFalse(UsmSRUtils.validateHybridSRExtensionConfigs(config, mockLogger));
    verify(mockLogger).error("USM SR remote API secret is not configured");
    reset(mockLogger);

    // Test valid configuration with URL validation enabled
    when(config.getUsmSRRemoteApiSecret()).thenReturn("valid-secret");
    // From here URL validation is on, so a present URL must also pass the format check.
    when(config.isUsmSRRemoteUrlValidationEnabled()).thenReturn(true);

    // Test invalid remote target endpoint (URL validation enabled)
    when(config.getUsmSRRemoteTargetUrl()).thenReturn("invalid-url");
    assertFalse(UsmSRUtils.validateHybridSRExtensionConfigs(config, mockLogger));
    // The expected call passes an SLF4J placeholder template with the URL as a separate argument,
    // and verify must match both the template and the argument.
    verify(mockLogger).error("Invalid USM SR remote target endpoint: {}. Only private Confluent Cloud endpoints are allowed", "invalid-url");
    reset(mockLogger);

    // Test valid remote target endpoint (URL validation enabled)
    when(config.getUsmSRRemoteTargetUrl()).thenReturn("https://lsrc-c5nro0z.us-west-1.aws.private.confluent.cloud");
    assertTrue(UsmSRUtils.validateHybridSRExtensionConfigs(config, mockLogger));
    // A valid configuration must make no call on the logger at all, at any level.
    verifyNoMoreInteractions(mockLogger);

    // Test invalid remote target endpoint (URL validation disabled)
    when(config.isUsmSRRemoteUrlValidationEnabled()).thenReturn(false);
    when(config.getUsmSRRemoteTargetUrl()).thenReturn("invalid-url");
    // With validation disabled the malformed URL is accepted. No reset happens after the previous
    // check, so verifyNoMoreInteractions covers both passing calls.
    assertTrue(UsmSRUtils.validateHybridSRExtensionConfigs(config, mockLogger));
    verifyNoMoreInteractions(mockLogger);
  }

}
