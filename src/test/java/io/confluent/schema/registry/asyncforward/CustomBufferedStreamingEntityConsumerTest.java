/*
 * Exercises CustomBufferedStreamingEntityConsumer against a mocked servlet output stream, future
 * callback and capacity channel, with a 1024-byte fragment size. Each test builds a fresh consumer
 * in setUp. It then drives the consumer in the order the HTTP client would: streamStart with the
 * callback, updateCapacity with the channel, then consume, streamEnd or failed. The tests check
 * that consumed bytes reach the output stream and that the callback sees completion or the
 * failure. They also check that the advertised capacity equals the fragment size.
 */
package io.confluent.schema.registry.asyncforward;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.nio.CapacityChannel;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

class CustomBufferedStreamingEntityConsumerTest {
    private ServletOutputStream mockOutputStream;
    private CustomBufferedStreamingEntityConsumer consumer;
    private FutureCallback<Void> mockCallback;
    private CapacityChannel mockCapacityChannel;
    /**
     * Serves both as the consumer's fragment size and as the capacity it is expected to announce,
     * so the two always match in the assertions.
     */
    private static final int FRAGMENT_SIZE = 1024;

    @BeforeEach
    void setUp() {
        mockOutputStream = Mockito.mock(ServletOutputStream.class);
        // Mocking the raw FutureCallback class yields an unchecked assignment to
        // FutureCallback<Void>.
        mockCallback = Mockito.mock(FutureCallback.class);
        mockCapacityChannel = Mockito.mock(CapacityChannel.class);
        // The third argument is a request id string; building a fresh consumer per test keeps
        // writes, listeners and capacity updates from carrying over between tests.
        consumer = new CustomBufferedStreamingEntityConsumer(mockOutputStream, FRAGMENT_SIZE, "test-request-id");
    }

    @Test
    void testConsumeWhenOutputStreamReady() throws IOException {
        // Arrange
        consumer.streamStart(Mockito.mock(EntityDetails.class), mockCallback);
        // Capacity is granted before any consume call, matching the order the consumer is driven
        // in.
        consumer.updateCapacity(mockCapacityChannel);
        // With isReady always true the stream accepts every write, so consume never has to wait.
        Mockito.when(mockOutputStream.isReady()).thenReturn(true);

        byte[] testData = "test data".getBytes();
        ByteBuffer src = ByteBuffer.wrap(testData);

        // Act
        consumer.consume(src);

        // Assert
        ArgumentCaptor<byte[]> bytesCaptor = ArgumentCaptor.forClass(byte[].class);
        // atLeastOnce lets the payload be split over several writes; the captor records every
        // argument.
        Mockito.verify(mockOutputStream, Mockito.atLeastOnce()).write(bytesCaptor.capture());

        // Get the actual bytes that were written
        byte[] writtenData = bytesCaptor.getValue();
        // getValue returns only the last captured array, so equality holds only if all nine bytes,
        // far below the 1024-byte fragment size, arrive in one write.
        Assertions.assertArrayEquals(testData, writtenData);
    }

