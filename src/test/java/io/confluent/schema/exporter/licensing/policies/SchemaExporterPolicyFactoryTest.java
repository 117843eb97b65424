package io.confluent.schema.exporter.licensing.policies;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test class for SchemaExporterPolicyFactory.
 * Verifies that the factory creates the correct policy for each version according to the matrix.
 */
public class SchemaExporterPolicyFactoryTest {

  /**
   * Versions below 8.0, and null or unparseable ones, get an empty list. The cases 8.0.10 and
   * 10.0.0 show that version parts are compared as numbers, not as text. A "-SNAPSHOT" suffix
   * keeps a version in the band of its base version.
   */
  @Test
  public void testPolicyCreation() {
    // Define test cases
    Object[][] testCases = {
        // version, expectedPolicyClassOrNull

        // No policy for unknown/unsupported versions
        {null, null},
        {"unknown", null},
        {"7.9.0", null},
        {"7.9.0-SNAPSHOT", null},
        {"7.8.0-0", null},
        {"7.0.0", null},
        {"6.5.0", null},

        // LoggingEnforcementPolicy for 8.0.x versions
        {"8.0.0", LoggingEnforcementPolicy.class},
        {"8.0.1", LoggingEnforcementPolicy.class},
        {"8.0.10", LoggingEnforcementPolicy.class},
        {"8.0.0-SNAPSHOT", LoggingEnforcementPolicy.class},

        // StrictEnforcementPolicy for 8.1+ versions
        {"8.1.0", StrictEnforcementPolicy.class},
        {"8.1.1", StrictEnforcementPolicy.class},
        {"8.1.10", StrictEnforcementPolicy.class},
        {"8.1.0-SNAPSHOT", StrictEnforcementPolicy.class},
        {"8.2.0", StrictEnforcementPolicy.class},
        {"9.0.0", StrictEnforcementPolicy.class},
        {"10.0.0", StrictEnforcementPolicy.class}
    };

    // Test each case
    for (Object[] testCase : testCases) {
      String version = (String) testCase[0];
      Class<?> expectedPolicyClass = (Class<?>) testCase[1];

      List<EnforcementPolicy> policies = SchemaExporterPolicyFactory.createPolicies(version);

      // The result is never null, even when no policy applies.
      Assert.assertNotNull("Policies should not be null for version: " + version, policies);

      if (expectedPolicyClass == null) {
        // No policies should exist
        Assert.assertTrue("Policies should be empty for version: " + version, policies.isEmpty());
      } else {
        // Should have exactly one policy of the expected class
        Assert.assertEquals("Should return exactly one policy for version: " + version, 1, policies.size());
        // Versions that have a policy get exactly one, and it sits at index 0.
        Assert.assertTrue(
            "Policy for version " + version + " should be instance of " + expectedPolicyClass.getSimpleName(),
            expectedPolicyClass.isInstance(policies.get(0))
        );
      }
    }
  }
}
