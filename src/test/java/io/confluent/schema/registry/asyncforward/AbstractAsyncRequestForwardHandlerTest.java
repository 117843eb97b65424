/*
 * Tests AbstractAsyncRequestForwardHandler by driving its handle method with mocked Jetty request,
 * response and callback objects and a mocked async HTTP client. A nested subclass lets each test
 * decide whether to forward, which base URL to use, and counts the forward and error metrics it is
 * asked to record. Most tests capture the FutureCallback handed to the client's execute call and
 * then complete, fail or cancel it by hand, so the asynchronous outcome runs on the test thread.
 * The checks cover the status set on the response, added headers and the counters.
 */
package io.confluent.schema.registry.asyncforward;

import io.confluent.kafka.schemaregistry.client.security.SslFactory;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;
import io.confluent.rest.RestConfigException;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.Message;
import org.apache.hc.core5.http.nio.AsyncRequestProducer;
import org.apache.hc.core5.http.nio.AsyncResponseConsumer;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Every test builds a fresh handler and fresh mocks in setup, so Mockito verify counts and the
 * handler's counters start at zero for each test.
 */
public class AbstractAsyncRequestForwardHandlerTest {
    private TestAsyncHandler handler;
    private Request mockRequest;
    private Response mockResponse;
    private Callback mockCallback;
    private CloseableHttpAsyncClient mockHttpClient;
    /**
     * Returned from mockResponse.getHeaders(), so any header the handler adds to the outgoing
     * response can be verified on this mock.
     */
    private HttpFields.Mutable mockHeaders;
    private OutputStream mockOutputStream;

    private AsyncRequestProducer mockRequestProducer;
    private AsyncResponseConsumer<Message<HttpResponse, Void>> mockResponseConsumer;

    /**
     * Runs before each test; the mocked client is passed into the handler's constructor, so
     * execute is recorded or answered by the test instead of reaching the network.
     */
    @BeforeEach
    public void setup() throws Exception {
        SchemaRegistryConfig config = mock(SchemaRegistryConfig.class);
        SslFactory sslFactory = mock(SslFactory.class);
        HostnameVerifier hostnameVerifier = mock(HostnameVerifier.class);
        mockHttpClient = mock(CloseableHttpAsyncClient.class);

        handler = new TestAsyncHandler(config, sslFactory, hostnameVerifier,mockHttpClient);

        mockRequest = mock(Request.class);
        mockResponse = mock(Response.class);
        mockCallback = mock(Callback.class);
        mockOutputStream = mock(OutputStream.class);

        mockRequestProducer = mock(AsyncRequestProducer.class);
        mockResponseConsumer = mock(AsyncResponseConsumer.class);

        mockHeaders = mock(HttpFields.Mutable.class);
        // Without this stub getHeaders() would return null, and the handler's header writes would
        // fail.
        when(mockResponse.getHeaders()).thenReturn(mockHeaders);
    }

    @Test
    public void testHandleShouldNotForward() throws Exception {
        // The base URL is left null here, so the test also shows that handle does not need a URL
        // once forwarding is declined.
        handler.setShouldForward(false);
        when(mockRequest.getMethod()).thenReturn("GET");
        when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
        when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

        handler.handle(mockRequest, mockResponse, mockCallback);

        // never() asserts zero execute calls, whatever arguments the handler would have used.
        verify(mockHttpClient, never()).execute(
                any(AsyncRequestProducer.class),
                any(AsyncResponseConsumer.class),
                any(HttpClientContext.class),
                any(FutureCallback.class)
        );
    }

