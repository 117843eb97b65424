/*
 * Unit tests for static helpers used by the schema exporter. computeMaxSchemasPerSubject derives a
 * per-subject cap from an optional property string and the exporter cache capacity.
 * getAuthenticationInfo builds a short label from a client property map. translateSubject and
 * translateContext rewrite a source subject into its destination form for each ContextType. Each
 * test builds a SchemaExporterInfo and calls a static method directly, with no task instance and
 * no state carried between tests.
 */
package io.confluent.schema.exporter.storage;

import io.confluent.kafka.schemaregistry.storage.SchemaRegistry;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo.ContextType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import static io.confluent.schema.exporter.storage.utils.SchemaExporterPatterns.translateContext;
import static io.confluent.schema.exporter.storage.utils.SchemaExporterPatterns.translateSubject;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

/**
 * Every test calls static methods, so the class under test is never instantiated here.
 */
public class AbstractSchemaExporterTaskTest {
  /**
   * Reassigned before each test and passed as the first argument of every translate call.
   */
  private SchemaRegistry schemaRegistry;

  @Before
  public void setUp() throws Exception {
    // No behaviour is stubbed, so any call the translators make on this mock gets Mockito's
    // default answers; the expected strings below therefore depend only on the other arguments.
    schemaRegistry = mock(SchemaRegistry.class);
  }

  @Test
  public void testcomputeMaxSchemasPerSubject() {
    int exporterMaxCacheCapacity = 500;

    // default when no property is configured
    int result = AbstractSchemaExporterTask.computeMaxSchemasPerSubject(
        /* schemaRegistryProperty= */ null, exporterMaxCacheCapacity);
    // 500 is below the 1000 ceiling, so with no property the capacity is passed through unchanged.
    assertEquals(exporterMaxCacheCapacity, result);

    // explicitly configured value wins
    result = AbstractSchemaExporterTask.computeMaxSchemasPerSubject(
        /* schemaRegistryProperty= */ "200", exporterMaxCacheCapacity);
    // The parsed property value 200 is returned in place of the capacity of 500.
    assertEquals(200, result);

    // invalid value falls back to 1000
    result = AbstractSchemaExporterTask.computeMaxSchemasPerSubject(
        /* schemaRegistryProperty= */ "notanumber", exporterMaxCacheCapacity);
    // The result is 1000 rather than the 500 capacity that was passed in, so an unparsable
    // property does not fall back to the capacity.
    assertEquals(1000, result);

    // exporter capacity beyond the hard ceiling is clamped to the ceiling
    result = AbstractSchemaExporterTask.computeMaxSchemasPerSubject(
        /* schemaRegistryProperty= */ null, exporterMaxCacheCapacity + 700);
    // 500 + 700 = 1200 is above 1000, so the result is 1000.
    assertEquals(1000, result);
  }

