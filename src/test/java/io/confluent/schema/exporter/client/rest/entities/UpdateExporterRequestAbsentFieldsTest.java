/*
 * Parses update-request JSON that sets subjects, gives context an explicit null and leaves config
 * and contextType out, then checks how each kind of field reads back and how it serializes.
 */
package io.confluent.schema.exporter.client.rest.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Optional;
import org.junit.Test;

/** Absent fields stay absent; an explicit null is a present, empty field. */
public class UpdateExporterRequestAbsentFieldsTest {

  @Test
  public void testAbsentAndNullFields() throws Exception {
    UpdateExporterRequest req =
        UpdateExporterRequest.fromJson("{\"subjects\":[\"s\"],\"context\":null}");

    assertEquals(Collections.singletonList("s"), req.getSubjects());
    // An explicit null reads back as an empty Optional, while the fields left out of the JSON read
    // back as null.
    assertEquals(Optional.empty(), req.getOptionalContext());
    assertNull(req.getOptionalContextType());
    assertNull(req.getOptionalConfig());
    String json = req.toJson();
    // Parsing the written text again and writing it out must give identical JSON, so an absent
    // field stays absent across a round trip.
    assertEquals(json, UpdateExporterRequest.fromJson(json).toJson());
    assertFalse(json.contains("config"));
    assertFalse(json.contains("contextType"));
  }
}