    @Disabled("Temporarily disabled due to change in Jetty handler behavior")
    @Test
    void testConsumeWhenOutputStreamNotReadyAndWait() throws IOException, InterruptedException {
        // Arrange
        consumer.streamStart(Mockito.mock(EntityDetails.class), mockCallback);
        consumer.updateCapacity(mockCapacityChannel);
        // Set up WriteListener
        ArgumentCaptor<WriteListener> listenerCaptor = ArgumentCaptor.forClass(WriteListener.class);
        // Plain verify requires exactly one WriteListener registration during the calls above; the
        // captured listener is fired by hand later to report the stream writable again.
        Mockito.verify(mockOutputStream).setWriteListener(listenerCaptor.capture());
        WriteListener writeListener = listenerCaptor.getValue();

        // Set up mock sequence
        Mockito.when(mockOutputStream.isReady())
                .thenReturn(false)      // First check in first iteration
                .thenReturn(false)      // Second check in first iteration
                .thenReturn(true);      // True in second iteration

        // 1124 bytes force at least two fragments: one full 1024-byte fragment and a 100-byte
        // remainder.
        byte[] testData = new byte[FRAGMENT_SIZE + 100];  // Make it bigger than one fragment
        ByteBuffer src = ByteBuffer.wrap(testData);
        int initialSrcRemaining = src.remaining(); // Should be 1124

        // Use AtomicBoolean to track if consume was blocked
        AtomicBoolean threadWasBlocked = new AtomicBoolean(false);

        // consume runs on its own thread because it is expected to block while isReady is false;
        // the checked IOException is wrapped since a Runnable cannot throw it.
        Thread consumeThread = new Thread(() -> {
            try {
                consumer.consume(src);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        consumeThread.start();

        // Wait until the thread enters the WAITING state
        long startTime = System.currentTimeMillis();
        // Polls every 10 ms for up to one second until the worker parks in WAITING, which shows
        // consume is blocked rather than finished.
        while (consumeThread.getState() != Thread.State.WAITING) {
            if (System.currentTimeMillis() - startTime > 1000) {
                throw new AssertionError("Thread did not enter WAITING state within timeout");
            }
            Thread.sleep(10);
        }
        threadWasBlocked.set(true);

        // Verify capacity updates were called correctly
        Mockito.verify(mockCapacityChannel, Mockito.atLeastOnce()).update(FRAGMENT_SIZE);  // Initial capacity
        // Exactly one update(0) is required, the capacity drop after the first fragment is taken.
        Mockito.verify(mockCapacityChannel).update(0);  // After first fragment

        // Signal ready
        writeListener.onWritePossible();
        consumeThread.join(1000);

        // Assert
        Assertions.assertTrue(threadWasBlocked.get(),
                "Thread should have been blocked");
        Mockito.verify(mockOutputStream, Mockito.atLeastOnce()).write(ArgumentMatchers.any(byte[].class));

        // Verify source buffer is empty after consumption
        Assertions.assertEquals(0, src.remaining(),
                String.format("Source buffer should be empty. Initial: %d, Remaining: %d",
                        initialSrcRemaining, src.remaining()));
    }

    /**
     * streamEnd with an empty trailer list should complete the callback with null, the only value
     * a FutureCallback<Void> carries.
     */
    @Test
    void testStreamEnd() throws IOException {
        // Arrange
        consumer.streamStart(Mockito.mock(EntityDetails.class), mockCallback);
        Mockito.when(mockOutputStream.isReady()).thenReturn(true);

        // Act
        consumer.streamEnd(Collections.emptyList());

        // Assert
        Mockito.verify(mockCallback).completed(null);
    }

    @Test
    void testFailed() throws IOException {
        // Arrange
        Exception testException = new IOException("Test exception");
        EntityDetails mockEntityDetails = Mockito.mock(EntityDetails.class);
        // streamStart stores the callback, and failed must pass the very same exception instance
        // on to it.
        consumer.streamStart(mockEntityDetails, mockCallback);

        // Act
        consumer.failed(testException);

        // Assert
        Mockito.verify(mockCallback).failed(testException);
    }

    /**
     * updateCapacity alone, with no consume, should announce exactly the fragment size once.
     */
    @Test
    void testUpdateCapacity() throws IOException {
        // Arrange
        consumer.streamStart(Mockito.mock(EntityDetails.class), mockCallback);

        // Act
        consumer.updateCapacity(mockCapacityChannel);

        // Assert
        Mockito.verify(mockCapacityChannel).update(FRAGMENT_SIZE);
    }

    @Test
    void testReleaseResources() {
        // Arrange
        consumer.releaseResources();

        // Assert - no exception should be thrown in trying to consume the next buffer
        ByteBuffer testData = ByteBuffer.wrap("test".getBytes());
        Assertions.assertDoesNotThrow(() -> consumer.consume(testData));
    }
}
