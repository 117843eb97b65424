/*
 * Exercises the ImporterGauge contract: set, increment and decrement return the resulting value,
 * getValue reads it, and reset clears it. The first five tests use a Mockito mock, so they check
 * only that a stubbed result is returned and the call is recorded; no gauge arithmetic runs. The
 * last three define anonymous in-memory implementations backed by one long and trace concrete
 * sequences through them: arithmetic, moving across zero, and the long extremes.
 */
package io.confluent.schema.importer.metrics;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class ImporterGaugeTest {

  private ImporterGauge gauge;

  @Before
  public void setUp() {
    // A fresh mock per test holds no state; unstubbed long methods return 0, so each test stubs
    // the value it expects.
    gauge = Mockito.mock(ImporterGauge.class);
  }

  @Test
  public void testSet() {
    // Given
    Mockito.when(gauge.set(10L)).thenReturn(10L);

    // When
    long result = gauge.set(10L);

    // Then
    Mockito.verify(gauge).set(10L);
    // The 10 comes from the stub, not from any stored value.
    Assert.assertEquals(10L, result);
  }

  @Test
  public void testIncrement() {
    // Given
    Mockito.when(gauge.increment(5L)).thenReturn(15L);

    // When
    long result = gauge.increment(5L);

    // Then
    Mockito.verify(gauge).increment(5L);
    // The mock never saw a prior set, so 15 is simply the stubbed answer, not 10 plus 5.
    Assert.assertEquals(15L, result);
  }

  @Test
  public void testDecrement() {
    // Given
    Mockito.when(gauge.decrement(3L)).thenReturn(7L);

    // When
    long result = gauge.decrement(3L);

    // Then
    Mockito.verify(gauge).decrement(3L);
    Assert.assertEquals(7L, result);
  }

  @Test
  public void testGetValue() {
    // Given
    Mockito.when(gauge.getValue()).thenReturn(42L);

    // When
    long result = gauge.getValue();

    // Then
    Mockito.verify(gauge).getValue();
    Assert.assertEquals(42L, result);
  }

  /**
   * reset returns nothing, so the only check possible is that the call was recorded.
   */
  @Test
  public void testReset() {
    // When
    gauge.reset();

    // Then
    Mockito.verify(gauge).reset();
  }

  @Test
  public void testSequentialOperations() {
    // Create a real implementation for this test
    ImporterGauge realGauge = new ImporterGauge() {
      // Starts at 0, so getValue reads 0 before any set.
      private long value = 0L;

      @Override
      public long set(long value) {
        this.value = value;
        return this.value;
      }

      @Override
      public long increment(long delta) {
        // Updates first and then returns, so the caller gets the value after the change.
        this.value += delta;
        return this.value;
      }

      @Override
      public long decrement(long delta) {
        this.value -= delta;
        return this.value;
      }

      @Override
      public long getValue() {
        return this.value;
      }

      @Override
      public void reset() {
        this.value = 0L;
      }
    };

    // Initial state
    Assert.assertEquals(0L, realGauge.getValue());

    // Set to 100
    realGauge.set(100L);
    Assert.assertEquals(100L, realGauge.getValue());

    // Increment by 50
    realGauge.increment(50L);
    // Traced: 100 + 50 = 150.
    Assert.assertEquals(150L, realGauge.getValue());

    // Decrement by 25
    realGauge.decrement(25L);
    // Traced: 150 - 25 = 125.
    Assert.assertEquals(125L, realGauge.getValue());

    // Reset
    realGauge.reset();
    // reset puts the value back to its starting 0.
    Assert.assertEquals(0L, realGauge.getValue());
  }

  @Test
  public void testNegativeValues() {
    // Create a real implementation for this test
    ImporterGauge realGauge = new ImporterGauge() {
      private long value = 0L;

      @Override
      public long set(long value) {
        this.value = value;
        return this.value;
      }

      @Override
      public long increment(long delta) {
        this.value += delta;
        return this.value;
      }

      @Override
      public long decrement(long delta) {
        // There is no floor at zero: set(10) followed by decrement(20) gives 10 - 20 = -10.
        this.value -= delta;
        return this.value;
      }

      @Override
      public long getValue() {
        return this.value;
      }

      @Override
      public void reset() {
        this.value = 0L;
      }
    };

    // Set to positive value
    realGauge.set(10L);

    // Decrement to negative
    realGauge.decrement(20L);
    Assert.assertEquals(-10L, realGauge.getValue());

    // Set to negative directly
    realGauge.set(-5L);
    Assert.assertEquals(-5L, realGauge.getValue());

    // Increment back to positive
    realGauge.increment(10L);
    // Traced: -5 + 10 = 5, crossing back over zero.
    Assert.assertEquals(5L, realGauge.getValue());
  }

  @Test
  public void testBoundaryValues() {
    // Create a real implementation for this test
    ImporterGauge realGauge = new ImporterGauge() {
      // Only set is called in this test, so increment and decrement never run near the long
      // limits.
      private long value = 0L;

      @Override
      public long set(long value) {
        this.value = value;
        return this.value;
      }

      @Override
      public long increment(long delta) {
        this.value += delta;
        return this.value;
      }

      @Override
      public long decrement(long delta) {
        this.value -= delta;
        return this.value;
      }

      @Override
      public long getValue() {
        return this.value;
      }

      @Override
      public void reset() {
        this.value = 0L;
      }
    };

    // Set to Long.MAX_VALUE
    realGauge.set(Long.MAX_VALUE);
    Assert.assertEquals(Long.MAX_VALUE, realGauge.getValue());

    // Set to Long.MIN_VALUE
    realGauge.set(Long.MIN_VALUE);
    // set stores any long unchanged, including Long.MIN_VALUE.
    Assert.assertEquals(Long.MIN_VALUE, realGauge.getValue());

    // Set to 0
    realGauge.set(0L);
    Assert.assertEquals(0L, realGauge.getValue());
  }
}
