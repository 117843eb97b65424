/*
 * Exercises PreBufferingHandler. For a POST that the ForwardingPolicy allows, it reads the whole
 * body into memory and gives the downstream handler a rewindable wrapper whose class name contains
 * BufferedRequest. Other methods, and POSTs the policy declines, reach downstream as the original
 * request object. A body over the size limit gets a 413 through the static Response.writeError,
 * and handle still returns true. Each test builds fresh mocks in setup and attaches downstream
 * with setHandler before calling handle. The last four tests call the protected bufferRequestBody
 * directly to check copying, the size cap and the -1 no-limit case.
 */
package io.confluent.schema.registry.asyncforward;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.ConnectionMetaData;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/**
 * These mocks are rebuilt before every test; handler is only assigned in tests that use the field,
 * while the utility tests shadow it with a local.
 */
class PreBufferingHandlerTest {
    private Handler downstream;
    private ForwardingPolicy policy;
    private PreBufferingHandler handler;
    private Request request;
    private Response response;
    private Callback callback;

    // PreBufferingHandler that returns a fixed body instead of reading the request stream
    static class TestablePreBufferingHandler extends PreBufferingHandler {
        /**
         * Fixed bytes returned from every bufferRequestBody call, whatever stream and limit are
         * passed in.
         */
        private final byte[] testBody;
        
        /**
         * maxBodySizeBytes still goes to the real constructor, but the override below ignores its
         * own limit argument, so it never rejects testBody.
         */
        public TestablePreBufferingHandler(ForwardingPolicy policy, int maxBodySizeBytes, byte[] testBody) {
            super(policy, maxBodySizeBytes);
            this.testBody = testBody;
        }
        
        /**
         * Overriding the protected reader lets a test drive the POST path without statically
         * mocking Content.Source; the in and maxSize arguments are unused.
         */
        @Override
        protected byte[] bufferRequestBody(InputStream in, int maxSize) {
            // Return the test body directly instead of reading from the input stream
            return testBody;
        }
    }

    /**
     * Plain mock() calls rather than annotations, so each test starts from unstubbed mocks and
     * adds only the policy and request stubs it needs.
     */
    @BeforeEach
    void setup() {
        downstream = mock(Handler.class);
        policy = mock(ForwardingPolicy.class);
        request = mock(Request.class);
        response = mock(Response.class);
        callback = mock(Callback.class);
    }

    @Test
    void testPostBuffersBodyAndWrapsRepeatableRequest() {
        // The assertions inside the answer run while handler.handle is on the stack, so they check
        // the request exactly as downstream receives it.
        try {
            when(policy.remoteCRUDFallBackEnabled(any())).thenReturn(true);
            when(request.getMethod()).thenReturn("POST");
            byte[] body = "test-body".getBytes();
            
            handler = new TestablePreBufferingHandler(policy, 1024, body);
            
            handler.setHandler(downstream);
            // The answer stands in for downstream: it checks the wrapper type, reads the body,
            // rewinds and reads again to prove the buffered body can be consumed twice, then
            // returns true so the outer assertion can see handle pass that result back.
            doAnswer(invocation -> {
                Request wrapped = invocation.getArgument(0);
                Assertions.assertTrue(wrapped.getClass().getSimpleName().contains("BufferedRequest"));
                // Read the whole body
                Content.Chunk chunk = wrapped.read();
                Assertions.assertNotNull(chunk, "BufferedRequest.read() should not return null");
                // The whole 9-byte body is expected in one chunk; remaining() sizes the copy to
                // what that chunk holds.
                byte[] readBytes = new byte[chunk.getByteBuffer().remaining()];
                chunk.getByteBuffer().get(readBytes);
                Assertions.assertArrayEquals(body, readBytes);
                // Rewind and read again
                boolean rewound = wrapped.rewind();
                Assertions.assertTrue(rewound, "BufferedRequest should be rewound after read");
                Content.Chunk chunkReread = wrapped.read();
                Assertions.assertNotNull(chunkReread, "BufferedRequest.read() should not return null");
                byte[] readBytesReread = new byte[chunkReread.getByteBuffer().remaining()];
                chunkReread.getByteBuffer().get(readBytesReread);
                Assertions.assertArrayEquals(body, readBytesReread);
                return true;
            }).when(downstream).handle(any(), any(), any());
            Assertions.assertTrue(handler.handle(request, response, callback));
        } catch (Exception e) {
            // catch (Exception) turns a checked exception from handle into a failure that carries
            // its message; an AssertionError is an Error, so this clause does not catch it.
            Assertions.fail("Unexpected exception: " + e.getMessage(), e);
        }
    }

