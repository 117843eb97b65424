/*
 * Unit tests that fix the behaviour of the static helpers in AsyncRequestForwardUtils, which a
 * request forwarder relies on. The helpers cover several jobs: reading the host from a URL,
 * building a target URI from a base, a path and a raw query, classifying request paths by their
 * first segment, and filtering hop-by-hop headers for HTTP/2 and on responses. They also read the
 * X-Forward flag and rewrite an incoming path and query into a forward URI qualified with a
 * context prefix. Jetty Request, HttpURI and HttpFields are Mockito mocks that stub only the
 * getters the helpers read, so no server is needed. Parameterized getForwardUri tests take path
 * and expected-URI pairs from static provider methods and run each pair against several spellings
 * of one context, so the helper must normalize those spellings to one result.
 */
package io.confluent.schema.registry.asyncforward;

import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.stream.Stream;

import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.net.URIBuilder;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

/**
 * Declares no fields, setup or teardown; each test builds its own inputs and mocks, so no state
 * carries between tests and they can run in any order.
 */
public class AsyncForwardUtilsTest {

  /**
   * The four valid-URL tests together show that getHostFromUrl returns the bare host name: the
   * scheme (http or https), an explicit port and any path are all stripped, so each of these
   * inputs yields the same host string.
   */
  @Test
  public void testValidUrl() {
    String url = "https://www.mydom.com";
    String expectedHost = "www.mydom.com";
    // The helper is called statically, with no instance or configuration set up first, so its
    // result depends only on its argument.
    String actualHost = AsyncRequestForwardUtils.getHostFromUrl(url);
    Assertions.assertEquals(expectedHost, actualHost, "The host should match the expected value.");
  }

  @Test
  public void testValidUrlWithPort() {
    String url = "https://www.mydom.com:8443";
    String expectedHost = "www.mydom.com";
    String actualHost = AsyncRequestForwardUtils.getHostFromUrl(url);
    // The port 8443 in the authority must not appear in the result; a host:port string would fail
    // this equality check.
    Assertions.assertEquals(expectedHost, actualHost,
        "The host should match even with a port specified.");
  }

  @Test
  public void testValidUrlWithPath() {
    String url = "https://www.mydom.com/path/to/resource";
    String expectedHost = "www.mydom.com";
    String actualHost = AsyncRequestForwardUtils.getHostFromUrl(url);
    // Path segments after the host are discarded, so only the host part of the authority is
    // compared.
    Assertions.assertEquals(expectedHost, actualHost, "The host should match even with a path.");
  }

  @Test
  public void testValidUrlWithoutHttps() {
    String url = "http://www.mydom.com";
    String expectedHost = "www.mydom.com";
    String actualHost = AsyncRequestForwardUtils.getHostFromUrl(url);
    // Plain http is accepted just as https is, so the result does not depend on the scheme.
    Assertions.assertEquals(expectedHost, actualHost, "The host should match for HTTP URLs.");
  }

  @Test
  public void testInvalidUrl() {
    // A string with no scheme cannot be parsed as a URL; the helper is expected to report that as
    // an unchecked IllegalArgumentException rather than returning null or an empty host.
    String invalidUrl = "not-a-valid-url";
    IllegalArgumentException exception = Assertions.assertThrows(
        IllegalArgumentException.class,
        () -> AsyncRequestForwardUtils.getHostFromUrl(invalidUrl),
        "An IllegalArgumentException should be thrown for an invalid URL."
    );
    // Checking the cause pins down the wrapping: an IllegalArgumentException thrown without the
    // original MalformedURLException attached would fail here even though assertThrows passed.
    Assertions.assertTrue(exception.getCause() instanceof MalformedURLException,
        "The cause should be a MalformedURLException."
    );
  }

  @Test
  public void testEmptyUrl() {
    // The empty string gets the same treatment as a malformed one, with the same exception type
    // and cause, so callers need no separate empty check before calling.
    String emptyUrl = "";
    IllegalArgumentException exception = Assertions.assertThrows(
        IllegalArgumentException.class,
        () -> AsyncRequestForwardUtils.getHostFromUrl(emptyUrl),
        "An IllegalArgumentException should be thrown for an empty URL."
    );
    Assertions.assertTrue(exception.getCause() instanceof MalformedURLException,
        "The cause should be a MalformedURLException."
    );
  }

  /**
   * buildRequestUrl joins base URL and path with one slash and turns the raw query string into URI
   * parameters; for example a base ending in /api, path resource and query
   * param1=value1&param2=value2 must give /api/resource?param1=value1&param2=value2 on the same
   * host.
   */
  @Test
  public void testBuildRequestUrlWithNonEmptyQueryParams()
      throws IOException, URISyntaxException {
    String baseUrl = "http://example.com/api";
    String path = "resource";
    String queryParams = "param1=value1&param2=value2";
    // The expectation is built with the HttpComponents URIBuilder rather than as a literal, so the
    // helper's URI must equal what that builder produces for the same parameters in the same
    // order, including its encoding.
    URI expectedUri = new URIBuilder(baseUrl + "/" + path)
        .addParameter("param1", "value1")
        .addParameter("param2", "value2")
        .build();
    // java.net.URI equality compares component by component, so a doubled slash between api and
    // resource or a reordered parameter would make this assertion fail.
    URI resultUri = AsyncRequestForwardUtils.buildRequestUrl(baseUrl, path, queryParams);
    Assertions.assertEquals(expectedUri, resultUri, "Generated URI should match the expected URI");
  }

  /**
   * A query key with no equals sign, here error, is expected to become a parameter whose value is
   * null rather than an empty string, while the following deviceUid=1 pair must still be split
   * into name and value normally.
   */
  @Test
  public void testBuildRequestUrlWithQueryParamsNullValue()
      throws URISyntaxException {
    String baseUrl = "http://example.com/api";
    String path = "resource";
    String queryParams = "error&deviceUid=1";
    // addParameter with a null value is how the expectation models a name-only parameter, so the
    // helper must produce that same form for it.
    URI expectedUri = new URIBuilder(baseUrl + "/" + path)
        .addParameter("error", null)
        .addParameter("deviceUid", "1")
        .build();
    URI resultUri = AsyncRequestForwardUtils.buildRequestUrl(baseUrl, path, queryParams);
    Assertions.assertEquals(expectedUri, resultUri, "Generated URI should match the expected URI");
  }