  @Test
  public void testContextTypeNone() throws Exception {
    // prepare test data
    String subject = ":.mycontext:mysubject";
    // Subjects are written as ":.<context>:<name>". The fourth constructor argument is the
    // configured context name and the sixth is used below as a subject rename format. The third
    // and fifth arguments are also passed in as null by every other test in this class.
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.NONE, null, null, null, null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // The boolean argument is false in every translate call in this class, so only the ContextType
    // and the strings vary between tests.
    assertEquals("Subject should not be modified for ContextType.NONE", ":.mycontext:mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeAuto() throws Exception {
    // prepare test data
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.AUTO, null, null, null, null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // The cluster id passed to translateSubject becomes the first context segment, and the source
    // context "mycontext" follows it after a dot.
    assertEquals("Subject should be prefixed with cluster ID for ContextType.AUTO",
                 ":.lsrc-1234.mycontext:mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeCustom() throws Exception {
    // prepare test data
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.CUSTOM, "custom", null, null, null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // The context is nested in the same way as for AUTO, but the configured name "custom" takes
    // the place of the cluster id.
    assertEquals("Subject should use custom context for ContextType.CUSTOM", ":.custom.mycontext:mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeReplace() throws Exception {
    // prepare test data
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.REPLACE, "foo", null, null, null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // Unlike CUSTOM, the source context "mycontext" does not appear in the result.
    assertEquals("REPLACE should drop source context and use only the configured context",
        ":.foo:mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeReplaceFromDefaultContext() throws Exception {
    // prepare test data: a subject that lives in the default context (no colon form)
    String subject = "mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.REPLACE, "foo", null, null, null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // A subject without the ":.ctx:" prefix still gets the configured context, so REPLACE output
    // does not depend on whether the source had a context.
    assertEquals("REPLACE from a default-context source should still place subject under foo",
        ":.foo:mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeReplaceWithLeadingSeparator() throws Exception {
    // prepare test data: replaceContext given with a leading ".".
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.REPLACE, ".lkc-1234", null, null, null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // The configured ".lkc-1234" yields a single dot after the colon, so a leading separator is
    // not doubled.
    assertEquals("REPLACE should accept a leading-separator context name",
        ":.lkc-1234:mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeDefault() throws Exception {
    // prepare test data
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.DEFAULT, null, null, null, null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // The whole ":.mycontext:" prefix is removed and only the bare name remains.
    assertEquals("Subject should be stripped of context for ContextType.DEFAULT", "mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeDefaultRenameSubject() throws Exception {
    // prepare test data
    String subject = "mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.DEFAULT, null, null, "mysubject2", null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // A rename format without a ${subject} placeholder replaces the name outright: "mysubject"
    // becomes "mysubject2".
    assertEquals("Subject should be renamed for ContextType.DEFAULT with rename format", "mysubject2", translatedSubject);
  }

  @Test
  public void testContextTypeDefaultSameSubject() throws Exception {
    // prepare test data
    String subject = "mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.DEFAULT, null, null, null, null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // With a null rename format and no context prefix, the input comes back unchanged.
    assertEquals("Subject should remain the same for ContextType.DEFAULT without rename", "mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeCustomWithWildcardSubject() throws Exception {
    // prepare test data
    String subject = ":.:*";
    // ":.:*" selects every subject in the default (empty) context, and "uat.${subject}" prefixes
    // each exported name with "uat.".
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.CUSTOM,
        "new-context", null, "uat.${subject}", null);

    // test translateSubject method
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", ":.:subject-1");
    // Trace: the source context is empty, so no nested segment follows "new-context". ${subject}
    // becomes "subject-1", giving ":.new-context:uat.subject-1".
    assertEquals("Subject should be properly formatted with wildcard and custom context",
                 ":.new-context:uat.subject-1", translatedSubject);
  }

  @Test
  public void testContextTypeCustomWithSubjectWildcardSuffixAndCompositeRenameFormat() throws Exception {
    String subject = ":.:*";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.CUSTOM,
        "local-new-4", null, "uat.${subject}", null);

    // An empty source subject still gets the context and the format; ${subject} is substituted
    // with "", which leaves the trailing "uat.".
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", "");
    assertEquals("Subject should handle wildcard suffix with composite rename format",
                 ":.local-new-4:uat.", translatedSubject);
  }

  @Test
  public void testTranslateSubject() throws Exception {
    String subject = ":.:test*";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.CUSTOM,
        "local-new-4", null, "uat.${subject}", null);

    // The input "" does not start with "test", yet the result matches the ":.:*" case, so
    // translation is not gated on the input matching the configured subject pattern.
    String translatedSubject = translateSubject(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", "");
    assertEquals("Subject translation should work with empty input",
                 ":.local-new-4:uat.", translatedSubject);
  }

  @Test
  public void testTranslateContextWithWildCards() throws Exception {
    String subject = ":.:*";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.CUSTOM,
        "local-new-4", null, "uat.${subject}", null);

    // translateContext returns only the ":.<context>:" part; the "uat.${subject}" format does not
    // appear in the result.
    String translatedSubject = translateContext(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", "");
    assertEquals("Context translation should work with wildcards",
                 ":.local-new-4:", translatedSubject);
  }

  @Test
  public void testTranslateContextWithCompositeWildcards() throws Exception {
    String subject = ":.:test*";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.CUSTOM,
        "local-new-4", null, "uat.${subject}", null);

    // The ":.:test*" pattern gives the same context as ":.:*", so the subject part of the pattern
    // does not affect the context.
    String translatedSubject = translateContext(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", "");
    assertEquals("Context translation should work with composite wildcards",
                 ":.local-new-4:", translatedSubject);
  }

  @Test
  public void testTranslateContextNone() throws Exception {
    // prepare test data
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.NONE, null, null, null, null);

    // test translateContext method
    String translatedContext = translateContext(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // The subject name is dropped but the trailing colon is kept, so the result can be prepended
    // directly to a bare name.
    assertEquals("Context should not be modified for ContextType.NONE", ":.mycontext:", translatedContext);
  }

  @Test
  public void testTranslateContextCustom() throws Exception {
    // prepare test data
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.CUSTOM, "custom", null, null, null);

    // test translateContext method
    String translatedContext = translateContext(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // The context is nested as ":.custom.mycontext:", the same as the subject form in the matching
    // translateSubject test.
    assertEquals("Context should use custom context for ContextType.CUSTOM", ":.custom.mycontext:", translatedContext);
  }

  @Test
  public void testTranslateContextReplace() throws Exception {
    // prepare test data
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.REPLACE, "foo", null, null, null);

    // test translateContext method
    String translatedContext = translateContext(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // Only the configured "foo" remains, matching ":.foo:mysubject" from translateSubject.
    assertEquals("Context view should drop source context for ContextType.REPLACE", ":.foo:", translatedContext);
  }

  @Test
  public void testTranslateContextDefault() throws Exception {
    // prepare test data
    String subject = "mysubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.DEFAULT, null, null, null, null);

    // test translateContext method
    String translatedContext = translateContext(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // DEFAULT yields an empty string rather than ":.:", so prepending it to a name leaves the name
    // unchanged.
    assertEquals("Context should be empty for ContextType.DEFAULT", "", translatedContext);
  }

  @Test
  public void testTranslateContextNoColons() throws Exception {
    // prepare test data
    String subject = "plainSubject";
    SchemaExporterInfo schemaExporterInfo = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.DEFAULT, null, null, null, null);

    // test translateContext method
    String translatedContext = translateContext(schemaRegistry, false, schemaExporterInfo, "lsrc-1234", subject);
    // The setup matches the previous test apart from the subject name, which confirms that any
    // plain name gives "" under DEFAULT.
    assertEquals("Context should be empty for plain subjects", "", translatedContext);
  }

  @Test
  public void testGetAuthenticationInfoWithNoAuth() {
    // prepare test data - no authentication properties
    Map<String, Object> properties = new HashMap<>();

    // test getAuthenticationInfo method
    String authInfo = AbstractSchemaExporterTask.getAuthenticationInfo(properties);
    // With neither credentials-source key present, the label is the literal "none".
    assertEquals("Should return 'none' when no authentication is configured", "none", authInfo);
  }

  @Test
  public void testGetAuthenticationInfoWithBasicAuth() {
    // prepare test data - basic auth properties
    Map<String, Object> properties = new HashMap<>();
    properties.put("basic.auth.credentials.source", "USER_INFO");

    // test getAuthenticationInfo method
    String authInfo = AbstractSchemaExporterTask.getAuthenticationInfo(properties);
    // The label format is "<kind>-auth(<source value>)", and the configured value is copied inside
    // the parentheses.
    assertEquals("Should return basic auth info", "basic-auth(USER_INFO)", authInfo);
  }

  @Test
  public void testGetAuthenticationInfoWithBearerAuth() {
    // prepare test data - bearer auth properties
    Map<String, Object> properties = new HashMap<>();
    properties.put("bearer.auth.credentials.source", "STATIC_TOKEN");

    // test getAuthenticationInfo method
    String authInfo = AbstractSchemaExporterTask.getAuthenticationInfo(properties);
    // The bearer key gives the same format with the "bearer-auth" kind.
    assertEquals("Should return bearer auth info", "bearer-auth(STATIC_TOKEN)", authInfo);
  }

  @Test
  public void testGetAuthenticationInfoWithEmptyBasicAuth() {
    // prepare test data - basic auth with empty source
    Map<String, Object> properties = new HashMap<>();
    properties.put("basic.auth.credentials.source", "");

    // test getAuthenticationInfo method
    String authInfo = AbstractSchemaExporterTask.getAuthenticationInfo(properties);
    // An empty source value is treated as if the key were absent, rather than producing
    // "basic-auth()".
    assertEquals("Should return 'none' when basic auth source is empty", "none", authInfo);
  }
}
