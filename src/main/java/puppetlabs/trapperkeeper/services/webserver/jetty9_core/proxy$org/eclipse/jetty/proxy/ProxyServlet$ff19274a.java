/*
 * Lets each instance of Jetty's ProxyServlet have its servlet and proxy hooks replaced at runtime
 * by Clojure functions kept in a per-instance map. Each overridden method looks up its own name as
 * a string key, then either invokes the function found with this instance first and the original
 * arguments after it, or defers to the superclass. Primitive arguments are boxed on the way in,
 * and results are cast or unboxed back to the declared return type. Until a map is installed, the
 * lookups see a null map, RT.get yields null, and so every hook falls back to the superclass.
 * Overloads such as service, init, log and addViaHeader share one key, so a mapped function must
 * accept every arity that key is called with. Java serialization is refused in both directions,
 * and checked exceptions are passed on unchecked.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.log.Logger;

/*
 * Clojure proxy of ProxyServlet: each method calls the function mapped under its
 * name in the function map, or falls back to the ProxyServlet implementation.
 */
public class ProxyServlet$ff19274a
  extends ProxyServlet
  implements IProxy
{
  /**
   * Keys are method-name strings and values are IFn instances. The field is volatile so that a map
   * swapped in by one thread is seen by request threads without locking; each hook reads it
   * exactly once per call, so one call sees one consistent map.
   */
  private volatile IPersistentMap __clojureFnMap;

  /**
   * ObjectOutputStream finds this private hook by reflection, so any attempt to serialize an
   * instance always fails with NotSerializableException naming this class.
   */
  private void writeObject(ObjectOutputStream stream)
  {
    try
    {
      throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
    }
    catch (Throwable throwable)
    {
      // The catch sends the checked NotSerializableException through rethrow so it escapes even
      // though this method declares no throws clause.
      throw rethrow(throwable);
    }
  }
  
  /**
   * ObjectInputStream calls this private hook during deserialization, so deserializing an instance
   * always fails with the same exception.
   */
  private void readObject(ObjectInputStream stream)
  {
    try
    {
      throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  /**
   * Replaces the whole map, dropping any earlier entries; this is the call that makes the mapped
   * functions take effect.
   */
  public void __initClojureFnMappings(IPersistentMap map)
  {
    this.__clojureFnMap = map;
  }
  
  public void __updateClojureFnMappings(IPersistentMap map)
  {
    // Calling cons with a map on a persistent map merges its entries, so new keys are added,
    // existing keys are overwritten and all other keys remain; for example, {"doGet" f} merged
    // with {"doGet" g, "log" h} gives {"doGet" g, "log" h}. The field must already hold a map,
    // because a null field here raises NullPointerException.
    this.__clojureFnMap = (IPersistentMap)this.__clojureFnMap.cons(map);
  }
  
  public IPersistentMap __getClojureFnMappings()
  {
    return this.__clojureFnMap;
  }
  
  public String getHostHeader()
  {
    Object fn = RT.get(this.__clojureFnMap, "getHostHeader");
    // A function returning a non-String raises ClassCastException at this cast; a nil result
    // passes through as null.
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getHostHeader();
  }
  
  public void doPut(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      // The function receives (this, request, response) and its return value is ignored; without a
      // "doPut" entry the superclass handles the PUT.
      Object fn = RT.get(this.__clojureFnMap, "doPut");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doPut(request, response);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public void copyRequestHeaders(HttpServletRequest request, Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "copyRequestHeaders");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.copyRequestHeaders(request, proxyRequest);
    }
  }
  
  /**
   * This overload shares the "service" key with service(HttpServletRequest, HttpServletResponse)
   * further down. With no mapping, HttpServlet's version casts the arguments and calls the HTTP
   * overload, which is virtual, so the lookup runs a second time there.
   */
  public void service(ServletRequest request, ServletResponse response)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "service");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.service(request, response);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public void init()
  {
    try
    {
      // Has the same key as init(ServletConfig). GenericServlet.init(ServletConfig) stores the
      // config and then calls this no-argument init, so the function is invoked again here only
      // when that overload was not itself mapped.
      Object fn = RT.get(this.__clojureFnMap, "init");
      if (fn != null) {
        ((IFn)fn).invoke(this);
      } else {
        super.init();
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public void doTrace(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "doTrace");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doTrace(request, response);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  /**
   * Because the superclass calls its hooks through virtual dispatch, a mapped function takes
   * effect even when Jetty invokes the hook internally during proxying.
   */
  public Response.Listener newProxyResponseListener(HttpServletRequest request, HttpServletResponse response)
  {
    // This also answers the CompleteListener signature of AbstractProxyServlet, so one function
    // mapped under "newProxyResponseListener" covers both.
    Object fn = RT.get(this.__clojureFnMap, "newProxyResponseListener");
    return fn != null ? (Response.Listener)((IFn)fn).invoke(this, request, response) : super.newProxyResponseListener(request, response);
  }
  
  public ContentProvider proxyRequestContent(HttpServletRequest request, HttpServletResponse response, Request proxyRequest)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "proxyRequestContent");
      
      // The try wrapper exists because the superclass method may throw a checked exception, which
      // rethrow lets out undeclared.
      return fn != null ? (ContentProvider)((IFn)fn).invoke(this, request, response, proxyRequest) : super.proxyRequestContent(request, response, proxyRequest);
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public void addXForwardedHeaders(HttpServletRequest request, Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "addXForwardedHeaders");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.addXForwardedHeaders(request, proxyRequest);
    }
  }
  
  public void doDelete(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "doDelete");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doDelete(request, response);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public boolean validateDestination(String host, int port)
  {
    Object fn = RT.get(this.__clojureFnMap, "validateDestination");
    // The int port is boxed to an Integer for the function. The result must be a real Boolean: nil
    // gives NullPointerException on unboxing, and any other value gives ClassCastException.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, host, RT.box(port))).booleanValue() : super.validateDestination(host, port);
  }
  
  public ServletContext getServletContext()
  {
    Object fn = RT.get(this.__clojureFnMap, "getServletContext");
    return fn != null ? (ServletContext)((IFn)fn).invoke(this) : super.getServletContext();
  }
  
  public boolean hasContent(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "hasContent");
    // The same Boolean rule applies: only true or false may be returned.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, request)).booleanValue() : super.hasContent(request);
  }
  
  public Request newProxyRequest(HttpServletRequest request, String rewrittenTarget)
  {
    Object fn = RT.get(this.__clojureFnMap, "newProxyRequest");
    // The function must return a Jetty client Request or nil, because any other value fails the
    // cast.
    return fn != null ? (Request)((IFn)fn).invoke(this, request, rewrittenTarget) : super.newProxyRequest(request, rewrittenTarget);
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "doPost");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doPost(request, response);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public void service(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      // A single function under "service" handles both overloads, since each passes (this,
      // request, response).
      Object fn = RT.get(this.__clojureFnMap, "service");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.service(request, response);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public Set getWhiteListHosts()
  {
    Object fn = RT.get(this.__clojureFnMap, "getWhiteListHosts");
    // The set comes back under its raw type and is returned as given, so the caller receives the
    // function's own object.
    return fn != null ? (Set)((IFn)fn).invoke(this) : super.getWhiteListHosts();
  }
  
  public int getRequestId(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "getRequestId");
    // Accepting any Number lets a function return a Clojure Long; intValue keeps only the low 32
    // bits, so 4294967297 becomes 1.
    return fn != null ? ((Number)((IFn)fn).invoke(this, request)).intValue() : super.getRequestId(request);
  }
  
  public void onContinue(HttpServletRequest request, Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "onContinue");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.onContinue(request, proxyRequest);
    }
  }
  
  public void onResponseContent(HttpServletRequest request, HttpServletResponse response, Response serverResponse, byte[] buffer, int offset, int length, Callback callback)
  {
    Object fn = RT.get(this.__clojureFnMap, "onResponseContent");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, serverResponse, buffer, RT.box(offset), RT.box(length), callback);
    } else {
      super.onResponseContent(request, response, serverResponse, buffer, offset, length, callback);
    }
  }
  
  public void doGet(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "doGet");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doGet(request, response);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public Set findConnectionHeaders(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "findConnectionHeaders");
    // The result is cast to a raw Set; nil is returned as null.
    return fn != null ? (Set)((IFn)fn).invoke(this, request) : super.findConnectionHeaders(request);
  }
  
  public void log(String message, Throwable throwable)
  {
    Object fn = RT.get(this.__clojureFnMap, "log");
    // Has the same key as log(String), so the function must accept both (this, message, throwable)
    // and (this, message).
    if (fn != null) {
      ((IFn)fn).invoke(this, message, throwable);
    } else {
      super.log(message, throwable);
    }
  }
  
  public HttpClient newHttpClient()
  {
    Object fn = RT.get(this.__clojureFnMap, "newHttpClient");
    return fn != null ? (HttpClient)((IFn)fn).invoke(this) : super.newHttpClient();
  }
  
  public String getInitParameter(String name)
  {
    Object fn = RT.get(this.__clojureFnMap, "getInitParameter");
    return fn != null ? (String)((IFn)fn).invoke(this, name) : super.getInitParameter(name);
  }
  
  public Set getBlackListHosts()
  {
    Object fn = RT.get(this.__clojureFnMap, "getBlackListHosts");
    return fn != null ? (Set)((IFn)fn).invoke(this) : super.getBlackListHosts();
  }
  
  public void setTimeout(long timeout)
  {
    Object fn = RT.get(this.__clojureFnMap, "setTimeout");
    if (fn != null) {
      ((IFn)fn).invoke(this, Numbers.num(timeout));
    } else {
      super.setTimeout(timeout);
    }
  }
  
  public void onProxyResponseFailure(HttpServletRequest request, HttpServletResponse response, Response serverResponse, Throwable failure)
  {
    Object fn = RT.get(this.__clojureFnMap, "onProxyResponseFailure");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, serverResponse, failure);
    } else {
      super.onProxyResponseFailure(request, response, serverResponse, failure);
    }
  }
  
  public ServletConfig getServletConfig()
  {
    Object fn = RT.get(this.__clojureFnMap, "getServletConfig");
    return fn != null ? (ServletConfig)((IFn)fn).invoke(this) : super.getServletConfig();
  }
  
  public HttpClient createHttpClient()
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "createHttpClient");
      
      // The wrapper passes on checked exceptions from super.createHttpClient unchecked, since this
      // override declares none.
      return fn != null ? (HttpClient)((IFn)fn).invoke(this) : super.createHttpClient();
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public String rewriteTarget(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "rewriteTarget");
    return fn != null ? (String)((IFn)fn).invoke(this, request) : super.rewriteTarget(request);
  }
  
  public Object clone()
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "clone");
      
      // The function's result is returned as is, without a cast. An exception thrown by
      // super.clone() is passed on through rethrow.
      return fn != null ? ((IFn)fn).invoke(this) : super.clone();
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public void sendProxyRequest(HttpServletRequest request, HttpServletResponse response, Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "sendProxyRequest");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, proxyRequest);
    } else {
      super.sendProxyRequest(request, response, proxyRequest);
    }
  }
  
  public void destroy()
  {
    // The function replaces the superclass teardown completely, so any cleanup it does must be
    // done by the function itself.
    Object fn = RT.get(this.__clojureFnMap, "destroy");
    if (fn != null) {
      ((IFn)fn).invoke(this);
    } else {
      super.destroy();
    }
  }
  
  public void doHead(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "doHead");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doHead(request, response);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public long getTimeout()
  {
    Object fn = RT.get(this.__clojureFnMap, "getTimeout");
    // Any Number is widened or narrowed through longValue, so both Integer and Long results work.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).longValue() : super.getTimeout();
  }
  
  public int proxyResponseStatus(Throwable failure)
  {
    Object fn = RT.get(this.__clojureFnMap, "proxyResponseStatus");
    // The failure is passed on and the returned Number is narrowed to an int HTTP status; for
    // example, a Long 502 becomes 502.
    return fn != null ? ((Number)((IFn)fn).invoke(this, failure)).intValue() : super.proxyResponseStatus(failure);
  }
  
  public HttpClient getHttpClient()
  {
    Object fn = RT.get(this.__clojureFnMap, "getHttpClient");
    return fn != null ? (HttpClient)((IFn)fn).invoke(this) : super.getHttpClient();
  }
  
  public boolean expects100Continue(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "expects100Continue");
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, request)).booleanValue() : super.expects100Continue(request);
  }
  
  public void doOptions(HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "doOptions");
      if (fn != null) {
        ((IFn)fn).invoke(this, request, response);
      } else {
        super.doOptions(request, response);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public String getServletInfo()
  {
    Object fn = RT.get(this.__clojureFnMap, "getServletInfo");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getServletInfo();
  }
  
  public Enumeration getInitParameterNames()
  {
    Object fn = RT.get(this.__clojureFnMap, "getInitParameterNames");
    return fn != null ? (Enumeration)((IFn)fn).invoke(this) : super.getInitParameterNames();
  }
  
  public void addProxyHeaders(HttpServletRequest request, Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "addProxyHeaders");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.addProxyHeaders(request, proxyRequest);
    }
  }
  
  public void addViaHeader(HttpServletRequest request, Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "addViaHeader");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest);
    } else {
      super.addViaHeader(request, proxyRequest);
    }
  }
  
  public void onProxyResponseSuccess(HttpServletRequest request, HttpServletResponse response, Response serverResponse)
  {
    Object fn = RT.get(this.__clojureFnMap, "onProxyResponseSuccess");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, serverResponse);
    } else {
      super.onProxyResponseSuccess(request, response, serverResponse);
    }
  }
  
  public int clientRequestStatus(Throwable failure)
  {
    Object fn = RT.get(this.__clojureFnMap, "clientRequestStatus");
    // Follows the same Number-to-int rule as proxyResponseStatus, but applies to failures on the
    // client side.
    return fn != null ? ((Number)((IFn)fn).invoke(this, failure)).intValue() : super.clientRequestStatus(failure);
  }
  
  public long getLastModified(HttpServletRequest request)
  {
    Object fn = RT.get(this.__clojureFnMap, "getLastModified");
    // A function returning a Long timestamp is unboxed with longValue, and nil raises
    // NullPointerException.
    return fn != null ? ((Number)((IFn)fn).invoke(this, request)).longValue() : super.getLastModified(request);
  }
  
  public void sendProxyResponseError(HttpServletRequest request, HttpServletResponse response, int status)
  {
    Object fn = RT.get(this.__clojureFnMap, "sendProxyResponseError");
    // The int status is boxed with RT.box before the function is invoked.
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, RT.box(status));
    } else {
      super.sendProxyResponseError(request, response, status);
    }
  }
  
  public String filterServerResponseHeader(HttpServletRequest request, Response serverResponse, String headerName, String headerValue)
  {
    Object fn = RT.get(this.__clojureFnMap, "filterServerResponseHeader");
    // Returning nil from the function passes null on as the filtered header value.
    return fn != null ? (String)((IFn)fn).invoke(this, request, serverResponse, headerName, headerValue) : super.filterServerResponseHeader(request, serverResponse, headerName, headerValue);
  }
  
  public void onServerResponseHeaders(HttpServletRequest request, HttpServletResponse response, Response serverResponse)
  {
    Object fn = RT.get(this.__clojureFnMap, "onServerResponseHeaders");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response, serverResponse);
    } else {
      super.onServerResponseHeaders(request, response, serverResponse);
    }
  }
  
  public void onProxyRewriteFailed(HttpServletRequest request, HttpServletResponse response)
  {
    Object fn = RT.get(this.__clojureFnMap, "onProxyRewriteFailed");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, response);
    } else {
      super.onProxyRewriteFailed(request, response);
    }
  }
  
  public void onClientRequestFailure(HttpServletRequest request, Request proxyRequest, HttpServletResponse response, Throwable failure)
  {
    Object fn = RT.get(this.__clojureFnMap, "onClientRequestFailure");
    if (fn != null) {
      ((IFn)fn).invoke(this, request, proxyRequest, response, failure);
    } else {
      super.onClientRequestFailure(request, proxyRequest, response, failure);
    }
  }
  
  public int hashCode()
  {
    Object fn = RT.get(this.__clojureFnMap, "hashCode");
    // If a function is mapped here, "equals" should be mapped consistently, because objects that
    // are equal must hash alike.
    return fn != null ? ((Number)((IFn)fn).invoke(this)).intValue() : super.hashCode();
  }
  
  public boolean equals(Object other)
  {
    Object fn = RT.get(this.__clojureFnMap, "equals");
    // Only a Boolean result is accepted, and nil raises NullPointerException on unboxing.
    return fn != null ? ((Boolean)((IFn)fn).invoke(this, other)).booleanValue() : super.equals(other);
  }
  
  public void log(String message)
  {
    Object fn = RT.get(this.__clojureFnMap, "log");
    if (fn != null) {
      ((IFn)fn).invoke(this, message);
    } else {
      super.log(message);
    }
  }
  
  public String toString()
  {
    Object fn = RT.get(this.__clojureFnMap, "toString");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.toString();
  }
  
  public void addViaHeader(Request proxyRequest)
  {
    Object fn = RT.get(this.__clojureFnMap, "addViaHeader");
    // Has the same key as the two-argument addViaHeader, so the function must handle both (this,
    // proxyRequest) and (this, request, proxyRequest).
    if (fn != null) {
      ((IFn)fn).invoke(this, proxyRequest);
    } else {
      super.addViaHeader(proxyRequest);
    }
  }
  
  public String getViaHost()
  {
    Object fn = RT.get(this.__clojureFnMap, "getViaHost");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getViaHost();
  }
  
  public Logger createLogger()
  {
    Object fn = RT.get(this.__clojureFnMap, "createLogger");
    return fn != null ? (Logger)((IFn)fn).invoke(this) : super.createLogger();
  }
  
  public void init(ServletConfig config)
  {
    try
    {
      Object fn = RT.get(this.__clojureFnMap, "init");
      // When "init" is mapped, super.init(config) is skipped, so the config is not stored by
      // GenericServlet and getServletConfig falls back to whatever the superclass then holds,
      // unless the function stores it.
      if (fn != null) {
        ((IFn)fn).invoke(this, config);
      } else {
        super.init(config);
      }
    }
    catch (Throwable throwable)
    {
      throw rethrow(throwable);
    }
  }
  
  public String getServletName()
  {
    Object fn = RT.get(this.__clojureFnMap, "getServletName");
    return fn != null ? (String)((IFn)fn).invoke(this) : super.getServletName();
  }
  
  // Rethrows any throwable unchecked, so checked exceptions pass through undeclared.
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is erased and unchecked, so any throwable escapes as it is. Giving the method
    // a RuntimeException return type lets callers write "throw rethrow(t)", which satisfies the
    // compiler's flow analysis even though this line never returns normally.
    throw (T)thrown;
  }
}