    @Test
    void testPostBodyTooLargeReturns413() {
        // 2048 bytes against a 1024 limit, and here the real bufferRequestBody runs, so the body
        // has to arrive through the request's input stream.
        when(policy.remoteCRUDFallBackEnabled(any())).thenReturn(true);
        when(request.getMethod()).thenReturn("POST");
        // Create a body larger than the maximum size
        byte[] body = new byte[2048]; // 2KB body
        
        // Use the real PreBufferingHandler with a small max body size (1KB)
        PreBufferingHandler handler = new PreBufferingHandler(policy, 1024);
        handler.setHandler(downstream);
        
        // Mock the connection metadata
        ConnectionMetaData connectionMetaData = mock(ConnectionMetaData.class);
        HttpVersion httpVersion = mock(HttpVersion.class);
        // The request answers getConnectionMetaData with a mock that returns a mocked HTTP
        // version, so code on this path that asks for the version gets a non-null value.
        when(connectionMetaData.getHttpVersion()).thenReturn(httpVersion);
        when(request.getConnectionMetaData()).thenReturn(connectionMetaData);
        
        // Stub the request's input stream and capture the static error response
        try (MockedStatic<Content.Source> contentSourceMock = mockStatic(Content.Source.class);
             MockedStatic<Response> responseStaticMock = mockStatic(Response.class)) {
            
            // Make Content.Source.asInputStream return our body
            contentSourceMock.when(() -> Content.Source.asInputStream(request))
                    .thenReturn(new ByteArrayInputStream(body));
            
            // Both static mocks close with the try-with-resources, so Content.Source and Response
            // behave normally again after this block; inside it, writeError only records its
            // arguments.
            try {
                // Act
                boolean result = handler.handle(request, response, callback);
                
                // Assert
                Assertions.assertTrue(result);
            } catch (Exception e) {
                Assertions.fail("Unexpected exception: " + e.getMessage(), e);
            }
            
            // Verify that the response was properly set to send a 413 error
            responseStaticMock.verify(() -> Response.writeError(
                    eq(request), 
                    eq(response), 
                    eq(callback), 
                    eq(HttpStatus.PAYLOAD_TOO_LARGE_413),
                    eq("Body exceeds 1024 bytes")
            ));
        }
    }

    @Test
    void testNonPostPassesThrough() {
        try {
            // The policy would allow buffering, so the GET method alone must keep the request
            // unwrapped.
            when(policy.remoteCRUDFallBackEnabled(any())).thenReturn(true);
            when(request.getMethod()).thenReturn("GET");
            // Stubbed only for the exact original request: a wrapped request would fall to the
            // mock's default false, and the assertTrue below would fail.
            when(downstream.handle(request, response, callback)).thenReturn(true);
            
            // Use the real PreBufferingHandler
            handler = new PreBufferingHandler(policy, 1024);
            handler.setHandler(downstream);
            
            // Capture the request passed to downstream
            ArgumentCaptor<Request> requestCaptor = ArgumentCaptor.forClass(Request.class);
            
            // Act
            boolean result = handler.handle(request, response, callback);
            
            // Assert
            Assertions.assertTrue(result);
            
            // Verify downstream was called with the original request
            verify(downstream).handle(requestCaptor.capture(), eq(response), eq(callback));
            // The never() check on getHttpURI below means the method test must come before any URI
            // lookup, so non-POST requests skip it entirely.
            Request actualRequest = requestCaptor.getValue();
            
            // The request should NOT be wrapped in BufferedRequest for non-POST requests
            Assertions.assertFalse(actualRequest.getClass().getSimpleName().contains("BufferedRequest"),
                    "GET request should not be wrapped in BufferedRequest");
            
            // Verify that getHttpURI() was never called for non-POST requests
            verify(request, never()).getHttpURI();
        } catch (Exception e) {
            Assertions.fail("Unexpected exception: " + e.getMessage(), e);
        }
    }

