/*
 * Exercises a Clojure proxy subclass of Jetty's ProxyServlet end to end and by direct calls.
 * Servlets come from Clojure snippets evaluated through clojure, or from the no-argument
 * constructor. Each is hosted by start on an embedded Jetty at a free loopback port. Real HTTP
 * requests go through send to a backend from startBackend that echoes what it received. Every
 * started server goes into the shared servers list, which stopServers empties after each test,
 * while other tests reshape the function map with init-proxy or update-proxy and call methods
 * directly.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.junit.After;
import org.junit.Test;

/*
 * Runs the proxy class as Clojure and Jetty join it: the function map is built in Clojure, and the
 * servlet is hosted by an embedded Jetty in front of a second Jetty as the backend, all on 127.0.0.1.
 */
public class ProxyServletTest
{
  /**
   * Resolved once and shared; load-string reads all forms of the string in order.
   */
  private static final IFn LOAD_STRING = Clojure.var("clojure.core", "load-string");

  /**
   * Holds every server started by start, so stopServers can stop each one even after a failed
   * assertion.
   */
  private final List<Server> servers = new ArrayList<>();

  /** Evaluates Clojure code in the namespace whose proxy macro loads ProxyServlet$ff19274a. */
  private static Object clojure(String code)
  {
    // load-string returns the value of the last form, so the leading ns form only sets the
    // namespace and the snippet's own value is returned.
    return LOAD_STRING.invoke("(ns puppetlabs.trapperkeeper.services.webserver.jetty9-core) " + code);
  }

  private String start(Servlet servlet, String... initParameters) throws Exception
  {
    Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
    ServletContextHandler context = new ServletContextHandler();
    ServletHolder holder = new ServletHolder(servlet);
    // ProxyServlet handles requests asynchronously, which the holder must permit.
    holder.setAsyncSupported(true);
    for (int i = 0; i < initParameters.length; i += 2)
    {
      holder.setInitParameter(initParameters[i], initParameters[i + 1]);
    }
    context.addServlet(holder, "/*");
    server.setHandler(context);
    // Registered before start, so a server whose start throws is still stopped in stopServers.
    servers.add(server);
    server.start();
    return "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
  }

  /** A backend that answers 202 with a header, and echoes what it saw in the body. */
  private String startBackend() throws Exception
  {
    return start(new HttpServlet()
    {
      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
      {
        String body = IO.toString(request.getInputStream());
        response.setStatus(202);
        response.setHeader("X-Backend", "seen");
        // A missing query string prints as "?null", which the POST and forward-proxy assertions
        // rely on.
        response.getWriter().print(request.getMethod() + " " + request.getRequestURI() + "?" + request.getQueryString()
          + " body=" + body + " via=" + request.getHeader("Via") + " xff=" + request.getHeader("X-Forwarded-For"));
      }
    });
  }

  /** Sends one request and returns the status, the X-Backend header and the body. */
  private static String[] send(String method, String url, String body, Proxy proxy) throws IOException
  {
    // Proxy.NO_PROXY connects straight to the URL; an HTTP Proxy sends the request to the servlet
    // as a forward proxy.
    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection(proxy);
    connection.setRequestMethod(method);
    if (body != null)
    {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream())
      {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    // getInputStream throws for 4xx and 5xx statuses, so those bodies come from getErrorStream,
    // which may be null.
    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
    String text = in == null ? "" : IO.toString(in);
    // X-Backend is null when the answer came from the proxy rather than the backend.
    return new String[] { String.valueOf(status), connection.getHeaderField("X-Backend"), text };
  }

  @After
  public void stopServers() throws Exception
  {
    for (Server server : servers)
    {
      server.stop();
    }
  }

  @Test
  public void reverseProxyThroughRewriteTargetFunction() throws Exception
  {
    String backend = startBackend();
    // The fn closes over the backend URL, so "/items/7" with query "color=red" becomes backend +
    // "/items/7?color=red"; some->> appends nothing when the query is null.
    Object servlet = ((IFn)clojure("(fn [backend] (proxy [org.eclipse.jetty.proxy.ProxyServlet] []"
      + " (rewriteTarget [req] (str backend (.getRequestURI req) (some->> (.getQueryString req) (str \"?\"))))))"))
      .invoke(backend);
    String proxy = start((Servlet)servlet);

    String[] get = send("GET", proxy + "/items/7?color=red", null, Proxy.NO_PROXY);
    assertEquals("202", get[0]);
    assertEquals("seen", get[1]);
    // The backend sees an empty body, a Via header starting "1.1 " added by the proxy, and the
    // client's loopback address in X-Forwarded-For.
    assertTrue(get[2], get[2].startsWith("GET /items/7?color=red body= via=1.1 "));
    assertTrue(get[2], get[2].endsWith(" xff=127.0.0.1"));

    String[] post = send("POST", proxy + "/items", "name=lamp", Proxy.NO_PROXY);
    assertEquals("202", post[0]);
    // With no query, rewriteTarget adds nothing, so the backend prints "?null".
    assertTrue(post[2], post[2].startsWith("POST /items?null body=name=lamp via=1.1 "));
  }

  @Test
  public void withoutFunctionMapActsAsProxyServletForwardProxy() throws Exception
  {
    String backend = startBackend();
    int downPort;
    // The socket is closed right away, leaving a port that most likely has no listener, so
    // connecting to it is refused.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      downPort = socket.getLocalPort();
    }
    String proxyUrl = start(new ProxyServlet$ff19274a(), "blackList", "127.0.0.1:1");
    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", new URL(proxyUrl).getPort()));

    String[] passed = send("GET", backend + "/open", null, proxy);
    assertEquals("202", passed[0]);
    assertTrue(passed[2], passed[2].startsWith("GET /open?null body= via=1.1 "));
    assertEquals("403", send("GET", "http://127.0.0.1:1/refused", null, proxy)[0]);
    // A refused connection to the backend is reported to the client as 502.
    assertEquals("502", send("GET", "http://127.0.0.1:" + downPort + "/down", null, proxy)[0]);
  }

