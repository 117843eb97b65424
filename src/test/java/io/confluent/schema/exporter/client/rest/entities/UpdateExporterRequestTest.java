/*
 * Checks the request entity used to update an exporter: its JSON round trip, that toString emits
 * the same text as toJson, and its equals/hashCode contract. One helper builds a fully populated
 * request, and each test takes one or two fresh copies from it, so no state carries between tests.
 * The field-by-field test changes one field at a time on a copy and restores it before the next,
 * which isolates each field's part in equality.
 */
package io.confluent.schema.exporter.client.rest.entities;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class UpdateExporterRequestTest {

    /**
     * Sets all six fields to non-null values, including a two-element subject list and a one-entry
     * config map, so every field has a value to compare. Each call builds new list and map
     * objects, so two results can only be equal by value, not by reference.
     */
    private UpdateExporterRequest createTestRequest() {
        UpdateExporterRequest req = new UpdateExporterRequest();
        req.setSubjects(Arrays.asList("subject1", "subject2"));
        req.setContext("testContext");
        req.setContextType(ExporterInfo.ContextType.CUSTOM);
        req.setKekRenameFormat("kekFormat");
        req.setSubjectRenameFormat("subjectFormat");
        Map<String, String> config = new HashMap<>();
        config.put("key", "value");
        req.setConfig(config);
        return req;
    }

    @Test
    public void testJsonSerdes() throws IOException {
        UpdateExporterRequest req = createTestRequest();
        String json = req.toJson();
        UpdateExporterRequest fromJsonReq = UpdateExporterRequest.fromJson(json);
        // Deserialization builds new collections, so passing needs equals to compare the subject
        // list and config map by content.
        assertEquals("Round trip JSON conversion should result in equal objects.", req, fromJsonReq);
    }

    @Test
    public void testToStringReturnsJson() throws IOException {
        UpdateExporterRequest req = createTestRequest();
        String json = req.toJson();
        String toStringOutput = req.toString();
        // Exact string equality means toString adds nothing around the JSON; any prefix or
        // formatting difference fails the test.
        assertEquals("toString() should return the same JSON as toJson().", json, toStringOutput);
    }

    @Test
    public void testEqualityAndHashcode() {
        UpdateExporterRequest req1 = createTestRequest();
        UpdateExporterRequest req2 = createTestRequest();

        assertEquals("Objects with same state should be equal.", req1, req2);
        // The two requests come from separate helper calls, so their hashes must be computed from
        // contents rather than identity.
        assertEquals("Equal objects must have the same hashCode.", req1.hashCode(), req2.hashCode());
    }

    @Test(expected = IllegalStateException.class)
    public void testToStringThrowsIllegalStateExceptionWhenToJsonFails() {
        // An anonymous subclass forces toJson to throw its checked IOException. The test passes
        // only if toString surfaces this as an unchecked IllegalStateException, since toString
        // cannot declare IOException.
        UpdateExporterRequest req = new UpdateExporterRequest() {
            @Override
            public String toJson() throws IOException {
                throw new IOException("Forced failure");
            }
        };
        req.toString(); // This will invoke toJson() internally and throw IllegalStateException.
    }

    @Test
    public void testEqualsSameReference() {
        UpdateExporterRequest req = createTestRequest();
        assertTrue("An object should equal itself.", req.equals(req));
    }

    @Test
    public void testEqualsWithNull() {
        UpdateExporterRequest req = createTestRequest();
        assertFalse("An object should not equal null.", req.equals(null));
    }

    @Test
    public void testEqualsWithDifferentClass() {
        UpdateExporterRequest req = createTestRequest();
        assertFalse("An object should not equal an instance of a different class.",
                req.equals("string"));
    }

    @Test
    public void testEqualsWithSubclass() {
        UpdateExporterRequest req = createTestRequest();
        // Every field is copied into a subclass instance, with a fresh copy of the config map, so
        // the two objects differ only in runtime class. Expecting inequality means equals must
        // compare exact classes rather than accept subtypes.
        class SubclassUpdateExporterRequest extends UpdateExporterRequest {}
        UpdateExporterRequest subclassInstance = new SubclassUpdateExporterRequest();
        subclassInstance.setSubjects(req.getSubjects());
        subclassInstance.setContext(req.getContext());
        subclassInstance.setContextType(req.getContextType());
        subclassInstance.setKekRenameFormat(req.getKekRenameFormat());
        subclassInstance.setSubjectRenameFormat(req.getSubjectRenameFormat());
        subclassInstance.setConfig(new HashMap<>(req.getConfig()));
        assertFalse("An object should not equal an instance of a subclass.",
                req.equals(subclassInstance));
    }

    @Test
    public void testEqualsFieldByFieldChanges() {
        UpdateExporterRequest req1 = createTestRequest();
        UpdateExporterRequest req2 = createTestRequest();
        // This baseline proves that each later inequality comes from the single field just
        // changed.
        assertEquals("Objects with identical state should be equal.", req1, req2);

        // Change subjects in req2
        req2.setSubjects(Arrays.asList("differentSubject"));
        assertNotEquals("Different subjects should result in not equal.", req1, req2);
        // Reset subjects
        req2.setSubjects(req1.getSubjects());

        // Change context in req2
        req2.setContext("differentContext");
        assertNotEquals("Different context should result in not equal.", req1, req2);
        req2.setContext(req1.getContext());

        // Change contextType in req2 (simulate null vs non-null)
        req2.setContextType(Optional.empty());
        // An empty Optional as the context type must compare unequal to CUSTOM; the next line puts
        // back the original value.
        assertNotEquals("Different contextType (null vs CUSTOM) should result in not equal.", req1, req2);
        req2.setContextType(req1.getContextType());

        // Change kekRenameFormat in req2
        req2.setKekRenameFormat("differentKekFormat");
        assertNotEquals("Different kekRenameFormat should result in not equal.", req1, req2);
        req2.setKekRenameFormat(req1.getKekRenameFormat());

        // Change subjectRenameFormat in req2
        req2.setSubjectRenameFormat("differentSubjectFormat");
        assertNotEquals("Different subjectRenameFormat should result in not equal.", req1, req2);
        req2.setSubjectRenameFormat(req1.getSubjectRenameFormat());

        // Change config in req2
        Map<String, String> newConfig = new HashMap<>();
        newConfig.put("key", "differentValue");
        // The key is the same and only the value differs, so equality must compare map values and
        // not just keys.
        req2.setConfig(newConfig);
        assertNotEquals("Different config should result in not equal.", req1, req2);
        // This restores req1's own map instance, so both requests now share one map, and the final
        // equality holds by value.
        req2.setConfig(req1.getConfig());

        // After reverting changes, they should be equal again.
        assertEquals("After reverting changes, objects should be equal.", req1, req2);
    }
}