  /**
   * isHttp2InvalidHeader flags headers that must not be carried on an HTTP/2 request. The listed
   * names are matched without regard to case, and TE is the one header whose value decides the
   * outcome.
   */
  @Test
  public void testIsInvalidHeader() {
    // Simple test dataset (both upper-case and lower-case)
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("transfer-encoding","chunked")));
    // The same name in title case must also be flagged, so name matching cannot be a plain
    // case-sensitive lookup.
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("Transfer-Encoding","chunked")));

    // Connection is flagged whatever its value; keep-alive plays no part in the decision.
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("Connection","keep-alive")));
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("connection","keep-alive")));

    // proxy-connection is flagged as well, checked here only in lower case.
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("proxy-connection","keep-alive")));

    // Upgrade is flagged in both capitalizations, with an arbitrary protocol token as the value.
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("Upgrade","example/1")));
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("upgrade","example/1")));

    // Host is flagged too, in both capitalizations, so a header set filtered with this helper will
    // not keep it.
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("Host","www.example.com")));
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("host","www.example.com")));

    // HTTP2-Settings is checked only in its mixed-case spelling, which still has to be recognized.
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("HTTP2-Settings","token68")));

    // Special cases
    Assertions.assertTrue(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("TE","compress")));
    // TE is the value-dependent case: with compress it is flagged (the line above), while with
    // trailers it is allowed, so the helper must look at the value for this one name.
    Assertions.assertFalse(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("te","trailers")));
    // Both the name Te and the value Trailers are in mixed case here, so the value check for TE
    // also ignores case.
    Assertions.assertFalse(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("Te","Trailers")));

    // Origin is not in the flagged set; this negative case makes sure the helper does not flag
    // every header it is given.
    Assertions.assertFalse(AsyncRequestForwardUtils
            .isHttp2InvalidHeader(new BasicHeader("Origin","foo")));
  }

  /**
   * isCatalogRequest is true only when the first non-empty path segment is exactly catalog in
   * lower case. Any number of the tested leading slashes is allowed, and anything may follow the
   * segment, including nothing.
   */
  @Test
  public void testIsCatalogRequest() {

    // A path without a leading slash is accepted, so callers may pass the path relative to the
    // root.
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("catalog/v1"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("catalog/v1/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("catalog/v1/resource"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("catalog/v1/resource/"));
    // One, two or three leading slashes all still match, so empty segments before the first real
    // one are skipped rather than failing the check.
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("/catalog/v1/resource/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("//catalog/v1/resource/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("///catalog/v1/resource/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("catalog/v2"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("catalog/v2/resource"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("catalog/v2/resource/"));
    // No version segment is required: catalog followed by any segment matches, since only the
    // first segment is examined.
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("catalog/resource"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isCatalogRequest("catalog/resource/"));

    // invalid
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest(":catalog/v1/resource/"));
    // A colon before or inside the segment, as in :catalog or catalog:, makes it a different
    // segment, so the match is on the whole segment text.
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("/:catalog/v1/resource/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("/catalog:/v1/resource/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("::catalog/v1/resource/"));
    // catalog_suffix must not match, so a plain startsWith check on the path text would not
    // satisfy these cases; the segment has to end where catalog ends.
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("catalog_suffix/v1/resource/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("/catalog_suffix/v1/resource/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("prefix_catalog_suffix/v1/resource/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("/prefix_catalog_suffix/v1/resource/"));
    // A prefix before catalog in the same segment also fails, so the word must start the segment
    // as well as end it.
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("prefix_catalog/v1/resource/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("/prefix_catalog/v1/resource/"));
    // catalog appearing as a later segment, after subjects, does not count, with or without
    // leading slashes.
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("subjects/catalog/versions/latest"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("/subjects/catalog/versions/latest"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("//subjects/catalog/versions/latest"));
    // Upper-case and mixed-case spellings are rejected, so the segment comparison is
    // case-sensitive.
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("CATALOG/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("cAtAlOg/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isCatalogRequest("cataloG/V1"));
  }

  /**
   * isExporterRequest follows the same segment rule as isCatalogRequest with the word exporters:
   * it must be the whole first non-empty segment, in lower case, and a bare exporters with nothing
   * after it matches.
   */
  @Test
  public void testIsExporterRequest() {

    // valid
    Assertions.assertTrue(AsyncRequestForwardUtils.isExporterRequest("exporters"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isExporterRequest("exporters"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isExporterRequest("exporters/resource"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isExporterRequest("exporters/resource/"));
    // Leading slashes are skipped here too, up to the three tested below.
    Assertions.assertTrue(AsyncRequestForwardUtils.isExporterRequest("/exporters/v1"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isExporterRequest("//exporters/v1/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isExporterRequest("///exporters/v1/resource"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isExporterRequest("exporters/v1/resource/"));

    // invalid
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("exporters_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("/exporters_suffix/v1"));
    // Prefixed and suffixed variants fail in both slash and no-slash forms, so the whole segment
    // has to equal exporters.
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("prefix_exporters/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("/prefix_exporters/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("prefix_exporters_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("/prefix_exporters_suffix/v1"));
    // Paths for other resources such as subjects and schemas return false, so the resource helpers
    // do not overlap on these inputs.
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("subjects/resource/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("/subjects/v1/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("schemas/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("/schemas/v1/resource"));
    // The singular exporter is rejected in each form tested, so the match cannot rest on the
    // prefix the two words share.
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("exporter/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("exporter/v1/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("exporter/v1/resource"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("exporter/v1/resource/"));
    // Upper-case and mixed-case spellings fail, including exporterS, where only the last letter
    // differs.
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("EXPORTERS"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("eXpOrTeRs"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isExporterRequest("exporterS/V1"));
  }

  @Test
  public void testIsImporterRequest() {

    // valid
    Assertions.assertTrue(AsyncRequestForwardUtils.isImporterRequest("importers"));
    // isImporterRequest applies the same rule with the word importers: bare, followed by segments,
    // or after one or two leading slashes.
    Assertions.assertTrue(AsyncRequestForwardUtils.isImporterRequest("importers/resource"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isImporterRequest("/importers/v1"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isImporterRequest("//importers/v1/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isImporterRequest("importers/v1/resource/"));

    // invalid
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("subjects/resource/"));
    // Paths naming other resources are rejected with and without a leading slash.
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("/subjects/v1/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("schemas/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("/schemas/v1/resource"));
    // The singular importer fails, just as exporter does above.
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("importer/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("/importer/v1/resource"));
    // Suffix, prefix and both together are rejected, each with and without a leading slash.
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("importers_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("/importers_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("prefix_importers/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("/prefix_importers/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("prefix_importers_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("/prefix_importers_suffix/v1"));
    // Case matters here as well: capitalized or mixed-case forms return false.
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("IMPORTERS"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("iMpOrTeRs"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isImporterRequest("importerS/V1"));
  }

  @Test
  public void testIsModeRequest() {

    // valid
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("mode"));
    // isModeRequest accepts mode as the first segment like the other helpers, but the cases below
    // also accept the form contexts/<name>/mode, so a context-scoped path is matched by looking
    // past its contexts prefix.
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("mode/resource"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("/mode/v1"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("//mode/v1/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("mode/v1/resource/"));

    // The context-scoped form takes the same trailing variety as the plain one: nothing after
    // mode, a resource, or a version and resource.
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("contexts/mycontext/mode"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("contexts/mycontext/mode/resource"));
    // Leading slashes before contexts are skipped too, one or two in these cases.
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("/contexts/mycontext/mode/v1"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("//contexts/mycontext/mode/v1/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isModeRequest("contexts/mycontext/mode/v1/resource/"));

    // invalid
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("subjects/resource/"));
    // Paths naming other resources are rejected.
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("/subjects/v1/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("schemas/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("/schemas/v1/resource"));
    // The plural modes is rejected, unlike exporters and importers, where only the plural matches,
    // so each helper checks its own exact word.
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("modes/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("/modes/v1/resource"));
    // Prefix and suffix variants fail in both slash forms.
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("mode_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("/mode_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("prefix_mode/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("/prefix_mode/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("prefix_mode_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("/prefix_mode_suffix/v1"));
    // Case-sensitive: MODE, mOdE and modE all fail.
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("MODE"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("mOdE"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isModeRequest("modE/suffix"));
  }

  // Additional tests for subject path
  @Test
  public void testIsSubjectRequest() {

    // valid
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("subjects"));
    // isSubjectRequest mirrors isModeRequest with the word subjects: plain or context-scoped,
    // after zero to two leading slashes, with or without trailing segments.
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("subjects/resource"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("/subjects/v1"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("//subjects/v1/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("subjects/v1/resource/"));

    // A contexts/<name> prefix before subjects still makes a subject request, as it does for mode.
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("contexts/mycontext/subjects"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("contexts/mycontext/subjects/resource"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("/contexts/mycontext/subjects/v1"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("//contexts/mycontext/subjects/v1/"));
    Assertions.assertTrue(AsyncRequestForwardUtils.isSubjectRequest("contexts/mycontext/subjects/v1/resource/"));

    // invalid
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("exporters/resource/"));
    // exporters paths are not subject requests, so the subject and exporter checks stay disjoint
    // on these inputs.
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("/exporters/v1/"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("schemas/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("/schemas/v1/resource"));
    // The singular subject is rejected, so only the plural segment matches.
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("subject/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("/subject/v1/resource"));
    // Suffix and prefix variants fail, so the segment must equal subjects exactly.
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("subjects_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("/subjects_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("prefix_subjects/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("/prefix_subjects/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("prefix_subjects_suffix/v1"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("/prefix_subjects_suffix/v1"));
    // Upper-case and mixed-case forms fail.
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("SUBJECTS"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("sUbJeCtS"));
    Assertions.assertFalse(AsyncRequestForwardUtils.isSubjectRequest("subjectS/V1"));
  }

  /**
   * getQueryParams parses a raw query string into a MultivaluedMap keyed by parameter name.
   */
  @Test
  public void testGetQueryParams() {
    // The input keeps its leading question mark, yet the lookups below use keyA, not ?keyA, so the
    // helper must drop that mark before splitting on ampersands and equals signs.
    MultivaluedMap<String, String> queryParams =
        AsyncRequestForwardUtils.getQueryParams("?keyA=valA&keyB=valB&keyC=valC");
    // Each key maps to a list of values, so the first element is read; each key appears once here,
    // so repeated keys are not exercised.
    Assertions.assertEquals("valA", queryParams.get("keyA").get(0));
    Assertions.assertEquals("valB", queryParams.get("keyB").get(0));
    Assertions.assertEquals("valC", queryParams.get("keyC").get(0));
  }

  /**
   * Drives getForwardUri with a path and no query, for two spellings of the same forwarding
   * context. getQuery is not stubbed, so by Mockito's default the mock returns null for it, and
   * the helper must cope with a missing query.
   */
  @ParameterizedTest
  @MethodSource("provideForwardUriTestCases")
  public void testGetForwardUriWithPath(String path, String expectedUri) {
    // Arrange
    Request mockRequest = Mockito.mock(Request.class);
    // HttpURI is mocked alongside Request because the stubs below hand the path out through
    // getHttpURI(), then getPath() and toURI().
    HttpURI httpURI = Mockito.mock(HttpURI.class);
    // The base URL has no trailing slash, while each expected result shows a single slash between
    // host and path, so the helper supplies that separator.
    String baseUrl = "https://registry-123.example";

    Mockito.when(mockRequest.getHttpURI()).thenReturn(httpURI);
    Mockito.when(httpURI.getPath()).thenReturn(path);

    // toURI returns a URI made from the path alone, with no scheme or host, so the scheme and host
    // in each expected result can only come from baseUrl.
    Mockito.when(httpURI.toURI()).thenReturn(UriBuilder.fromPath(path).
        build());

    // Act & Assert
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.getForwardUri(
        mockRequest,
        baseUrl,
        "hybridContext"
    ).toString());

    // The same mocks answer identically on the second call, so this assertion isolates the context
    // argument: the qualified spelling :.hybridContext: must be normalized to the same forward URI
    // as the bare name.
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.getForwardUri(
        mockRequest,
        baseUrl,
        ":.hybridContext:"
    ).toString());
  }

  /**
   * Each pair is a request path and the forward URI expected for the forwarding context
   * hybridContext. A /contexts/<name>/ prefix is dropped and its name joins the forwarding
   * context: /contexts/test-ctx/subjects/test-subject/versions becomes
   * /subjects/:.hybridContext.test-ctx:test-subject/versions/. A leading dot on the name changes
   * nothing, and the name :.: adds nothing, giving :.hybridContext:. Every expected URI here ends
   * with a slash after its last segment.
   */
  private static Stream<Arguments> provideForwardUriTestCases() {
    // When the subject in the path is already qualified, its context wins and the path's contexts
    // name is discarded: mycontext with :.subcontext:subj1 gives :.hybridContext.subcontext:subj1.
    // A non-subject resource under a context, such as config, gets the qualified context as a
    // leading segment. A bare /contexts/.foo/ keeps its contexts segment and gets no
    // hybridContext. Subjects after compatibility or config are qualified too.
    return Stream.of(
        Arguments.of("/contexts/mycontext/subjects/:.subcontext:subj1/versions",
            "https://registry-123.example/subjects/:.hybridContext"
                + ".subcontext:subj1/versions/"),
        Arguments.of("/contexts/:.:/subjects/test-subject/versions",
            "https://registry-123.example/subjects/:.hybridContext:"
                + "test-subject/versions/"),
        Arguments.of("/contexts/test-ctx/subjects/test-subject/versions",
            "https://registry-123.example/subjects/:.hybridContext.test-ctx:"
                + "test-subject/versions/"),
        Arguments.of("/contexts/.test-ctx/subjects/test-subject/",
            "https://registry-123.example/subjects/:.hybridContext.test-ctx:"
                + "test-subject/"),
        Arguments.of("/contexts/.test-ctx/subjects/:.test-ctx:test-subject/versions",
            "https://registry-123.example/subjects/:.hybridContext.test-ctx:"
                + "test-subject/versions/"),
        Arguments.of("/contexts/.test-ctx/config",
            "https://registry-123.example/:.hybridContext.test-ctx:/config/"),
        Arguments.of("/contexts/.foo/",
            "https://registry-123.example/contexts/:.foo:/"),
        // Allow ctx override of qualified path
        Arguments.of("/subjects/:.test-ctx:testSubjects",
            "https://registry-123.example/subjects/:.hybridContext.test-ctx"
                + ":testSubjects/"),
        Arguments.of("/subjects/:.test-ctx:testSubjects/metadata",
            "https://registry-123.example/subjects/:.hybridContext.test-ctx:"
                + "testSubjects/metadata/"),
        Arguments.of("/subjects/:.:testSubjects",
            "https://registry-123.example/subjects/:.hybridContext:"
                + "testSubjects/"),
        Arguments.of("/subjects/testSubjects",
            "https://registry-123.example/subjects/:.hybridContext:"
                + "testSubjects/"),
        // Test config prefix
        Arguments.of("/compatibility/subjects/:.test-ctx:testSubjects",
            "https://registry-123.example/compatibility/subjects/:"
                + ".hybridContext.test-ctx:testSubjects/"),
        Arguments.of("/config/:.test-ctx:testSubjects",
            "https://registry-123.example/config/:.hybridContext.test-ctx:"
                + "testSubjects/")
    );
  }

  /**
   * Adds a stubbed raw query to the previous setup, checking which query parameters are rewritten
   * with the forwarding context and which pass through untouched, again for both spellings of the
   * context.
   */
  @ParameterizedTest
  @MethodSource("provideForwardUriParameterTestCases")
  public void testGetForwardUriWithParameters(String path, String query, String expectedUri) {
    // Arrange
    Request mockRequest = Mockito.mock(Request.class);
    HttpURI httpURI = Mockito.mock(HttpURI.class);
    String baseUrl = "https://registry-123.example";

    Mockito.when(mockRequest.getHttpURI()).thenReturn(httpURI);
    Mockito.when(httpURI.getPath()).thenReturn(path);
    // toURI is built from the path only, so the query reaches the helper through getQuery alone.
    Mockito.when(httpURI.toURI()).thenReturn(UriBuilder.fromPath(path).build());
    // Each stubbed query either includes its leading question mark or is empty; null is not used
    // in these cases.
    Mockito.when(httpURI.getQuery()).thenReturn(query);

    // Act & Assert
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.getForwardUri(
        mockRequest,
        baseUrl,
        "hybridContext"
    ).toString());

    // Both context spellings must again produce the identical string, query included.
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.getForwardUri(
        mockRequest,
        baseUrl,
        ":.hybridContext:"
    ).toString());
  }

  /**
   * Unrelated parameters such as keyA pass through unchanged. In the second case the input order
   * subjectPrefix, subject comes out as subject, subjectPrefix, so the expected strings fix the
   * output order. When the path names a qualified subject, as in the first two cases, subject and
   * subjectPrefix values are left as given. Otherwise they are qualified: :.testContext:testPrefix
   * becomes :.hybridContext.testContext:testPrefix, and that query context wins over one in the
   * path.
   */
  private static Stream<Arguments> provideForwardUriParameterTestCases() {
    // When the query is empty, a qualifying parameter is added holding the bare forwarding
    // context: /subjects/ gets subjectPrefix=%3A.hybridContext%3A, /schemas/ids/1 gets subject,
    // and /schemas/ and the keks path get subjectPrefix. A path naming a qualified subject gets no
    // such parameter. For /contexts/mycontext/subjects/ the path's context moves into the prefix
    // value as :.hybridContext.mycontext:subjectPrefix. Expected values go through URLEncoder,
    // which turns each colon into %3A.
    return Stream.of(
        Arguments.of("/contexts/mycontext/subjects/:.test-ctx:subj1",
            "?keyA=valA&keyB=valB&keyC=valC",
            "https://registry-123.example/subjects/:.hybridContext.test-ctx:"
                + "subj1/?keyA=valA&keyB=valB&keyC=valC"),
        Arguments.of("/contexts/mycontext/subjects/:.test-ctx:subj1",
            "?subjectPrefix=subjectPrefix&subject=subject",
            "https://registry-123.example/subjects/:.hybridContext.test-ctx:"
                + "subj1/?subject=subject&subjectPrefix=subjectPrefix"),
        Arguments.of("/contexts/mycontext/subjects/",
            "?subjectPrefix=subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.mycontext:subjectPrefix")),
        Arguments.of("/contexts/test-ctx/schemas/ids/1/",
            "?subject=:.testContext:testPrefix",
            "https://registry-123.example/schemas/ids/1/?subject="
                + URLEncoder.encode(":.hybridContext.testContext:testPrefix")),
        Arguments.of("/contexts/test-ctx/schemas/",
            "?subjectPrefix=:.testContext:testPrefix",
            "https://registry-123.example/schemas/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.testContext:testPrefix")),
        Arguments.of("/contexts/test-ctx/dek-registry/v1/keks/",
            "?subjectPrefix=:.testContext:testPrefix",
            "https://registry-123.example/dek-registry/v1/keks/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.testContext:testPrefix")),
        // Allow ctx override of qualified path
        Arguments.of("/subjects/:.test-ctx:testSubjects",
            "",
            "https://registry-123.example/subjects/:.hybridContext.test-ctx:"
                + "testSubjects/"
        ),
        Arguments.of("/subjects/",
            "",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix="
                + "%3A.hybridContext%3A"
        ),
        Arguments.of("/subjects/",
            "?subjectPrefix=subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext:subjectPrefix")
        ),
        Arguments.of("/subjects/",
            "?subjectPrefix=:.testContext:subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.testContext:subjectPrefix")
        ),
        Arguments.of("/subjects/",
            "?subjectPrefix=:.testContext:subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext"
                + ".testContext:subjectPrefix")
        ),
        Arguments.of("/schemas/ids/1",
            "?subject=:.testContext:testSubject",
            "https://registry-123.example/schemas/ids/1/?subject="
                + URLEncoder.encode(":.hybridContext.testContext:testSubject")),
        Arguments.of("/schemas/ids/1",
            "",
            "https://registry-123.example/schemas/ids/1/?subject="
                + URLEncoder.encode(":.hybridContext:")),
        Arguments.of("/schemas/",
            "",
            "https://registry-123.example/schemas/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext:")),
        Arguments.of("/dek-registry/v1/keks/",
            "",
            "https://registry-123.example/dek-registry/v1/keks/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext:")),
        Arguments.of("/dek-registry/v1/keks/",
            "?subjectPrefix=:.testContext:testPrefix",
            "https://registry-123.example/dek-registry/v1/keks/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.testContext:testPrefix"))

    );
  }

  // Test with subcontext
  @ParameterizedTest
  @MethodSource("provideForwardUriTestSubContextCases")
  public void testGetForwardUriWithPathWithSubContext(String path, String expectedUri) {
    // Arrange
    Request mockRequest = Mockito.mock(Request.class);
    // Here the forwarding context itself contains a dot, hybridContext.sub-ctx, and the request's
    // own context is appended after it, for example :.hybridContext.sub-ctx.test-ctx:subj1.
    HttpURI httpURI = Mockito.mock(HttpURI.class);
    String baseUrl = "https://registry-123.example";

    Mockito.when(mockRequest.getHttpURI()).thenReturn(httpURI);
    Mockito.when(httpURI.getPath()).thenReturn(path);

    // As before, the URI from toURI holds only the path, and getQuery is left unstubbed.
    Mockito.when(httpURI.toURI()).thenReturn(UriBuilder.fromPath(path).build());

    // Act & Assert
    URI result = AsyncRequestForwardUtils.getForwardUri(
        mockRequest,
        baseUrl,
        "hybridContext.sub-ctx"
    );
    // The first spelling is the bare dotted name.
    Assertions.assertEquals(expectedUri, result.toString());

    // The second spelling wraps the name in colons without a leading dot and must still give the
    // same result, so the colons are stripped whether or not the dot is present.
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.getForwardUri(
        mockRequest,
        baseUrl,
        ":hybridContext.sub-ctx:"
    ).toString());
  }

  /**
   * Mirrors the plain-context path cases with sub-ctx inserted between hybridContext and the
   * request's own context; :.: and unqualified subjects give :.hybridContext.sub-ctx: alone.
   */
  private static Stream<Arguments> provideForwardUriTestSubContextCases() {
    // The config case shows the combined context as a leading segment: /contexts/.test-ctx/config
    // becomes /:.hybridContext.sub-ctx.test-ctx:/config/.
    return Stream.of(
        Arguments.of("/contexts/mycontext/subjects/:.test-ctx:subj1/versions",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx"
                + ".test-ctx:subj1/versions/"),
        Arguments.of("/contexts/:.:/subjects/test-subject/versions",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx:"
                + "test-subject/versions/"),
        Arguments.of("/contexts/test-ctx/subjects/test-subject/versions",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx"
                + ".test-ctx:test-subject/versions/"),
        Arguments.of("/contexts/.test-ctx/subjects/test-subject/",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx"
                + ".test-ctx:test-subject/"),
        Arguments.of("/contexts/.test-ctx/subjects/:.test-ctx:test-subject/versions",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx"
                + ".test-ctx:test-subject/versions/"),
        Arguments.of("/contexts/.test-ctx/config",
            "https://registry-123.example/:.hybridContext.sub-ctx"
                + ".test-ctx:/config/"),

        // Allow ctx override of qualified path
        Arguments.of("/subjects/:.test-ctx:testSubjects",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx"
                + ".test-ctx:testSubjects/"),
        Arguments.of("/subjects/:.test-ctx:testSubjects/metadata",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx"
                + ".test-ctx:testSubjects/metadata/"),
        Arguments.of("/subjects/:.:testSubjects",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx:"
                + "testSubjects/"),
        Arguments.of("/subjects/testSubjects",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx:"
                + "testSubjects/"),
        // Test config prefix
        Arguments.of("/compatibility/subjects/:.test-ctx:testSubjects",
            "https://registry-123.example/compatibility/subjects/:"
                + ".hybridContext.sub-ctx.test-ctx:testSubjects/"),
        Arguments.of("/config/:.test-ctx:testSubjects",
            "https://registry-123.example/config/:.hybridContext.sub-ctx"
                + ".test-ctx:testSubjects/")
    );
  }

  // These test cases are similar to provideForwardUriTestCases but with query parameters
  // Test with subcontext and subject prefix
  @ParameterizedTest
  @MethodSource("provideForwardUriParameterWithSubContextTestCasesWithParameters")
  public void testGetForwardUriWithParametersWithSubContext(
      String path,
      String query,
      String expectedUri
  ) {
    // Combines a dotted forwarding context with stubbed queries, making this the query counterpart
    // of the sub-context path test above.
    Request mockRequest = Mockito.mock(Request.class);
    HttpURI httpURI = Mockito.mock(HttpURI.class);
    String baseUrl = "https://registry-123.example";

    Mockito.when(mockRequest.getHttpURI()).thenReturn(httpURI);
    Mockito.when(httpURI.getPath()).thenReturn(path);
    Mockito.when(httpURI.toURI()).thenReturn(UriBuilder.fromPath(path).build());
    // getQuery is stubbed here, unlike in the path-only tests, so the query-rewriting rules apply.
    Mockito.when(httpURI.getQuery()).thenReturn(query);

    // The bare dotted spelling comes first.
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.
            getForwardUri(mockRequest, baseUrl, "hybridContext.sub-ctx")
         .toString());

    // The colon-wrapped spelling without a leading dot must give the identical string.
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.
        getForwardUri(mockRequest, baseUrl, ":hybridContext.sub-ctx:")
     .toString());
  }

  /**
   * The rules match the plain-context query provider with sub-ctx added after hybridContext. In
   * the permanent=true case a subject named in the path is qualified, so
   * /subjects/to_delete_subject/versions/1 becomes
   * /subjects/:.hybridContext.sub-ctx:to_delete_subject/versions/1/. A parameter that is neither
   * subject nor subjectPrefix is passed on as it is.
   */
  private static Stream<Arguments>
      provideForwardUriParameterWithSubContextTestCasesWithParameters() {
    // With an empty query, the list and id endpoints again get a subject or subjectPrefix
    // parameter holding the bare context, here :.hybridContext.sub-ctx:, encoded with URLEncoder.
    return Stream.of(
        Arguments.of("/contexts/mycontext/subjects/:.test-ctx:subj1",
            "?subjectPrefix=subjectPrefix",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx"
                + ".test-ctx:subj1/?subjectPrefix=subjectPrefix"),
        Arguments.of("/contexts/mycontext/subjects/",
            "?subjectPrefix=subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.sub-ctx.mycontext"
                + ":subjectPrefix")),
        Arguments.of("/contexts/test-ctx/schemas/ids/1/",
            "?subject=:.testContext:testPrefix",
            "https://registry-123.example/schemas/ids/1/?subject="
                + URLEncoder.encode(":.hybridContext.sub-ctx.testContext:testPrefix")),
        Arguments.of("/contexts/test-ctx/schemas/",
            "?subjectPrefix=:.testContext:testPrefix",
            "https://registry-123.example/schemas/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.sub-ctx"
                + ".testContext:testPrefix")),
        Arguments.of("/contexts/test-ctx/dek-registry/v1/keks/",
            "?subjectPrefix=:.testContext:testPrefix",
            "https://registry-123.example/dek-registry/v1/keks/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.sub-ctx.testContext"
                + ":testPrefix")),
        // Allow ctx override of qualified path.
        Arguments.of("/subjects/:.test-ctx:testSubjects",
            "",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx"
                + ".test-ctx:testSubjects/"
        ),
        Arguments.of("/subjects/",
            "",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix="
                + URLEncoder.encode(":.hybridContext.sub-ctx:")
        ),
        Arguments.of("/subjects/",
            "?subjectPrefix=subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.sub-ctx:subjectPrefix")
        ),
        Arguments.of("/subjects/",
            "?subjectPrefix=:.testContext:subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.sub-ctx.testContext:"
                + "subjectPrefix")
        ),
        Arguments.of("/subjects/to_delete_subject/versions/1",
            "?permanent=true",
            "https://registry-123.example/subjects/:.hybridContext.sub-ctx"
                + ":to_delete_subject/versions/1/?permanent=true"
        ),
        Arguments.of("/schemas/ids/1",
            "?subject=:.testContext:testSubject",
            "https://registry-123.example/schemas/ids/1/?subject="
                + URLEncoder.encode(":.hybridContext.sub-ctx.testContext:testSubject")),
        Arguments.of("/schemas/ids/1",
            "",
            "https://registry-123.example/schemas/ids/1/?subject="
                + URLEncoder.encode(":.hybridContext.sub-ctx:")),
        Arguments.of("/schemas/",
            "",
            "https://registry-123.example/schemas/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.sub-ctx:")),
        Arguments.of("/dek-registry/v1/keks/",
            "",
            "https://registry-123.example/dek-registry/v1/keks/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.sub-ctx:")),
        Arguments.of("/dek-registry/v1/keks/",
            "?subjectPrefix=:.testContext:testPrefix",
            "https://registry-123.example/dek-registry/v1/keks/"
                + "?subjectPrefix=" + URLEncoder.encode(":.hybridContext.sub-ctx.testContext"
                + ":testPrefix"))
    );
  }

  // Empty context
  @ParameterizedTest
  @MethodSource("provideForwardUriTestEmptyContextCases")
  public void testGetForwardUriWithPathWithEmptyContext(String path, String expectedUri) {
    // Arrange
    Request mockRequest = Mockito.mock(Request.class);
    // Runs each path under three spellings that all stand for no forwarding context, namely :.:, a
    // lone dot and the empty string, and each must give the same result.
    HttpURI httpURI = Mockito.mock(HttpURI.class);
    String baseUrl = "https://registry-123.example";

    Mockito.when(mockRequest.getHttpURI()).thenReturn(httpURI);
    Mockito.when(httpURI.getPath()).thenReturn(path);

    // toURI again carries only the path.
    Mockito.when(httpURI.toURI()).thenReturn(UriBuilder.fromPath(path).build());

    // Act & Assert
    URI result = AsyncRequestForwardUtils.getForwardUri(
        mockRequest,
        baseUrl,
        ":.:"
    );
    // First the fully qualified empty name.
    Assertions.assertEquals(expectedUri, result.toString());

    // A lone dot must behave like :.: does.
    result = AsyncRequestForwardUtils.getForwardUri(mockRequest, baseUrl,
        ".");
    Assertions.assertEquals(expectedUri, result.toString());

    // The empty string must give the same result too, so an empty forwarding context adds no
    // prefix rather than failing.
    result = AsyncRequestForwardUtils.getForwardUri(mockRequest, baseUrl,
        "");
    Assertions.assertEquals(expectedUri, result.toString());
  }

  /**
   * With no forwarding context, only the request's own context is carried over:
   * /contexts/test-ctx/subjects/test-subject/versions becomes
   * /subjects/:.test-ctx:test-subject/versions/, and /contexts/:.:/ yields an unqualified subject.
   * Subjects named directly in the path keep their written form: /subjects/:.:testSubjects stays
   * :.:testSubjects, whereas under hybridContext it became :.hybridContext:testSubjects.
   */
  private static Stream<Arguments> provideForwardUriTestEmptyContextCases() {
    // The trailing slash is still appended, and config under a context still gets the qualified
    // context as its leading segment, /:.test-ctx:/config/.
    return Stream.of(
        Arguments.of("/contexts/mycontext/subjects/:.test-ctx:subj1/versions",
            "https://registry-123.example/subjects/:.test-ctx:subj1/versions/"),
        Arguments.of("/contexts/:.:/subjects/test-subject/versions",
            "https://registry-123.example/subjects/test-subject/versions/"),
        Arguments.of("/contexts/test-ctx/subjects/test-subject/versions",
            "https://registry-123.example/subjects/:.test-ctx:test-subject"
                + "/versions/"),
        Arguments.of("/contexts/.test-ctx/subjects/test-subject/",
            "https://registry-123.example/subjects/:.test-ctx:test-subject/"),
        Arguments.of("/contexts/.test-ctx/subjects/:.test-ctx:test-subject/versions",
            "https://registry-123.example/subjects/:.test-ctx:test-subject"
                + "/versions/"),
        Arguments.of("/contexts/.test-ctx/config",
            "https://registry-123.example/:.test-ctx:/config/"),
        // Allow ctx override of qualified path
        Arguments.of("/subjects/:.test-ctx:testSubjects",
            "https://registry-123.example/subjects/:.test-ctx:testSubjects/"),
        Arguments.of("/subjects/:.test-ctx:testSubjects/metadata",
            "https://registry-123.example/subjects/:.test-ctx:testSubjects"
                + "/metadata/"),
        Arguments.of("/subjects/:.:testSubjects",
            "https://registry-123.example/subjects/:.:testSubjects/"),
        Arguments.of("/subjects/testSubjects",
            "https://registry-123.example/subjects/testSubjects/"),
        // test config
        Arguments.of("/compatibility/subjects/:.test-ctx:testSubjects",
            "https://registry-123.example/compatibility/subjects/:.test-ctx"
                + ":testSubjects/"),
        Arguments.of("/config/:.test-ctx:testSubjects",
            "https://registry-123.example/config/:.test-ctx:testSubjects/")
    );
  }

  /**
   * Query counterpart of the empty-context path test, again run under :.:, a lone dot and the
   * empty string.
   */
  @ParameterizedTest
  @MethodSource("provideForwardUriParameterWithEmptyContextTestCases")
  public void testGetForwardUriWithParametersWithEmptyContext(
      String path,
      String query,
      String expectedUri
  ) {
    // Arrange
    Request mockRequest = Mockito.mock(Request.class);
    // The mocks are set up exactly as in the other query tests, so only the context argument
    // differs between runs.
    HttpURI httpURI = Mockito.mock(HttpURI.class);
    String baseUrl = "https://registry-123.example";

    Mockito.when(mockRequest.getHttpURI()).thenReturn(httpURI);
    Mockito.when(httpURI.getPath()).thenReturn(path);
    Mockito.when(httpURI.toURI()).thenReturn(UriBuilder.fromPath(path).build());
    // The raw query, either with its leading question mark or empty.
    Mockito.when(httpURI.getQuery()).thenReturn(query);

    // Act & Assert
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.getForwardUri(mockRequest,
        baseUrl, ":.:").toString());
    // A lone dot must give the same string as :.: does.
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.getForwardUri(mockRequest,
        baseUrl, ".").toString());
    // The empty string must do the same.
    Assertions.assertEquals(expectedUri, AsyncRequestForwardUtils.getForwardUri(mockRequest,
        baseUrl, "").toString());
  }

  /**
   * With no forwarding context, subject and subjectPrefix values keep only their own context:
   * subjectPrefix=subjectPrefix on /subjects/ stays unqualified. On /contexts/mycontext/subjects/
   * the path's context is still moved into the value as :.mycontext:subjectPrefix.
   */
  private static Stream<Arguments> provideForwardUriParameterWithEmptyContextTestCases() {
    // Empty queries still gain the subject or subjectPrefix parameter, but with an empty value, so
    // /subjects/ becomes /subjects/?subjectPrefix=. The permanent=true delete path shows the path
    // and unrelated parameters passing through unchanged apart from the trailing slash.
    return Stream.of(
        Arguments.of("/contexts/mycontext/subjects/:.test-ctx:subj1",
            "?keyA=valA&keyB=valB&keyC=valC",
            "https://registry-123.example/subjects/:.test-ctx:subj1/?keyA=valA"
                + "&keyB=valB&keyC=valC"),
        Arguments.of("/contexts/mycontext/subjects/:.test-ctx:subj1",
            "?subjectPrefix=subjectPrefix&subject=subject",
            "https://registry-123.example/subjects/:.test-ctx:subj1/?subject"
                + "=subject&subjectPrefix=subjectPrefix"),
        Arguments.of("/contexts/mycontext/subjects/",
            "?subjectPrefix=subjectPrefix",
            "https://registry-123.example/subjects/?subjectPrefix="
                + URLEncoder.encode(":.mycontext:subjectPrefix")),
        Arguments.of("/contexts/test-ctx/schemas/ids/1/",
            "?subject="
                + ":.testContext:testPrefix",
            "https://registry-123.example/schemas/ids/1/?subject="
                + URLEncoder.encode(":.testContext:testPrefix")),
        Arguments.of("/contexts/test-ctx/schemas/",
            "?subjectPrefix=:.testContext:testPrefix",
            "https://registry-123.example/schemas/"
                + "?subjectPrefix=" + URLEncoder.encode(":.testContext:testPrefix")),
        Arguments.of("/contexts/test-ctx/dek-registry/v1/keks/",
            "?subjectPrefix=:.testContext:testPrefix",
            "https://registry-123.example/dek-registry/v1/keks/"
                + "?subjectPrefix=" + URLEncoder.encode(":.testContext:testPrefix")),
        // Allow ctx override of qualified path.
        Arguments.of("/subjects/:.test-ctx:testSubjects",
            "",
            "https://registry-123.example/subjects/:.test-ctx:testSubjects/"
        ),
        Arguments.of("/subjects/",
            "",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix="
        ),
        Arguments.of("/subjects/",
            "?subjectPrefix=subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode("subjectPrefix")
        ),
        Arguments.of("/subjects/",
            "?subjectPrefix=:.testContext:subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode(":.testContext:subjectPrefix")
        ),
        Arguments.of("/subjects/",
            "?subjectPrefix=:.testContext:subjectPrefix",
            "https://registry-123.example/subjects/"
                + "?subjectPrefix=" + URLEncoder.encode(":.testContext:subjectPrefix")
        ),
        Arguments.of("/subjects/to_delete_subject/versions/1",
            "?permanent=true",
            "https://registry-123.example/subjects/to_delete_subject/versions/1/"
                + "?permanent=true"
        ),
        Arguments.of("/schemas/ids/1",
            "?subject=:.testContext:testSubject",
            "https://registry-123.example/schemas/ids/1/?subject="
                + URLEncoder.encode(":.testContext:testSubject")),
        Arguments.of("/schemas/ids/1",
            "",
            "https://registry-123.example/schemas/ids/1/?subject="
                + URLEncoder.encode("")),
        Arguments.of("/schemas/",
            "",
            "https://registry-123.example/schemas/"
                + "?subjectPrefix=" + URLEncoder.encode("")),
        Arguments.of("/dek-registry/v1/keks/",
            "",
            "https://registry-123.example/dek-registry/v1/keks/"
                + "?subjectPrefix=" + URLEncoder.encode("")),
        Arguments.of("/dek-registry/v1/keks/",
            "?subjectPrefix=:.testContext:testPrefix",
            "https://registry-123.example/dek-registry/v1/keks/"
                + "?subjectPrefix=" + URLEncoder.encode(":.testContext:testPrefix"))
    );
  }

  /**
   * isForwardedToLeaderRequest reads the X-Forward header through request.getHeaders().get; the
   * tests below fix which header values count as forwarded.
   */
  @Test
  public void testIsForwardedToLeaderRequest_NoHeader() {
    Request mockRequest = Mockito.mock(Request.class);
    HttpFields mockHeaders = Mockito.mock(HttpFields.class);

    Mockito.when(mockRequest.getHeaders()).thenReturn(mockHeaders);
    // A missing header comes back as null, and the result must be false rather than an exception.
    Mockito.when(mockHeaders.get("X-Forward")).thenReturn(null);

    Assertions.assertFalse(AsyncRequestForwardUtils.isForwardedToLeaderRequest(mockRequest));
  }

  @Test
  public void testIsForwardedToLeaderRequest_HeaderTrue() {
    Request mockRequest = Mockito.mock(Request.class);
    HttpFields mockHeaders = Mockito.mock(HttpFields.class);

    Mockito.when(mockRequest.getHeaders()).thenReturn(mockHeaders);
    // The exact value true means forwarded.
    Mockito.when(mockHeaders.get("X-Forward")).thenReturn("true");

    Assertions.assertTrue(AsyncRequestForwardUtils.isForwardedToLeaderRequest(mockRequest));
  }

  @Test
  public void testIsForwardedToLeaderRequest_HeaderFalse() {
    Request mockRequest = Mockito.mock(Request.class);
    HttpFields mockHeaders = Mockito.mock(HttpFields.class);

    Mockito.when(mockRequest.getHeaders()).thenReturn(mockHeaders);
    // The value false gives false.
    Mockito.when(mockHeaders.get("X-Forward")).thenReturn("false");

    Assertions.assertFalse(AsyncRequestForwardUtils.isForwardedToLeaderRequest(mockRequest));
  }

  @Test
  public void testIsForwardedToLeaderRequest_HeaderTrueUpperCase() {
    Request mockRequest = Mockito.mock(Request.class);
    HttpFields mockHeaders = Mockito.mock(HttpFields.class);

    Mockito.when(mockRequest.getHeaders()).thenReturn(mockHeaders);
    // Upper-case TRUE is also accepted, so the value comparison ignores case.
    Mockito.when(mockHeaders.get("X-Forward")).thenReturn("TRUE");

    Assertions.assertTrue(AsyncRequestForwardUtils.isForwardedToLeaderRequest(mockRequest));
  }

  @Test
  public void testIsForwardedToLeaderRequest_HeaderFalseUpperCase() {
    Request mockRequest = Mockito.mock(Request.class);
    HttpFields mockHeaders = Mockito.mock(HttpFields.class);

    Mockito.when(mockRequest.getHeaders()).thenReturn(mockHeaders);
    // Upper-case FALSE gives false, as lower case does.
    Mockito.when(mockHeaders.get("X-Forward")).thenReturn("FALSE");

    Assertions.assertFalse(AsyncRequestForwardUtils.isForwardedToLeaderRequest(mockRequest));
  }

  @Test
  public void testIsForwardedToLeaderRequest_HeaderInvalidValue() {
    Request mockRequest = Mockito.mock(Request.class);
    HttpFields mockHeaders = Mockito.mock(HttpFields.class);

    Mockito.when(mockRequest.getHeaders()).thenReturn(mockHeaders);
    // An unrecognized word yields false rather than an error, so unknown values fall back to not
    // forwarded.
    Mockito.when(mockHeaders.get("X-Forward")).thenReturn("invalid");

    Assertions.assertFalse(AsyncRequestForwardUtils.isForwardedToLeaderRequest(mockRequest));
  }

  @Test
  public void testIsForwardedToLeaderRequest_HeaderEmptyString() {
    Request mockRequest = Mockito.mock(Request.class);
    HttpFields mockHeaders = Mockito.mock(HttpFields.class);

    Mockito.when(mockRequest.getHeaders()).thenReturn(mockHeaders);
    // An empty value is treated like a missing header.
    Mockito.when(mockHeaders.get("X-Forward")).thenReturn("");

    Assertions.assertFalse(AsyncRequestForwardUtils.isForwardedToLeaderRequest(mockRequest));
  }

  @Test
  public void testIsForwardedToLeaderRequest_HeaderNumericValue() {
    Request mockRequest = Mockito.mock(Request.class);
    HttpFields mockHeaders = Mockito.mock(HttpFields.class);

    Mockito.when(mockRequest.getHeaders()).thenReturn(mockHeaders);
    // A numeric 1 is not read as true; among the values tested, only the word true in either case
    // counts.
    Mockito.when(mockHeaders.get("X-Forward")).thenReturn("1");

    Assertions.assertFalse(AsyncRequestForwardUtils.isForwardedToLeaderRequest(mockRequest));
  }

  // ---------- skipHeaderOnResponse tests ----------

  @Test
  public void testSkipHeaderOnResponse_RemovalList() {
    // Exact matches in the static list
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("connection", "keep-alive"), null));

    // skipHeaderOnResponse takes a response header plus a second header holding the Connection
    // header, null here. Each name in its fixed list is skipped even when no Connection header is
    // given.
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("upgrade", "h2c"), null));

    // keep-alive is in the fixed list.
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("keep-alive", "timeout=5"), null));

    // Both proxy authentication headers are listed.
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("proxy-authenticate", "Basic"), null));

    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("proxy-authorization", "Basic xyz"), null));

    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("trailer", "foo"), null));

    // content-length is in the list as well, alongside the connection-level names.
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("content-length", "123"), null));

    // transfer-encoding is skipped, just like content-length.
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("transfer-encoding", "chunked"), null));

    // date is also in the list; its value plays no part.
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("date", "Thu, 01 Jan 1970 00:00:00 GMT"), null));

    // Negative: headers not in removal list and without Connection context
    Assertions.assertFalse(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("content-type", "application/json"), null));

    // Ordinary headers such as content-type and cache-control are kept when no Connection header
    // is given.
    Assertions.assertFalse(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("cache-control", "no-cache"), null));

    // x-custom is kept here, while the next test shows it skipped once the Connection header names
    // it.
    Assertions.assertFalse(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("x-custom", "v"), null));
  }

  /**
   * The Connection value Keep-Alive, X-Custom,  another is split on commas, and each token is
   * trimmed and compared with the header name without regard to case. So x-custom and another are
   * skipped along with keep-alive, while cache-control, named neither there nor in the list, is
   * kept.
   */
  @Test
  public void testSkipHeaderOnResponse_ConnectionTokens() {
    // The Connection header contains tokens that must be treated as connection-specific.
    // Names should be matched case-insensitively.
    BasicHeader connection = new BasicHeader("Connection", "Keep-Alive, X-Custom,  another ");

    // keep-alive is in the removal list AND listed in Connection tokens
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("keep-alive", "timeout=5"), connection));

    // x-custom is only via Connection tokens
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("x-custom", "abc"), connection));

    // trimmed whitespace and case-insensitive token match
    Assertions.assertTrue(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("another", "1"), connection));

    // negative: cache-control is not in the removal list or Connection tokens
    Assertions.assertFalse(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("cache-control", "no-cache"), connection));
  }

  /**
   * A null Connection header and one holding only spaces both add no names to skip, and neither
   * may throw.
   */
  @Test
  public void testSkipHeaderOnResponse_EmptyOrNull() {
    // Null Connection header is tolerated
    Assertions.assertFalse(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("x-foo", "bar"), null));

    // Empty Connection header produces no tokens
    BasicHeader connection = new BasicHeader("Connection", "   ");
    // A whitespace-only Connection value yields no tokens, so x-foo is still kept.
    Assertions.assertFalse(AsyncRequestForwardUtils
        .skipHeaderOnResponse(new BasicHeader("x-foo", "bar"), connection));
  }
}
