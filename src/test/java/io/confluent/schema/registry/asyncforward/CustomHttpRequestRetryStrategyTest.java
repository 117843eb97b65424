/*
 * Tests the two decisions of CustomHttpRequestRetryStrategy: whether a failed request or a
 * response is retried, and how long to wait first. The strategy is built with at most 3 retries, a
 * 100 ms base delay and a 2000 ms cap. The exception and response paths are each checked below and
 * above that limit. Interval tests check that a parseable Retry-After header, as delta seconds or
 * as an ISO instant, sets the wait exactly. Otherwise the wait must stay between 0 and min(2000,
 * 100 × 2^(retry−1)) ms. A Clock can be injected so the instant form gives a fixed result.
 */
package io.confluent.schema.registry.asyncforward;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.TimeValue;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

class CustomHttpRequestRetryStrategyTest {
    /**
     * Execution counts 1 to 3 are allowed; 4 is used as the first count past the limit.
     */
    private static final int MAX_RETRIES = 3;
    private static final long RETRY_DELAY_MILLIS = 100;
    /**
     * Cap on the backoff bound; it is never reached for counts 1 to 3, whose bounds are 100, 200
     * and 400 ms.
     */
    private static final long MAX_RETRY_DELAY_MILLIS = 2000;
    private CustomHttpRequestRetryStrategy retryStrategy;
    private HttpRequest mockHttpRequest;
    private HttpResponse mockHttpResponse;
    private HttpContext mockHttpContext;
    @BeforeEach
    void setup() {
        // Three-argument constructor, so no clock is supplied for these tests.
        retryStrategy = new CustomHttpRequestRetryStrategy(MAX_RETRIES, RETRY_DELAY_MILLIS, MAX_RETRY_DELAY_MILLIS);
        mockHttpRequest = Mockito.mock(HttpRequest.class);
        mockHttpResponse = Mockito.mock(HttpResponse.class);
        mockHttpContext = Mockito.mock(HttpContext.class);
    }

    @Test
    void testRetryRequestOnIOExceptionWithinRetryLimit() {
        IOException ioException = new IOException();
        // Count 2 is within MAX_RETRIES of 3, so an IOException is retried.
        boolean shouldRetry = retryStrategy.retryRequest(mockHttpRequest, ioException, 2, mockHttpContext);
        Assertions.assertTrue(shouldRetry, "Should retry on IOException within retry limit");
    }

    @Test
    void testRetryRequestOnIOExceptionExceedsRetryLimit() {
        IOException ioException = new IOException();
        // Count 4 is one past MAX_RETRIES, so even an IOException is refused.
        boolean shouldRetry = retryStrategy.retryRequest(mockHttpRequest, ioException, 4, mockHttpContext);
        Assertions.assertFalse(shouldRetry, "Should not retry on IOException when retry limit exceeded");
    }

    @Test
    void testRetryRequestOnServerErrorWithinRetryLimit() {
        // RETRYABLE_STATUS_CODES is read straight from the strategy, so the test follows whatever
        // codes it lists; restubbing getCode each pass replaces the previous answer.
        for (int statusCode : CustomHttpRequestRetryStrategy.RETRYABLE_STATUS_CODES) {
            Mockito.when(mockHttpResponse.getCode()).thenReturn(statusCode);
            boolean shouldRetry = retryStrategy.retryRequest(mockHttpResponse, 2, mockHttpContext);
            Assertions.assertTrue(shouldRetry, "Should retry on server error within retry limit");
        }
    }

    @Test
    void testRetryRequestOnServerErrorExceedsRetryLimit() {
        for (int statusCode : CustomHttpRequestRetryStrategy.RETRYABLE_STATUS_CODES) {
            Mockito.when(mockHttpResponse.getCode()).thenReturn(statusCode);
            // Every listed code must be refused at count 4, even though the message names only
            // 503.
            boolean shouldRetry = retryStrategy.retryRequest(mockHttpResponse, 4, mockHttpContext);
            Assertions.assertFalse(shouldRetry, "Should not retry on 503 server error when retry limit exceeded");
        }
    }

    @Test
    void testRetryRequestOnNonServerError() {
        // 404 is expected to be absent from RETRYABLE_STATUS_CODES, so it is refused even at count
        // 2.
        Mockito.when(mockHttpResponse.getCode()).thenReturn(HttpStatus.SC_NOT_FOUND);
        boolean shouldRetry = retryStrategy.retryRequest(mockHttpResponse, 2, mockHttpContext);
        Assertions.assertFalse(shouldRetry, "Should not retry on non-server error (e.g., 404)");
    }

    @Test
    void testGetRetryInterval() {
        HttpContext mockContext = Mockito.mock(HttpContext.class);
        HttpResponse mockResponse = Mockito.mock(HttpResponse.class);

        for (int i = 1; i <= MAX_RETRIES; i++) {
            // Uses the exception overload with null request and exception, so the interval must be
            // computable from the count alone.
            long backoffInterval = retryStrategy.getRetryInterval(null, null, i, mockContext).toMilliseconds();
            // The bound doubles per retry, 100, 200 and 400 ms for counts 1 to 3, capped at 2000;
            // any value from 0 upward passes, which allows a randomized wait.
            long expectedMaxInterval = Math.min(MAX_RETRY_DELAY_MILLIS, RETRY_DELAY_MILLIS * (1L << (i - 1)));
            Assertions.assertTrue(backoffInterval >= 0 && backoffInterval <= expectedMaxInterval,
                "Retry interval should be between 0 and " + expectedMaxInterval +
                " but was " + backoffInterval);
        }
    }

