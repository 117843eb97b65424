/*
 * Extends the registry's configuration definition with three catalog settings and loads the result
 * from a properties file or a Properties object. The settings are the catalog address, defaulting
 * to an empty string, and connect and read timeouts, defaulting to 60000 milliseconds each.
 * Loading then parses and types these keys alongside the base registry settings.
 */
package io.confluent.schema.metadata.handler;

import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.rest.RestConfigException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.kafka.common.config.ConfigDef;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaMetadataHandlerConfig extends SchemaRegistryConfig {

    private static final Logger log = LoggerFactory.getLogger(SchemaMetadataHandlerConfig.class);

    /**
     * Built once at class load and shared by every instance.
     */
    private static final ConfigDef serverConfig;

    static {
        // The constants used here are declared below, but as static finals with constant
        // initializers they are compile-time constants. The block therefore sees their values, not
        // null or zero.
        serverConfig = baseSchemaRegistryConfigDef()
            .define(
                    SchemaMetadataHandlerConfig.STREAM_CATALOG_ADDRESS_CONFIG,
                ConfigDef.Type.STRING,
                "",
                ConfigDef.Importance.HIGH,
                SchemaMetadataHandlerConfig.STREAM_CATALOG_ADDRESS_DOC
            ).define(
                    SchemaMetadataHandlerConfig.CATALOG_CONNECT_TIMEOUT_MS_CONFIG,
                ConfigDef.Type.INT,
                    SchemaMetadataHandlerConfig.CATALOG_CONNECT_TIMEOUT_MS_DEFAULT,
                ConfigDef.Importance.MEDIUM,
                    SchemaMetadataHandlerConfig.CATALOG_CONNECT_TIMEOUT_MS_DOC
            ).define(
                    SchemaMetadataHandlerConfig.CATALOG_READ_TIMEOUT_MS_CONFIG,
                ConfigDef.Type.INT,
                    SchemaMetadataHandlerConfig.CATALOG_READ_TIMEOUT_MS_DEFAULT,
                ConfigDef.Importance.MEDIUM,
                    SchemaMetadataHandlerConfig.CATALOG_READ_TIMEOUT_MS_DOC
            );

    }


    /**
     * No validator is attached, so an unset address reaches the catalog client as an empty string.
     */
    public static final String STREAM_CATALOG_ADDRESS_CONFIG = "stream.catalog.address";

    public static final String CATALOG_CONNECT_TIMEOUT_MS_CONFIG = "catalog.connect.timeout.ms";
    public static final String CATALOG_READ_TIMEOUT_MS_CONFIG = "catalog.read.timeout.ms";

    /**
     * 60000 ms is 60 seconds. Both timeouts are read as INT values.
     */
    protected static final int CATALOG_CONNECT_TIMEOUT_MS_DEFAULT = 60000;
    protected static final int CATALOG_READ_TIMEOUT_MS_DEFAULT = 60000;

    protected static final String STREAM_CATALOG_ADDRESS_DOC = "The address for Stream catalog server.";
    protected static final String CATALOG_CONNECT_TIMEOUT_MS_DOC = "The timeout for catalog connections.";
    protected static final String CATALOG_READ_TIMEOUT_MS_DOC = "The timeout for reading responses from catalog.";

    /**
     * A null path yields empty Properties, so every setting falls back to its default. An
     * unreadable file becomes a RestConfigException naming the path.
     */
    private static Properties getPropsFromFile(String propsFile) throws RestConfigException {
        Properties props = new Properties();
        if (propsFile == null) {
            return props;
        }
        try (FileInputStream propStream = new FileInputStream(propsFile)) {
            props.load(propStream);
        } catch (IOException e) {
            throw new RestConfigException("Couldn't load properties from " + propsFile, e);
        }
        return props;
    }

    public SchemaMetadataHandlerConfig(String propsFile) throws RestConfigException {
        this(getPropsFromFile(propsFile));
    }

    public SchemaMetadataHandlerConfig(Properties props) throws RestConfigException {
        // Passing the extended definition is what makes the catalog keys available through
        // getString and getInt.
        super(serverConfig, props);
    }

    /**
     * Returns the configured address, or the empty-string default when unset.
     */
    public String streamCatalogAddress() {
        return getString(STREAM_CATALOG_ADDRESS_CONFIG);
    }

}
