/*
 * Picks the policies for an export from a version string. Callers run each returned policy, and
 * the returned lists are immutable.
 */
package io.confluent.schema.exporter.licensing.policies;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Chooses the licence policies by the source registry's version. */
public class SchemaExporterPolicyFactory {

  /**
   * The pattern is anchored at the start and read with find(), so suffixes pass: 8.1.0-ce reads as
   * 8 and 1. Allowing at most nine digits keeps parseInt below int overflow.
   */
  private static final Pattern MAJOR_MINOR = Pattern.compile("^(\\d{1,9})\\.(\\d{1,9})");

  private SchemaExporterPolicyFactory() {
  }

  /**
   * No policy below 8.0 or for a version without a readable major.minor; the logging policy for
   * 8.0.x; the strict policy from 8.1 on. Never null.
   */
  public static List<EnforcementPolicy> createPolicies(String version) {
    Matcher m = version != null ? MAJOR_MINOR.matcher(version) : null;
    if (m == null || !m.find()) {
      return Collections.emptyList();
    }
    int major = Integer.parseInt(m.group(1));
    int minor = Integer.parseInt(m.group(2));
    if (major < 8) {
      return Collections.emptyList();
    }
    // 8.0.3 gets the logging policy, while 8.1.0 and 10.0 get the strict one.
    return Collections.singletonList(major == 8 && minor == 0
        ? new LoggingEnforcementPolicy() : new StrictEnforcementPolicy());
  }
}