    @Test
    public void testHandleShouldForward() throws Exception {
        handler.setShouldForward(true);
        when(mockRequest.getMethod()).thenReturn("GET");
        when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
        when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

        // Set after the request stubs but before handle, which is all that matters, because
        // getTargetBaseUrl reads the field at call time.
        handler.setTargetBaseUrl("http://example.com");

        handler.handle(mockRequest, mockResponse, mockCallback);

        // The test expects handle to add this schema registry media type to the response headers
        // before the async call completes.
        verify(mockHeaders).add("Content-Type", "application/vnd.schemaregistry.v1+json");

        // forClass takes the raw FutureCallback class, so the captor's generic type is an
        // unchecked conversion.
        ArgumentCaptor<FutureCallback<Message<HttpResponse, Void>>> callbackCaptor =
                ArgumentCaptor.forClass(FutureCallback.class);

        // Capturing the fourth argument gives the test the handler's own completion callback,
        // which it can then invoke directly.
        verify(mockHttpClient).execute(
                any(),
                any(),
                any(),
                callbackCaptor.capture()
        );

        FutureCallback<Message<HttpResponse, Void>> callback = callbackCaptor.getValue();
        // Raw Message mock; only getHead() is stubbed, and it returns a response whose code is
        // 200.
        Message mockMessage = mock(Message.class);
        HttpResponse mockHttpResponse = mock(HttpResponse.class);

        when(mockMessage.getHead()).thenReturn(mockHttpResponse);

        when(mockHttpResponse.getCode()).thenReturn(HttpStatus.OK_200);
        callback.completed(mockMessage);

        // Exactly one forward is recorded; zero or a repeat would both fail because the check uses
        // equality with 1.
        assertTrue(handler.isForwardCountRecordedOnce());

        // verify defaults to times(1), so this also shows that completing the callback did not
        // trigger a second execute.
        verify(mockHttpClient).execute(
                any(AsyncRequestProducer.class),
                any(AsyncResponseConsumer.class),
                any(HttpClientContext.class),
                any(FutureCallback.class)
        );
    }

    @Test
    public void testHandleWithForwardError() throws Exception {
        handler.setShouldForward(true);
        // The space after the scheme makes the URL invalid; the test expects handle to throw
        // IllegalArgumentException out of handle, not report it through the callback.
        handler.setTargetBaseUrl("http:// invalid url");
        when(mockRequest.getMethod()).thenReturn("GET");
        when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
        when(mockRequest.getHeaders()).thenReturn(HttpFields.build());
        // If handle returns normally, fail() stops the test; the empty catch accepts the expected
        // exception and moves on to the counter check.
        try {
            handler.handle(mockRequest, mockResponse, mockCallback);
            fail("Code should not reach here after handler.handle()");
        } catch (IllegalArgumentException e) {

        }

        // The error counter must reach exactly 1 even though the exception propagates, so the
        // handler records the error before or while rethrowing.
        assertTrue(handler.isForwardErrorCountRecordedOnce());
    }

    @Test
    public void testAsyncErrorHandling() throws Exception {
        handler.setShouldForward(true);
        handler.setTargetBaseUrl("http://example.com");
        when(mockRequest.getMethod()).thenReturn("GET");
        when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
        when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

        handler.handle(mockRequest, mockResponse, mockCallback);

        ArgumentCaptor<FutureCallback<Message<HttpResponse, Void>>> callbackCaptor =
                ArgumentCaptor.forClass(FutureCallback.class);
        verify(mockHttpClient).execute(
                any(),
                any(),
                any(),
                callbackCaptor.capture()
        );

        FutureCallback<Message<HttpResponse, Void>> callback = callbackCaptor.getValue();
        // Simulates a transport failure after execute returned; the handler is expected to map it
        // to status 500 and one recorded error.
        callback.failed(new Exception("Test Forward Failure"));

        verify(mockResponse).setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
        assertTrue(handler.isForwardErrorCountRecordedOnce());

    }

    @Test
    public void testAsyncCancelledHandling() throws Exception {
        handler.setShouldForward(true);
        handler.setTargetBaseUrl("http://example.com");
        when(mockRequest.getMethod()).thenReturn("GET");
        when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
        when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

        handler.handle(mockRequest, mockResponse, mockCallback);

        ArgumentCaptor<FutureCallback<Message<HttpResponse, Void>>> callbackCaptor =
                ArgumentCaptor.forClass(FutureCallback.class);
        verify(mockHttpClient).execute(
                any(),
                any(),
                any(),
                callbackCaptor.capture()
        );

        FutureCallback<Message<HttpResponse, Void>> callback = callbackCaptor.getValue();
        // Cancellation takes the same path as failure in the expectations: status 500 and a single
        // error count.
        callback.cancelled();

        assertTrue(handler.isForwardErrorCountRecordedOnce(), "Forward count should be recorded");
        verify(mockResponse).setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
        assertTrue(handler.isForwardErrorCountRecordedOnce());

    }

