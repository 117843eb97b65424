/*
 * Checks, with JUnit 4 and Mockito, how LicensePrivilegeManager turns licenses into a
 * LicensePrivilegeLevel. getLicensePrivilegeLevel maps one V1License's license type and deployment
 * scope to a level, and determineHighestPrivilegeLevel reduces a list of licenses to the top level
 * among them. The level order CONFLUENT_CLOUD, ENTERPRISE, CP_FOR_CC, COMMUNITY, UNKNOWN, NONE is
 * pinned through isHigherThan. Most list tests feed the same license objects in two or more orders
 * to show that the result does not depend on position. Licenses are built either with the
 * two-argument V1License constructor or as Mockito mocks whose getLicenseType and
 * getDeploymentScope are stubbed, and each test builds its own inputs locally.
 */
package io.confluent.schema.exporter.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.confluent.schema.exporter.licensing.entities.DeploymentScope;
import io.confluent.schema.exporter.licensing.entities.LicensePrivilegeLevel;
import io.confluent.schema.exporter.licensing.entities.LicenseType;
import io.confluent.schema.exporter.licensing.entities.V1License;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

/**
 * Every call goes to a static method of LicensePrivilegeManager, so no manager instance is created
 * or configured, and JUnit makes a new instance of this class for each test method.
 */
public class LicensePrivilegeManagerTest {

  @Mock
  private V1License mockLicense1;

  @Mock
  private V1License mockLicense2;

  @Mock
  private V1License mockLicense3;

  @Before
  public void setUp() {
    MockitoAnnotations.initMocks(this);
  }

  /**
   * Two TRIAL licenses that differ only in scope. Per the table in
   * testGetLicensePrivilegeLevel_AllCombinations, TRIAL with CP maps to COMMUNITY and TRIAL with
   * CP_FOR_CC maps to CP_FOR_CC, so the highest of the pair must be CP_FOR_CC.
   */
  @Test
  public void testDetermineHighestPrivilegeLevel_WithValidLicenses() {
    V1License mockLicense1 = new V1License(LicenseType.TRIAL,
        DeploymentScope.CP);
    V1License mockLicense2 = new V1License(LicenseType.TRIAL,
        DeploymentScope.CP_FOR_CC);

    // Arrays.asList keeps the given order, with the lower-level license first, and only this one
    // order is checked in this test.
    List<V1License> licenses = Arrays.asList(mockLicense1, mockLicense2);

    // The whole list goes in and one level comes out, the top one among the levels of the
    // individual licenses.
    LicensePrivilegeLevel result = LicensePrivilegeManager.determineHighestPrivilegeLevel(licenses);

    assertEquals("Should return CP_FOR_CC privilege (higher than COMMUNITY)",
        LicensePrivilegeLevel.CP_FOR_CC, result);
  }

  /**
   * Four licenses, one at each of CONFLUENT_CLOUD, ENTERPRISE, CP_FOR_CC and COMMUNITY, and the
   * same four objects go into two lists that are reverses of each other.
   */
  @Test
  public void testDetermineHighestPrivilegeLevel_ConfluentCloudPriority() {
    // Test that CONFLUENT_CLOUD has the highest priority
    // when mixed with other license types and deployment scopes

    // Create licenses with various types and scopes
    V1License mockLicense1 = new V1License(LicenseType.CONFLUENT_CLOUD,
        DeploymentScope.CP);  // CONFLUENT_CLOUD (highest priority)
    V1License mockLicense2 = new V1License(LicenseType.ENTERPRISE,
        DeploymentScope.CP);  // ENTERPRISE
    V1License mockLicense3 = new V1License(LicenseType.TRIAL,
        DeploymentScope.CP_FOR_CC);  // CP_FOR_CC
    V1License mockLicense4 = new V1License(LicenseType.TRIAL,
        DeploymentScope.CP);  // COMMUNITY

    // Test with CONFLUENT_CLOUD at the end (should still win)
    List<V1License> licensesAscending = Arrays.asList(mockLicense4, mockLicense3, mockLicense2,
        mockLicense1);

    // Test with CONFLUENT_CLOUD at the beginning (should still win)
    List<V1License> licensesDescending = Arrays.asList(mockLicense1, mockLicense2, mockLicense3,
        mockLicense4);

    // Both lists hold the same objects, so any difference between the two results could only come
    // from list position.
    LicensePrivilegeLevel resultAscending = LicensePrivilegeManager.determineHighestPrivilegeLevel(
        licensesAscending);
    LicensePrivilegeLevel resultDescending = LicensePrivilegeManager.determineHighestPrivilegeLevel(
        licensesDescending);

    // CONFLUENT_CLOUD is expected whether its license sits at index 3 or at index 0.
    assertEquals("Should return CONFLUENT_CLOUD privilege for ascending order",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, resultAscending);
    assertEquals("Should return CONFLUENT_CLOUD privilege for descending order",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, resultDescending);

    // Both results should be identical, demonstrating that CONFLUENT_CLOUD
    // takes priority regardless of order
    assertEquals("Results should be identical regardless of order",
        resultAscending, resultDescending);
  }