    @Test
    void testRetryAfterHeaderWithSeconds() throws Exception {
        Mockito.when(mockHttpResponse.getCode()).thenReturn(HttpStatus.SC_TOO_MANY_REQUESTS);
        // Presence and value are stubbed separately, since an unstubbed mock answers false and
        // null.
        Mockito.when(mockHttpResponse.containsHeader("Retry-After")).thenReturn(true);
        Mockito.when(mockHttpResponse.getHeader("Retry-After"))
            .thenReturn(new BasicHeader("Retry-After", "5"));

        // A delta-seconds value of 5 should override backoff for retry 2 and give exactly 5
        // seconds.
        int retry = 2;

        // When
        TimeValue retryInterval = retryStrategy.getRetryInterval(mockHttpResponse, retry, mockHttpContext);

        // Then
        Assertions.assertEquals(TimeValue.ofSeconds(5), retryInterval);
    }

    @Test
    void testRetryAfterHeaderWithInvalidValue() throws Exception {
        Mockito.when(mockHttpResponse.getCode()).thenReturn(HttpStatus.SC_SERVICE_UNAVAILABLE);
        Mockito.when(mockHttpResponse.containsHeader("Retry-After")).thenReturn(true);
        Mockito.when(mockHttpResponse.getHeader("Retry-After"))
            .thenReturn(new BasicHeader("Retry-After", "invalid-value"));

        int retry = 2;

        // An unparsable header must not throw; the wait falls back to the backoff range, at most
        // 200 ms for retry 2.
        long retryInterval = retryStrategy.getRetryInterval(mockHttpResponse, retry, mockHttpContext)
                .toMilliseconds();

        long expectedMaxInterval = Math.min(MAX_RETRY_DELAY_MILLIS, RETRY_DELAY_MILLIS * (1L << (retry - 1)));
        Assertions.assertTrue(retryInterval >= 0 && retryInterval <= expectedMaxInterval,
                "Retry interval should be between 0 and " + expectedMaxInterval +
                        " but was " + retryInterval);
    }

    @Test
    void testRetryAfterHeaderWithDateTime() throws Exception {
        Clock fixedClock = Clock.fixed(
                Instant.parse("2024-12-10T10:15:30.00Z"),
                ZoneId.of("UTC")
        );
        // This local instance shadows the field so the wait is measured against the fixed clock
        // rather than real time.
        CustomHttpRequestRetryStrategy retryStrategy =
                new CustomHttpRequestRetryStrategy(MAX_RETRIES, RETRY_DELAY_MILLIS, MAX_RETRY_DELAY_MILLIS, fixedClock);

        Mockito.when(mockHttpResponse.getCode()).thenReturn(HttpStatus.SC_SERVICE_UNAVAILABLE);
        Mockito.when(mockHttpResponse.containsHeader("Retry-After")).thenReturn(true);

        // Set a future date in the Retry-After header
        String retryAfterTime = "2024-12-10T10:15:40.00Z";
        // The header instant is ten seconds after the fixed clock's instant, so the expected wait
        // is 10,000 ms.
        Mockito.when(mockHttpResponse.getHeader("Retry-After"))
                .thenReturn(new BasicHeader("Retry-After", retryAfterTime));

        int retry = 2;

        // When
        TimeValue retryInterval = retryStrategy.getRetryInterval(mockHttpResponse, retry, mockHttpContext);

        // Then - Should wait 10 seconds
        Assertions.assertEquals(10_000, retryInterval.toMilliseconds());
    }

    @Test
    void testRetryAfterHeaderNotPresent() throws Exception {
        Mockito.when(mockHttpResponse.getCode()).thenReturn(HttpStatus.SC_SERVICE_UNAVAILABLE);
        // getHeader returns null and containsHeader is left unstubbed, so Mockito answers false;
        // the 200 ms bound for retry 2 still applies.
        Mockito.when(mockHttpResponse.getHeader("Retry-After")).thenReturn(null);

        int retry = 2;

        long retryInterval = retryStrategy.getRetryInterval(mockHttpResponse, retry, mockHttpContext)
                .toMilliseconds();

        long expectedMaxInterval = Math.min(MAX_RETRY_DELAY_MILLIS, RETRY_DELAY_MILLIS * (1L << (retry - 1)));
        Assertions.assertTrue(retryInterval >= 0 && retryInterval <= expectedMaxInterval,
                "Retry interval should be between 0 and " + expectedMaxInterval +
                        " but was " + retryInterval);
    }

    @Test
    void testRetryAfterNonRetryableStatus() throws Exception {
        // A 200 OK with no Retry-After stubbed still gets a backoff wait, capped at 200 ms for
        // retry 2.
        Mockito.when(mockHttpResponse.getCode()).thenReturn(HttpStatus.SC_OK);

        int retry = 2;

        long retryInterval = retryStrategy.getRetryInterval(mockHttpResponse, retry, mockHttpContext)
                .toMilliseconds();

        long expectedMaxInterval = Math.min(MAX_RETRY_DELAY_MILLIS, RETRY_DELAY_MILLIS * (1L << (retry - 1)));
        Assertions.assertTrue(retryInterval >= 0 && retryInterval <= expectedMaxInterval,
                "Retry interval should be between 0 and " + expectedMaxInterval +
                        " but was " + retryInterval);
    }
}
