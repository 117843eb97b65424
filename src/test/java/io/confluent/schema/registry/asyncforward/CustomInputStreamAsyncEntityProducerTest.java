package io.confluent.schema.registry.asyncforward;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.nio.StreamChannel;
import org.apache.hc.core5.http.nio.entity.AbstractBinAsyncEntityProducer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Pins the producer's contract for chunk size, content length, end of stream, and keeping
 * unwritten data across produceData calls when the channel pushes back.
 */
public class CustomInputStreamAsyncEntityProducerTest {

  private InputStream mockInputStream;
  private StreamChannel<ByteBuffer> mockChannel;
  private CustomInputStreamAsyncEntityProducer producer;
  /**
   * With 10 bytes total and a hint of 5, two full 5-byte reads finish the entity in the tests that
   * keep these defaults.
   */
  private final long contentLength = 10; // Consistent content length for most tests
  private final int testFragmentSizeHint = 5; // Consistent hint size for most tests

  /**
   * The stub drains the buffer with get(), so the producer sees a complete write. The returned
   * count always equals the bytes consumed, which keeps the producer's consistency checks quiet.
   */
  private List<byte[]> setupChannelWriteMockThatConsumesBuffer(StreamChannel<ByteBuffer> mockChannel) throws IOException {
    List<byte[]> writtenData = new ArrayList<>();
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      int remaining = buffer.remaining();
      byte[] data = new byte[remaining];
      // Advancing the position matters: the producer compares the returned count with what is left
      // in the buffer.
      buffer.get(data);
      writtenData.add(data);
      return remaining;  // Return actual number of bytes written
    });

    return writtenData;
  }

  @BeforeEach
  public void setup() {
    mockInputStream = mock(InputStream.class);
    // Unchecked generic mock, which is acceptable in a test.
    mockChannel = mock(StreamChannel.class);
    producer = new CustomInputStreamAsyncEntityProducer(
        mockInputStream,
        contentLength,
        ContentType.APPLICATION_OCTET_STREAM,
        testFragmentSizeHint, // Use the test-specific hint
        "test-request-id"
    );
  }

  /**
   * With a known content length, producer.availableData() returns 'fragmentSizeHint'
   * (testFragmentSizeHint here). The producer does not know the amount of data on the InputStream.
   */
  @Test
  public void testProduceDataWithEnoughData() throws IOException {
    // Setup
    byte[] data = new byte[]{1, 2, 3, 4, 5};
    // The stub ignores the requested length and always copies 5 bytes, so it relies on the
    // producer's read buffer holding at least 5 bytes.
    when(mockInputStream.read(any(byte[].class))).thenAnswer(invocation -> {
      byte[] buffer = invocation.getArgument(0);
      System.arraycopy(data, 0, buffer, 0, data.length);
      return data.length;
    });
    // A positive available() lets produceData attempt a read at all; with 0 it writes nothing (see
    // testProduceDataWithNoAvailableData).
    when(mockInputStream.available()).thenReturn(10); // Has data

    List<byte[]> writtenData = setupChannelWriteMockThatConsumesBuffer(mockChannel);

    // Test
    producer.produceData(mockChannel);

    // Verify
    verify(mockChannel).write(any(ByteBuffer.class));
    assertEquals(1, writtenData.size(), "Should have written once");
    byte[] written = writtenData.get(0);
    assertEquals(5, written.length, "Should have written 5 bytes");
    for (int i = 0; i < 5; i++) {
      assertEquals(data[i], written[i], "Byte at position " + i + " should match");
    }
    // Only 5 of the 10 declared bytes have gone out, so the stream must stay open.
    verify(mockChannel, never()).endStream();
  }

  /**
   * When the bytes just written bring the remaining count to zero, the stream is ended in the same
   * call, not on a later one.
   */
  @Test
  public void testProduceDataExactlyRemainingBytes() throws IOException {
    // Setup
    // Recreate producer with specific content length for this test
    producer = new CustomInputStreamAsyncEntityProducer(mockInputStream, 5, // contentLength = 5
        ContentType.APPLICATION_OCTET_STREAM, testFragmentSizeHint, "test-request-id");
    byte[] data = new byte[]{10, 11, 12, 13, 14};

    when(mockInputStream.read(any(byte[].class))).thenAnswer(invocation -> {
      byte[] buffer = invocation.getArgument(0);
      System.arraycopy(data, 0, buffer, 0, data.length);
      return data.length;
    });
    when(mockInputStream.available()).thenReturn(5); // Has data

    List<byte[]> writtenData = setupChannelWriteMockThatConsumesBuffer(mockChannel);

    // Test
    producer.produceData(mockChannel);

    // Verify
    verify(mockChannel).write(any(ByteBuffer.class));
    assertEquals(1, writtenData.size());
    assertEquals(5, writtenData.get(0).length, "Should write exactly 5 bytes");
    // After writing 5 bytes with contentLength of 5, the stream should be ended.
    verify(mockChannel).endStream();
  }

  @Test
  public void testProduceDataMultipleReadsToZeroRemaining() throws IOException {
    // Setup: contentLength = 10, testFragmentSizeHint = 5

    byte[] firstChunk = new byte[]{1, 2, 3, 4, 5}; // Reads 5
    byte[] secondChunk = new byte[]{6, 7, 8, 9, 10}; // Reads next 5

    // Consecutive answers: the first read yields bytes 1 to 5 and the next read yields 6 to 10.
    // Any read after that repeats the second answer.
    when(mockInputStream.read(any(byte[].class)))
        .thenAnswer(invocation -> { // First call to read()
          byte[] buffer = invocation.getArgument(0);
          System.arraycopy(firstChunk, 0, buffer, 0, firstChunk.length);
          return firstChunk.length;
        })
        .thenAnswer(invocation -> { // Second call to read()
          byte[] buffer = invocation.getArgument(0);
          System.arraycopy(secondChunk, 0, buffer, 0, secondChunk.length);
          return secondChunk.length;
        });
    // Each produceData call is expected to do exactly one read and one write here, even though 10
    // bytes are reported available.
    when(mockInputStream.available()).thenReturn(10); // Consistently has data

    List<byte[]> writtenData = setupChannelWriteMockThatConsumesBuffer(mockChannel);

    // --- First call to produceData ---
    producer.produceData(mockChannel);

    // Verify: first chunk written.
    verify(mockChannel, never()).endStream(); // Not yet, 5 bytes remain
    verify(mockChannel).write(any(ByteBuffer.class)); // First and only write for this call
    assertEquals(1, writtenData.size());
    assertEquals(5, writtenData.get(0).length);

    // Reset mock for channel for the next call
    reset(mockChannel);
    // reset() dropped the write stub, so it has to be installed again. The input stream mock is
    // not reset and keeps its place in the consecutive answers.
    writtenData = setupChannelWriteMockThatConsumesBuffer(mockChannel);

    // --- Second call to produceData ---
    producer.produceData(mockChannel);

    // Verify: second chunk written, and endStream called.
    verify(mockChannel).write(any(ByteBuffer.class));
    // 5 + 5 = 10 equals the content length, so the second call ends the stream.
    verify(mockChannel).endStream(); // After writing the second chunk, no bytes remain
    assertEquals(1, writtenData.size(), "Second write should have occurred");
    assertEquals(5, writtenData.get(0).length, "Second read should also be 5 bytes");
  }


  /**
   * Content length -1 means the end is known only when read() returns -1.
   */
  @Test
  public void testHandleUnknownContentLength() throws IOException {
    // Setup
    InputStream mockInputStream = mock(InputStream.class);
    String requestId = "test-request-id";
    // 8192 is larger than the 1024 bytes each read returns, so the written size is set by read(),
    // not by the hint.
    int fragmentSizeHint = 8192; // Define the hint for this test
    long contentLength = -1; // Indicates unknown content length

    CustomInputStreamAsyncEntityProducer producer = new CustomInputStreamAsyncEntityProducer(
        mockInputStream, contentLength, ContentType.APPLICATION_JSON, fragmentSizeHint, requestId
    );

    // Test: availableData
    int available = producer.availableData();

    // Verify: When contentLength is unknown, availableData returns fragmentSizeHint
    assertEquals(fragmentSizeHint, available, "Available data should match fragmentSizeHint for known content length");

    // Now test produceData with the unknown length stream
    StreamChannel<ByteBuffer> mockChannel = mock(StreamChannel.class);

    when(mockInputStream.available()).thenReturn(10000); // Has data
    // Use a consistent chunk size for reads from the unknown length stream
    int chunkSize = 1024;
    // This read stub only reports a count and fills no bytes, so the written chunk is 1024 zero
    // bytes. Only its length is checked.
    when(mockInputStream.read(any(byte[].class))).thenReturn(chunkSize);
    List<byte[]> writtenData = setupChannelWriteMockThatConsumesBuffer(mockChannel);

    producer.produceData(mockChannel);

    // Verify that the chunk read from the stream was written
    verify(mockChannel).write(any(ByteBuffer.class));
    assertEquals(1, writtenData.size());
    assertEquals(chunkSize, writtenData.get(0).length);


    // Reset mocks
    reset(mockChannel);

    // With unknown content length the producer keeps reading while data is available.
    when(mockInputStream.available()).thenReturn(10000); // Has data
    // The input stream was not reset, so restating these stubs only makes the second call's setup
    // explicit.
    when(mockInputStream.read(any(byte[].class))).thenReturn(chunkSize);
    writtenData = setupChannelWriteMockThatConsumesBuffer(mockChannel);

    producer.produceData(mockChannel);

    // Verify that data is read and written
    verify(mockChannel).write(any(ByteBuffer.class));
    assertEquals(1, writtenData.size());
    assertEquals(chunkSize, writtenData.get(0).length);


    // Test releaseResources
    producer.releaseResources();
    // releaseResources must close the underlying InputStream.
    verify(mockInputStream).close();
  }

  // Test a normal scenario where the input stream has data available
  @Test
  void testProduceDataWithAvailableData() throws IOException {
    // "test data" is 9 bytes. With a hint of 4, one call reads and writes only "test".
    byte[] data = "test data".getBytes();
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);

    // A null content type is accepted by the constructor.
    producer = new CustomInputStreamAsyncEntityProducer(
        byteArrayInputStream,
        data.length, // contentLength matches data length
        null,
        4, // Use a specific hint for this test
        "test-request-id");

    List<byte[]> writtenData = setupChannelWriteMockThatConsumesBuffer(mockChannel);

    // Test
    producer.produceData(mockChannel);

    // Verify
    // inputStream.available() is not mocked for ByteArrayInputStream, so it uses the real implementation.
    verify(mockChannel, times(1)).write(any(ByteBuffer.class)); // Should be 1 as hint is 4

    // Even with 9 bytes in the stream, one call performs a single read capped by the hint.
    assertEquals(1, writtenData.size()); // One chunk of 4 bytes
    byte[] actualData = writtenData.get(0);
    assertEquals("test", new String(actualData)); // Check first 4 bytes
  }

  @Test
  void testProduceDataWithNoAvailableData() throws IOException {
    // Mock InputStream to return 0 available bytes
    when(mockInputStream.available()).thenReturn(0);

    // available() is 0 and read() is not stubbed. The producer must not write, even though 10
    // bytes are still owed.
    producer = new CustomInputStreamAsyncEntityProducer(
        mockInputStream,
        10L, // contentLength = 10
        null,
        4,
        "test-request-id");

    producer.produceData(mockChannel);

    // Verify that nothing is written because available() returned 0.
    verify(mockChannel, never()).write(any(ByteBuffer.class));
  }

  // Test amount of written data is not multiple of hint.
  @Test
  void testProduceDataWithPartialAvailability() throws IOException {
    // Set up the scenario where the payload size is smaller than the hint,
    // but non-zero. The stream reports 2 bytes available.
    when(mockInputStream.available()).thenReturn(2);

    // Mock reading the data
    when(mockInputStream.read(any(byte[].class))).thenAnswer(invocation -> {
      // The stub fills only two bytes and reports 2, so the producer must write the count read()
      // returned, not the hint.
      byte[] buffer = invocation.getArgument(0);
      buffer[0] = (byte) 'a';
      buffer[1] = (byte) 'b';
      return 2; // We have 2 bytes
    });

    producer = new CustomInputStreamAsyncEntityProducer(
        mockInputStream,
        10L, // Total content length
        null,
        4, // Hint is 4
        "test-request-id");

    List<byte[]> writtenData = setupChannelWriteMockThatConsumesBuffer(mockChannel);

    // Test
    producer.produceData(mockChannel);

    // Verify
    verify(mockChannel, times(1)).write(any(ByteBuffer.class)); // Should be 1 write of 2 bytes

    // The chunk is 2 bytes, not padded up to the hint of 4.
    assertEquals(1, writtenData.size()); // One chunk 2 bytes
    byte[] actualData = writtenData.get(0);
    assertEquals("ab", new String(actualData));
  }


  @Test
  public void testProduceDataEndOfStream() throws IOException {
    // Mock inputStream.read to return -1 immediately
    when(mockInputStream.read(any(byte[].class))).thenReturn(-1);
    // Ensure there's "available data" for the loop to proceed initially
    when(mockInputStream.available()).thenReturn(10);

    // read() returns -1 on the first call, so the stream is ended even though none of the 10
    // declared bytes were produced.
    producer.produceData(mockChannel);

    verify(mockChannel).endStream(); // Should end the stream
    verify(mockChannel, never()).write(any(ByteBuffer.class));
  }


  /**
   * availableData reports the fragment hint (5), not InputStream.available() (3).
   */
  @Test
  public void testAvailableData() throws IOException {
    // Setup
    when(mockInputStream.available()).thenReturn(3);

    // Test
    int available = producer.availableData();

    // Verify
    assertEquals(testFragmentSizeHint, available,
        "Available data should match testFragmentSizeHint for known content length");
  }

  /**
   * availableBytes, unlike availableData, passes InputStream.available() straight through.
   */
  @Test
  public void testAvailableBytes() throws IOException {
    // Setup
    when(mockInputStream.available()).thenReturn(3);

    // Test
    int available = producer.availableBytes();

    // Verify
    assertEquals(3, available, "availableBytes should match InputStream's available bytes");
  }

  @Test
  public void testReleaseResources() throws IOException {
    // Test
    producer.releaseResources();

    // Verify
    verify(mockInputStream).close();
  }

  @Test
  public void testIsRepeatable() {
    // Verify - InputStream is not repeatable
    assertFalse(producer.isRepeatable(), "Should not be repeatable");
  }

  /**
   * The producer reports -1 even though it was built with a content length of 10. The next test
   * pins that this value comes from the parent class.
   */
  @Test
  public void testGetContentLength() {
    // Verify - the producer reports an unknown content length (-1)
    assertEquals(-1L, producer.getContentLength(), "Content length should be -1");
  }

  @Test
  public void testFailed() {
    // Setup
    producer.failed(new Exception("Test Failure"));

    // Verify - failing closes the stream
    try {
      // verify(...).close() is a call to the mock's close(), which declares IOException, so it
      // must be caught here.
      verify(mockInputStream).close();
    } catch (IOException e) {
      fail("Should not throw exception closing mock inputStream");
    }
  }

  /**
   * getDeclaredMethods lists only methods declared on that class, not inherited ones. A null for
   * the child therefore means no override.
   */
  @Test
  public void testInheritedGetContentLength() {
    // Verify that getContentLength is declared in the parent class
    Method parentMethod = Arrays.stream(AbstractBinAsyncEntityProducer.class.getDeclaredMethods())
        .filter(m -> m.getName().equals("getContentLength"))
        .findFirst()
        .orElse(null);
    assertNotNull(parentMethod, "Parent class should have getContentLength method");

    // Verify that the child class inherits (doesn't override) getContentLength
    Method childMethod = Arrays.stream(CustomInputStreamAsyncEntityProducer.class.getDeclaredMethods())
        .filter(m -> m.getName().equals("getContentLength"))
        .findFirst()
        .orElse(null);
    assertNull(childMethod, "Child class should not override getContentLength");
  }

  /**
   * The channel accepts 0 bytes. The bytes already read must be kept and offered again on the next
   * call instead of being read again.
   */
  @Test
  public void testBackpressureChannelReturnsZero() throws IOException {
    // Setup: InputStream has data available
    byte[] data = new byte[]{1, 2, 3, 4, 5};
    when(mockInputStream.read(any(byte[].class))).thenAnswer(invocation -> {
      byte[] buffer = invocation.getArgument(0);
      System.arraycopy(data, 0, buffer, 0, data.length);
      return data.length;
    });
    when(mockInputStream.available()).thenReturn(10);

    // Simulate channel returning 0 (backpressure)
    when(mockChannel.write(any(ByteBuffer.class))).thenReturn(0);

    // Test: First call to produceData should detect 0 bytes written
    producer.produceData(mockChannel);

    // First verify channel.write was called with proper buffer
    verify(mockChannel).write(any(ByteBuffer.class));
    // endStream should not be called during backpressure
    verify(mockChannel, never()).endStream();
    // inputStream.read should be called only once
    verify(mockInputStream).read(any(byte[].class));

    // Capture the buffer to verify its state
    ArgumentCaptor<ByteBuffer> bufferCaptor = ArgumentCaptor.forClass(ByteBuffer.class);
    // The captor holds the same ByteBuffer object the producer passed in. remaining() therefore
    // shows its state after the stubbed write ran.
    verify(mockChannel).write(bufferCaptor.capture());
    ByteBuffer capturedBuffer = bufferCaptor.getValue();
    // The write returned 0 without moving the position, so all 5 bytes are still pending.
    assertEquals(5, capturedBuffer.remaining(), "Buffer should contain 5 bytes that were read from input stream");

    // Reset for retry
    reset(mockChannel);
    // After reset, read() on the mock returns 0 and is no longer stubbed. The never() check below
    // proves the retry used the pending buffer.
    reset(mockInputStream);

    // Setup: Channel now accepts all bytes
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      int remaining = buffer.remaining();
      // The position must reach the limit, or the producer would see the bytes as still pending.
      buffer.position(buffer.limit()); // Simulate consuming the buffer
      return remaining;
    });

    // Retry: this should use the pending data from the previous read, not read new data
    producer.produceData(mockChannel);

    // Verify that the pending data was written
    verify(mockChannel).write(any(ByteBuffer.class));
    // endStream should not be called as we haven't reached content length
    verify(mockChannel, never()).endStream();
    // inputStream.read should not be called again since we're using pending data
    verify(mockInputStream, never()).read(any(byte[].class));
  }

  /**
   * The channel takes 3 of the 8 bytes. The remaining 5 must be finished on the next call before
   * any new read.
   */
  @Test
  public void testPartialWrite() throws IOException {
    byte[] data = new byte[]{1, 2, 3, 4, 5, 6, 7, 8}; // 8 bytes total
    when(mockInputStream.read(any(byte[].class))).thenAnswer(invocation -> {
      byte[] buffer = invocation.getArgument(0);
      System.arraycopy(data, 0, buffer, 0, data.length);
      return data.length;
    });

    // Create producer that reads all data at once
    producer = new CustomInputStreamAsyncEntityProducer(
        mockInputStream,
        8L, // contentLength = 8
        ContentType.APPLICATION_OCTET_STREAM,
        8, // Hint is 8 to read all data at once
        "test-request-id");

    // Simulate partial write by returning fewer bytes than requested
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      // Only 3 bytes are accepted per write, so the 8-byte buffer is left with 8 - 3 = 5.
      int toWrite = Math.min(3, buffer.remaining()); // Write only 3 bytes
      buffer.position(buffer.position() + toWrite); // Update position
      return toWrite;
    });

    // Test: First call should write 3 bytes
    producer.produceData(mockChannel);

    // Verify first write
    verify(mockChannel).write(any(ByteBuffer.class));
    verify(mockChannel, never()).endStream();
    verify(mockInputStream).read(any(byte[].class));

    // Verify buffer contents after partial write
    ArgumentCaptor<ByteBuffer> bufferCaptor = ArgumentCaptor.forClass(ByteBuffer.class);
    verify(mockChannel).write(bufferCaptor.capture());
    ByteBuffer capturedBuffer = bufferCaptor.getValue();
    // Same buffer object: 8 read - 3 accepted = 5 left.
    assertEquals(5, capturedBuffer.remaining(),
        "Buffer should have 5 bytes remaining after partial write of 3 bytes");

    // Reset for next write
    reset(mockChannel);
    reset(mockInputStream);

    // Setup: Accept all remaining bytes
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      int remaining = buffer.remaining();
      buffer.position(buffer.limit());
      return remaining;
    });

    // Continue writing pending data
    producer.produceData(mockChannel);

    // Verify second write (pending data)
    verify(mockChannel).write(any(ByteBuffer.class));
    // 3 + 5 = 8 equals the content length, so the stream ends once the pending bytes are flushed.
    verify(mockChannel).endStream(); // Should end stream as we've reached content length
    verify(mockInputStream, never()).read(any(byte[].class)); // Should not read new data

    // Verify buffer contents after complete write
    ArgumentCaptor<ByteBuffer> bufferCaptor2 = ArgumentCaptor.forClass(ByteBuffer.class);
    verify(mockChannel).write(bufferCaptor2.capture());
    ByteBuffer capturedBuffer2 = bufferCaptor2.getValue();
    assertEquals(0, capturedBuffer2.remaining(),
        "Buffer should be fully consumed after writing all 5 remaining bytes");
  }

  /**
   * Repeated zero-byte writes must neither lose nor re-read the pending 5 bytes, and must not end
   * the stream.
   */
  @Test
  public void testMultipleBackpressureRetries() throws IOException {
    // Setup: InputStream has data available
    byte[] data = new byte[]{1, 2, 3, 4, 5};
    when(mockInputStream.read(any(byte[].class))).thenAnswer(invocation -> {
      byte[] buffer = invocation.getArgument(0);
      System.arraycopy(data, 0, buffer, 0, data.length);
      return data.length;
    });

    // Create producer with content length
    producer = new CustomInputStreamAsyncEntityProducer(
        mockInputStream,
        5L, // contentLength = 5
        ContentType.APPLICATION_OCTET_STREAM,
        5, // Hint is 5 to read all data at once
        "test-request-id");

    // Simulate channel returning 0 (backpressure)
    when(mockChannel.write(any(ByteBuffer.class))).thenReturn(0);

    // Test: First attempt hits backpressure
    producer.produceData(mockChannel);
    verify(mockChannel).write(any(ByteBuffer.class));
    verify(mockChannel, never()).endStream();
    verify(mockInputStream).read(any(byte[].class));

    // Verify buffer contents after first attempt
    ArgumentCaptor<ByteBuffer> bufferCaptor1 = ArgumentCaptor.forClass(ByteBuffer.class);
    verify(mockChannel).write(bufferCaptor1.capture());
    ByteBuffer capturedBuffer1 = bufferCaptor1.getValue();
    assertEquals(5, capturedBuffer1.remaining(),
        "Buffer should contain 5 bytes that were read from input stream");

    // Reset for retry
    reset(mockChannel);
    reset(mockInputStream);

    // Setup: Channel still returning 0
    when(mockChannel.write(any(ByteBuffer.class))).thenReturn(0);

    // Second attempt
    producer.produceData(mockChannel);
    verify(mockChannel).write(any(ByteBuffer.class));
    verify(mockChannel, never()).endStream();
    // A second stalled write still reuses the first read's buffer.
    verify(mockInputStream, never()).read(any(byte[].class)); // Should not read new data

    // Verify buffer is still the same pending buffer
    ArgumentCaptor<ByteBuffer> bufferCaptor2 = ArgumentCaptor.forClass(ByteBuffer.class);
    verify(mockChannel).write(bufferCaptor2.capture());
    ByteBuffer capturedBuffer2 = bufferCaptor2.getValue();
    assertEquals(5, capturedBuffer2.remaining(), "Pending buffer should still contain 5 bytes");

    // Reset for final attempt
    reset(mockChannel);
    reset(mockInputStream);

    // Setup: Channel now accepts all bytes
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      int remaining = buffer.remaining();
      buffer.position(buffer.limit());
      return remaining;
    });

    // Final attempt
    producer.produceData(mockChannel);
    verify(mockChannel).write(any(ByteBuffer.class));
    // The stream ends only after the 5 pending bytes are actually accepted.
    verify(mockChannel).endStream(); // Should end stream as we've reached content length
    verify(mockInputStream, never()).read(any(byte[].class)); // Should not read new data

    // Verify final buffer state
    ArgumentCaptor<ByteBuffer> bufferCaptor3 = ArgumentCaptor.forClass(ByteBuffer.class);
    verify(mockChannel).write(bufferCaptor3.capture());
    ByteBuffer capturedBuffer3 = bufferCaptor3.getValue();
    assertEquals(0, capturedBuffer3.remaining(),
        "Buffer should be fully consumed after successful write");
  }

  /**
   * Sequence of accepted counts across calls: 0, 3, 2, 3. That totals 8, the content length, so
   * only the last call ends the stream.
   */
  @Test
  public void testPartialWriteFromPendingBuffer() throws IOException {
    byte[] data = new byte[]{1, 2, 3, 4, 5, 6, 7, 8}; // 8 bytes total
    when(mockInputStream.read(any(byte[].class))).thenAnswer(invocation -> {
      byte[] buffer = invocation.getArgument(0);
      System.arraycopy(data, 0, buffer, 0, data.length);
      return data.length;
    });

    // Create producer with a hint size that will read all data at once
    producer = new CustomInputStreamAsyncEntityProducer(
        mockInputStream,
        8L, // contentLength = 8
        ContentType.APPLICATION_OCTET_STREAM,
        8, // Hint is 8 to read all data at once
        "test-request-id");

    // Simulate complete backpressure (0 bytes written) for the first attempt
    when(mockChannel.write(any(ByteBuffer.class))).thenReturn(0);

    // Test: First call should handle complete backpressure
    producer.produceData(mockChannel);

    // Verify first attempt
    verify(mockChannel).write(any(ByteBuffer.class));
    verify(mockChannel, never()).endStream();
    verify(mockInputStream).read(any(byte[].class));

    // Verify buffer contents after first attempt
    ArgumentCaptor<ByteBuffer> bufferCaptor1 = ArgumentCaptor.forClass(ByteBuffer.class);
    verify(mockChannel).write(bufferCaptor1.capture());
    ByteBuffer capturedBuffer1 = bufferCaptor1.getValue();
    assertEquals(8, capturedBuffer1.remaining(), "Buffer should contain 8 bytes that were read from input stream");

    // Reset for next write
    reset(mockChannel);
    reset(mockInputStream);

    // Setup: Simulate partial write (3 bytes)
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      int available = buffer.remaining();
      // Checked inside the stub: the pending buffer is handed back with all 8 bytes after a
      // zero-byte write.
      assertEquals(8, available, "Should have 8 bytes pending");
      int toWrite = 3;
      buffer.position(buffer.position() + toWrite);
      return toWrite;
    });

    // Continue writing pending data - partial write
    producer.produceData(mockChannel);

    // Verify second write (partial pending data)
    verify(mockChannel).write(any(ByteBuffer.class));
    verify(mockChannel, never()).endStream();
    verify(mockInputStream, never()).read(any(byte[].class)); // Should not read new data

    // Verify buffer contents after partial write
    ArgumentCaptor<ByteBuffer> bufferCaptor2 = ArgumentCaptor.forClass(ByteBuffer.class);
    verify(mockChannel).write(bufferCaptor2.capture());
    ByteBuffer capturedBuffer2 = bufferCaptor2.getValue();
    // 8 - 3 = 5 still pending.
    assertEquals(5, capturedBuffer2.remaining(),
        "Buffer should have 5 bytes remaining after partial write of 3 bytes");

    // Reset for next write
    reset(mockChannel);
    reset(mockInputStream);

    // Setup: Simulate another partial write (2 bytes)
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      int available = buffer.remaining();
      assertEquals(5, available, "Should have 5 bytes pending");
      int toWrite = 2;
      buffer.position(buffer.position() + toWrite);
      return toWrite;
    });

    // Continue writing pending data - another partial write
    producer.produceData(mockChannel);

    // Verify second partial write
    verify(mockChannel).write(any(ByteBuffer.class));
    verify(mockChannel, never()).endStream();
    verify(mockInputStream, never()).read(any(byte[].class));

    // Verify buffer contents after second partial write
    ArgumentCaptor<ByteBuffer> bufferCaptor3 = ArgumentCaptor.forClass(ByteBuffer.class);
    verify(mockChannel).write(bufferCaptor3.capture());
    ByteBuffer capturedBuffer3 = bufferCaptor3.getValue();
    // 8 - 3 - 2 = 3 still pending.
    assertEquals(3, capturedBuffer3.remaining(),
        "Buffer should have 3 bytes remaining after partial write of 2 bytes");

    // Reset for final write
    reset(mockChannel);
    reset(mockInputStream);

    // Setup: Accept the final 3 bytes
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      int available = buffer.remaining();
      assertEquals(3, available, "Should have 3 bytes pending");
      int toWrite = available;
      buffer.position(buffer.position() + toWrite);
      return toWrite;
    });

    // Final write - should end stream
    producer.produceData(mockChannel);

    // Verify final write
    verify(mockChannel).write(any(ByteBuffer.class));
    // 3 + 2 + 3 = 8, so the stream ends on this call and no new read happens.
    verify(mockChannel).endStream(); // Should end stream as we've reached content length
    verify(mockInputStream, never()).read(any(byte[].class)); // Should not read new data

    // Verify final buffer state
    ArgumentCaptor<ByteBuffer> bufferCaptor4 = ArgumentCaptor.forClass(ByteBuffer.class);
    verify(mockChannel).write(bufferCaptor4.capture());
    ByteBuffer capturedBuffer4 = bufferCaptor4.getValue();
    assertEquals(0, capturedBuffer4.remaining(),
        "Buffer should be fully consumed after writing final 3 bytes");
  }

  /**
   * The channel's reported count disagrees with how far the buffer's position moved. The producer
   * must fail instead of continuing.
   */
  @Test
  public void testInconsistentWriteStateThrowsIOException() throws IOException {
    byte[] data = new byte[]{1, 2, 3, 4, 5}; // 5 bytes total
    when(mockInputStream.read(any(byte[].class))).thenAnswer(invocation -> {
      byte[] buffer = invocation.getArgument(0);
      System.arraycopy(data, 0, buffer, 0, data.length);
      return data.length;
    });

    // Simulate channel consuming the whole buffer but reporting only 3 bytes written
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      int remaining = buffer.remaining();
      buffer.position(buffer.limit()); // Move to end
      // 5 bytes are consumed but 3 are reported, which leaves the buffer empty with a count short
      // by 2.
      return remaining - 2; // Return incorrect result
    });

    // Test: Call produceData which should throw IOException
    try {
      producer.produceData(mockChannel);
      fail("Expected IOException to be thrown for inconsistent write state");
    } catch (IOException e) {
      // The message is matched exactly and includes the calling thread's id, so produceData runs
      // on the test thread here.
      assertEquals("Inconsistent write state: wrote 3 bytes but buffer had no remaining from original size 5 (ThreadID: " + Thread.currentThread().getId() + ")", e.getMessage());
    }

    // Verify the mocks were called
    verify(mockChannel).write(any(ByteBuffer.class));
    // endStream is still called on this failure path before the IOException reaches the caller.
    verify(mockChannel).endStream();
    verify(mockInputStream).read(any(byte[].class));
  }

  /**
   * Content length 3 with a hint of 5: the reported count drives remainingBytes to 0 while bytes
   * are still in the buffer.
   */
  @Test
  public void testRemainingBytesZeroAfterPartialWriteThrowsIOException() throws IOException {
    // Setup: content length smaller than the hint
    CustomInputStreamAsyncEntityProducer localProducer = new CustomInputStreamAsyncEntityProducer(
        mockInputStream,
        3L, // contentLength = 3
        ContentType.APPLICATION_OCTET_STREAM,
        5, // Hint is 5
        "test-request-id");

    // Setup data that will be exactly 3 bytes
    byte[] data = new byte[]{1, 2, 3};
    when(mockInputStream.read(any(byte[].class))).thenAnswer(invocation -> {
      byte[] buffer = invocation.getArgument(0);
      // Copying at most the buffer's length keeps the stub from overflowing a smaller read buffer.
      int bytesToCopy = Math.min(data.length, buffer.length);
      System.arraycopy(data, 0, buffer, 0, bytesToCopy);
      return bytesToCopy;
    });

    // Simulate consuming only 1 byte while reporting 3 bytes written
    when(mockChannel.write(any(ByteBuffer.class))).thenAnswer(invocation -> {
      ByteBuffer buffer = invocation.getArgument(0);
      // Write only 1 byte
      buffer.position(buffer.position() + 1);
      // 3 is reported but 1 byte consumed, so remainingBytes = 3 - 3 = 0 while 2 bytes remain
      // buffered.
      return 3;
    });

    // Test: Call produceData which should throw IOException
    try {
      localProducer.produceData(mockChannel);
      fail("Expected IOException to be thrown when remainingBytes reaches 0 after partial write");
    } catch (IOException e) {
      assertEquals("Inconsistent state: remainingBytes reached 0 after partial write. This should not happen. Buffer remaining: 2 (ThreadID: " + Thread.currentThread().getId() + ")", e.getMessage());
    }

    // Verify the mocks were called
    verify(mockChannel).write(any(ByteBuffer.class));
    // As with the other inconsistent state, the stream is ended before the exception propagates.
    verify(mockChannel).endStream();
    verify(mockInputStream).read(any(byte[].class));
  }

  @Test
  public void testInputStreamReadIOExceptionPropagates() throws IOException {
    // Mock inputStream.read to throw an IOException
    IOException readException = new IOException("Simulated read error");
    // thenThrow uses this exact instance, so the identity check below holds only if the producer
    // rethrows it without wrapping.
    when(mockInputStream.read(any(byte[].class))).thenThrow(readException);

    try {
      producer.produceData(mockChannel);
      fail("Expected IOException to be thrown from inputStream.read()");
    } catch (IOException e) {
      // The very same exception object must come out, not a wrapper.
      assertEquals(readException, e);
      assertEquals("Simulated read error", e.getMessage());
    }

    // Verify that endStream was called
    verify(mockChannel).endStream();
    // Verify that inputStream.read was called
    verify(mockInputStream).read(any(byte[].class));
    // Verify that channel.write was never called since read failed
    verify(mockChannel, never()).write(any(ByteBuffer.class));
  }
}