    @Test
    void testPolicyDisablesOptimization() {
        try {
            // With the policy returning false, a POST must still be passed through untouched.
            when(policy.remoteCRUDFallBackEnabled(any())).thenReturn(false);
            when(request.getMethod()).thenReturn("POST");
            
            // Mock the HttpURI to return a non-null path
            HttpURI httpURI = mock(HttpURI.class);
            // A POST leads the handler to read the request URI, so a non-null path is supplied;
            // the verify below expects exactly one getHttpURI call.
            when(request.getHttpURI()).thenReturn(httpURI);
            when(httpURI.getPath()).thenReturn("/test");
            
            when(downstream.handle(request, response, callback)).thenReturn(true);
            
            // Use the real PreBufferingHandler
            handler = new PreBufferingHandler(policy, 1024);
            handler.setHandler(downstream);
            
            // Capture the request passed to downstream
            ArgumentCaptor<Request> requestCaptor = ArgumentCaptor.forClass(Request.class);
            
            // Act
            boolean result = handler.handle(request, response, callback);
            
            // Assert
            Assertions.assertTrue(result);
            
            // Verify downstream was called with the original request
            verify(downstream).handle(requestCaptor.capture(), eq(response), eq(callback));
            Request actualRequest = requestCaptor.getValue();
            
            // The request should NOT be wrapped in BufferedRequest since policy disabled it
            Assertions.assertFalse(actualRequest.getClass().getSimpleName().contains("BufferedRequest"),
                    "POST request should not be wrapped in BufferedRequest when disabled by policy");
            
            // Verify request.getHttpURI() was called exactly once
            verify(request).getHttpURI();
            
        } catch (Exception e) {
            Assertions.fail("Unexpected exception: " + e.getMessage(), e);
        }
    }

    @Test
    void testBufferRequestBodyNormal() {
        try {
            // Use real PreBufferingHandler for utility method tests
            PreBufferingHandler handler = new PreBufferingHandler(policy, 1024);
            // 11 bytes, well under the 1024 cap, so the result must equal the input byte for byte.
            byte[] input = "hello world".getBytes();
            ByteArrayInputStream in = new ByteArrayInputStream(input);
            byte[] result = handler.bufferRequestBody(in, 1024);
            Assertions.assertArrayEquals(input, result);
        } catch (Exception e) {
            Assertions.fail("Unexpected exception: " + e.getMessage(), e);
        }
    }

    @Test
    void testBufferRequestBodyExceedsMaxSize() {
        PreBufferingHandler handler = new PreBufferingHandler(policy, 5);
        // "toolong" is 7 bytes, over the limit of 5, so bufferRequestBody must throw
        // IllegalStateException rather than return a truncated array.
        byte[] input = "toolong".getBytes();
        ByteArrayInputStream in = new ByteArrayInputStream(input);
        Assertions.assertThrows(IllegalStateException.class, () -> {
            handler.bufferRequestBody(in, 5);
        });
    }

    @Test
    void testBufferRequestBodyLargerThan8K() {
        try {
            // 10240 bytes under a 16384 cap; the i % 256 pattern makes most dropped or shifted
            // bytes show up as an array mismatch.
            PreBufferingHandler handler = new PreBufferingHandler(policy, 16384); // 16KB max
            // Create a 10KB body to test reading in chunks
            byte[] input = new byte[10240]; // 10KB
            for (int i = 0; i < input.length; i++) {
                input[i] = (byte) (i % 256);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(input);
            byte[] result = handler.bufferRequestBody(in, 16384);
            Assertions.assertArrayEquals(input, result);
        } catch (Exception e) {
            Assertions.fail("Unexpected exception: " + e.getMessage(), e);
        }
    }

    @Test
    void testBufferRequestBodyUnlimitedSize() {
        try {
            // -1 as both the constructor limit and the call limit is the no-cap case: all 100000
            // bytes must come back whole.
            PreBufferingHandler handler = new PreBufferingHandler(policy, -1); // Unlimited size
            // Create a 100KB body
            byte[] input = new byte[100000]; // ~100KB
            for (int i = 0; i < input.length; i++) {
                input[i] = (byte) (i % 256);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(input);
            byte[] result = handler.bufferRequestBody(in, -1);
            Assertions.assertArrayEquals(input, result);
        } catch (Exception e) {
            Assertions.fail("Unexpected exception: " + e.getMessage(), e);
        }
    }
}