  /**
   * Unlike the test above, the top license here has type TRIAL and reaches CONFLUENT_CLOUD only
   * through its deployment scope, so the scope by itself must outrank an ENTERPRISE license with
   * CP scope.
   */
  @Test
  public void testDetermineHighestPrivilegeLevel_ConfluentCloudDeploymentScopePriority() {
    // Test that CONFLUENT_CLOUD deployment scope has the highest priority
    // when mixed with other license types and deployment scopes

    // Create licenses with various types and scopes
    V1License mockLicense1 = new V1License(LicenseType.TRIAL,
        DeploymentScope.CONFLUENT_CLOUD);  // CONFLUENT_CLOUD (highest priority)
    V1License mockLicense2 = new V1License(LicenseType.ENTERPRISE,
        DeploymentScope.CP);  // ENTERPRISE
    V1License mockLicense3 = new V1License(LicenseType.TRIAL,
        DeploymentScope.CP_FOR_CC);  // CP_FOR_CC

    // Test with CONFLUENT_CLOUD deployment scope at the end (should still win)
    List<V1License> licensesAscending = Arrays.asList(mockLicense3, mockLicense2, mockLicense1);
    
    // Test with CONFLUENT_CLOUD deployment scope at the beginning (should still win)
    List<V1License> licensesDescending = Arrays.asList(mockLicense1, mockLicense2, mockLicense3);

    // The three licenses are reversed between the two lists, so TRIAL with CONFLUENT_CLOUD scope
    // sits at index 2 in one and at index 0 in the other.
    LicensePrivilegeLevel resultAscending = LicensePrivilegeManager.determineHighestPrivilegeLevel(
        licensesAscending);
    LicensePrivilegeLevel resultDescending = LicensePrivilegeManager.determineHighestPrivilegeLevel(
        licensesDescending);

    assertEquals("Should return CONFLUENT_CLOUD privilege for ascending order",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, resultAscending);
    assertEquals("Should return CONFLUENT_CLOUD privilege for descending order",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, resultDescending);

    // Both results should be identical, demonstrating that CONFLUENT_CLOUD deployment scope
    // takes priority regardless of order
    assertEquals("Results should be identical regardless of order",
        resultAscending, resultDescending);
  }

  /**
   * Traced with the table test: ENTERPRISE with CP gives ENTERPRISE, ENTERPRISE with CP_FOR_CC
   * gives CP_FOR_CC, and TRIAL with CP gives COMMUNITY. The maximum of those three is ENTERPRISE,
   * which the ordering test ranks above CP_FOR_CC.
   */
  @Test
  public void testDetermineHighestPrivilegeLevel_EnterprisePriority() {
    // Test that ENTERPRISE has higher priority than CP_FOR_CC regardless of order
    
    V1License mockLicense1 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    // Its level is CP_FOR_CC and not ENTERPRISE, because the table test expects a CP_FOR_CC scope
    // to bring an ENTERPRISE type down to CP_FOR_CC.
    V1License mockLicense2 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP_FOR_CC);  // This gets overridden
    V1License mockLicense3 = new V1License(LicenseType.TRIAL, DeploymentScope.CP);    // This is COMMUNITY

    // Test with ENTERPRISE at the end
    List<V1License> licensesAscending = Arrays.asList(mockLicense3, mockLicense2, mockLicense1);
    
    // Test with ENTERPRISE at the beginning
    List<V1License> licensesDescending = Arrays.asList(mockLicense1, mockLicense2, mockLicense3);