  @Test
  public void functionMapIsSetUpdatedAndReadThroughClojure() throws Exception
  {
    ProxyServlet$ff19274a servlet = (ProxyServlet$ff19274a)clojure("(proxy [org.eclipse.jetty.proxy.ProxyServlet] []"
      + " (getHostHeader [] \"first\") (getViaHost [] \"via-host\"))");
    assertSame(ProxyServlet$ff19274a.class, servlet.getClass());
    assertEquals("first", servlet.getHostHeader());

    // update-proxy replaces only the getHostHeader entry; getViaHost keeps its function, leaving
    // two entries.
    Clojure.var("clojure.core", "update-proxy").invoke(servlet, clojure("{\"getHostHeader\" (fn [this] \"second\")}"));
    assertEquals("second", servlet.getHostHeader());
    assertEquals("via-host", servlet.getViaHost());

    IPersistentMap mappings = (IPersistentMap)Clojure.var("clojure.core", "proxy-mappings").invoke(servlet);
    assertEquals(2, mappings.count());
    // proxy-mappings hands back the very map the servlet holds, not a copy.
    assertSame(mappings, servlet.__getClojureFnMappings());
    // "toString" is absent from the map, so ProxyServlet's own toString answers.
    assertTrue(servlet.toString(), servlet.toString().contains("ProxyServlet$ff19274a@"));
  }

  @Test
  public void dispatchFollowsTheRulesOfTheFunctionMap() throws Exception
  {
    ProxyServlet$ff19274a servlet = new ProxyServlet$ff19274a();
    // The map is keyed by method name; each function takes the proxy itself as its first argument.
    Clojure.var("clojure.core", "init-proxy").invoke(servlet, clojure("{"
      + "\"validateDestination\" (fn [this host port] (instance? Integer port))"
      + " \"getRequestId\" (fn [this request] 4294967297)"
      + " \"getHostHeader\" (fn [this] nil)"
      + " \"doGet\" (fn [this request response] (throw (java.io.IOException. \"backend gone\")))}"));
    // The hostHeader init parameter is set, yet the mapped getHostHeader returning nil still
    // decides the result.
    start(servlet, "hostHeader", "configured.example");

    assertTrue(servlet.validateDestination("127.0.0.1", 80));
    // 4294967297 is 2^32 + 1; the int result keeps the low 32 bits, giving 1.
    assertEquals(1, servlet.getRequestId(null));
    assertNull(servlet.getHostHeader());
    try
    {
      // The IOException thrown in Clojure reaches the caller with its own class, not wrapped.
      servlet.doGet(null, null);
      fail("doGet returned");
    }
    catch (Exception e)
    {
      assertEquals(IOException.class, e.getClass());
    }

    // A String returned where a boolean is expected fails at the call with ClassCastException.
    Clojure.var("clojure.core", "update-proxy").invoke(servlet, clojure("{\"validateDestination\" (fn [this host port] \"yes\")}"));
    try
    {
      servlet.validateDestination("127.0.0.1", 80);
      fail("a String result was accepted");
    }
    catch (ClassCastException expected)
    {
    }
  }

  @Test
  public void serializationIsRefused() throws Exception
  {
    try
    {
      // Serializing is refused with NotSerializableException whose message is the class name.
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(new ProxyServlet$ff19274a());
      fail("the servlet was serialized");
    }
    catch (NotSerializableException expected)
    {
      assertEquals(ProxyServlet$ff19274a.class.getName(), expected.getMessage());
    }
  }
}
