/*
 * Unit tests pin down the answers UsmSRForwardingPolicy gives for a Jetty request. fallbackEnabled
 * gives the overall answer, remoteGetFallBackEnabled covers GET requests, and
 * remoteCRUDFallBackEnabled covers POST, PUT and DELETE. Each test stubs three boolean config keys
 * on a mocked config, builds the policy from that config and a mocked mode supplier, then stubs
 * the request's method, path or X-Forward header and asserts one answer. The mocks are rebuilt
 * before every test, with FORWARD mode and an X-Forward header of "false" unless a test stubs them
 * again.
 */
package io.confluent.schema.registry.usm;

import io.confluent.kafka.schemaregistry.storage.Mode;

import java.util.function.Supplier;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Request;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The fields are reassigned in setUp before each test, but policy stays unset until a test builds
 * it, so every test constructs its own policy once the config flags are stubbed.
 */
class UsmSRForwardingPolicyTest {

  /**
   * Only getBoolean is stubbed on this mock, for three keys:
   * usm.schema.registry.fallback.get.enabled, local.post.subject.enabled and fallback.all.enabled.
   */
  private UsmSchemaRegistryConfig config;
  private UsmSRForwardingPolicy policy;
  private Request request;
  /**
   * Only getPath is stubbed on this URI mock, with paths such as /subjects, /schemas, /config,
   * /importers, /exporters and /mode.
   */
  private HttpURI httpURI;
  /**
   * Only get("X-Forward") is stubbed on these header fields; the tests never use another header.
   */
  private HttpFields httpFields;
  /**
   * Hands the node's Mode to the policy; the READWRITE tests stub it again before the policy is
   * built.
   */
  private Supplier<Mode> modeSupplier;

  /**
   * JUnit runs this before every test, so stubs never carry over between tests; a test that needs
   * another mode or header value stubs the same call again, and Mockito answers with the latest
   * stubbing.
   */
  @BeforeEach
  void setUp() {
    config = mock(UsmSchemaRegistryConfig.class);
    modeSupplier = mock(Supplier.class);
    when(modeSupplier.get()).thenReturn(Mode.FORWARD); // Default to FORWARD mode in tests
    request = mock(Request.class);
    httpURI = mock(HttpURI.class);
    httpFields = mock(HttpFields.class);
    // A default header value, so requests carry no forwarding mark unless a test stubs X-Forward
    // to "true" after building the policy.
    when(httpFields.get("X-Forward")).thenReturn("false");
    // The request is wired to the header and URI mocks here, while getMethod is left to each test;
    // a test that skips getMethod or getPath gets Mockito's default answer for it.
    when(request.getHeaders()).thenReturn(httpFields);
    when(request.getHttpURI()).thenReturn(httpURI);
  }

  /**
   * A GET with only fallback.get.enabled on is enough for fallbackEnabled, and the path is never
   * stubbed, so the result does not depend on it.
   */
  @Test
  void testFallbackEnabledReturnsTrueIfFallbackGetEnabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    // Config is stubbed before construction in every test, so anything the constructor reads from
    // the config already sees the intended flags.
    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("GET");

