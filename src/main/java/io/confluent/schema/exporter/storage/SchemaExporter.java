/*
 * Value key for one exporter, made of a tenant that may be null and a name. Equality, hashing and
 * ordering all use both fields, so a hash store and a sorted map agree on which keys are the same.
 * Jackson reads and writes the two fields and leaves out the derived qualified name.
 */
package io.confluent.schema.exporter.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.Objects;

/**
 * Identifies an exporter by tenant and name. It is the key of the exporter stores, so it compares
 * by value. A leader's reply to a forwarded request carries only the name, so JSON without a
 * tenant is read too.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchemaExporter implements Comparable<SchemaExporter> {

  /**
   * Puts null before any string, so exporters without a tenant sort first.
   */
  private static final Comparator<String> NULLS_FIRST =
      Comparator.nullsFirst(Comparator.naturalOrder());

  private final String tenant;
  private final String name;

  @JsonCreator
  public SchemaExporter(@JsonProperty("tenant") String tenant,
                        @JsonProperty("name") String name) {
    this.tenant = tenant;
    this.name = name;
  }

  @JsonProperty("tenant")
  public String getTenant() {
    return tenant;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  /** The name prefixed with the tenant and an underscore, or the bare name with no tenant. */
  @JsonIgnore
  public String getQualifiedName() {
    // For tenant "t1" and name "orders" this gives "t1_orders"; a null name with a tenant still
    // concatenates, as "t1_null".
    return tenant != null ? tenant + "_" + name : name;
  }

  @Override
  public int compareTo(SchemaExporter that) {
    // The tenant decides first and the name breaks ties: (null, "z") sorts before ("a", "b"),
    // which sorts before ("a", "c").
    int c = NULLS_FIRST.compare(tenant, that.tenant);
    return c != 0 ? c : NULLS_FIRST.compare(name, that.name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing classes rather than using instanceof keeps a subclass instance unequal to a plain
    // key, so equals stays symmetric.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SchemaExporter that = (SchemaExporter) o;
    return Objects.equals(tenant, that.tenant) && Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tenant, name);
  }

  @Override
  public String toString() {
    return "SchemaExporter{tenant=" + tenant + ", name=" + name + "}";
  }
}
