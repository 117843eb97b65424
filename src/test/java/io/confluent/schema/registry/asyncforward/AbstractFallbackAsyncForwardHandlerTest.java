/*
 * Tests the fallback forwarding handler by driving handle with mocked Jetty request, response and
 * callback objects, a mocked downstream handler and a mocked forwarding policy. The nested test
 * subclass supplies a fixed target URL and a fixed answer for whether to forward up front. It also
 * supplies a hook that records when the async forward ran, and counters bumped by the GET and POST
 * fallback hooks. Most tests stub the downstream handler to write a status and complete its
 * callback. They then check whether handle forwarded, rewound the request body, or completed or
 * failed the caller's callback.
 */
package io.confluent.schema.registry.asyncforward;

import io.confluent.kafka.schemaregistry.client.security.SslFactory;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;

import org.apache.hc.client5.http.impl.async.CloseableHttpAsyncClient;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class AbstractFallbackAsyncForwardHandlerTest {

    private AbstractFallbackAsyncForwardHandler handler;
    private SchemaRegistryConfig config = mock(SchemaRegistryConfig.class);
    private SslFactory sslFactory = mock(SslFactory.class);
    private HostnameVerifier hostnameVerifier = mock(HostnameVerifier.class);
    private CloseableHttpAsyncClient httpAsyncClient = mock(CloseableHttpAsyncClient.class);
    private Request request = mock(Request.class);
    private Response response = mock(Response.class);
    private Callback callback = mock(Callback.class);
    private Handler downstream = mock(Handler.class);
    private ForwardingPolicy forwardingPolicy = mock(ForwardingPolicy.class);
    /**
     * Set only by the hook lambda passed to the handler. The test doAsyncForward and the
     * downstream stubs all run synchronously, so the flag is final by the time handle returns and
     * the assertions read it.
     */
    private boolean doAsyncForwardCalled;

    @BeforeEach
    public void setup() {
        doAsyncForwardCalled = false;
        // The default handler has shouldForwardRequest false, so requests go to the downstream
        // handler first and forwarding can only happen as a fallback. Tests that need other wiring
        // build their own handler after this runs.
        handler = new TestFallbackAsyncForwardHandler(config, sslFactory, hostnameVerifier,
                httpAsyncClient, downstream, false, () -> doAsyncForwardCalled = true, forwardingPolicy);
        // This must come before the next stub. That stub calls getHttpURI() to reach the mock it
        // configures, and without this line that call would return null.
        when(request.getHttpURI()).thenReturn(mock(HttpURI.class));
        when(request.getHttpURI().getPath()).thenReturn("/subjects");
        when(response.getStatus()).thenReturn(200);
        // Fallback is on by default. testFallbackDisabledDelegatesToSuper re-stubs this to false
        // for its own run.
        when(forwardingPolicy.fallbackEnabled(request)).thenReturn(true);

    }

    @Test
    public void testForwardOnShouldForwardRequest() throws Exception {
        doAsyncForwardCalled = false;

        // With shouldForwardRequest true, handle forwards straight away. The verify below checks
        // that the downstream handler is never consulted.
        handler = new TestFallbackAsyncForwardHandler(config, sslFactory, hostnameVerifier, httpAsyncClient,
                downstream, true, () -> doAsyncForwardCalled = true, forwardingPolicy);
        Callback spyCallback = spy(callback);

        boolean result = handler.handle(request, response, spyCallback);

        assertTrue(result);
        assertTrue(doAsyncForwardCalled);
        verify(downstream, never()).handle(any(), any(), any());
    }

    @Test
    public void testForwardOn404FromDownstream() throws Exception {
        AtomicBoolean downstreamCalled = new AtomicBoolean(false);

        // Only the GET-style fallback flag is on here. getMethod() is not stubbed, so the mock
        // request reports a null method.
        when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(true);
        when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(false);

        // The downstream stub writes its status to the response it is handed, argument 1, and not
        // to the test's response mock. That status is what handle inspects to decide on a
        // fallback.
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            fakeResponse.setStatus(404);
            cb.succeeded();
            downstreamCalled.set(true);
            return true;
        }).when(downstream).handle(any(), any(), any());

        boolean result = handler.handle(request, response, callback);
        // Java assert statements are evaluated only when the JVM runs with assertions enabled,
        // unlike the JUnit assertTrue calls beside them.
        assert result;
        assert doAsyncForwardCalled;
        assertTrue(downstreamCalled.get());
        verify(callback).succeeded();

        // One downstream 404 with GET fallback enabled must produce exactly one recordGetFallback
        // call. The outer class can read this private field because it belongs to a nested class.
        assertEquals(1, ((TestFallbackAsyncForwardHandler)handler).getFallbackCounter);
    }

    @Test
    public void testCommitBufferedResponseIfNot404() throws Exception {
        // A 200 from downstream is not a fallback case, so handle must not forward and must still
        // complete the caller's callback.
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            // simulate a non-404 response
            fakeResponse.setStatus(200);
            cb.succeeded();
            return true;
        }).when(downstream).handle(any(), any(), any());

        boolean result = handler.handle(request, response, callback);
        assert result;

        assert !doAsyncForwardCalled;

        verify(callback, atLeastOnce()).succeeded();

    }

    @Test
    public void testNoDownstreamHandler() throws Exception {
        // Both the downstream handler and the hook are null here. The handler must answer on its
        // own without calling getHandler().handle.
        handler = new TestFallbackAsyncForwardHandler(config, sslFactory, hostnameVerifier, httpAsyncClient,
                null, false, null, forwardingPolicy);
        // The static mock replaces Response's static methods only inside this try block. Closing
        // it restores them for later tests.
        try (MockedStatic<Response> mocked = mockStatic(Response.class)) {
            boolean result = handler.handle(request, response, callback);
            assertTrue(result);
            // Under the static mock, writeError is a no-op. So the succeeded call verified next
            // must come from the handler itself, not from writeError.
            mocked.verify(() -> Response
                    .writeError(eq(request), eq(response), eq(callback), eq(503), any(String.class)));
            verify(callback).succeeded();
        }
    }

    @Test
    public void testCatchThrowableInHandlerCallback() throws Exception {
        // Every InMemoryResponse constructed inside this block, including the one handle creates,
        // is a mock whose commitTo throws.
        try (MockedConstruction<InMemoryResponse> mocked = mockConstruction(
                InMemoryResponse.class, (mock, context) -> {
                    doThrow(new RuntimeException("Simulated commitTo failure"))
                            .when(mock).commitTo(any(Response.class), any(Callback.class));
                })) {
            // The downstream stub completes without setting a status. Whatever the handler then
            // does, it reaches the throwing commitTo.
            doAnswer(invocation -> {
                Callback cb = invocation.getArgument(2);
                cb.succeeded();
                return true;
            }).when(downstream).handle(any(), any(), any());

            Callback spyCallback = spy(callback);

            handler.handle(request, response, spyCallback);

            // The test calls handle without expecting an exception. The commitTo failure must
            // therefore reach the caller's callback through failed, not escape handle.
            verify(spyCallback, atLeastOnce()).failed(any(Throwable.class));
        }
    }


    @Test
    public void testValidateForwardRequestReturnsFalse() throws Exception {

        // Forwarding is requested up front but validation refuses it. handle still returns true,
        // skips the forward and completes the callback with succeeded.
        handler = new TestFallbackAsyncForwardHandler(config, sslFactory, hostnameVerifier, httpAsyncClient,
                downstream, true, () -> doAsyncForwardCalled = true, forwardingPolicy) {
            @Override
            public boolean validateForwardRequest(String target, Request request, Response response, Callback callback) {
                return false;
            }
        };
        Callback spyCallback = spy(callback);

        boolean result = handler.handle(request, response, spyCallback);

        assertTrue(result);
        assertTrue(!doAsyncForwardCalled);
        verify(spyCallback).succeeded();
    }

    @Test
    public void testFallbackDisabledDelegatesToSuper() throws Exception {
        when(forwardingPolicy.fallbackEnabled(request)).thenReturn(false);

        // Mockito's spy copies the handler's field values into a new instance, so it keeps the
        // same downstream, hook and policy.
        AbstractFallbackAsyncForwardHandler spyHandler = spy(handler);

        boolean result = spyHandler.handle(request, response, callback);

        assertTrue(result);
        assertFalse(doAsyncForwardCalled);
        // This call count is met by the test's own call alone, so handle is not re-entered on the
        // spy while delegating.
        verify(spyHandler, times(1)).handle(request, response, callback);

        // Verify that the downstream handler was not used
        verify(downstream, never()).handle(any(), any(), any());
    }

    @Test
    public void testPostSubjectShouldNotForwardOnNon422404True() throws Exception {
        // Only the CRUD fallback flag is on. A 500 is not among the statuses that trigger it, so
        // no forward happens.
        when(request.getMethod()).thenReturn("POST");
        when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
        when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
        // The rewind stub would succeed if reached. The never() check shows that rewind happens
        // only once a fallback has been chosen.
        when(request.rewind()).thenReturn(true);
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            // Simulate a 500 from downstream
            fakeResponse.setStatus(500);
            cb.succeeded();
            return true;
        }).when(downstream).handle(any(), any(), any());
        boolean result = handler.handle(request, response, callback);
        assertTrue(result);
        assertFalse(doAsyncForwardCalled);
        verify(callback, atLeastOnce()).succeeded();
        verify(request, Mockito.never()).rewind();
    }

    @Test
    public void testPostSubjectShouldForwardOn422True() throws Exception {
        // A POST that gets a 422 with CRUD fallback enabled takes the retry path. The body is
        // rewound once, then doAsyncForward runs.
        when(request.getMethod()).thenReturn("POST");
        when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
        when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
        when(request.rewind()).thenReturn(true);
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            // Simulate a 422 from downstream which is eligible for fallback
            fakeResponse.setStatus(422);
            cb.succeeded();
            return true;
        }).when(downstream).handle(any(), any(), any());
        boolean result = handler.handle(request, response, callback);
        assertTrue(result);
        assertTrue(doAsyncForwardCalled);
        verify(callback).succeeded();
        verify(request, times(1)).rewind();
        // One CRUD fallback means exactly one recordPostFallback call.
        assertEquals(1, ((TestFallbackAsyncForwardHandler) handler).postFallbackCounter);
    }

    @Test
    public void testPostSubjectShouldForwardOn404True() throws Exception {
        // Same path as the 422 case, showing that 404 is also a retry status for POST when CRUD
        // fallback is enabled.
        when(request.getMethod()).thenReturn("POST");
        when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
        when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
        when(request.rewind()).thenReturn(true);
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            // Simulate a 404 from downstream which is eligible for fallback
            fakeResponse.setStatus(404);
            cb.succeeded();
            return true;
        }).when(downstream).handle(any(), any(), any());
        boolean result = handler.handle(request, response, callback);
        assertTrue(result);
        assertTrue(doAsyncForwardCalled);
        verify(callback).succeeded();
        verify(request, times(1)).rewind();
        assertEquals(1, ((TestFallbackAsyncForwardHandler) handler).postFallbackCounter);
    }

    @Test
    public void testPostSubjectShouldNotForwardOn422False() throws Exception {
        // Both fallback flags are off. A 422 is returned as is, with no rewind and no forward.
        when(request.getMethod()).thenReturn("POST");
        when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
        when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(false);
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            // Simulate a 422 from downstream
            fakeResponse.setStatus(422);
            cb.succeeded();
            return true;
        }).when(downstream).handle(any(), any(), any());
        boolean result = handler.handle(request, response, callback);
        assertTrue(result);
        assertFalse(doAsyncForwardCalled);
        verify(callback, atLeastOnce()).succeeded();
        verify(request, Mockito.never()).rewind();
    }

    @Test
    public void testPostSubjectShouldNotForwardOn404False() throws Exception {
        // Both flags are off for a 404 too. The GET-style flag is false here, so no fallback path
        // is enabled.
        when(request.getMethod()).thenReturn("POST");
        when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
        when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(false);
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            fakeResponse.setStatus(404);
            cb.succeeded();
            return true;
        }).when(downstream).handle(any(), any(), any());
        boolean result = handler.handle(request, response, callback);
        assertTrue(result);
        assertFalse(doAsyncForwardCalled);
        verify(callback, atLeastOnce()).succeeded();
        verify(request, Mockito.never()).rewind();
    }

    @Test
    public void testPostSubject422RewindFails() throws Exception {
        when(request.getMethod()).thenReturn("POST");
        when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
        when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
        // Force rewind to return false so that an IllegalStateException is thrown.
        when(request.rewind()).thenReturn(false);
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            // Simulate a 422 from downstream
            fakeResponse.setStatus(422);
            cb.succeeded();
            return true;
        }).when(downstream).handle(any(), any(), any());
        Callback spyCallback = spy(callback);
        ArgumentCaptor<Throwable> captor = ArgumentCaptor.forClass(Throwable.class);
        boolean result = handler.handle(request, response, spyCallback);
        assertTrue(result);
        assertFalse(doAsyncForwardCalled);
        verify(request, times(1)).rewind();
        verify(spyCallback).failed(captor.capture());
        Throwable thrown = captor.getValue();
        assertTrue(thrown instanceof IllegalStateException);
        assertEquals("Could not rewind request body for retry.", thrown.getMessage());
    }

    @Test
    public void testPostSubject404RewindFails() throws Exception {
        // The 404 variant of the rewind failure must end the same way as the 422 one: one rewind
        // attempt, no forward, and a failed callback with the same exception type and message.
        when(request.getMethod()).thenReturn("POST");
        when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
        when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
        when(request.rewind()).thenReturn(false);
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            fakeResponse.setStatus(404);
            cb.succeeded();
            return true;
        }).when(downstream).handle(any(), any(), any());
        Callback spyCallback = spy(callback);
        ArgumentCaptor<Throwable> captor = ArgumentCaptor.forClass(Throwable.class);
        boolean result = handler.handle(request, response, spyCallback);
        assertTrue(result);
        assertFalse(doAsyncForwardCalled);
        verify(request, times(1)).rewind();
        verify(spyCallback).failed(captor.capture());
        Throwable thrown = captor.getValue();
        assertTrue(thrown instanceof IllegalStateException);
        assertEquals("Could not rewind request body for retry.", thrown.getMessage());
    }

    @Test
    public void testPostSubject200ShouldNotForward() throws Exception {
        // CRUD fallback is on, but a 200 is a final answer. The buffered response is passed
        // through with no rewind.
        when(request.getMethod()).thenReturn("POST");
        when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
        when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
        doAnswer(invocation -> {
            Response fakeResponse = invocation.getArgument(1);
            Callback cb = invocation.getArgument(2);
            fakeResponse.setStatus(200);
            cb.succeeded();
            return true;
        }).when(downstream).handle(any(), any(), any());
        boolean result = handler.handle(request, response, callback);
        assertTrue(result);
        assertFalse(doAsyncForwardCalled);
        verify(callback, atLeastOnce()).succeeded();
        verify(request, Mockito.never()).rewind();
    }

    /**
     * Makes the abstract hooks predictable. The forward decision comes from a constructor flag,
     * forwarding runs a hook in place of any HTTP call, and fallback hooks bump counters the tests
     * read back.
     */
    public static class TestFallbackAsyncForwardHandler extends AbstractFallbackAsyncForwardHandler {

        private final Handler downstream;
        private final boolean shouldForwardRequest;
        private final Runnable doAsyncForwardHook;
        /**
         * Incremented only by recordGetFallback and read directly by the outer test class.
         */
        private int getFallbackCounter = 0;
        /**
         * Incremented only by recordPostFallback. The POST fallback tests expect it to be 1 after
         * a single retry.
         */
        private int postFallbackCounter = 0;

        public TestFallbackAsyncForwardHandler(SchemaRegistryConfig config, SslFactory sslFactory,
                                               HostnameVerifier hostnameVerifier,
                                               CloseableHttpAsyncClient httpAsyncClient,
                                               Handler downstream, boolean shouldForwardRequest,
                                               Runnable doAsyncForwardHook, ForwardingPolicy forwardingPolicy) {
            super(config, sslFactory, hostnameVerifier, httpAsyncClient, forwardingPolicy);
            this.downstream = downstream;
            this.shouldForwardRequest = shouldForwardRequest;
            this.doAsyncForwardHook = doAsyncForwardHook;
        }

        @Override
        public String getTargetBaseUrl(Request request) {
            return "http://localhost";
        }

        @Override
        public Map<String, String> getCustomHeaders(Request request) {
            return Collections.emptyMap();
        }

        @Override
        public Set<String> getHeadersToSkip(Request request) {
            return Collections.emptySet();
        }

        /**
         * Returns null. These tests supply a mocked async client through the constructor instead.
         */
        @Override
        public AsyncHttpClientConfig getAsyncHttpClientConfig(
                SchemaRegistryConfig schemaRegistryConfig) {
            return null;
        }

        @Override
        public Logger getLogger() {
            return LoggerFactory.getLogger("test");
        }

        /**
         * Counting forwards is not asserted anywhere, so this hook and the error one below do
         * nothing.
         */
        @Override
        public void recordForwardCount() {
        }

        @Override
        public void recordForwardErrorCount() {
        }

        /**
         * Gives the same answer for every request and target, as fixed at construction.
         */
        @Override
        public boolean shouldForwardRequest(Request req, String target) {
            return shouldForwardRequest;
        }

        /**
         * Runs synchronously. Tests can therefore see the hook's flag and the callback's succeeded
         * call as soon as handle returns. A null hook is skipped, as in testNoDownstreamHandler.
         */
        @Override
        public void doAsyncForward(Request req, Response resp, Callback cb) {
            if (doAsyncForwardHook != null) {
                doAsyncForwardHook.run();
            }
            cb.succeeded();
        }

        /**
         * May return null, which testNoDownstreamHandler uses to reach the 503 path.
         */
        @Override
        public Handler getHandler() {
            return downstream;
        }

        @Override
        public void recordGetFallback() {
            getFallbackCounter++;
        }

        @Override
        public void recordPostFallback() {
            postFallbackCounter++;
        }
    }
}
