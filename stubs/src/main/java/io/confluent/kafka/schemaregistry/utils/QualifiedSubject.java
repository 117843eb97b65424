// Stand-in for the registry host's class of this name, written from how this project calls it.
package io.confluent.kafka.schemaregistry.utils;

import java.util.Objects;

/**
 * A subject name with its tenant and context: {@code [tenant_]:.context:subject}. The default
 * tenant has no prefix and the default context "." is not written.
 */
public class QualifiedSubject {

  public static final String DEFAULT_TENANT = "default";
  public static final String DEFAULT_CONTEXT = ".";

  private final String tenant;
  private final String context;
  private final String subject;

  public QualifiedSubject(String tenant, String context, String subject) {
    this.tenant = tenant == null || tenant.isEmpty() ? DEFAULT_TENANT : tenant;
    this.context = context == null || context.isEmpty() ? DEFAULT_CONTEXT : context;
    this.subject = subject == null ? "" : subject;
  }

  /** Parses a qualified subject; a tenant prefix is recognised whatever tenant is given. */
  public static QualifiedSubject create(String tenant, String qualifiedSubject) {
    if (qualifiedSubject == null) {
      return null;
    }
    String rest = qualifiedSubject;
    int prefixEnd = rest.indexOf("_:.");
    if (tenant != null && !isDefaultTenant(tenant) && rest.startsWith(tenant + "_")) {
      rest = rest.substring(tenant.length() + 1);
    } else if (prefixEnd > 0 && rest.lastIndexOf(':', prefixEnd) < 0) {
      tenant = rest.substring(0, prefixEnd);
      rest = rest.substring(prefixEnd + 1);
    }
    return createFromUnqualified(tenant, rest);
  }

  /** Parses a subject that carries no tenant prefix, with or without a context. */
  public static QualifiedSubject createFromUnqualified(String tenant, String unqualifiedSubject) {
    if (unqualifiedSubject == null) {
      return null;
    }
    if (!unqualifiedSubject.startsWith(":.")) {
      return new QualifiedSubject(tenant, DEFAULT_CONTEXT, unqualifiedSubject);
    }
    int end = unqualifiedSubject.indexOf(':', 1);
    if (end < 0) {
      return new QualifiedSubject(tenant, unqualifiedSubject.substring(1), "");
    }
    return new QualifiedSubject(tenant, unqualifiedSubject.substring(1, end),
        unqualifiedSubject.substring(end + 1));
  }

  /** The subject placed under the parent context; a context of its own nests below it. */
  public static QualifiedSubject qualifySubjectWithParent(
      String tenant, String parent, String subject) {
    QualifiedSubject parentQs = createFromUnqualified(tenant, parent == null ? "" : parent);
    QualifiedSubject child = createFromUnqualified(tenant, subject);
    String context = child.isDefaultContext() ? parentQs.context
        : parentQs.isDefaultContext() ? child.context : parentQs.context + child.context;
    return new QualifiedSubject(tenant, context, child.subject);
  }

  public static String normalize(String tenant, String subject) {
    QualifiedSubject qs = create(tenant, subject);
    return qs == null ? null : qs.toQualifiedSubject();
  }

  public static String contextFor(String tenant, String subject) {
    QualifiedSubject qs = create(tenant, subject);
    return qs == null ? DEFAULT_CONTEXT : qs.getContext();
  }

  public static boolean isDefaultTenant(String tenant) {
    return tenant == null || tenant.isEmpty() || DEFAULT_TENANT.equals(tenant);
  }

  public String getContext() {
    return context;
  }

  public String getSubject() {
    return subject;
  }

  public boolean isDefaultContext() {
    return DEFAULT_CONTEXT.equals(context);
  }

  private String tenantPrefix() {
    return isDefaultTenant(tenant) ? "" : tenant + "_";
  }

  /** ":.context:" for a named context, "" for the default one. */
  public String toUnqualifiedContext() {
    return isDefaultContext() ? "" : ":" + context + ":";
  }

  public String toQualifiedContext() {
    return tenantPrefix() + ":" + context + ":";
  }

  public String toUnqualifiedSubject() {
    return toUnqualifiedContext() + subject;
  }

  public String toQualifiedSubject() {
    return tenantPrefix() + toUnqualifiedSubject();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof QualifiedSubject && tenant.equals(((QualifiedSubject) o).tenant)
        && context.equals(((QualifiedSubject) o).context)
        && subject.equals(((QualifiedSubject) o).subject);
  }

  @Override
  public int hashCode() {
    return Objects.hash(tenant, context, subject);
  }

  @Override
  public String toString() {
    return toQualifiedSubject();
  }
}
