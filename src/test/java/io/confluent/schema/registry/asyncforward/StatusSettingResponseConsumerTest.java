/*
 * Checks StatusSettingResponseConsumer, which takes an HttpCore 5 async response and writes its
 * status and headers onto a Jetty Response before handing the body to the wrapped
 * AsyncEntityConsumer. The first test pins the order: setStatus on the Jetty response comes before
 * streamStart on the entity consumer. The header tests expect names to be copied as given, except
 * hop-by-hop headers, the headers the client manages (content-length, transfer-encoding, date) and
 * any header named in the upstream Connection value.
 */
package io.confluent.schema.registry.asyncforward;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.apache.hc.core5.concurrent.FutureCallback;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.Message;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.http.nio.AsyncEntityConsumer;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.server.Response;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

public class StatusSettingResponseConsumerTest {

  private Response downstreamResponse;
  private AsyncEntityConsumer<Void> entityConsumer;
  private StatusSettingResponseConsumer consumer;

  @BeforeEach
  public void setup() {
    downstreamResponse = mock(Response.class);
    // A raw-typed mock of a generic interface; the compiler accepts the unchecked assignment with
    // a warning.
    entityConsumer = mock(AsyncEntityConsumer.class);
    // A new consumer per test wraps the fresh Jetty response mock and entity consumer mock.
    consumer = new StatusSettingResponseConsumer(downstreamResponse, entityConsumer);
  }

  @Test
  public void testConsumeResponseSetsStatusThenDelegates() throws Exception {
    HttpResponse upstream = mock(HttpResponse.class);
    EntityDetails entityDetails = mock(EntityDetails.class);
    HttpContext context = mock(HttpContext.class);
    @SuppressWarnings("unchecked")
    FutureCallback<Message<HttpResponse, Void>> resultCb = mock(FutureCallback.class);

    // 207 is not a default status, so seeing it on setStatus shows it came from upstream; the
    // empty header array keeps header copying out of this test.
    when(upstream.getCode()).thenReturn(207);
    when(upstream.getHeaders()).thenReturn(new Header[0]);

    consumer.consumeResponse(upstream, entityDetails, context, resultCb);

    verify(downstreamResponse).setStatus(207);
    // InOrder across both mocks fails if streamStart is recorded before setStatus.
    InOrder order = inOrder(downstreamResponse, entityConsumer);
    order.verify(downstreamResponse).setStatus(207);
    order.verify(entityConsumer).streamStart(any(EntityDetails.class), any());
  }

  @Test
  public void testHeaderHandling_StripsAndCopies() throws Exception {
    HttpResponse upstream = mock(HttpResponse.class);
    EntityDetails entityDetails = mock(EntityDetails.class);
    HttpContext context = mock(HttpContext.class);
    @SuppressWarnings("unchecked")
    FutureCallback<Message<HttpResponse, Void>> resultCb = mock(FutureCallback.class);

    when(upstream.getCode()).thenReturn(200);
    // getFirstHeader returns no Connection header, so the connection entry in the array must be
    // dropped by the fixed hop-by-hop list alone.
    when(upstream.getFirstHeader("Connection")).thenReturn(null);

    // Skipped names are given in lowercase, while the mixed-case Content-Type shows that kept
    // names reach put with their case unchanged.
    Header[] headers = new Header[] {
        new BasicHeader("Content-Type", "application/json"),
        new BasicHeader("cache-control", "no-cache"),
        // hop-by-hop should be skipped
        new BasicHeader("connection", "keep-alive"),
        new BasicHeader("upgrade", "h2c"),
        new BasicHeader("keep-alive", "timeout=5"),
        new BasicHeader("proxy-authenticate", "Basic"),
        new BasicHeader("proxy-authorization", "Basic xyz"),
        new BasicHeader("trailer", "foo"),
        // managed by client should be skipped
        new BasicHeader("content-length", "123"),
        new BasicHeader("transfer-encoding", "chunked"),
        new BasicHeader("date", "Thu, 01 Jan 1970 00:00:00 GMT")
    };
    when(upstream.getHeaders()).thenReturn(headers);

    // A mocked Mutable records each put(name, value), so the test can check exactly which pairs
    // reached the Jetty response.
    HttpFields.Mutable dst = mock(HttpFields.Mutable.class);
    when(downstreamResponse.getHeaders()).thenReturn(dst);

    consumer.consumeResponse(upstream, entityDetails, context, resultCb);

    verify(dst).put("Content-Type", "application/json");
    verify(dst).put("cache-control", "no-cache");

    verify(dst, never()).put("connection", "keep-alive");
    verify(dst, never()).put("upgrade", "h2c");
    verify(dst, never()).put("keep-alive", "timeout=5");
    verify(dst, never()).put("proxy-authenticate", "Basic");
    verify(dst, never()).put("proxy-authorization", "Basic xyz");
    verify(dst, never()).put("trailer", "foo");
    verify(dst, never()).put("content-length", "123");
    verify(dst, never()).put("transfer-encoding", "chunked");
    verify(dst, never()).put("date", "Thu, 01 Jan 1970 00:00:00 GMT");
  }

  @Test
  public void testHeaderHandling_StripsConnectionTokens() throws Exception {
    HttpResponse upstream = mock(HttpResponse.class);
    EntityDetails entityDetails = mock(EntityDetails.class);
    HttpContext context = mock(HttpContext.class);
    @SuppressWarnings("unchecked")
    FutureCallback<Message<HttpResponse, Void>> resultCb = mock(FutureCallback.class);

    when(upstream.getCode()).thenReturn(200);
    // The Connection value lists two tokens separated by a comma and a space; both named headers
    // must be dropped, so each token must match once the surrounding space is removed.
    BasicHeader conn = new BasicHeader("Connection", "X-Custom, another");
    when(upstream.getFirstHeader("Connection")).thenReturn(conn);

    Header[] headers = new Header[] {
        new BasicHeader("X-Custom", "abc"), // should be skipped due to Connection token
        new BasicHeader("another", "1"),    // should be skipped due to Connection token
        new BasicHeader("Cache-Control", "no-cache")
    };
    when(upstream.getHeaders()).thenReturn(headers);

    HttpFields.Mutable dst = mock(HttpFields.Mutable.class);
    when(downstreamResponse.getHeaders()).thenReturn(dst);

    consumer.consumeResponse(upstream, entityDetails, context, resultCb);

    verify(dst, never()).put("X-Custom", "abc");
    verify(dst, never()).put("another", "1");
    // Cache-Control is neither named in Connection nor hop-by-hop, so it is still copied.
    verify(dst).put("Cache-Control", "no-cache");
  }
}
