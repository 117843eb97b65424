// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.rest;

import io.confluent.rest.RestConfigException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigException;

/** The host's settings, read from a properties file. Keys it does not define are kept as given. */
public class SchemaRegistryConfig extends AbstractConfig {

  public static final String LISTENERS_CONFIG = "listeners";
  public static final String RESOURCE_EXTENSION_CONFIG = "resource.extension.class";
  public static final String SCHEMAREGISTRY_GROUP_ID_CONFIG = "schema.registry.group.id";
  public static final String KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG = "kafkastore.bootstrap.servers";
  public static final String KAFKASTORE_UPDATE_HANDLERS_CONFIG = "kafkastore.update.handlers";

  private final Properties originalProperties;

  public static ConfigDef baseSchemaRegistryConfigDef() {
    // This stub defines only these five settings, while the registry's own config defines many
    // more, each with its own default.
    return new ConfigDef()
        .define(LISTENERS_CONFIG, ConfigDef.Type.LIST, "http://127.0.0.1:8081",
            ConfigDef.Importance.HIGH, "The URL the REST API listens on.")
        .define(RESOURCE_EXTENSION_CONFIG, ConfigDef.Type.LIST, "",
            ConfigDef.Importance.HIGH, "Classes of the extensions to load.")
        .define(SCHEMAREGISTRY_GROUP_ID_CONFIG, ConfigDef.Type.STRING, "schema-registry",
            ConfigDef.Importance.MEDIUM, "The group of registry nodes this node belongs to.")
        .define(KAFKASTORE_BOOTSTRAP_SERVERS_CONFIG, ConfigDef.Type.LIST, "",
            ConfigDef.Importance.MEDIUM, "The Kafka brokers that extensions keep their stores on.")
        .define(KAFKASTORE_UPDATE_HANDLERS_CONFIG, ConfigDef.Type.LIST, "",
            ConfigDef.Importance.LOW, "Classes of the handlers told of every store write.");
  }

  public SchemaRegistryConfig(ConfigDef definition, Properties props) throws RestConfigException {
    super(definition, checked(definition, props));
    this.originalProperties = new Properties();
    this.originalProperties.putAll(props);
  }

  public SchemaRegistryConfig(Properties props) throws RestConfigException {
    this(baseSchemaRegistryConfigDef(), props);
  }

  public SchemaRegistryConfig(String propsFile) throws RestConfigException {
    this(load(propsFile));
  }

  private static Properties checked(ConfigDef definition, Properties props)
      throws RestConfigException {
    try {
      definition.parse(props);
      return props;
    } catch (ConfigException e) {
      throw new RestConfigException(e.getMessage(), e);
    }
  }

  private static Properties load(String propsFile) throws RestConfigException {
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream(propsFile)) {
      props.load(in);
    } catch (IOException e) {
      throw new RestConfigException("Couldn't load properties from " + propsFile, e);
    }
    return props;
  }

  public Properties originalProperties() {
    return originalProperties;
  }
}
