/*
 * Unit tests that fix how UsmSRRequestFilter treats a request depending on the Mode returned by
 * its supplier. Each test stubs the supplier, the request method and the undecoded path from
 * UriInfo, then calls filter once and checks whether abortWith was called. The tested POST to
 * /subjects passes when the mode is READWRITE or null. In FORWARD mode, GET, POSTs to subject
 * paths, and any write to importer, exporter or mode paths are expected to pass, and the other
 * writes tested get a 422 plain-text rejection.
 */
package io.confluent.schema.registry.usm;

import io.confluent.kafka.schemaregistry.storage.Mode;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.io.IOException;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class UsmSRRequestFilterTest {
  /**
   * Passed to the filter's constructor, so each test sets the mode the filter sees by restubbing
   * get().
   */
  @Mock
  private Supplier<Mode> modeSupplier;
  
  @Mock
  private ContainerRequestContext context;
  
  /**
   * Returned from context.getUriInfo() in setUp; tests stub only getPath(false), so these stubs
   * apply only if the filter asks for the path in that form.
   */
  @Mock
  private UriInfo uriInfo;
  
  private UsmSRRequestFilter filter;

  @BeforeEach
  void setUp() {
    // Builds fresh mocks for the annotated fields before every test, so stubs and recorded calls
    // from one test do not carry into the next.
    MockitoAnnotations.openMocks(this);
    // The filter is built after openMocks so it holds the new supplier mock rather than one from
    // an earlier test.
    filter = new UsmSRRequestFilter(modeSupplier);
    // Every test reaches the path through getUriInfo, so that link is stubbed once here instead of
    // in each test.
    when(context.getUriInfo()).thenReturn(uriInfo);
  }

  @Test
  void testFilterSkipsWhenNotInForwardMode() throws IOException {
    // The same POST to /subjects used in the FORWARD tests must pass untouched when the mode is
    // READWRITE.
    when(modeSupplier.get()).thenReturn(Mode.READWRITE);
    when(context.getMethod()).thenReturn("POST");
    when(uriInfo.getPath(false)).thenReturn("/subjects");
    
    filter.filter(context);
    
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterSkipsWhenModeIsNull() throws IOException {
    // A null mode must be handled like a non-FORWARD mode; if the filter threw here, the exception
    // would propagate and fail the test.
    when(modeSupplier.get()).thenReturn(null);
    when(context.getMethod()).thenReturn("POST");
    when(uriInfo.getPath(false)).thenReturn("/subjects");
    
    filter.filter(context);
    
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterAllowsGetRequestsInForwardMode() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("GET");
    when(uriInfo.getPath(false)).thenReturn("/schemas/1");
    
    filter.filter(context);
    
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterAllowsGetRequestsWithDifferentCasing() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    // A lower-case method name must still count as GET, so the method check is expected to ignore
    // case.
    when(context.getMethod()).thenReturn("get");
    when(uriInfo.getPath(false)).thenReturn("/schemas/1");
    
    filter.filter(context);
    
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterAllowsSubjectPostRequests() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("POST");
    when(uriInfo.getPath(false)).thenReturn("/subjects");
    
    filter.filter(context);
    
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterAllowsSubjectPostRequestsWithSubjectName() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("POST");
    when(uriInfo.getPath(false)).thenReturn("/subjects/my-subject");
    
    filter.filter(context);
    
    // POST to a named subject is allowed
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterAllowsLocalImporterRequests() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("POST");
    // Importer paths accept writes in FORWARD mode, as do exporter paths (PUT below) and the mode
    // path.
    when(uriInfo.getPath(false)).thenReturn("/importers");
    
    filter.filter(context);
    
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterAllowsLocalExporterRequests() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("PUT");
    when(uriInfo.getPath(false)).thenReturn("/exporters/my-exporter");
    
    filter.filter(context);
    
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterAllowsLocalModeRequests() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("PUT");
    when(uriInfo.getPath(false)).thenReturn("/mode");
    
    filter.filter(context);
    
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterBlocksPostRequestsToNonSubjectPaths() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("POST");
    when(uriInfo.getPath(false)).thenReturn("/schemas");
    
    filter.filter(context);
    
    // The captor takes the Response passed to abortWith so that its status, body and content type
    // can be checked.
    ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);
    verify(context).abortWith(responseCaptor.capture());
    
    Response response = responseCaptor.getValue();
    // A 422 status with this fixed plain-text message is the rejection these tests expect for a
    // blocked write.
    assertEquals(422, response.getStatus());
    assertEquals("Operation not permitted. SR in FORWARD mode", response.getEntity());
    assertEquals("text/plain", response.getMediaType().toString());
  }

  @Test
  void testFilterBlocksPutRequestsToNonLocalPaths() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("PUT");
    // /config is not one of the allowed paths, so this PUT is rejected while PUT /mode passes.
    when(uriInfo.getPath(false)).thenReturn("/config");
    
    filter.filter(context);
    
    ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);
    verify(context).abortWith(responseCaptor.capture());
    
    Response response = responseCaptor.getValue();
    assertEquals(422, response.getStatus());
    assertEquals("Operation not permitted. SR in FORWARD mode", response.getEntity());
    assertEquals("text/plain", response.getMediaType().toString());
  }

  @Test
  void testFilterBlocksDeleteRequests() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("DELETE");
    // DELETE is rejected even under /subjects, so the subject allowance covers POST but not this
    // method.
    when(uriInfo.getPath(false)).thenReturn("/subjects/my-subject/versions/1");
    
    filter.filter(context);
    
    ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);
    verify(context).abortWith(responseCaptor.capture());
    
    Response response = responseCaptor.getValue();
    assertEquals(422, response.getStatus());
    assertEquals("Operation not permitted. SR in FORWARD mode", response.getEntity());
    assertEquals("text/plain", response.getMediaType().toString());
  }

  @Test
  void testFilterBlocksPatchRequests() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("PATCH");
    when(uriInfo.getPath(false)).thenReturn("/subjects/my-subject");
    
    filter.filter(context);
    
    ArgumentCaptor<Response> responseCaptor = ArgumentCaptor.forClass(Response.class);
    verify(context).abortWith(responseCaptor.capture());
    
    Response response = responseCaptor.getValue();
    assertEquals(422, response.getStatus());
  }

  @Test
  void testFilterHandlesNullPath() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("POST");
    // A null path must not throw; the request is then treated as matching none of the allowed
    // paths.
    when(uriInfo.getPath(false)).thenReturn(null);
    
    filter.filter(context);
    
    // A null path is blocked
    verify(context).abortWith(any(Response.class));
  }

  @Test
  void testFilterHandlesEmptyPath() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("POST");
    when(uriInfo.getPath(false)).thenReturn("");
    
    filter.filter(context);
    
    // An empty path is blocked
    verify(context).abortWith(any(Response.class));
  }

  @Test
  void testFilterAllowsContextBasedSubjectRequests() throws IOException {
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    when(context.getMethod()).thenReturn("POST");
    // A subject path nested under /contexts/<name>/ must still be recognized, so the subject match
    // does not require the path to begin with /subjects.
    when(uriInfo.getPath(false)).thenReturn("/contexts/mycontext/subjects");
    
    filter.filter(context);
    
    // POST to subjects within a context is allowed
    verify(context, never()).abortWith(any(Response.class));
  }

  @Test
  void testFilterWithMethodCaseVariations() throws IOException {
    // Mixed-case spellings of three write methods; GET is absent, so every method here also takes
    // the blocked-path branch below.
    String[] methods = {"post", "POST", "Put", "PUT", "delete", "DELETE"};
    String[] allowedPaths = {"/importers", "/exporters", "/mode"};
    // For example, "delete" with "/mode" is expected to pass, while "delete" with "/schemas" is
    // expected to be aborted once.
    String blockedPath = "/schemas";
    
    when(modeSupplier.get()).thenReturn(Mode.FORWARD);
    
    for (String method : methods) {
      for (String allowedPath : allowedPaths) {
        // Reset mocks for each test
        MockitoAnnotations.openMocks(this);
        // The filter is rebuilt because openMocks has replaced the supplier mock that the previous
        // filter held.
        filter = new UsmSRRequestFilter(modeSupplier);
        when(context.getUriInfo()).thenReturn(uriInfo);
        // Restubbed because the fresh supplier mock from openMocks starts with no stubs.
        when(modeSupplier.get()).thenReturn(Mode.FORWARD);
        
        when(context.getMethod()).thenReturn(method);
        when(uriInfo.getPath(false)).thenReturn(allowedPath);
        
        filter.filter(context);
        // never() looks only at the context mock created at the top of this iteration, so earlier
        // iterations do not affect it.
        verify(context, never()).abortWith(any(Response.class));
      }
      
      // Test blocked path for non-GET methods
      if (!"get".equalsIgnoreCase(method) && !"GET".equals(method)) {
        MockitoAnnotations.openMocks(this);
        filter = new UsmSRRequestFilter(modeSupplier);
        when(context.getUriInfo()).thenReturn(uriInfo);
        when(modeSupplier.get()).thenReturn(Mode.FORWARD);
        
        when(context.getMethod()).thenReturn(method);
        when(uriInfo.getPath(false)).thenReturn(blockedPath);
        
        filter.filter(context);
        // verify without a mode expects exactly one abortWith call, which holds because the mocks
        // were renewed just above.
        verify(context).abortWith(any(Response.class));
      }
    }
  }

  @Test
  void testConstructorAcceptsModeSupplier() {
    // A plain lambda rather than a mock shows that construction needs no Mockito setup.
    Supplier<Mode> testModeSupplier = () -> Mode.FORWARD;
    // Test passes if no exception is thrown
    new UsmSRRequestFilter(testModeSupplier);
  }
}