    LicensePrivilegeLevel resultAscending = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesAscending);
    LicensePrivilegeLevel resultDescending = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesDescending);

    assertEquals("Should return ENTERPRISE privilege for ascending order",
        LicensePrivilegeLevel.ENTERPRISE, resultAscending);
    assertEquals("Should return ENTERPRISE privilege for descending order",
        LicensePrivilegeLevel.ENTERPRISE, resultDescending);
    
    // Both results should be identical, demonstrating that ENTERPRISE
    // takes priority regardless of order
    assertEquals("Results should be identical regardless of order",
        resultAscending, resultDescending);
  }

  /**
   * CSFLE is expected to act like ENTERPRISE. CSFLE with CP gives ENTERPRISE and CSFLE with
   * CP_FOR_CC gives CP_FOR_CC, so the list peaks at ENTERPRISE even though no license in it has
   * type ENTERPRISE.
   */
  @Test
  public void testDetermineHighestPrivilegeLevel_CsfleEnterprisePriority() {
    V1License mockLicense1 = new V1License(LicenseType.CSFLE, DeploymentScope.CP);
    V1License mockLicense2 = new V1License(LicenseType.CSFLE, DeploymentScope.CP_FOR_CC);

    // With only two entries, the ascending and descending lists are plain swaps of each other.
    List<V1License> licensesAscending = Arrays.asList(mockLicense1, mockLicense2);

    List<V1License> licensesDescending = Arrays.asList(mockLicense2, mockLicense1);

    LicensePrivilegeLevel resultAscending = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesAscending);
    LicensePrivilegeLevel resultDescending = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesDescending);

    assertEquals("Should return ENTERPRISE privilege level for ascending order",
        LicensePrivilegeLevel.ENTERPRISE, resultAscending);
    assertEquals("Should return ENTERPRISE privilege level for descending order",
        LicensePrivilegeLevel.ENTERPRISE, resultDescending);
    assertEquals("Results should be identical regardless of order",
        resultAscending, resultDescending);
  }

  /**
   * One license maps to CP_FOR_CC and two map to COMMUNITY (TRIAL with CP, FREE_TIER with CP), so
   * CP_FOR_CC must win from either end of the list.
   */
  @Test
  public void testDetermineHighestPrivilegeLevel_WithCpForCcLicense() {
    V1License mockLicense1 = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);
    V1License mockLicense2 = new V1License(LicenseType.TRIAL, DeploymentScope.CP);
    V1License mockLicense3 = new V1License(LicenseType.FREE_TIER, DeploymentScope.CP);

    // Test with CP_FOR_CC at the end
    List<V1License> licensesAscending = Arrays.asList(mockLicense3, mockLicense2, mockLicense1);

    // Test with CP_FOR_CC at the beginning
    List<V1License> licensesDescending = Arrays.asList(mockLicense1, mockLicense2, mockLicense3);

    LicensePrivilegeLevel resultAscending = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesAscending);
    LicensePrivilegeLevel resultDescending = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesDescending);

    assertEquals("Should return CP_FOR_CC privilege level for ascending order",
        LicensePrivilegeLevel.CP_FOR_CC, resultAscending);
    assertEquals("Should return CP_FOR_CC privilege level for descending order",
        LicensePrivilegeLevel.CP_FOR_CC, resultDescending);
    assertEquals("Results should be identical regardless of order",
        resultAscending, resultDescending);
  }

  /**
   * Both licenses map to COMMUNITY, so the list's entries tie at one level. The expected answer is
   * that shared level, not anything lower such as NONE.
   */
  @Test
  public void testDetermineHighestPrivilegeLevel_Community() {
    V1License mockLicense1 = new V1License(LicenseType.FREE_TIER, DeploymentScope.CP);
    V1License mockLicense2 = new V1License(LicenseType.TRIAL, DeploymentScope.CP);

    List<V1License> licensesAscending = Arrays.asList(mockLicense1, mockLicense2);
    List<V1License> licensesDescending = Arrays.asList(mockLicense2, mockLicense1);

    LicensePrivilegeLevel resultAscending = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesAscending);
    LicensePrivilegeLevel resultDescending = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesDescending);

    assertEquals("Should return COMMUNITY privilege level for ascending order",
        LicensePrivilegeLevel.COMMUNITY, resultAscending);
    assertEquals("Should return COMMUNITY privilege level for descending order",
        LicensePrivilegeLevel.COMMUNITY, resultDescending);
    assertEquals("Results should be identical regardless of order",
        resultAscending, resultDescending);
  }

  /**
   * With no licenses there is nothing to rank, and the expected answer is NONE, the lowest level
   * in the chain asserted by testLicensePrivilegeLevel_EnumOrdering.
   */
  @Test
  public void testDetermineHighestPrivilegeLevel_WithEmptyList() {
    List<V1License> licenses = Collections.emptyList();

    LicensePrivilegeLevel result = LicensePrivilegeManager.determineHighestPrivilegeLevel(licenses);

    assertEquals("Should return NONE for empty list",
        LicensePrivilegeLevel.NONE, result);
  }

  /**
   * The single-license tests that follow call getLicensePrivilegeLevel directly, checking the
   * per-license mapping whose results the list tests compare.
   */
  @Test
  public void testGetLicensePrivilegeLevel_StandardDeploymentScope() {
    V1License mockLicense1 = new V1License(LicenseType.FREE_TIER, DeploymentScope.CP);

    LicensePrivilegeLevel result = LicensePrivilegeManager.getLicensePrivilegeLevel(mockLicense1);
    assertEquals("Should return COMMUNITY privilege level for standard deployment scope with community license",
        LicensePrivilegeLevel.COMMUNITY, result);
  }

  @Test
  public void testGetLicensePrivilegeLevel_EnterpriseType() {
    // ENTERPRISE with CP stays at ENTERPRISE. Among the scopes the table test covers, only
    // CP_FOR_CC and CONFLUENT_CLOUD change the level of an ENTERPRISE license.
    V1License mockLicense1 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);
    LicensePrivilegeLevel result = LicensePrivilegeManager.getLicensePrivilegeLevel(mockLicense1);
    assertEquals("Should return ENTERPRISE privilege level for enterprise license type",
        LicensePrivilegeLevel.ENTERPRISE, result);
  }

  @Test
  public void testGetLicensePrivilegeLevel_CsfleType() {
    // CSFLE with CP is expected at ENTERPRISE, the same level that ENTERPRISE with CP reaches in
    // the test above.
    V1License mockLicense1 = new V1License(LicenseType.CSFLE, DeploymentScope.CP);
    LicensePrivilegeLevel result = LicensePrivilegeManager.getLicensePrivilegeLevel(mockLicense1);
    assertEquals("Should return ENTERPRISE privilege level for CSFLE license type",
        LicensePrivilegeLevel.ENTERPRISE, result);
  }

  @Test
  public void testGetLicensePrivilegeLevel_ConfluentCloudLicenseType() {
    // A CONFLUENT_CLOUD license type reaches CONFLUENT_CLOUD even with the plain CP scope.
    V1License mockLicense1 = new V1License(LicenseType.CONFLUENT_CLOUD, DeploymentScope.CP);
    LicensePrivilegeLevel result = LicensePrivilegeManager.getLicensePrivilegeLevel(mockLicense1);
    assertEquals("Should return CONFLUENT_CLOUD privilege level for Confluent Cloud license type",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, result);
  }

  @Test
  public void testGetLicensePrivilegeLevel_ConfluentCloudDeploymentScope() {
    // A CONFLUENT_CLOUD type outranks a CP_FOR_CC scope here. ENTERPRISE, CSFLE, TRIAL, FREE_TIER
    // and UNKNOWN types with that scope all drop to CP_FOR_CC in the table test.
    V1License mockLicense1 = new V1License(LicenseType.CONFLUENT_CLOUD, DeploymentScope.CP_FOR_CC);
    LicensePrivilegeLevel result = LicensePrivilegeManager.getLicensePrivilegeLevel(mockLicense1);
    assertEquals("Should return CONFLUENT_CLOUD privilege level for Confluent Cloud deployment scope",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, result);
  }

  /**
   * Scope alone decides these three cases. Even ENTERPRISE, which gives ENTERPRISE with CP scope,
   * is lifted to CONFLUENT_CLOUD by a CONFLUENT_CLOUD scope.
   */
  @Test
  public void testGetLicensePrivilegeLevel_ConfluentCloudWithConfluentCloudDeploymentScope() {
    // Test ANY license type with CONFLUENT_CLOUD deployment scope
    V1License mockLicense1 = new V1License(LicenseType.TRIAL, DeploymentScope.CONFLUENT_CLOUD);
    V1License mockLicense2 = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CONFLUENT_CLOUD);
    V1License mockLicense3 = new V1License(LicenseType.FREE_TIER, DeploymentScope.CONFLUENT_CLOUD);

    LicensePrivilegeLevel result1 = LicensePrivilegeManager.getLicensePrivilegeLevel(mockLicense1);
    LicensePrivilegeLevel result2 = LicensePrivilegeManager.getLicensePrivilegeLevel(mockLicense2);
    LicensePrivilegeLevel result3 = LicensePrivilegeManager.getLicensePrivilegeLevel(mockLicense3);

    assertEquals("Should return CONFLUENT_CLOUD privilege level for TRIAL with CONFLUENT_CLOUD deployment scope",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, result1);
    assertEquals("Should return CONFLUENT_CLOUD privilege level for ENTERPRISE with CONFLUENT_CLOUD deployment scope",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, result2);
    assertEquals("Should return CONFLUENT_CLOUD privilege level for FREE_TIER with CONFLUENT_CLOUD deployment scope",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, result3);
  }

  /**
   * Only neighbouring pairs are asserted, which gives the chain CONFLUENT_CLOUD > ENTERPRISE >
   * CP_FOR_CC > COMMUNITY > UNKNOWN > NONE. Pairs that are not neighbours, such as ENTERPRISE
   * against NONE, are not checked directly, and the results expected by the list tests agree with
   * this chain.
   */
  @Test
  public void testLicensePrivilegeLevel_EnumOrdering() {
    // Test that enum ordering is correct for priority-based comparison
    LicensePrivilegeLevel confluentCloud = LicensePrivilegeLevel.CONFLUENT_CLOUD;
    LicensePrivilegeLevel enterprise = LicensePrivilegeLevel.ENTERPRISE;
    LicensePrivilegeLevel cpForCc = LicensePrivilegeLevel.CP_FOR_CC;
    LicensePrivilegeLevel community = LicensePrivilegeLevel.COMMUNITY;
    LicensePrivilegeLevel unknown = LicensePrivilegeLevel.UNKNOWN;
    LicensePrivilegeLevel none = LicensePrivilegeLevel.NONE;

    // Verify ordering using isHigherThan method
    assertTrue("CONFLUENT_CLOUD should be higher than ENTERPRISE", confluentCloud.isHigherThan(enterprise));
    assertTrue("ENTERPRISE should be higher than CP_FOR_CC", enterprise.isHigherThan(cpForCc));
    assertTrue("CP_FOR_CC should be higher than COMMUNITY", cpForCc.isHigherThan(community));
    assertTrue("COMMUNITY should be higher than UNKNOWN", community.isHigherThan(unknown));
    // UNKNOWN, the level the table test gives to an UNKNOWN type with CP scope, still ranks above
    // NONE, the level expected for an empty list.
    assertTrue("UNKNOWN should be higher than NONE", unknown.isHigherThan(none));
  }

  /**
   * Mocks stand in for real V1License objects here. Mockito returns the stubbed type and scope
   * from the two getters, so each license carries only what its stubs return.
   */
  @Test
  public void testPrivilegeHierarchy_Integration() {
    // Use mocks to properly test deployment scope scenarios
    // Test case 1: CONFLUENT_CLOUD license type (should get CONFLUENT_CLOUD privilege)
    V1License confluentCloudLicense = mock(V1License.class);
    // Both getters are stubbed for every mock, because Mockito answers an unstubbed getter that
    // returns an enum with null.
    when(confluentCloudLicense.getLicenseType()).thenReturn(LicenseType.CONFLUENT_CLOUD);
    when(confluentCloudLicense.getDeploymentScope()).thenReturn(DeploymentScope.CP);

    // Test case 2: CONFLUENT_CLOUD deployment scope (any license type should get CONFLUENT_CLOUD privilege)
    V1License confluentCloudScopeLicense = mock(V1License.class);
    when(confluentCloudScopeLicense.getLicenseType()).thenReturn(LicenseType.TRIAL);
    when(confluentCloudScopeLicense.getDeploymentScope()).thenReturn(DeploymentScope.CONFLUENT_CLOUD);

    // Test case 3: ENTERPRISE license type (should get ENTERPRISE privilege)
    V1License enterpriseLicense = mock(V1License.class);
    when(enterpriseLicense.getLicenseType()).thenReturn(LicenseType.ENTERPRISE);
    when(enterpriseLicense.getDeploymentScope()).thenReturn(DeploymentScope.CP);

    // Test case 4: CP_FOR_CC deployment scope (should get CP_FOR_CC privilege)
    V1License cpForCcLicense = mock(V1License.class);
    when(cpForCcLicense.getLicenseType()).thenReturn(LicenseType.TRIAL);
    when(cpForCcLicense.getDeploymentScope()).thenReturn(DeploymentScope.CP_FOR_CC);

    // Test case 5: Community license (should get COMMUNITY privilege)
    V1License communityLicense = mock(V1License.class);
    when(communityLicense.getLicenseType()).thenReturn(LicenseType.TRIAL);
    when(communityLicense.getDeploymentScope()).thenReturn(DeploymentScope.CP);

    // confluentCloudScopeLicense is left out of this four-entry list and is checked on its own
    // further down. The list still tops out at CONFLUENT_CLOUD through confluentCloudLicense.
    List<V1License> allLicenses = Arrays.asList(confluentCloudLicense, enterpriseLicense, cpForCcLicense, communityLicense);

    // Test with all licenses - should return CONFLUENT_CLOUD (highest priority)
    LicensePrivilegeLevel allResult = LicensePrivilegeManager.determineHighestPrivilegeLevel(allLicenses);
    assertEquals("All licenses should return CONFLUENT_CLOUD (highest privilege)",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, allResult);

    // Test with CONFLUENT_CLOUD license only - should return CONFLUENT_CLOUD
    List<V1License> confluentCloudOnly = Collections.singletonList(confluentCloudLicense);
    // Collections.singletonList gives a one-element list, so the expected result is exactly that
    // license's own level, which the highest-level search must return unchanged.
    LicensePrivilegeLevel confluentCloudResult = LicensePrivilegeManager.determineHighestPrivilegeLevel(confluentCloudOnly);
    assertEquals("CONFLUENT_CLOUD license should return CONFLUENT_CLOUD privilege",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, confluentCloudResult);

    // Test with CONFLUENT_CLOUD deployment scope only - should return CONFLUENT_CLOUD
    List<V1License> confluentCloudScopeOnly = Collections.singletonList(confluentCloudScopeLicense);
    // A TRIAL license lifted by its CONFLUENT_CLOUD scope alone, with nothing else in the list to
    // raise the result.
    LicensePrivilegeLevel confluentCloudScopeResult = LicensePrivilegeManager.determineHighestPrivilegeLevel(confluentCloudScopeOnly);
    assertEquals("CONFLUENT_CLOUD deployment scope should return CONFLUENT_CLOUD privilege",
        LicensePrivilegeLevel.CONFLUENT_CLOUD, confluentCloudScopeResult);

    // Test with ENTERPRISE license only - should return ENTERPRISE
    List<V1License> enterpriseOnly = Collections.singletonList(enterpriseLicense);
    LicensePrivilegeLevel enterpriseResult = LicensePrivilegeManager.determineHighestPrivilegeLevel(enterpriseOnly);
    assertEquals("ENTERPRISE license should return ENTERPRISE privilege",
        LicensePrivilegeLevel.ENTERPRISE, enterpriseResult);

    // Test with CP_FOR_CC license only - should return CP_FOR_CC
    List<V1License> cpForCcOnly = Collections.singletonList(cpForCcLicense);
    // TRIAL with CP_FOR_CC scope reaches CP_FOR_CC, one level above the COMMUNITY level that TRIAL
    // with CP gets in the next case.
    LicensePrivilegeLevel cpForCcResult = LicensePrivilegeManager.determineHighestPrivilegeLevel(cpForCcOnly);
    assertEquals("CP_FOR_CC license should return CP_FOR_CC privilege",
        LicensePrivilegeLevel.CP_FOR_CC, cpForCcResult);

    // Test with community license only - should return COMMUNITY
    List<V1License> communityOnly = Collections.singletonList(communityLicense);
    LicensePrivilegeLevel communityResult = LicensePrivilegeManager.determineHighestPrivilegeLevel(communityOnly);
    assertEquals("Community license should return COMMUNITY privilege",
        LicensePrivilegeLevel.COMMUNITY, communityResult);
  }

  /**
   * The rows fix these rules. A CONFLUENT_CLOUD type or scope gives CONFLUENT_CLOUD in every row
   * that has one. Otherwise a CP_FOR_CC scope gives CP_FOR_CC for each listed type, even
   * ENTERPRISE and CSFLE. Otherwise ENTERPRISE and CSFLE give ENTERPRISE with CP or UNKNOWN scope,
   * TRIAL and FREE_TIER with CP give COMMUNITY, and UNKNOWN type with CP gives UNKNOWN. For
   * example, CSFLE with CP_FOR_CC yields CP_FOR_CC, not ENTERPRISE.
   */
  @Test
  public void testGetLicensePrivilegeLevel_AllCombinations() {
    // Expected results based on the actual implementation logic
    Object[][] testCases = {
        // CONFLUENT_CLOUD license type (any deployment scope)
        {LicenseType.CONFLUENT_CLOUD, DeploymentScope.CP, LicensePrivilegeLevel.CONFLUENT_CLOUD, "CONFLUENT_CLOUD + CP"},
        {LicenseType.CONFLUENT_CLOUD, DeploymentScope.CP_FOR_CC, LicensePrivilegeLevel.CONFLUENT_CLOUD, "CONFLUENT_CLOUD + CP_FOR_CC"},
        {LicenseType.CONFLUENT_CLOUD, DeploymentScope.CONFLUENT_CLOUD, LicensePrivilegeLevel.CONFLUENT_CLOUD, "CONFLUENT_CLOUD + CONFLUENT_CLOUD"},
        
        // CONFLUENT_CLOUD deployment scope (any license type)
        {LicenseType.TRIAL, DeploymentScope.CONFLUENT_CLOUD, LicensePrivilegeLevel.CONFLUENT_CLOUD, "TRIAL + CONFLUENT_CLOUD"},
        {LicenseType.ENTERPRISE, DeploymentScope.CONFLUENT_CLOUD, LicensePrivilegeLevel.CONFLUENT_CLOUD, "ENTERPRISE + CONFLUENT_CLOUD"},
        {LicenseType.FREE_TIER, DeploymentScope.CONFLUENT_CLOUD, LicensePrivilegeLevel.CONFLUENT_CLOUD, "FREE_TIER + CONFLUENT_CLOUD"},
        {LicenseType.CSFLE, DeploymentScope.CONFLUENT_CLOUD, LicensePrivilegeLevel.CONFLUENT_CLOUD, "CSFLE + CONFLUENT_CLOUD"},
        
        // ENTERPRISE license type
        {LicenseType.ENTERPRISE, DeploymentScope.CP, LicensePrivilegeLevel.ENTERPRISE, "ENTERPRISE + CP"},
        {LicenseType.ENTERPRISE, DeploymentScope.CP_FOR_CC, LicensePrivilegeLevel.CP_FOR_CC, "ENTERPRISE + CP_FOR_CC"},
        
        // CSFLE license type
        {LicenseType.CSFLE, DeploymentScope.CP, LicensePrivilegeLevel.ENTERPRISE, "CSFLE + CP"},
        {LicenseType.CSFLE, DeploymentScope.CP_FOR_CC, LicensePrivilegeLevel.CP_FOR_CC, "CSFLE + CP_FOR_CC"},
        
        // TRIAL/FREE_TIER license types
        {LicenseType.TRIAL, DeploymentScope.CP, LicensePrivilegeLevel.COMMUNITY, "TRIAL + CP"},
        {LicenseType.TRIAL, DeploymentScope.CP_FOR_CC, LicensePrivilegeLevel.CP_FOR_CC, "TRIAL + CP_FOR_CC"},
        {LicenseType.FREE_TIER, DeploymentScope.CP, LicensePrivilegeLevel.COMMUNITY, "FREE_TIER + CP"},
        {LicenseType.FREE_TIER, DeploymentScope.CP_FOR_CC, LicensePrivilegeLevel.CP_FOR_CC, "FREE_TIER + CP_FOR_CC"},
        
        // UNKNOWN license type
        {LicenseType.UNKNOWN, DeploymentScope.CP, LicensePrivilegeLevel.UNKNOWN, "UNKNOWN + CP"},
        {LicenseType.UNKNOWN, DeploymentScope.CP_FOR_CC, LicensePrivilegeLevel.CP_FOR_CC, "UNKNOWN + CP_FOR_CC"},
        
        // Special cases with UNKNOWN deployment scope
        {LicenseType.ENTERPRISE, DeploymentScope.UNKNOWN, LicensePrivilegeLevel.ENTERPRISE, "ENTERPRISE + UNKNOWN"},
        {LicenseType.CSFLE, DeploymentScope.UNKNOWN, LicensePrivilegeLevel.ENTERPRISE, "CSFLE + UNKNOWN"}
    };

    // Each row is read by position: index 0 is the license type, 1 the deployment scope, 2 the
    // expected level and 3 the label. A row with its values in another order fails with a
    // ClassCastException, not with an assertion message.
    for (Object[] testCase : testCases) {
      LicenseType licenseType = (LicenseType) testCase[0];
      DeploymentScope deploymentScope = (DeploymentScope) testCase[1];
      LicensePrivilegeLevel expectedPrivilege = (LicensePrivilegeLevel) testCase[2];
      String description = (String) testCase[3];

      // A fresh mock for each row keeps one row's stubbing from carrying into the next.
      V1License mockLicense = mock(V1License.class);
      when(mockLicense.getLicenseType()).thenReturn(licenseType);
      when(mockLicense.getDeploymentScope()).thenReturn(deploymentScope);

      LicensePrivilegeLevel actualPrivilege = LicensePrivilegeManager.getLicensePrivilegeLevel(mockLicense);
      // The label and the expected level go into the failure message, so a failing row names its
      // combination. The loop stops at the first failing row, and later rows go unchecked in that
      // run.
      assertEquals(description + " should return " + expectedPrivilege + " privilege", expectedPrivilege, actualPrivilege);
    }
  }

  /**
   * Six licenses cover CONFLUENT_CLOUD, ENTERPRISE, CP_FOR_CC and COMMUNITY, with two routes to
   * CONFLUENT_CLOUD: the license type and the deployment scope. Each of the four lists holds
   * exactly one CONFLUENT_CLOUD-level license, placed first or last among the same four others.
   */
  @Test
  public void testDetermineHighestPrivilegeLevel_ConfluentCloudMixedWithAllOthers() {
    // Comprehensive test: CONFLUENT_CLOUD mixed with all other license types
    // This ensures CONFLUENT_CLOUD always wins regardless of order
    
    // Create licenses with various types and scopes
    V1License confluentCloudLicense = new V1License(LicenseType.CONFLUENT_CLOUD, DeploymentScope.CP);  // CONFLUENT_CLOUD license type
    // An ENTERPRISE type alone would give ENTERPRISE, and its CONFLUENT_CLOUD scope lifts it to
    // CONFLUENT_CLOUD, as in the table test.
    V1License confluentCloudScopeLicense = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CONFLUENT_CLOUD);  // CONFLUENT_CLOUD deployment scope
    V1License enterpriseLicense = new V1License(LicenseType.ENTERPRISE, DeploymentScope.CP);  // ENTERPRISE
    // CSFLE with CP also maps to ENTERPRISE, so every list holds two licenses tied at ENTERPRISE
    // below the single CONFLUENT_CLOUD one.
    V1License csfleLicense = new V1License(LicenseType.CSFLE, DeploymentScope.CP);  // CSFLE
    V1License cpForCcLicense = new V1License(LicenseType.TRIAL, DeploymentScope.CP_FOR_CC);  // CP_FOR_CC
    V1License communityLicense = new V1License(LicenseType.FREE_TIER, DeploymentScope.CP);  // COMMUNITY
    
    // Test 1: CONFLUENT_CLOUD license type first (should win)
    List<V1License> licensesConfluentCloudFirst = Arrays.asList(confluentCloudLicense, enterpriseLicense, csfleLicense, cpForCcLicense, communityLicense);
    
    // Test 2: CONFLUENT_CLOUD license type last (should still win)
    List<V1License> licensesConfluentCloudLast = Arrays.asList(enterpriseLicense, csfleLicense, cpForCcLicense, communityLicense, confluentCloudLicense);
    
    // Test 3: CONFLUENT_CLOUD deployment scope first (should win)
    List<V1License> licensesConfluentCloudScopeFirst = Arrays.asList(confluentCloudScopeLicense, enterpriseLicense, csfleLicense, cpForCcLicense, communityLicense);
    
    // Test 4: CONFLUENT_CLOUD deployment scope last (should still win)
    List<V1License> licensesConfluentCloudScopeLast = Arrays.asList(enterpriseLicense, csfleLicense, cpForCcLicense, communityLicense, confluentCloudScopeLicense);
    
    // All tests should return CONFLUENT_CLOUD
    LicensePrivilegeLevel resultConfluentCloudFirst = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesConfluentCloudFirst);
    LicensePrivilegeLevel resultConfluentCloudLast = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesConfluentCloudLast);
    // The scope-based lists swap confluentCloudLicense for confluentCloudScopeLicense and keep the
    // other four licenses in the same order.
    LicensePrivilegeLevel resultConfluentCloudScopeFirst = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesConfluentCloudScopeFirst);
    LicensePrivilegeLevel resultConfluentCloudScopeLast = LicensePrivilegeManager.determineHighestPrivilegeLevel(licensesConfluentCloudScopeLast);
    
    assertEquals("Should return CONFLUENT_CLOUD when CONFLUENT_CLOUD license type is first", 
        LicensePrivilegeLevel.CONFLUENT_CLOUD, resultConfluentCloudFirst);
    assertEquals("Should return CONFLUENT_CLOUD when CONFLUENT_CLOUD license type is last", 
        LicensePrivilegeLevel.CONFLUENT_CLOUD, resultConfluentCloudLast);
    assertEquals("Should return CONFLUENT_CLOUD when CONFLUENT_CLOUD deployment scope is first", 
        LicensePrivilegeLevel.CONFLUENT_CLOUD, resultConfluentCloudScopeFirst);
    assertEquals("Should return CONFLUENT_CLOUD when CONFLUENT_CLOUD deployment scope is last", 
        LicensePrivilegeLevel.CONFLUENT_CLOUD, resultConfluentCloudScopeLast);
    
    // All results should be identical
    assertEquals("All results should be identical regardless of order", 
        resultConfluentCloudFirst, resultConfluentCloudLast);
    // Each comparison is made against the first result, so together with the ones around it, all
    // four results must be equal.
    assertEquals("All results should be identical regardless of order", 
        resultConfluentCloudFirst, resultConfluentCloudScopeFirst);
    assertEquals("All results should be identical regardless of order", 
        resultConfluentCloudFirst, resultConfluentCloudScopeLast);
  }

}
