package io.confluent.schema.registry.asyncforward;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

/**
 * Tests for InMemoryResponse, which holds status, headers and body in memory until commitTo copies
 * them onto a real Jetty Response and completes the given callback.
 */
public class InMemoryResponseTest {

    @Mock
    private Request request;

    @Mock
    private Response realResponse;

    @Mock
    private Callback callback;

    private InMemoryResponse inMemoryResponse;

    @BeforeEach
    public void setUp() {
        // Must run before the constructor call so the @Mock fields are live mocks and not null.
        MockitoAnnotations.openMocks(this);
        inMemoryResponse = new InMemoryResponse(request);
    }

    @Test
    public void testStatusHandling() {
        // Test default status
        Assertions.assertEquals(HttpStatus.OK_200, inMemoryResponse.getStatus());

        // Test setting status
        inMemoryResponse.setStatus(HttpStatus.NOT_FOUND_404);
        Assertions.assertEquals(HttpStatus.NOT_FOUND_404, inMemoryResponse.getStatus());
    }

    @Test
    public void testHeaderHandling() {
        HttpFields.Mutable headers = inMemoryResponse.getHeaders();

        // Test adding headers
        headers.put(HttpHeader.CONTENT_TYPE, "application/json");
        headers.put("X-Custom-Header", "test-value");

        // Verify headers were added
        Assertions.assertEquals("application/json", headers.get(HttpHeader.CONTENT_TYPE));
        Assertions.assertEquals("test-value", headers.get("X-Custom-Header"));
    }

    @Test
    public void testBodyWriting() {
        String content = "test content";
        ByteBuffer buffer = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));

        // Write content
        inMemoryResponse.write(true, buffer, callback);

        // Verify callback was succeeded
        verify(callback).succeeded();
    }

    @Test
    public void testCommitToRealResponse() {
        // Set up initial state
        inMemoryResponse.setStatus(HttpStatus.CREATED_201);
        inMemoryResponse.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        String content = "test content";
        ByteBuffer buffer = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
        
        // Mock the real response's headers
        HttpFields.Mutable headers = HttpFields.build();
        // A real HttpFields.Mutable is returned instead of a mock, so the header values commitTo
        // copies can be read back afterwards.
        when(realResponse.getHeaders()).thenReturn(headers);

        // Set up mock response for the write call
        doAnswer(invocation -> {
            // Argument 2 of write(last, buffer, callback) is the Callback. Completing it
            // synchronously lets commitTo finish, which the times(2) check below relies on.
            Callback cb = invocation.getArgument(2);
            cb.succeeded();
            return null;
        }).when(realResponse).write(anyBoolean(), any(ByteBuffer.class), any(Callback.class));

        // Write content to in-memory response
        inMemoryResponse.write(true, buffer, callback);
        

        // Commit to real response
        inMemoryResponse.commitTo(realResponse, callback);

        // Verify the real response received the content
        ArgumentCaptor<ByteBuffer> bufferCaptor = ArgumentCaptor.forClass(ByteBuffer.class);
        // The default times(1) also requires the buffered body to reach the real response in a
        // single write.
        verify(realResponse).write(anyBoolean(), bufferCaptor.capture(), any(Callback.class));

        // Convert the captured buffer to a string for comparison
        ByteBuffer writtenBuffer = bufferCaptor.getValue();
        // Sized from remaining() so only the bytes between position and limit are compared.
        byte[] writtenBytes = new byte[writtenBuffer.remaining()];
        writtenBuffer.get(writtenBytes);
        String writtenContent = new String(writtenBytes, StandardCharsets.UTF_8);
        
        Assertions.assertEquals("test content", writtenContent);
        verify(realResponse).setStatus(HttpStatus.CREATED_201);

        // Verify headers were committed
        Assertions.assertEquals("application/json", headers.get(HttpHeader.CONTENT_TYPE));

        // Verify callback was succeeded twice (once for write, once for commit)
        verify(callback, times(2)).succeeded();
    }

    @Test
    public void testEmptyBodyHandling() {
        // Mock the real response's headers
        HttpFields.Mutable headers = HttpFields.build();
        when(realResponse.getHeaders()).thenReturn(headers);
        // Set before commitTo to show that an empty buffered body makes commitTo remove any
        // Content-Length already present on the real response.
        headers.put(HttpHeader.CONTENT_LENGTH, "0");
        // Don't write any content
        inMemoryResponse.commitTo(realResponse, callback);

        // Verify Content-Length header was removed
        Assertions.assertFalse(headers.contains(HttpHeader.CONTENT_LENGTH));
    }

    @Test
    public void testReset() {
        // Set up initial state
        inMemoryResponse.setStatus(HttpStatus.NOT_FOUND_404);
        inMemoryResponse.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json");
        String content = "test content";
        ByteBuffer buffer = ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8));
        inMemoryResponse.write(true, buffer, callback);

        // Reset response
        inMemoryResponse.reset();

        // Verify state was reset
        Assertions.assertEquals(HttpStatus.OK_200, inMemoryResponse.getStatus());
        // Reset drops every header, not just the ones set here, and the status goes back to 200.
        Assertions.assertEquals(0, inMemoryResponse.getHeaders().size());
    }

    @Test
    public void testIsCommitted() {
        // Initially not committed
        Assertions.assertFalse(inMemoryResponse.isCommitted());
    }

    /**
     * A null buffer must be reported through callback.failed. The test would error if write threw
     * instead.
     */
    @Test
    public void testWriteFailure() {
        // Create a callback that will fail
        Callback failureCallback = mock(Callback.class);
        
        // Set the buffer to null to trigger a failure
        ByteBuffer invalidBuffer = null;
        
        // Write invalid content
        inMemoryResponse.write(true, invalidBuffer, failureCallback);

        // Verify callback was failed
        verify(failureCallback).failed(any(Throwable.class));
    }

    /**
     * A failure while copying onto the real response must also be reported through callback.failed
     * and not escape commitTo.
     */
    @Test
    public void testCommitFailure() {
        // Make the real response's headers call throw an exception
        when(realResponse.getHeaders()).thenThrow(new RuntimeException("Simulated failure"));

        // Try to commit
        inMemoryResponse.commitTo(realResponse, callback);

        // Verify callback was failed
        verify(callback).failed(any(Throwable.class));
    }
}
