/*
 * Tests CustomStreamingEntityConsumer, which writes consumed buffers to a mocked servlet output
 * stream, using a fragment size hint of 10 bytes. The tests cover writing a chunk and completing
 * or failing the callback registered by streamStart. They also cover the state after failure:
 * later consume calls write nothing and streamEnd does not flush. Finally they check that
 * updateCapacity announces the hint and that getContent returns null.
 */
package io.confluent.schema.registry.asyncforward;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;

import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.nio.CapacityChannel;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

public class CustomStreamingEntityConsumerTest {
  private ServletOutputStream mockOutputStream;
  private CustomStreamingEntityConsumer consumer;
  private FutureCallback<Void> mockCallback;
  /**
   * Ten bytes, equal to the payload length in testConsumeData and to the capacity expected from
   * updateCapacity.
   */
  private static final int fragmentSizeHint = 10;

  @BeforeEach
  public void setup() {
    mockOutputStream = Mockito.mock(ServletOutputStream.class);
    // A fresh consumer per test; the third argument is a request id string.
    consumer = new CustomStreamingEntityConsumer(mockOutputStream, fragmentSizeHint, "test-request-id");
    mockCallback = Mockito.mock(FutureCallback.class);
  }

  @Test
  public void testStreamStart() throws HttpException, IOException {
    // Arrange
    EntityDetails entityDetails = Mockito.mock(EntityDetails.class);
    HttpContext context = Mockito.mock(HttpContext.class);

    // Act
    consumer.streamStart(entityDetails, mockCallback);
  }

  @Test
  public void testConsumeData() throws IOException {
    // Arrange
    byte[] data = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    // consume is called without streamStart, so writing must not depend on a registered callback.
    ByteBuffer src = ByteBuffer.wrap(data);

    // Act
    consumer.consume(src);

    // Assert
    ArgumentCaptor<byte[]> captor = ArgumentCaptor.forClass(byte[].class);
    // Plain verify demands exactly one write, so the ten bytes must arrive as a single array.
    Mockito.verify(mockOutputStream).write(captor.capture());

    // Retrieve the captured data
    byte[] written = captor.getValue();

    Assertions.assertArrayEquals(data, written, "All data should be written to outputStream");
  }

  @Test
  public void testStreamEnd() throws IOException, HttpException {
    // Arrange
    consumer.streamStart(Mockito.mock(EntityDetails.class), mockCallback);

    // Act
    consumer.streamEnd(Collections.emptyList());

    // Assert
    Mockito.verify(mockCallback).completed(null);
  }

  @Test
  public void testConsumeThenEnd() throws IOException, HttpException {
    // Arrange
    consumer.streamStart(Mockito.mock(EntityDetails.class), mockCallback);
    byte[] chunk = new byte[]{10, 11, 12};
    ByteBuffer src = ByteBuffer.wrap(chunk);

    // Three bytes, below the hint, so exactly one write carries the whole chunk before streamEnd
    // completes the callback.
    consumer.consume(src);

    ArgumentCaptor<byte[]> captor = ArgumentCaptor.forClass(byte[].class);
    Mockito.verify(mockOutputStream).write(captor.capture());

    Assertions.assertArrayEquals(chunk, captor.getValue(), "Data should match the consumed chunk");

    // Act
    consumer.streamEnd(Collections.emptyList());

    // Assert
    Mockito.verify(mockCallback).completed(null);
  }

  @Test
  public void testFailed() throws HttpException, IOException {
    // Arrange
    consumer.streamStart(Mockito.mock(EntityDetails.class), mockCallback);
    Exception failure = new Exception("Test Failure");

    // Act
    consumer.failed(failure);

    // Assert
    Mockito.verify(mockCallback).failed(failure);
  }

  @Test
  public void testConsumeAfterFailed() throws IOException, HttpException {
    // Arrange
    consumer.streamStart(Mockito.mock(EntityDetails.class), mockCallback);
    // Once failed is called, the consumer is expected to drop further input.
    consumer.failed(new Exception("Test Failure"));

    // Together with never() on write below, this chunk must be discarded rather than written.
    byte[] chunk = new byte[]{1, 2, 3};
    ByteBuffer src = ByteBuffer.wrap(chunk);

    // Act
    consumer.consume(src);

    // Assert
    Mockito.verify(mockOutputStream, Mockito.never()).write(ArgumentMatchers.any(byte[].class));
  }

  @Test
  public void testStreamEndAfterFailed() throws IOException, HttpException {
    // Arrange
    consumer.streamStart(Mockito.mock(EntityDetails.class), mockCallback);

    // After the failure, streamEnd must finish without flushing the output stream.
    consumer.failed(new Exception("Some error"));

    // Act
    consumer.streamEnd(Collections.emptyList());

    // Assert
    Mockito.verify(mockOutputStream, Mockito.never()).flush();
  }

  @Test
  public void testReleaseResources() {
    // Act
    consumer.releaseResources();
  }

  @Test
  public void testUpdateCapacity() throws IOException {
    // Arrange
    CapacityChannel capacityChannel = Mockito.mock(CapacityChannel.class);
    // updateCapacity is called without streamStart and should pass the hint to the channel exactly
    // once.
    consumer.updateCapacity(capacityChannel);

    // Assert
    Mockito.verify(capacityChannel).update(fragmentSizeHint);
  }

  @Test
  public void testGetContent() {
    // Act & Assert
    Assertions.assertNull(consumer.getContent(), "Should return null as it doesn't aggregate content");
  }
}
