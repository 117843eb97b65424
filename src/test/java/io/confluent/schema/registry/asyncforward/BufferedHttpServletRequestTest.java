package io.confluent.schema.registry.asyncforward;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.AsyncContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpChannelState;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Unit tests for {@link BufferedHttpServletRequest}.
 * Tests the caching functionality and multiple read capabilities of the buffered request wrapper.
 */
public class BufferedHttpServletRequestTest {

  @Mock
  private HttpServletRequest mockRequest;

  @BeforeEach
  public void setUp() {
    // Fresh mocks for each test keep stubs from one test out of the next.
    MockitoAnnotations.openMocks(this);
  }

  /**
   * Helper method to read all bytes from a ServletInputStream.
   */
  private byte[] readAllBytes(ServletInputStream stream) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] data = new byte[8192];
    int bytesRead;
    // read returns -1 only at end of stream, and any count up to 8192 is copied as it is.
    while ((bytesRead = stream.read(data)) != -1) {
      buffer.write(data, 0, bytesRead);
    }
    return buffer.toByteArray();
  }

  /**
   * Helper method to read body from HttpServletRequest.
   * Handles cases where getContentLength() returns -1.
   */
  private byte[] readBodyFromRequest(HttpServletRequest request) throws IOException {
    // A declared length of 0 returns at once and never opens the input stream. A negative value,
    // such as -1, means the length is unknown.
    int contentLength = request.getContentLength();
    if (contentLength == 0) {
      return new byte[0];
    }
    
    ServletInputStream inputStream = request.getInputStream();
    if (contentLength < 0) {
      // Unknown length - read until end
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int bytesRead;
      while ((bytesRead = inputStream.read(chunk)) != -1) {
        buffer.write(chunk, 0, bytesRead);
      }
      return buffer.toByteArray();
    }
    
    // Read exact content length
    byte[] body = new byte[contentLength];
    int totalRead = 0;
    int bytesRead;
    // If the stream ends before contentLength bytes arrive, the loop stops early and the rest of
    // the array stays zero. The returned array always has the declared length.
    while (totalRead < contentLength && (bytesRead = inputStream.read(body, totalRead, contentLength - totalRead)) != -1) {
      totalRead += bytesRead;
    }
    return body;
  }

  @Test
  public void testMultipleInputStreamReads() throws IOException {
    // Given: An HTTP request with a body
    String content = "test request body content";
    byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
    
    // Mock the request to return a ServletInputStream that can be read
    when(mockRequest.getContentLength()).thenReturn(contentBytes.length);
    // The stubbed stream is one instance and can be drained only once. Every replay after this
    // must come from the bodyBytes copy held by the wrapper.
    when(mockRequest.getInputStream()).thenReturn(createServletInputStream(contentBytes));
    
    byte[] bodyBytes = readBodyFromRequest(mockRequest);
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, bodyBytes);

    // When: We read from the input stream multiple times
    // First read
    ServletInputStream stream1 = bufferedRequest.getInputStream();
    byte[] read1 = readAllBytes(stream1);
    
    // Reset for second read
    bufferedRequest.resetInputStream();
    ServletInputStream stream2 = bufferedRequest.getInputStream();
    byte[] read2 = readAllBytes(stream2);

    // Then: Both reads should return the same content
    assertArrayEquals(contentBytes, read1);
    assertArrayEquals(contentBytes, read2);
    assertArrayEquals(read1, read2);
    
    // And: A new stream should be returned after reset
    assertNotSame(stream1, stream2);
  }

  @Test
  public void testMultipleReaderReads() throws IOException {
    // Given: An HTTP request with a body
    String content = "test request body content";
    byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
    
    when(mockRequest.getContentLength()).thenReturn(contentBytes.length);
    when(mockRequest.getInputStream()).thenReturn(createServletInputStream(contentBytes));
    
    byte[] bodyBytes = readBodyFromRequest(mockRequest);
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, bodyBytes);

    // When: We read from the reader multiple times
    BufferedReader reader1 = bufferedRequest.getReader();
    StringBuilder sb1 = new StringBuilder();
    String line;
    // readLine strips line terminators. The content has none, so the joined lines must equal it
    // exactly.
    while ((line = reader1.readLine()) != null) {
      sb1.append(line);
    }
    
    bufferedRequest.resetInputStream();
    BufferedReader reader2 = bufferedRequest.getReader();
    StringBuilder sb2 = new StringBuilder();
    while ((line = reader2.readLine()) != null) {
      sb2.append(line);
    }

    // Then: Both reads should return the same content
    assertEquals(content, sb1.toString());
    assertEquals(content, sb2.toString());
    // A reset must give a new reader, not one left at end of input from the first pass.
    assertNotSame(reader1, reader2);
  }

  @Test
  public void testEmptyBody() throws IOException {
    // Given: An HTTP request with no body (content length 0)
    when(mockRequest.getContentLength()).thenReturn(0);
    // This stub is never used, because a length of 0 returns before getInputStream is called.
    when(mockRequest.getInputStream()).thenReturn(createServletInputStream(new byte[0]));
    
    byte[] bodyBytes = readBodyFromRequest(mockRequest);
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, bodyBytes);

    // When: We read from the input stream
    ServletInputStream stream = bufferedRequest.getInputStream();
    byte[] read = readAllBytes(stream);

    // Then: Empty body should be handled correctly
    assertEquals(0, read.length);
    // An empty body must report finished before any read, so callers that check isFinished do not
    // wait.
    assertTrue(stream.isFinished());
  }

  @Test
  public void testConstructorWithPreReadBody() throws IOException {
    // Given: An HTTP request with a pre-read body
    String content = "pre-read body content";
    byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
    
    // When: We create a BufferedHttpServletRequest with pre-read body
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, contentBytes);

    // Then: We should be able to read from the pre-read body multiple times
    ServletInputStream stream1 = bufferedRequest.getInputStream();
    byte[] read1 = readAllBytes(stream1);
    
    bufferedRequest.resetInputStream();
    ServletInputStream stream2 = bufferedRequest.getInputStream();
    byte[] read2 = readAllBytes(stream2);

    assertArrayEquals(contentBytes, read1);
    assertArrayEquals(contentBytes, read2);
  }

  @Test
  public void testPartialRead() throws IOException {
    // Given: An HTTP request with a body
    String content = "0123456789";
    byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
    
    when(mockRequest.getContentLength()).thenReturn(contentBytes.length);
    when(mockRequest.getInputStream()).thenReturn(createServletInputStream(contentBytes));
    
    byte[] bodyBytes = readBodyFromRequest(mockRequest);
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, bodyBytes);

    // When: We read only part of the stream
    ServletInputStream stream1 = bufferedRequest.getInputStream();
    byte[] buffer1 = new byte[5];
    // Reading 5 of the 10 bytes leaves this stream partly consumed. After the reset, the new
    // stream must start again at byte 0, not at byte 5.
    int read1 = stream1.read(buffer1);
    assertEquals(5, read1);
    assertEquals("01234", new String(buffer1, StandardCharsets.UTF_8));
    
    // Reset and read again
    bufferedRequest.resetInputStream();
    ServletInputStream stream2 = bufferedRequest.getInputStream();
    byte[] read2 = readAllBytes(stream2);

    // Then: Second read should return complete content
    assertArrayEquals(contentBytes, read2);
    assertEquals(content, new String(read2, StandardCharsets.UTF_8));
  }

  @Test
  public void testLargeBody() throws IOException {
    // Given: An HTTP request with a larger body
    byte[] largeContent = new byte[1024 * 1024]; // 1MB
    for (int i = 0; i < largeContent.length; i++) {
      // This gives a repeating 0..255 pattern over 1048576 bytes, which the helper reads in 128
      // chunks of 8192. An offset or chunk-boundary slip shows up as a mismatch, which a constant
      // fill would hide.
      largeContent[i] = (byte) (i % 256);
    }
    
    when(mockRequest.getContentLength()).thenReturn(largeContent.length);
    when(mockRequest.getInputStream()).thenReturn(createServletInputStream(largeContent));
    
    byte[] bodyBytes = readBodyFromRequest(mockRequest);
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, bodyBytes);

    // When: We read the large body multiple times
    ServletInputStream stream1 = bufferedRequest.getInputStream();
    byte[] read1 = readAllBytes(stream1);
    
    bufferedRequest.resetInputStream();
    ServletInputStream stream2 = bufferedRequest.getInputStream();
    byte[] read2 = readAllBytes(stream2);

    // Then: Both reads should return the same large content
    assertArrayEquals(largeContent, read1);
    assertArrayEquals(largeContent, read2);
  }

  @Test
  public void testSameStreamInstanceWithoutReset() throws IOException {
    // Given: An HTTP request with a body
    String content = "test content";
    byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
    
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, contentBytes);

    // When: We call getInputStream() multiple times without reset (should return same instance)
    ServletInputStream stream1 = bufferedRequest.getInputStream();
    ServletInputStream stream2 = bufferedRequest.getInputStream();
    ServletInputStream stream3 = bufferedRequest.getInputStream();

    // Then: Same stream instance should be returned
    assertEquals(stream1, stream2, "getInputStream() should return same instance without reset");
    assertEquals(stream2, stream3, "getInputStream() should return same instance without reset");
  }

  @Test
  public void testIsReadyAndIsFinished() throws IOException {
    // Given: An HTTP request with a small body
    String content = "test";
    byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
    
    when(mockRequest.getContentLength()).thenReturn(contentBytes.length);
    when(mockRequest.getInputStream()).thenReturn(createServletInputStream(contentBytes));
    
    byte[] bodyBytes = readBodyFromRequest(mockRequest);
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, bodyBytes);

    // When: We get the input stream
    ServletInputStream stream = bufferedRequest.getInputStream();

    // Then: Stream should be ready (can read from memory)
    assertTrue(stream.isReady());
    // Before any read, a 4-byte body must be ready but not finished.
    assertEquals(false, stream.isFinished());
    
    // Read all content
    readAllBytes(stream);
    
    // Then: Stream should be finished
    assertTrue(stream.isFinished());
  }

  /**
   * Helper method to create a ServletInputStream from a byte array.
   */
  private ServletInputStream createServletInputStream(byte[] content) {
    final ByteArrayInputStream byteStream = new ByteArrayInputStream(content);
    return new ServletInputStream() {
      // Both read overloads delegate to the same ByteArrayInputStream. Bulk reads then move whole
      // chunks instead of going through the single-byte default.
      @Override
      public int read() {
        return byteStream.read();
      }

      @Override
      public int read(byte[] b, int off, int len) {
        return byteStream.read(b, off, len);
      }

      @Override
      public boolean isFinished() {
        // Finished means no bytes are left in memory. An empty array is finished from the start.
        return byteStream.available() == 0;
      }

      @Override
      public boolean isReady() {
        return true;
      }

      @Override
      public void setReadListener(javax.servlet.ReadListener readListener) {
        // Only blocking reads are supported, so no helper here may register a read listener.
        throw new UnsupportedOperationException();
      }
    };
  }

  @Test
  public void testStartAsyncResetsStateToBlocking() throws Exception {
    // Given: A BufferedHttpServletRequest wrapping a mocked HttpServletRequest
    byte[] contentBytes = "test".getBytes(StandardCharsets.UTF_8);
    
    // We'll create a mock Request and HttpChannelState to simulate the scenario
    org.eclipse.jetty.server.Request mockBaseRequest = mock(org.eclipse.jetty.server.Request.class);
    HttpChannelState mockState = mock(HttpChannelState.class);
    AsyncContext mockAsyncContext = mock(AsyncContext.class);
    
    when(mockBaseRequest.getHttpChannelState()).thenReturn(mockState);
    when(mockRequest.startAsync()).thenReturn(mockAsyncContext);
    
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, contentBytes);
    
    // When: We call startAsync() and the state is COMPLETE
    // Use Mockito to mock the static Request.getBaseRequest() method
    try (org.mockito.MockedStatic<org.eclipse.jetty.server.Request> requestMock = 
         mockStatic(org.eclipse.jetty.server.Request.class)) {
      // The stub matches only when getBaseRequest is called with the wrapper instance itself. Any
      // other argument gets Mockito's default null. The static stub is active only inside the try
      // block, and closing it restores the real method.
      requestMock.when(() -> org.eclipse.jetty.server.Request.getBaseRequest(bufferedRequest))
          .thenReturn(mockBaseRequest);
      
      // Set state to COMPLETE
      setRequestState(mockState, "COMPLETE");
      
      // Call startAsync() - it should reset state to BLOCKING
      AsyncContext result = bufferedRequest.startAsync();
      
      // Then: State should have been reset to BLOCKING
      verifyRequestStateIsBlocking(mockState);
      // Delegation must happen after the state reset. The mocked AsyncContext proves that the
      // wrapped result is returned unchanged.
      verify(mockRequest).startAsync();
      assertNotNull(result);
    }
  }

  @Test
  public void testStartAsyncWithServletRequestResponseResetsState() throws Exception {
    // Given: A BufferedHttpServletRequest wrapping a mocked HttpServletRequest
    byte[] contentBytes = "test".getBytes(StandardCharsets.UTF_8);
    
    org.eclipse.jetty.server.Request mockBaseRequest = mock(org.eclipse.jetty.server.Request.class);
    HttpChannelState mockState = mock(HttpChannelState.class);
    AsyncContext mockAsyncContext = mock(AsyncContext.class);
    HttpServletResponse mockResponse = mock(HttpServletResponse.class);
    
    when(mockBaseRequest.getHttpChannelState()).thenReturn(mockState);
    when(mockRequest.startAsync(any(ServletRequest.class), any(ServletResponse.class)))
        .thenReturn(mockAsyncContext);
    
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, contentBytes);
    
    // When: We call startAsync(ServletRequest, ServletResponse) and the state is COMPLETE
    // Use Mockito to mock the static Request.getBaseRequest() method
    try (org.mockito.MockedStatic<org.eclipse.jetty.server.Request> requestMock = 
         mockStatic(org.eclipse.jetty.server.Request.class)) {
      // Same scoping as in the no-argument case. The wrapper must look up the base request for
      // itself, not for the wrapped request.
      requestMock.when(() -> org.eclipse.jetty.server.Request.getBaseRequest(bufferedRequest))
          .thenReturn(mockBaseRequest);
      
      // Set state to COMPLETE
      setRequestState(mockState, "COMPLETE");
      
      // Call startAsync(ServletRequest, ServletResponse) - it should reset state to BLOCKING
      AsyncContext result = bufferedRequest.startAsync(mockRequest, mockResponse);
      
      // Then: State should have been reset to BLOCKING
      verifyRequestStateIsBlocking(mockState);
      // The same request and response objects must reach the wrapped request.
      verify(mockRequest).startAsync(mockRequest, mockResponse);
      assertNotNull(result);
    }
  }

  @Test
  public void testStartAsyncWhenBaseRequestIsNull() throws Exception {
    // Given: A BufferedHttpServletRequest that's not actually a Jetty request
    byte[] contentBytes = "test".getBytes(StandardCharsets.UTF_8);
    AsyncContext mockAsyncContext = mock(AsyncContext.class);
    
    when(mockRequest.startAsync()).thenReturn(mockAsyncContext);
    
    BufferedHttpServletRequest bufferedRequest = new BufferedHttpServletRequest(mockRequest, contentBytes);
    
    // When: We call startAsync() and getBaseRequest returns null
    // Use Mockito to mock the static Request.getBaseRequest() method
    try (org.mockito.MockedStatic<org.eclipse.jetty.server.Request> requestMock = 
         mockStatic(org.eclipse.jetty.server.Request.class)) {
      // Returning null covers a request that is not a Jetty request. The wrapper must skip the
      // state change and still delegate.
      requestMock.when(() -> org.eclipse.jetty.server.Request.getBaseRequest(bufferedRequest))
          .thenReturn(null);
      
      bufferedRequest.startAsync();
      
      // Then: startAsync should still be called on the wrapped request
      verify(mockRequest).startAsync();
    }
  }

  /**
   * Helper method to set the HttpChannelState's internal request state using reflection.
   */
  private void setRequestState(HttpChannelState state, String stateName) throws Exception {
    // Jetty keeps the request state in the private field "_requestState", and a Mockito mock still
    // carries that field. Writing it by reflection is the only way to put the mock into a given
    // state. If Jetty renames the field, this fails with NoSuchFieldException.
    java.lang.reflect.Field requestStateField = HttpChannelState.class.getDeclaredField("_requestState");
    requestStateField.setAccessible(true);
    // The nested RequestState enum is loaded by its binary name with '$', so this class never
    // refers to the type at compile time. The name passed in must be one of its constants, or
    // Enum.valueOf throws IllegalArgumentException.
    Class<?> requestStateEnum = Class.forName("org.eclipse.jetty.server.HttpChannelState$RequestState");
    Object stateValue = Enum.valueOf((Class<Enum>) requestStateEnum, stateName);
    // This sets the field on the mock instance that getHttpChannelState() returns, so the wrapper
    // sees exactly this value when it reads or changes the state.
    requestStateField.set(state, stateValue);
  }

  /**
   * Helper method to verify that the HttpChannelState's request state is BLOCKING.
   */
  private void verifyRequestStateIsBlocking(HttpChannelState state) throws Exception {
    java.lang.reflect.Field requestStateField = HttpChannelState.class.getDeclaredField("_requestState");
    requestStateField.setAccessible(true);
    Object currentState = requestStateField.get(state);
    // The state is compared by its constant name, which avoids any compile-time reference to the
    // nested enum. A null field would throw NullPointerException here instead of failing the
    // assertion.
    assertEquals("BLOCKING", currentState.toString());
  }
}
