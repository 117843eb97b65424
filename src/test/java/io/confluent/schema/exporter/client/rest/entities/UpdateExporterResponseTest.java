/*
 * Checks the response entity returned after an exporter update, which here carries only a name.
 * Tests cover the getter and setter, JSON round trips with a set name and a null name, and the
 * equals/hashCode contract. That contract must be reflexive, must return false for null, another
 * type or a subclass, and must depend on the name. Each test builds its own instances, so no state
 * is shared.
 */
package io.confluent.schema.exporter.client.rest.entities;

import java.io.IOException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UpdateExporterResponseTest {

    @Test
    public void testGetterSetter() {
        UpdateExporterResponse response = new UpdateExporterResponse();
        response.setName("testName");
        assertEquals("testName should match", "testName", response.getName());
    }

    @Test
    public void testEqualsAndHashCode() {
        UpdateExporterResponse response1 = new UpdateExporterResponse();
        response1.setName("testName");

        UpdateExporterResponse response2 = new UpdateExporterResponse();
        response2.setName("testName");

        assertTrue("Objects should be equal", response1.equals(response2));
        // These are separate instances with the same name, so the hash must come from the name
        // rather than from object identity.
        assertEquals("Hash codes should be equal", response1.hashCode(), response2.hashCode());
    }

    @Test
    public void testJsonConversion() throws IOException {
        UpdateExporterResponse response = new UpdateExporterResponse();
        response.setName("testName");

        String json = response.toJson();
        UpdateExporterResponse fromJsonResponse = UpdateExporterResponse.fromJson(json);

        assertEquals("Objects should be equal after JSON conversion", response, fromJsonResponse);
    }

    @Test
    public void testJsonConversionWithNull() throws IOException {
        UpdateExporterResponse response = new UpdateExporterResponse();
        response.setName(null);

        String json = response.toJson();
        // A null name must survive serialization as a real null, and equals must treat two null
        // names as equal.
        UpdateExporterResponse fromJsonResponse = UpdateExporterResponse.fromJson(json);

        assertEquals("Objects should be equal after JSON conversion with null", response, fromJsonResponse);
        assertNull("Name should be null", fromJsonResponse.getName());
    }

    @Test
    public void testEqualsSameReference() {
        UpdateExporterResponse response = new UpdateExporterResponse();
        response.setName("testName");
        assertTrue("Object should equal itself", response.equals(response));
    }

    @Test
    public void testEqualsWithNull() {
        UpdateExporterResponse response = new UpdateExporterResponse();
        response.setName("testName");
        assertFalse("Object should not equal null", response.equals(null));
    }

    @Test
    public void testEqualsWithDifferentClass() {
        UpdateExporterResponse response = new UpdateExporterResponse();
        response.setName("testName");
        assertFalse("Object should not equal different class", response.equals("Some String"));
    }

    @Test
    public void testEqualsWithSubclass() {
        UpdateExporterResponse response = new UpdateExporterResponse();
        response.setName("testName");
        // The subclass adds nothing and holds the same name, so inequality can only come from a
        // class check; equals must therefore compare exact runtime classes.
        class SubclassUpdateExporterResponse extends UpdateExporterResponse {}
        UpdateExporterResponse subclassInstance = new SubclassUpdateExporterResponse();
        subclassInstance.setName("testName");
        assertFalse("Object should not equal subclass instance", response.equals(subclassInstance));
    }

    @Test
    public void testEqualsFieldByFieldChanges() {
        UpdateExporterResponse response1 = new UpdateExporterResponse();
        response1.setName("testName");

        UpdateExporterResponse response2 = new UpdateExporterResponse();
        response2.setName("testName");

        assertEquals("Objects should be equal initially", response1, response2);

        // Name is the only field, so changing it alone must break equality, and restoring it must
        // bring equality back.
        response2.setName("differentName");
        assertNotEquals("Objects should not be equal with different names", response1, response2);

        response2.setName("testName");
        assertEquals("Objects should be equal after reverting change", response1, response2);
    }
}
