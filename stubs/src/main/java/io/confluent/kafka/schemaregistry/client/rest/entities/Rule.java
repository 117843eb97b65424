// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.client.rest.entities;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** One rule of a rule set. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rule {

  private final String name;
  private final String doc;
  /**
   * Kind and mode are plain strings stored as given in this stub, whereas the registry's Rule
   * types them as enums.
   */
  private final String kind;
  private final String mode;
  private final String type;
  private final Set<String> tags;
  private final Map<String, String> params;
  private final String expr;
  private final String onSuccess;
  private final String onFailure;
  private final boolean disabled;

  @JsonCreator
  public Rule(@JsonProperty("name") String name, @JsonProperty("doc") String doc,
      @JsonProperty("kind") String kind, @JsonProperty("mode") String mode,
      @JsonProperty("type") String type, @JsonProperty("tags") Set<String> tags,
      @JsonProperty("params") Map<String, String> params, @JsonProperty("expr") String expr,
      @JsonProperty("onSuccess") String onSuccess, @JsonProperty("onFailure") String onFailure,
      @JsonProperty("disabled") boolean disabled) {
    this.name = name;
    this.doc = doc;
    this.kind = kind;
    this.mode = mode;
    this.type = type;
    this.tags = tags;
    this.params = params;
    this.expr = expr;
    this.onSuccess = onSuccess;
    this.onFailure = onFailure;
    this.disabled = disabled;
  }

  public String getName() {
    return name;
  }

  public String getDoc() {
    return doc;
  }

  public String getKind() {
    return kind;
  }

  public String getMode() {
    return mode;
  }

  public String getType() {
    return type;
  }

  public Set<String> getTags() {
    return tags;
  }

  public Map<String, String> getParams() {
    return params;
  }

  public String getExpr() {
    return expr;
  }

  public String getOnSuccess() {
    return onSuccess;
  }

  public String getOnFailure() {
    return onFailure;
  }

  public boolean isDisabled() {
    return disabled;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Rule)) {
      return false;
    }
    Rule that = (Rule) o;
    return disabled == that.disabled && Objects.equals(name, that.name)
        && Objects.equals(doc, that.doc) && Objects.equals(kind, that.kind)
        && Objects.equals(mode, that.mode) && Objects.equals(type, that.type)
        && Objects.equals(tags, that.tags) && Objects.equals(params, that.params)
        && Objects.equals(expr, that.expr) && Objects.equals(onSuccess, that.onSuccess)
        && Objects.equals(onFailure, that.onFailure);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, kind, mode, type, expr);
  }
}
