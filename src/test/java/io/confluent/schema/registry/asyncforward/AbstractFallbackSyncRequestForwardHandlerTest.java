/*
 * Drives AbstractFallbackSyncForwardHandler.handle with Mockito mocks standing in for the Jetty
 * request, response, callback, downstream handler and ForwardingPolicy, and checks which path each
 * scripted situation takes. Most tests make the downstream handler set a chosen status (200, 404,
 * 422 or 500) and complete its callback. They then assert whether the request was forwarded,
 * whether its body was rewound, which fallback counter moved, and whether the caller's callback
 * succeeded or failed. The nested TestFallbackSyncRequestForwardHandler gives the abstract hooks
 * fixed answers and swaps the real asynchronous forward for a Runnable that sets the shared
 * doAsyncForwardCalled flag.
 */
package io.confluent.schema.registry.asyncforward;

import static org.junit.Assert.assertFalse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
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

import io.confluent.kafka.schemaregistry.client.security.SslFactory;
import io.confluent.kafka.schemaregistry.rest.SchemaRegistryConfig;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractFallbackSyncRequestForwardHandlerTest {
  /**
   * Rebuilt in setup before every test; some tests replace it again to change the forward
   * decision, the downstream handler or validation.
   */
  private AbstractFallbackSyncForwardHandler handler;
  private SchemaRegistryConfig config = mock(SchemaRegistryConfig.class);
  private SslFactory sslFactory = mock(SslFactory.class);
  private HostnameVerifier hostnameVerifier = mock(HostnameVerifier.class);
  private CloseableHttpAsyncClient httpAsyncClient = mock(CloseableHttpAsyncClient.class);
  private Request request = mock(Request.class);
  private Response response = mock(Response.class);
  private Callback callback = mock(Callback.class);
  private Handler downstream = mock(Handler.class);
  private ForwardingPolicy forwardingPolicy =  mock(ForwardingPolicy.class);
  /**
   * Shared between the test and the handler: the doAsyncForward hook lambdas write it, so it is
   * true only if the forward path ran during the current test.
   */
  private boolean doAsyncForwardCalled;

  @BeforeEach
  public void setup() {
    // Reset first because the field outlives a test only through this instance, and a stale true
    // would make the no-forward assertions meaningless.
    doAsyncForwardCalled = false;
    // The default handler answers false to shouldForwardRequest, so handle must go through the
    // downstream handler and the fallback logic, not straight to a forward.
    handler = new TestFallbackSyncRequestForwardHandler(config, sslFactory, hostnameVerifier,
            httpAsyncClient, downstream, false,
            () -> doAsyncForwardCalled = true, forwardingPolicy);

    // The mocked HttpURI must be stubbed before the next line, because that line calls
    // request.getHttpURI() again and stubs getPath on whatever object comes back.
    when(request.getHttpURI()).thenReturn(mock(HttpURI.class));
    when(request.getHttpURI().getPath()).thenReturn("/subjects");
    when(response.getStatus()).thenReturn(200);
    // Fallback is on by default; testFallbackDisabledDelegatesToSuper overrides this to false for
    // the same request mock.
    when(forwardingPolicy.fallbackEnabled(request)).thenReturn(true);
  }

  @Test
  public void testForwardOnShouldForwardRequest() throws Exception {
    doAsyncForwardCalled = false;
    // Built with shouldForwardRequest true, so the handler is expected to forward at once without
    // ever consulting the downstream handler.
    handler = new TestFallbackSyncRequestForwardHandler(config, sslFactory, hostnameVerifier,
        httpAsyncClient, downstream, true,
        () -> doAsyncForwardCalled = true, forwardingPolicy);
    // A spy wraps the mock so calls on it can be verified separately from the shared callback
    // field.
    Callback spyCallback = spy(callback);
    boolean result = handler.handle(request, response, spyCallback);
    assertTrue(result);
    assertTrue(doAsyncForwardCalled);
    verify(downstream, never()).handle(any(), any(), any());
  }

  @Test
  public void testForwardOn404FromDownstream() throws Exception {
    AtomicBoolean downstreamCalled = new AtomicBoolean(false);
    // Only the GET-style remote fallback is enabled here, and the request method is left unstubbed
    // rather than set to POST.
    when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(true);
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(false);

    // Simulate downstream sending a 404 response
    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      fakeResponse.setStatus(404);
      cb.succeeded();
      downstreamCalled.set(true);
      return true;
    }).when(downstream).handle(any(), any(), any());

    boolean result = handler.handle(request, response, callback);
    assert result;
    assert doAsyncForwardCalled;
    Assertions.assertTrue(downstreamCalled.get());
    // The caller's callback must succeed exactly once, and with the downstream result replaced by
    // the forward, that call comes from doAsyncForward in the test subclass.
    verify(callback).succeeded();
    // The cast reaches the private counter, which Java allows because the nested class sits inside
    // this test class; a value of 1 shows the GET fallback was recorded once.
    assertEquals(1, ((TestFallbackSyncRequestForwardHandler) handler).getFallbackCounter);
  }

  @Test
  public void testCommitBufferedResponseIfNot404() throws Exception {
    // Simulate downstream sending a 200 response
    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      fakeResponse.setStatus(200);
      cb.succeeded();
      return true;
    }).when(downstream).handle(any(), any(), any());

    // With status 200 the buffered downstream response is expected to be committed to the real one
    // and no forward made.
    boolean result = handler.handle(request, response, callback);
    assert result;
    assert !doAsyncForwardCalled;
    verify(callback, atLeastOnce()).succeeded();
  }

  @Test
  public void testNoDownstreamHandler() throws Exception {
    // A null downstream handler and a null hook; the hook stays unused, but the null check in
    // doAsyncForward would tolerate it.
    handler = new TestFallbackSyncRequestForwardHandler(config, sslFactory, hostnameVerifier,
            httpAsyncClient, null, false, null, forwardingPolicy);
    // The static mock turns Response.writeError into a no-op for the duration of the try block and
    // is closed afterwards so it cannot affect other tests.
    try (MockedStatic<Response> mocked = mockStatic(Response.class)) {
      boolean result = handler.handle(request, response, callback);
      assertTrue(result);

      // A missing downstream handler must produce a 503 error response.
      mocked.verify(() -> Response.writeError(eq(request), eq(response), eq(callback),
              eq(503), anyString()));
      // Since writeError is mocked out, the succeeded call verified here has to come from the
      // handler itself and not from writeError.
      verify(callback).succeeded();
    }
  }

  @Test
  public void testCatchThrowableInHandlerCallback() throws Exception {
    // Every InMemoryResponse built inside this block becomes a mock whose commitTo throws, which
    // simulates a failure while the buffered result is copied to the real response.
    try (MockedConstruction<InMemoryResponse> mocked =
                 mockConstruction(InMemoryResponse.class,
                (mock, context) -> {
                  doThrow(new RuntimeException("Simulated commitTo failure")).
                          when(mock).commitTo(any(Response.class), any(Callback.class));
                })) {

      // The downstream handler completes normally, so the failure appears only when the handler
      // reacts to that completion and tries to commit.
      doAnswer(invocation -> {
        Callback callback = invocation.getArgument(2);
        callback.succeeded();
        return true;
      }).when(downstream).handle(any(), any(), any());

      Callback spyCallback = spy(callback);

      handler.handle(request, response, spyCallback);
      // The exception from commitTo must be caught and reported through failed on the caller's
      // callback instead of escaping handle.
      verify(spyCallback, atLeastOnce()).failed(any(Throwable.class));
    }
  }

  @Test
  public void testValidateForwardRequestReturnsFalse() throws Exception {
    // Anonymous subclass to override validateForwardRequest only
    handler = new TestFallbackSyncRequestForwardHandler(config, sslFactory, hostnameVerifier,
            httpAsyncClient, downstream, true,
            () -> doAsyncForwardCalled = true, forwardingPolicy) {
      @Override
      public boolean validateForwardRequest(String target, Request request, Response response,
                                            Callback callback) {
        return false; // Force early return
      }
    };

    // Although shouldForwardRequest is true, a false validation result must stop handle before any
    // forward, yet still complete the callback successfully.
    Callback spyCallback = spy(callback);
    boolean result = handler.handle(request, response, spyCallback);

    assertTrue(result);
    assertTrue(!doAsyncForwardCalled);
    verify(spyCallback).succeeded(); // Early return path triggers this
  }

  @Test
  public void testFallbackDisabledDelegatesToSuper() throws Exception {
    // With fallback disabled for this request, handle is expected to take the plain
    // forward-or-pass path of the handler without the buffered fallback.
    when(forwardingPolicy.fallbackEnabled(request)).thenReturn(false);

    // Spy the handler to verify handle; the real handle runs.
    AbstractFallbackSyncForwardHandler spyHandler = spy(handler);

    boolean result = spyHandler.handle(request, response, callback);

    assertTrue(result);
    assertFalse(doAsyncForwardCalled);
    // Only confirms the single direct call; the meaningful checks are that nothing was forwarded
    // and the downstream handler was never used.
    verify(spyHandler, times(1)).handle(request, response, callback);
    verify(downstream, never()).handle(any(), any(), any());
  }

  @Test
  public void testPostSubjectShouldNotForwardOnNon422404True() throws Exception {
    // Setup
    when(request.getMethod()).thenReturn("POST");
    // POST tests switch the policy around: the CRUD fallback decides, and the GET fallback is off.
    when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
    // Rewind is stubbed to succeed so that, if the handler did try a retry, the test would see it
    // through the verify below rather than an error.
    when(request.rewind()).thenReturn(true);

    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      // 500 is not a fallback status, so even with the CRUD fallback enabled the downstream result
      // is kept.
      fakeResponse.setStatus(500);
      cb.succeeded();
      return true;
    }).when(downstream).handle(any(), any(), any());

    // Execute
    boolean result = handler.handle(request, response, callback);

    // Verify
    assertTrue(result);
    assertFalse(doAsyncForwardCalled);

    verify(callback, atLeastOnce()).succeeded();
    // The body is rewound only when a fallback is actually attempted, so it must stay untouched
    // here.
    verify(request, never()).rewind();
  }

  @Test
  public void testPostSubjectShouldForwardOn422True() throws Exception {
    // Setup
    when(request.getMethod()).thenReturn("POST");
    when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
    // A successful rewind lets the retry proceed to doAsyncForward.
    when(request.rewind()).thenReturn(true);

    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      fakeResponse.setStatus(422); // Trigger fallback
      cb.succeeded();
      return true;
    }).when(downstream).handle(any(), any(), any());

    // Execute
    boolean result = handler.handle(request, response, callback);

    // Verify
    assertTrue(result);
    assertTrue(doAsyncForwardCalled);
    verify(callback).succeeded();
    // Exactly one rewind: the body read by the downstream attempt is reset once before it is
    // forwarded.
    verify(request, times(1)).rewind();
    // The POST counter moves, not the GET one, because this path is chosen through
    // remoteCRUDFallBackEnabled.
    assertEquals(1, ((TestFallbackSyncRequestForwardHandler) handler).postFallbackCounter);
  }

  @Test
  public void testPostSubjectShouldForwardOn404True() throws Exception {
    // Setup
    when(request.getMethod()).thenReturn("POST");
    when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
    when(request.rewind()).thenReturn(true);

    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      fakeResponse.setStatus(404); // Trigger fallback
      cb.succeeded();
      return true;
    }).when(downstream).handle(any(), any(), any());

    // Execute
    boolean result = handler.handle(request, response, callback);

    // Verify
    assertTrue(result);
    assertTrue(doAsyncForwardCalled);
    verify(callback).succeeded();
    verify(request, times(1)).rewind();
    // 404 follows the same POST fallback path as 422: one rewind, one forward, one recorded POST
    // fallback.
    assertEquals(1, ((TestFallbackSyncRequestForwardHandler) handler).postFallbackCounter);
  }

  @Test
  public void testPostSubjectShouldNotForwardOn422False() throws Exception {
    // Setup
    when(request.getMethod()).thenReturn("POST");
    when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
    // Both policies off, so a 422 from downstream must be returned as is.
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(false);

    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      fakeResponse.setStatus(422);
      cb.succeeded();
      return true;
    }).when(downstream).handle(any(), any(), any());

    // Execute
    boolean result = handler.handle(request, response, callback);

    // Verify
    assertTrue(result);
    assertFalse(doAsyncForwardCalled);
    verify(callback, atLeastOnce()).succeeded();
    verify(request, never()).rewind();
  }

  @Test
  public void testPostSubjectShouldNotForwardOn404False() throws Exception {
    // Setup
    when(request.getMethod()).thenReturn("POST");
    when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
    // Same as the 422 case with both policies off: 404 is passed back, and no rewind or forward
    // happens.
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(false);

    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      fakeResponse.setStatus(404);
      cb.succeeded();
      return true;
    }).when(downstream).handle(any(), any(), any());

    // Execute
    boolean result = handler.handle(request, response, callback);

    // Verify
    assertTrue(result);
    assertFalse(doAsyncForwardCalled);
    verify(callback, atLeastOnce()).succeeded();
    verify(request, never()).rewind();
  }

  @Test
  public void testPostSubject422RewindFails() throws Exception {
    // Setup
    when(request.getMethod()).thenReturn("POST");
    when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
    // Rewind reporting false means the body cannot be replayed, so the forward must be abandoned.
    when(request.rewind()).thenReturn(false); // Simulate failure

    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      fakeResponse.setStatus(422); // Trigger forwarding
      cb.succeeded();
      return true;
    }).when(downstream).handle(any(), any(), any());

    Callback spyCallback = spy(callback);
    // Captures the throwable passed to failed so its type and message can be checked.
    ArgumentCaptor<Throwable> captor = ArgumentCaptor.forClass(Throwable.class);

    boolean result = handler.handle(request, response, spyCallback);

    // Verify
    assertTrue(result);
    assertFalse(doAsyncForwardCalled); // doAsyncForward not triggered
    verify(request, times(1)).rewind();
    verify(spyCallback).failed(captor.capture());
    Throwable thrown = captor.getValue();
    assertTrue(thrown instanceof IllegalStateException);
    // The handler reports an unreplayable body as an IllegalStateException with this exact message
    // and does not forward.
    assertEquals("Could not rewind request body for retry.", thrown.getMessage());
  }

  @Test
  public void testPostSubject404RewindFails() throws Exception {
    // Setup
    when(request.getMethod()).thenReturn("POST");
    when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);
    // Same rewind failure as the 422 case, now reached through a downstream 404.
    when(request.rewind()).thenReturn(false); // Simulate failure

    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      fakeResponse.setStatus(404); // Trigger forwarding
      cb.succeeded();
      return true;
    }).when(downstream).handle(any(), any(), any());

    Callback spyCallback = spy(callback);
    ArgumentCaptor<Throwable> captor = ArgumentCaptor.forClass(Throwable.class);

    boolean result = handler.handle(request, response, spyCallback);

    // Verify
    assertTrue(result);
    assertFalse(doAsyncForwardCalled); // doAsyncForward not triggered
    verify(request, times(1)).rewind();
    verify(spyCallback).failed(captor.capture());
    Throwable thrown = captor.getValue();
    assertTrue(thrown instanceof IllegalStateException);
    // Both fallback statuses share one error path when the rewind fails.
    assertEquals("Could not rewind request body for retry.", thrown.getMessage());
  }

  @Test
  public void testPost200ShouldNotForward() throws Exception {
    // Setup
    when(request.getMethod()).thenReturn("POST");
    when(forwardingPolicy.remoteGetFallBackEnabled(request)).thenReturn(false);
    when(forwardingPolicy.remoteCRUDFallBackEnabled(request)).thenReturn(true);

    doAnswer(invocation -> {
      Response fakeResponse = invocation.getArgument(1);
      Callback cb = invocation.getArgument(2);
      // A success status from downstream ends the request without any retry, even with the CRUD
      // fallback enabled.
      fakeResponse.setStatus(200); // Trigger no forwarding
      cb.succeeded();
      return true;
    }).when(downstream).handle(any(), any(), any());

    // Execute
    boolean result = handler.handle(request, response, callback);

    // Verify
    assertTrue(result);
    assertFalse(doAsyncForwardCalled);
    verify(callback, atLeastOnce()).succeeded();
    verify(request, never()).rewind();
  }

  /**
   * Gives the abstract handler fixed answers for URL, headers, logging and metrics, and turns the
   * forward and fallback hooks into observable test state.
   */
  public static class TestFallbackSyncRequestForwardHandler extends
          AbstractFallbackSyncForwardHandler {
    private final Handler downstream;
    /**
     * Returned as is by shouldForwardRequest, so the constructor argument alone decides whether
     * handle forwards directly.
     */
    private final boolean shouldForwardRequest;
    private final Runnable doAsyncForwardHook;
    /**
     * Incremented by recordGetFallback and read by tests through a cast, which works because
     * private members of a nested class are visible to the enclosing class.
     */
    private int getFallbackCounter = 0;
    private int postFallbackCounter = 0;

    public TestFallbackSyncRequestForwardHandler(SchemaRegistryConfig config,
                                                 SslFactory sslFactory,
                                                 HostnameVerifier hostnameVerifier,
                                                 CloseableHttpAsyncClient httpAsyncClient,
                                                 Handler downstream,
                                                 boolean shouldForwardRequest,
                                                 Runnable doAsyncForwardHook,
                                                 ForwardingPolicy forwardingPolicy) {
      super(config, sslFactory, hostnameVerifier, httpAsyncClient, forwardingPolicy);
      this.downstream = downstream;
      this.shouldForwardRequest = shouldForwardRequest;
      this.doAsyncForwardHook = doAsyncForwardHook;
    }

    @Override
    public String getTargetBaseUrl(Request r) {
      // A fixed target; doAsyncForward below never opens a connection, so it is never contacted in
      // these tests.
      return "http://localhost";
    }

    @Override
    public Map<String, String> getCustomHeaders(Request r) {
      return Collections.emptyMap();
    }

    @Override
    public Set<String> getHeadersToSkip(Request r) {
      return Collections.emptySet();
    }

    @Override
    public AsyncHttpClientConfig getAsyncHttpClientConfig(SchemaRegistryConfig cfg) {
      return null; // not used in tests
    }

    @Override
    public Logger getLogger() {
      // A logger named "test" instead of one per class, so handler log output from these runs is
      // grouped under one name.
      return LoggerFactory.getLogger("test");
    }

    @Override
    public void recordForwardCount() {
      // no-op
    }

    @Override
    public void recordForwardErrorCount() {
      // no-op
    }

    @Override
    public boolean shouldForwardRequest(Request r, String targetBaseUrl) {
      return shouldForwardRequest;
    }

    @Override
    public void doAsyncForward(Request r, Response resp, Callback c) {
      if (doAsyncForwardHook != null) {
        doAsyncForwardHook.run();
      }
      c.succeeded(); // Simulate successful forward
    }

    @Override
    public Handler getHandler() {
      // Supplies the downstream handler; returning null is what drives the 503 path in
      // testNoDownstreamHandler.
      return downstream;
    }

    @Override
    public void recordGetFallback() {
      // Counts GET-style fallbacks so testForwardOn404FromDownstream can check that exactly one
      // was recorded.
      getFallbackCounter++;
    }

    @Override
    public void recordPostFallback() {
      // Counts POST fallbacks; the 422 and 404 POST tests expect 1 after one successful rewind and
      // forward.
      postFallbackCounter++;
    }
  }
}
