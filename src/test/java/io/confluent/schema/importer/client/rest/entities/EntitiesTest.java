/*
 * Tests four entity classes as plain data holders: each value given to a setter comes back from
 * its getter. Two instances filled with the same values must be equal, give the same hashCode and
 * print the same toString, which holds only if these compare field values rather than object
 * identity.
 */
package io.confluent.schema.importer.client.rest.entities;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Assert;
import org.junit.Test;

public class EntitiesTest {

  @Test
  public void testCreateImporterRequest() {
    CreateImporterRequest request = new CreateImporterRequest();
    request.setName("importer1");
    request.setSubjects(Collections.singletonList("subject1"));
    request.setContext("context1");
    // Each instance gets its own empty HashMap, so equality below depends on the maps being
    // compared by content.
    request.setConfig(new HashMap<>());

    Assert.assertEquals("importer1", request.getName());
    Assert.assertEquals(Collections.singletonList("subject1"), request.getSubjects());
    Assert.assertEquals("context1", request.getContext());
    // Only non-null is checked, because the config map is empty.
    Assert.assertNotNull(request.getConfig());

    CreateImporterRequest request2 = new CreateImporterRequest();
    request2.setName("importer1");
    request2.setSubjects(Collections.singletonList("subject1"));
    request2.setContext("context1");
    request2.setConfig(new HashMap<>());

    // request and request2 are distinct objects, so this passes only if equals compares each
    // field, including the two separate config maps.
    Assert.assertEquals(request, request2);
    // Equal objects must give equal hash codes, or hash-based collections would treat them as
    // different.
    Assert.assertEquals(request.hashCode(), request2.hashCode());
    // toString must depend only on field values, so equal instances print identically.
    Assert.assertEquals(request.toString(), request2.toString());
  }

  @Test
  public void testCreateImporterResponse() {
    CreateImporterResponse response = new CreateImporterResponse();
    response.setName("importer1");

    Assert.assertEquals("importer1", response.getName());

    CreateImporterResponse response2 = new CreateImporterResponse();
    response2.setName("importer1");

    Assert.assertEquals(response, response2);
    Assert.assertEquals(response.hashCode(), response2.hashCode());
    Assert.assertEquals(response.toString(), response2.toString());
  }

  @Test
  public void testImporterInfo() {
    ImporterInfo info = new ImporterInfo();
    info.setName("importer1");
    info.setSubjects(Collections.singletonList("subject1"));
    info.setContext("context1");
    info.setConfig(new HashMap<>());

    Assert.assertEquals("importer1", info.getName());
    Assert.assertEquals(Collections.singletonList("subject1"), info.getSubjects());
    Assert.assertEquals("context1", info.getContext());
    Assert.assertNotNull(info.getConfig());

    ImporterInfo info2 = new ImporterInfo();
    info2.setName("importer1");
    info2.setSubjects(Collections.singletonList("subject1"));
    info2.setContext("context1");
    info2.setConfig(new HashMap<>());

    Assert.assertEquals(info, info2);
    Assert.assertEquals(info.hashCode(), info2.hashCode());
    Assert.assertEquals(info.toString(), info2.toString());
  }

  /**
   * ImporterStatus is checked only through equality, hash and toString, with its state taken from
   * the nested State enum.
   */
  @Test
  public void testImporterStatus() {
    ImporterStatus status = new ImporterStatus();
    status.setName("importer1");
    status.setState(ImporterStatus.State.RUNNING);

    ImporterStatus status2 = new ImporterStatus();
    status2.setName("importer1");
    status2.setState(ImporterStatus.State.RUNNING);

    Assert.assertEquals(status, status2);
    Assert.assertEquals(status.hashCode(), status2.hashCode());
    Assert.assertEquals(status.toString(), status2.toString());
  }
}
