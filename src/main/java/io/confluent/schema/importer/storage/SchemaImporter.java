/*
 * Keys the importer stores by tenant and name, read from and written to JSON through the annotated
 * constructor, with the qualified name left out. Ordering puts a null tenant or name before any
 * other value. Equality is an ordering result of zero, and the hash uses the same two fields, so
 * sorted and hashed collections treat keys alike.
 */
package io.confluent.schema.importer.storage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.Objects;

/** Identifies an importer by tenant and name. It is the key of the importer stores. */
public class SchemaImporter implements Comparable<SchemaImporter> {

  private static final Comparator<String> NULLS_FIRST =
      Comparator.nullsFirst(Comparator.naturalOrder());

  private String tenant;
  private String name;

  @JsonCreator
  public SchemaImporter(@JsonProperty("tenant") String tenant,
                        @JsonProperty("name") String name) {
    this.tenant = tenant;
    this.name = name;
  }

  public String getTenant() {
    return tenant;
  }

  public void setTenant(String tenant) {
    this.tenant = tenant;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /** The name prefixed with the tenant and an underscore, or the bare name with no tenant. */
  @JsonIgnore
  public String getQualifiedName() {
    // For tenant t1 and name imp this gives t1_imp; with a null tenant it gives imp.
    return tenant != null ? tenant + "_" + name : name;
  }

  @Override
  public int compareTo(SchemaImporter that) {
    int c = NULLS_FIRST.compare(tenant, that.tenant);
    return c != 0 ? c : NULLS_FIRST.compare(name, that.name);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SchemaImporter && compareTo((SchemaImporter) o) == 0;
  }

  @Override
  public int hashCode() {
    return Objects.hash(tenant, name);
  }

  @Override
  public String toString() {
    return "SchemaImporter{tenant=" + tenant + ", name=" + name + "}";
  }
}
