package io.confluent.schema.registry.asyncforward;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import javax.servlet.AsyncContext;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.eclipse.jetty.server.HttpChannelState;
import org.eclipse.jetty.server.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An HttpServletRequestWrapper that caches the request body so it can be read multiple times. This
 * is useful for asynchronous request handling where the request body needs to be read in a different
 * thread.
 */
public class BufferedHttpServletRequest extends HttpServletRequestWrapper {

  private static final Logger log = LoggerFactory.getLogger(BufferedHttpServletRequest.class);

  // Field names for resetting request state
  private static final String REQUEST_STATE_FIELD_NAME = "_requestState";
  private static final String REQUEST_STATE_ENUM_CLASS =
      "org.eclipse.jetty.server.HttpChannelState$RequestState";
  private static final String BLOCKING_STATE_NAME = "BLOCKING";

  private final byte[] cachedBody;
  private ServletInputStream cachedInputStream;

  /**
   * Constructs a BufferedHttpServletRequest that serves the given cached body instead of the
   * original request's input stream.
   *
   * @param request     the original HttpServletRequest
   * @param cachedBody  the byte array containing the request body to be cached
   */
  public BufferedHttpServletRequest(HttpServletRequest request, byte[] cachedBody) {
    super(request);
    this.cachedBody = cachedBody;
  }

  @Override
  public synchronized ServletInputStream getInputStream() {
    // The same stream is returned until resetInputStream(), so repeated calls continue where the
    // last read stopped.
    if (cachedInputStream == null) {
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(cachedBody);
      cachedInputStream = new CachedServletInputStream(byteArrayInputStream);
    }
    return cachedInputStream;
  }

  public synchronized void resetInputStream() {
    // The next getInputStream() builds a new stream that starts again at byte 0 of the cached
    // body.
    cachedInputStream = null;
  }

  @Override
  public BufferedReader getReader() {
    String encoding = getCharacterEncoding();
    if (encoding == null) {
      encoding = "UTF-8";
    }
    try {
      return new BufferedReader(new InputStreamReader(getInputStream(), encoding));
    } catch (UnsupportedEncodingException e) {
      // An unrecognised charset name falls back to UTF-8 rather than failing.
      return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
  }

  @Override
  public AsyncContext startAsync() throws IllegalStateException {
    // The state must be reset before delegating, or the wrapped startAsync sees the state left by
    // the earlier read.
    resetStateToBlocking();
    return super.startAsync();
  }

  @Override
  public AsyncContext startAsync(ServletRequest servletRequest, ServletResponse servletResponse)
      throws IllegalStateException {
    resetStateToBlocking();
    return super.startAsync(servletRequest, servletResponse);
  }

  /**
   * Resets the Jetty request state back to BLOCKING via reflection so that async processing can
   * begin.
   */
  private void resetStateToBlocking() {
    try {
      Request baseRequest = Request.getBaseRequest(this);
      // Without a Jetty base request, the reset is skipped and startAsync still proceeds.
      if (baseRequest == null) {
        log.warn("Could not get base request to reset state for async");
        return;
      }

      HttpChannelState state = baseRequest.getHttpChannelState();
      Field requestStateField = HttpChannelState.class.getDeclaredField(REQUEST_STATE_FIELD_NAME);
      requestStateField.setAccessible(true);

      // Get the RequestState enum class and its BLOCKING value
      Class<?> requestStateEnum = Class.forName(REQUEST_STATE_ENUM_CLASS);
      Object blockingState = Enum.valueOf((Class<Enum>) requestStateEnum, BLOCKING_STATE_NAME);

      // Writes a private Jetty field by reflection. If the field or enum name is not found, the
      // catch below throws instead of letting startAsync run in the wrong state.
      requestStateField.set(state, blockingState);
      log.debug("Reset Jetty request state to BLOCKING for async processing");
    } catch (Exception e) {
      log.error("Failed to reset request state to BLOCKING", e);
      throw new IllegalStateException("Cannot reset request state for async processing", e);
    }
  }

  // Inner class to provide a ServletInputStream from the cached byte array
  private static class CachedServletInputStream extends ServletInputStream {

    private final ByteArrayInputStream buffer;

    public CachedServletInputStream(ByteArrayInputStream buffer) {
      this.buffer = buffer;
    }

    @Override
    public int read() {
      return buffer.read();
    }

    @Override
    public int read(byte[] b, int off, int len) {
      return buffer.read(b, off, len);
    }

    @Override
    public boolean isFinished() {
      // This is true once every cached byte is read, and at once for an empty body.
      return buffer.available() == 0;
    }

    @Override
    public boolean isReady() {
      // The whole body is in memory, so a read never blocks.
      return true;
    }

    @Override
    public void setReadListener(ReadListener readListener) {
      // Non-blocking reads via a listener are not offered. Callers must read synchronously.
      throw new UnsupportedOperationException("ReadListener not supported");
    }
  }
}
