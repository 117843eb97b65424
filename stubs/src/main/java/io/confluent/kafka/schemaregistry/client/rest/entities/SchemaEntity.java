// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/** A record or a field of a schema, named by its path within the schema. */
public class SchemaEntity {

  public enum EntityType {
    SR_RECORD("sr_record"), SR_FIELD("sr_field");

    private final String symbol;

    EntityType(String symbol) {
      this.symbol = symbol;
    }

    @JsonValue
    public String symbol() {
      return symbol;
    }

    @JsonCreator
    public static EntityType get(String symbol) {
      for (EntityType type : values()) {
        if (type.symbol.equals(symbol)) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown entity type " + symbol);
    }
  }

  private final String entityPath;
  private final EntityType entityType;

  @JsonCreator
  public SchemaEntity(@JsonProperty("entityPath") String entityPath,
      @JsonProperty("entityType") EntityType entityType) {
    this.entityPath = entityPath;
    this.entityType = entityType;
  }

  public String getEntityPath() {
    return entityPath;
  }

  public EntityType getEntityType() {
    return entityType;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SchemaEntity && Objects.equals(entityPath, ((SchemaEntity) o).entityPath)
        && entityType == ((SchemaEntity) o).entityType;
  }

  @Override
  public int hashCode() {
    return Objects.hash(entityPath, entityType);
  }
}