    @Test
    public void testHandleWithEmptyTargetUrl() throws Exception {
        // Static mocking replaces Response.writeError so the call is recorded instead of writing
        // to the mocked response; try-with-resources releases the static mock when the test ends.
        try (MockedStatic<Response> mockStaticResponse = mockStatic(Response.class)) {
            handler.setShouldForward(true);
            // An empty string, unlike the invalid URL above, is expected to produce an error
            // response without an exception escaping handle.
            handler.setTargetBaseUrl("");
            when(mockRequest.getMethod()).thenReturn("GET");
            when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
            when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

            handler.handle(mockRequest, mockResponse, mockCallback);
            assertTrue(handler.isForwardErrorCountRecordedOnce());

            // Capture the msg argument and check it calls writeError containing the expected message
            ArgumentCaptor<String> msgArg = ArgumentCaptor.forClass(String.class);
            // Verifies writeError was called once and captures its last argument; the status code
            // is accepted as any int.
            mockStaticResponse.verify(() ->
                    Response.writeError(
                            any(Request.class),
                            any(Response.class),
                            any(Callback.class),
                            anyInt(),
                            msgArg.capture()
                    )
            );

            // getValue returns the most recently captured message, which here is the only one.
            String msg = msgArg.getValue();
            assertTrue(msg.contains("Target base URL is not set, cannot forward request"),
                    "Should contain an error message about target base URL not being set");
            // With no target URL the client must never be asked to execute.
            verify(mockHttpClient, never()).execute(
                    any(AsyncRequestProducer.class),
                    any(AsyncResponseConsumer.class),
                    any(HttpClientContext.class),
                    any(FutureCallback.class)
            );
        }
    }