    assertTrue(policy.fallbackEnabled(request));
  }

  @Test
  void testFallbackEnabledReturnsTrueIfRemoteCRUDFallBackEnabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    // With only local.post.subject.enabled on, a POST to /subjects is the case that makes
    // fallbackEnabled true.
    when(httpURI.getPath()).thenReturn("/subjects");
    when(request.getMethod()).thenReturn("POST");

    assertTrue(policy.fallbackEnabled(request));
  }

  @Test
  void testFallbackEnabledReturnsFalseIfBothDisabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    // All three flags are off and neither method nor path is stubbed, so the expected false has to
    // come from the flags alone.
    assertFalse(policy.fallbackEnabled(request));
  }

  @Test
  void testLocalPostOptimizationEnabledTrueForSubjectPost() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(httpURI.getPath()).thenReturn("/subjects");
    when(request.getMethod()).thenReturn("POST");

    // This is the same /subjects POST setup as the fallbackEnabled case above, now asked through
    // remoteCRUDFallBackEnabled, which must also be true.
    assertTrue(policy.remoteCRUDFallBackEnabled(request));
  }

  @Test
  void testLocalPostOptimizationEnabledFalseForSubjectPostForwardedToLeader() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(httpURI.getPath()).thenReturn("/subjects");
    when(request.getMethod()).thenReturn("POST");
    // Only the header differs from the previous test: an X-Forward of "true" turns the answer to
    // false even though flag, method and path all still match.
    when(httpFields.get("X-Forward")).thenReturn("true");

    assertFalse(policy.remoteCRUDFallBackEnabled(request));
  }

  @Test
  void testLocalPostOptimizationEnabledFalseForNonSubjectPost() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    // A path other than /subjects, here /not-subjects, makes a POST fail the local.post.subject
    // rule while fallback.all is off.
    when(httpURI.getPath()).thenReturn("/not-subjects");
    when(request.getMethod()).thenReturn("POST");

    assertFalse(policy.remoteCRUDFallBackEnabled(request));
  }

  @Test
  void testRemoteCRUDFallBackEnabledFalseIfConfigDisabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(httpURI.getPath()).thenReturn("/subjects");
    when(request.getMethod()).thenReturn("POST");

    // This is the same /subjects POST as the true case, but with local.post.subject.enabled off
    // and no other flag on, so remoteCRUDFallBackEnabled must be false.
    assertFalse(policy.remoteCRUDFallBackEnabled(request));
  }

  @Test
  void testRemoteGetFallBackEnabledTrueForGetAndConfigEnabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("GET");

    // This test and the next three cover GET or POST against fallback.get.enabled on or off, with
    // fallback.all off; only GET with the flag on yields true.
    assertTrue(policy.remoteGetFallBackEnabled(request));
  }

  @Test
  void testRemoteGetFallBackEnabledFalseForGetAndConfigDisabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("GET");

    assertFalse(policy.remoteGetFallBackEnabled(request));
  }

  @Test
  void testRemoteGetFallBackEnabledFalseForNonGetAndConfigEnabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("POST");

    // remoteGetFallBackEnabled refuses a POST even with fallback.get.enabled on, so that flag
    // covers GET only.
    assertFalse(policy.remoteGetFallBackEnabled(request));
  }

  @Test
  void testRemoteGetFallBackEnabledFalseForNonGetAndConfigDisabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("POST");

    assertFalse(policy.remoteGetFallBackEnabled(request));
  }

  /**
   * Importers API calls should not be forwarded.
   */
  @Test
  void testFallbackEnabledReturnsFalseForImporterPath() {
    // Even with all fallbacks enabled, importers should NOT be forwarded
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(true);
    // All three flags are on and the method is never stubbed, so the /importers path alone has to
    // produce the false result.
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(httpURI.getPath()).thenReturn("/importers");

    assertFalse(policy.fallbackEnabled(request));
  }

  /**
   * Exporters API calls should not be forwarded.
   */
  @Test
  void testFallbackEnabledReturnsFalseForExporterPath() {
    // Even with all fallbacks enabled, exporters should NOT be forwarded
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    // /exporters is expected to behave like /importers: a matching path gives false whatever flags
    // are on.
    when(httpURI.getPath()).thenReturn("/exporters");

    assertFalse(policy.fallbackEnabled(request));
  }

  /**
   * The /mode endpoint should not be forwarded.
   */
  @Test
  void testFallbackEnabledReturnsFalseForModePath() {
    // Even with all fallbacks enabled, /mode should NOT be forwarded
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    // The /mode path also gives false with every flag on, and again only the path is stubbed on
    // the request.
    when(httpURI.getPath()).thenReturn("/mode");

    assertFalse(policy.fallbackEnabled(request));
  }

  /**
   * Nodes in READWRITE mode should not forward requests.
   */
  @Test
  void testFallbackEnabledReturnsFalseForReadWriteMode() {
    // Switch to READWRITE mode
    when(modeSupplier.get()).thenReturn(Mode.READWRITE);

    // Even with all fallbacks enabled, READWRITE mode should NOT forward
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(true);
    // Mode was stubbed to READWRITE before these flags and before the policy is built. A GET on
    // /subjects, which fallback.all alone makes true in FORWARD mode, must come out false here.
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("GET");
    when(httpURI.getPath()).thenReturn("/subjects");

    assertFalse(policy.fallbackEnabled(request));
  }

  /**
   * POST requests from READWRITE mode nodes should not forward.
   */
  @Test
  void testFallbackEnabledReturnsFalseForReadWriteModeWithPost() {
    // Switch to READWRITE mode
    when(modeSupplier.get()).thenReturn(Mode.READWRITE);

    // Even with all fallbacks enabled, READWRITE mode POST should NOT forward
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    // A POST on /subjects with every flag on is still refused in READWRITE, so the mode check
    // overrides both the GET and the write rules.
    when(request.getMethod()).thenReturn("POST");
    when(httpURI.getPath()).thenReturn("/subjects");

    assertFalse(policy.fallbackEnabled(request));
  }


  /**
   * fallback.all.enabled on its own enables GET fallback, so a GET passes even with
   * fallback.get.enabled off.
   */
  @Test
  void testRemoteGetFallBackEnabledTrueWithAllFallbackEnabledForGet() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("GET");

    assertTrue(policy.remoteGetFallBackEnabled(request));
  }

  @Test
  void testRemoteGetFallBackEnabledFalseWithAllFallbackEnabledForNonGet() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("POST");

    // fallback.all does not make remoteGetFallBackEnabled accept a POST; that method stays limited
    // to GET.
    assertFalse(policy.remoteGetFallBackEnabled(request));
  }

  /**
   * Turning both GET-related flags on gives the same true as either one alone, so either flag is
   * enough and neither is required.
   */
  @Test
  void testRemoteGetFallBackEnabledTrueWithBothConfigsEnabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("GET");

    assertTrue(policy.remoteGetFallBackEnabled(request));
  }

  /**
   * With fallback.all on, remoteCRUDFallBackEnabled accepts writes outside /subjects. This test
   * uses POST /schemas, and the next two use PUT /config and DELETE of a subject version.
   */
  @Test
  void testRemoteCRUDFallBackEnabledTrueWithAllFallbackEnabledForPost() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("POST");
    when(httpURI.getPath()).thenReturn("/schemas");

    assertTrue(policy.remoteCRUDFallBackEnabled(request));
  }

  @Test
  void testRemoteCRUDFallBackEnabledTrueWithAllFallbackEnabledForPut() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("PUT");
    when(httpURI.getPath()).thenReturn("/config");

    assertTrue(policy.remoteCRUDFallBackEnabled(request));
  }

  @Test
  void testRemoteCRUDFallBackEnabledTrueWithAllFallbackEnabledForDelete() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("DELETE");
    // A nested path ending in a version number is accepted too, so the all flag does not tie
    // writes to /subjects the way local.post.subject.enabled alone does.
    when(httpURI.getPath()).thenReturn("/subjects/my-subject/versions/1");

    assertTrue(policy.remoteCRUDFallBackEnabled(request));
  }

  @Test
  void testRemoteCRUDFallBackEnabledFalseWithAllFallbackEnabledForGet() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("GET");
    when(httpURI.getPath()).thenReturn("/subjects");

    // GET is excluded from remoteCRUDFallBackEnabled even with fallback.all on; GET requests are
    // answered by remoteGetFallBackEnabled.
    assertFalse(policy.remoteCRUDFallBackEnabled(request));
  }

  /**
   * Having both write-related flags on still gives true for a /subjects POST, so enabling both
   * causes no conflict.
   */
  @Test
  void testRemoteCRUDFallBackEnabledTrueWithBothConfigsEnabledForSubjectPost() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(true);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("POST");
    when(httpURI.getPath()).thenReturn("/subjects");

    assertTrue(policy.remoteCRUDFallBackEnabled(request));
  }

  @Test
  void testRemoteCRUDFallBackEnabledFalseWithAllFallbackEnabledButForwardedToLeader() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("POST");
    when(httpURI.getPath()).thenReturn("/schemas");
    // An X-Forward of "true" also blocks writes allowed by fallback.all, just as it blocks the
    // /subjects POST under local.post.subject.enabled.
    when(httpFields.get("X-Forward")).thenReturn("true");

    assertFalse(policy.remoteCRUDFallBackEnabled(request));
  }

  /**
   * With only fallback.all on, fallbackEnabled agrees with the two narrower methods: a GET on
   * /subjects here and a POST on /schemas in the next test are both true.
   */
  @Test
  void testFallbackEnabledTrueWithAllFallbackEnabledForGet() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("GET");
    when(httpURI.getPath()).thenReturn("/subjects");

    assertTrue(policy.fallbackEnabled(request));
  }

  @Test
  void testFallbackEnabledTrueWithAllFallbackEnabledForPost() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("POST");
    when(httpURI.getPath()).thenReturn("/schemas");

    // Here fallbackEnabled is true for a POST to /schemas, a path outside /subjects, because
    // fallback.all is on.
    assertTrue(policy.fallbackEnabled(request));
  }

  @Test
  void testFallbackEnabledFalseWithAllFallbackDisabled() {
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(false);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("POST");
    when(httpURI.getPath()).thenReturn("/subjects");

    // Unlike the earlier all-off test, method and path are stubbed here, and a /subjects POST
    // still yields false once every flag is off.
    assertFalse(policy.fallbackEnabled(request));
  }

  @Test
  void testRemoteGetFallBackEnabledWithNonForwardMode() {
    when(modeSupplier.get()).thenReturn(Mode.READWRITE);
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("GET");

    // READWRITE makes remoteGetFallBackEnabled false as well, not only fallbackEnabled, even
    // though fallback.all would otherwise allow this GET.
    assertFalse(policy.remoteGetFallBackEnabled(request));
  }

  @Test
  void testRemoteCRUDFallBackEnabledWithNonForwardMode() {
    when(modeSupplier.get()).thenReturn(Mode.READWRITE);
    when(config.getBoolean("usm.schema.registry.fallback.get.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.local.post.subject.enabled")).thenReturn(false);
    when(config.getBoolean("usm.schema.registry.fallback.all.enabled")).thenReturn(true);

    policy = new UsmSRForwardingPolicy(config, modeSupplier);

    when(request.getMethod()).thenReturn("POST");
    when(httpURI.getPath()).thenReturn("/schemas");

    // Likewise for remoteCRUDFallBackEnabled: the POST to /schemas that is true in FORWARD mode
    // with fallback.all on is false under READWRITE.
    assertFalse(policy.remoteCRUDFallBackEnabled(request));
  }
}
