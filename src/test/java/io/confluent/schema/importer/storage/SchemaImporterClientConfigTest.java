/*
 * Checks how the client config renders its original values with secrets masked, and how it reports
 * a known setting's type. The fixture mixes plain strings with Kafka `Password` values and a
 * string holding credentials.
 */
package io.confluent.schema.importer.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.types.Password;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SchemaImporterClientConfigTest {

  private Map<String, Object> props;
  private SchemaImporterClientConfig config;

  @Before
  public void setUp() {
    props = new HashMap<>();
    props.put("schema.registry.url", "http://localhost:8081");
    props.put("basic.auth.credentials.source", "USER_INFO");
    props.put("basic.auth.user.info", "user:password");
    // Wrapping these in `Password` marks them as secret, so they are expected to print as
    // `[hidden]`.
    props.put("ssl.keystore.password", new Password("keystore-password"));
    props.put("ssl.key.password", new Password("key-password"));

    config = new SchemaImporterClientConfig(props);
  }

  @Test
  public void testOriginalsStringsWithHiddenPasswords() {
    Map<String, String> originals = config.originalsStringsWithHiddenPasswords();

    assertEquals("http://localhost:8081", originals.get("schema.registry.url"));
    assertEquals("USER_INFO", originals.get("basic.auth.credentials.source"));
    // This plain string holding credentials is also expected to be hidden, while the URL and the
    // credentials source stay visible.
    assertEquals("[hidden]", originals.get("basic.auth.user.info"));
    assertEquals("[hidden]", originals.get("ssl.keystore.password"));
    assertEquals("[hidden]", originals.get("ssl.key.password"));
  }

  @Test
  public void testConfigType() {
    Optional<ConfigDef.Type> type = SchemaImporterClientConfig.configType("schema.registry.url");
    assertTrue(type.isPresent());
    // The URL setting is typed `LIST`, so it may hold several comma-separated values.
    assertEquals(ConfigDef.Type.LIST, type.get());
  }
}