    @Test
    public void testHandlePostRequestCreatesCustomInputStreamProducer() throws Exception {
        // Content.Source.asInputStream is static, so it is mocked here to feed the POST body from
        // a byte array instead of the request mock.
        try (MockedStatic<Content.Source> mockStaticSource = mockStatic(Content.Source.class)) {
            handler.setShouldForward(true);
            handler.setTargetBaseUrl("http://example.com");

            when(mockRequest.getMethod()).thenReturn("POST");
            when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("testTarget"));
            when(mockRequest.getHeaders()).thenReturn(
                    HttpFields.build().add(HttpHeader.CONTENT_TYPE, "application/octet-stream")
            );
            when(mockRequest.getLength()).thenReturn(10L); // Some arbitrary length
            byte[] requestData = new byte[]{1, 2, 3, 4, 5};
            ByteArrayInputStream bais = new ByteArrayInputStream(requestData);

            // The stub matches only when the argument is this exact mockRequest instance.
            mockStaticSource.when(() -> Content.Source.asInputStream(mockRequest)).thenReturn(bais);

            // The answer completes the callback synchronously inside execute, so the whole
            // response path runs before handle returns.
            doAnswer(invocation -> {
                FutureCallback<Message<HttpResponse, Void>> cb = invocation.getArgument(3);

                // getCode() is not stubbed, so Mockito returns 0 for it; the test only checks that
                // the forward was counted, not the status.
                HttpResponse mockHttpResponse = mock(HttpResponse.class);
                Header mockHeader = mock(Header.class);

                when(mockHeader.getName()).thenReturn("Content-Type");
                when(mockHeader.getValue()).thenReturn("application/json");

                // One upstream header is supplied so the handler's header copying has something to
                // process.
                when(mockHttpResponse.getHeaders()).thenReturn(new Header[]{mockHeader});
                Message<HttpResponse, Void> mockMessage = mock(Message.class);
                when(mockMessage.getHead()).thenReturn(mockHttpResponse);
                cb.completed(mockMessage);
                return null;
            }).when(mockHttpClient).execute(
                    any(AsyncRequestProducer.class),
                    any(AsyncResponseConsumer.class),
                    any(HttpClientContext.class),
                    any(FutureCallback.class)
            );

            handler.handle(mockRequest, mockResponse, mockCallback);

            // Exactly one execute call is expected for the POST, the same as for GET.
            verify(mockHttpClient).execute(
                    any(AsyncRequestProducer.class),
                    any(AsyncResponseConsumer.class),
                    any(HttpClientContext.class),
                    any(FutureCallback.class)
            );

            assertTrue(true, "HTTP forwarding and POST scenario executed without errors.");
            assertTrue(handler.isForwardCountRecordedOnce());
        }
    }

    @Test
    public void testEndToEndStatusFromUpstreamIsApplied() throws Exception {
        handler.setShouldForward(true);
        handler.setTargetBaseUrl("http://example.com");

        when(mockRequest.getMethod()).thenReturn("GET");
        when(mockRequest.getHttpURI()).thenReturn(HttpURI.from("/subjects"));
        when(mockRequest.getHeaders()).thenReturn(HttpFields.build());

        // spy copies the handler's field state, including shouldForward, the target URL and the
        // mocked client, so the stubbing on mockHttpClient below still applies.
        TestAsyncHandler spyHandler = spy(handler);
        // Instead of completing the callback, the answer feeds a response head into the consumer
        // the handler itself built, so the handler's own consumer logic decides what is written
        // back.
        doAnswer(invocation -> {
            AsyncResponseConsumer<Message<HttpResponse, Void>> consumer =
                    invocation.getArgument(1);
            HttpClientContext ctx = invocation.getArgument(2);
            FutureCallback<Message<HttpResponse, Void>> cb = invocation.getArgument(3);

            HttpResponse upstream = mock(HttpResponse.class);
            // 418 is a status the handler would not pick on its own, so seeing it on the response
            // shows that the upstream code was copied.
            when(upstream.getCode()).thenReturn(418);
            when(upstream.getHeaders()).thenReturn(new Header[]{});
            EntityDetails entityDetails = mock(EntityDetails.class);
            // The mocked EntityDetails stands for a response body whose length and type are
            // unstubbed; only the head matters for this check.
            consumer.consumeResponse(upstream, entityDetails, ctx, cb);
            return null;
        }).when(mockHttpClient).execute(
                any(AsyncRequestProducer.class),
                any(AsyncResponseConsumer.class),
                any(HttpClientContext.class),
                any(FutureCallback.class));

        spyHandler.handle(mockRequest, mockResponse, mockCallback);
        verify(mockResponse).setStatus(418);
    }

    /**
     * Replaces each hook of the abstract handler with a field or a constant so the tests can steer
     * forwarding and read the metric counts.
     */
    static class TestAsyncHandler extends AbstractAsyncRequestForwardHandler {
        private boolean shouldForward;
        private int forwardCount;
        private int forwardErrorCount;

        private String targetBaseUrl;

        /**
         * The client passed to super is the test's mock, and the test keeps the same reference for
         * stubbing and verification.
         */
        public TestAsyncHandler(SchemaRegistryConfig config, SslFactory sslFactory, HostnameVerifier hostnameVerifier, CloseableHttpAsyncClient httpAsyncClient) throws RestConfigException {
            super(config, sslFactory, hostnameVerifier, httpAsyncClient);
        }

        @Override
        public Map<String, String> getCustomHeaders(Request request) {
            // A new empty map per call, so no extra headers are added to forwarded requests.
            return new HashMap<>();
        }

        @Override
        public Set<String> getHeadersToSkip(Request request) {
            // An immutable empty set, so no incoming header is excluded from forwarding.
            return Set.of();
        }


        public void setShouldForward(boolean shouldForward) {
            this.shouldForward = shouldForward;
        }

        public void setTargetBaseUrl(String url) {
            this.targetBaseUrl = url;
        }

        @Override
        public String getTargetBaseUrl(Request request) {
            return targetBaseUrl;
        }

        @Override
        public boolean shouldForwardRequest(Request request, String targetBaseUrl) {
            return shouldForward;
        }

        @Override
        public AsyncHttpClientConfig getAsyncHttpClientConfig(SchemaRegistryConfig config) {
            // Returns the same fixed settings on every call and ignores the passed config.
            return new AsyncHttpClientConfig(5000, 5000, 5000, 100, 10, 2, 3000L, 1000L, 8192, 8192, 0, 100L, 1000L,
                    false);
        }

        @Override
        public void recordForwardCount() {
            // A plain counter with no synchronization; in these tests the callbacks run on the
            // test thread.
            forwardCount++;
        }

        @Override
        public void recordForwardErrorCount() {
            forwardErrorCount++;
        }

        /**
         * True only when the count is exactly 1, so a missing or duplicated recording both make
         * the assertion fail.
         */
        public boolean isForwardCountRecordedOnce() {
            return forwardCount == 1;
        }

        public boolean isForwardErrorCountRecordedOnce() {
            return forwardErrorCount == 1;
        }
    }
}
