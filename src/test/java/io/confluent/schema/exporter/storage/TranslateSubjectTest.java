/*
 * Checks how SchemaExporterPatterns.translateSubject rewrites a subject for each ContextType,
 * using a SchemaExporterInfo built for that one subject and "lsrc-1234" as the fourth argument.
 * Most cases start from ":.mycontext:mysubject", so the tests show how each mode keeps, extends or
 * drops the context prefix. Two more cases use a plain subject to cover renaming and pass-through.
 */
package io.confluent.schema.exporter.storage;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import io.confluent.kafka.schemaregistry.storage.KafkaSchemaRegistry;
import io.confluent.schema.exporter.client.rest.entities.ExporterInfo.ContextType;
import io.confluent.schema.exporter.storage.utils.SchemaExporterPatterns;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class TranslateSubjectTest {
  private KafkaSchemaRegistry schemaRegistry;

  @Before
  public void setUp() throws Exception {
    // A fresh mock with no stubbing is made before each test, so any registry method
    // translateSubject calls returns Mockito's default values.
    schemaRegistry = mock(KafkaSchemaRegistry.class);
  }

  @Test
  public void testContextTypeNone() throws Exception {
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo info = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.NONE, null, null, null, null);
    String translatedSubject =
        SchemaExporterPatterns.translateSubject(
            schemaRegistry, false, info, "lsrc-1234", subject);
    // With NONE the subject comes back unchanged, context prefix included.
    assertEquals(":.mycontext:mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeAuto() throws Exception {
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo info = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.AUTO, null, null, null, null);
    String translatedSubject =
        SchemaExporterPatterns.translateSubject(
            schemaRegistry, false, info, "lsrc-1234", subject);
    // With AUTO, "lsrc-1234" is put in front of the existing context, so ".mycontext" becomes
    // ".lsrc-1234.mycontext".
    assertEquals(":.lsrc-1234.mycontext:mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeCustom() throws Exception {
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo info = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.CUSTOM, "custom", null, null, null);
    String translatedSubject =
        SchemaExporterPatterns.translateSubject(
            schemaRegistry, false, info, "lsrc-1234", subject);
    // With CUSTOM, the "custom" constructor argument takes the place "lsrc-1234" took under AUTO,
    // giving ".custom.mycontext".
    assertEquals(":.custom.mycontext:mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeDefault() throws Exception {
    String subject = ":.mycontext:mysubject";
    SchemaExporterInfo info = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.DEFAULT, null, null, null, null);
    String translatedSubject =
        SchemaExporterPatterns.translateSubject(
            schemaRegistry, false, info, "lsrc-1234", subject);
    // With DEFAULT the whole ":.mycontext:" prefix is removed, leaving only the bare subject.
    assertEquals("mysubject", translatedSubject);
  }

  @Test
  public void testContextTypeDefaultRenameSubject() throws Exception {
    String subject = "mysubject";
    SchemaExporterInfo info = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.DEFAULT, null, null, "mysubject2", null);
    String translatedSubject =
        SchemaExporterPatterns.translateSubject(
            schemaRegistry, false, info, "lsrc-1234", subject);
    assertEquals("mysubject2", translatedSubject);
  }

  @Test
  public void testContextTypeDefaultSameSubject() throws Exception {
    String subject = "mysubject";
    SchemaExporterInfo info = new SchemaExporterInfo(
        "info", Collections.singletonList(subject), ContextType.DEFAULT, null, null, null, null);
    String translatedSubject =
        SchemaExporterPatterns.translateSubject(
            schemaRegistry, false, info, "lsrc-1234", subject);
    // When that argument is null, a subject with no context passes through as is.
    assertEquals("mysubject", translatedSubject);
  }
}
