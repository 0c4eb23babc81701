;; Runs ProxyServlet$ff19274a as a reverse proxy in an embedded Jetty 9.4.
;; Arguments: the port to listen on (on 127.0.0.1) and the backend's base URL,
;; for example: 8080 http://127.0.0.1:9000
(ns puppetlabs.trapperkeeper.services.webserver.jetty9-core
  (:import (org.eclipse.jetty.proxy ProxyServlet)
           (org.eclipse.jetty.server Server)
           (org.eclipse.jetty.servlet ServletContextHandler ServletHolder)
           (java.net InetSocketAddress)))

(let [[port backend] *command-line-args*
      ;; The proxy macro in this namespace loads ProxyServlet$ff19274a by its name.
      servlet (proxy [ProxyServlet] []
                (rewriteTarget [request]
                  (str backend (.getRequestURI request)
                       (some->> (.getQueryString request) (str "?")))))
      holder (doto (ServletHolder. servlet) (.setAsyncSupported true))
      context (doto (ServletContextHandler.) (.addServlet holder "/*"))
      server (doto (Server. (InetSocketAddress. "127.0.0.1" (Integer/parseInt port)))
               (.setHandler context))]
  (.start server)
  (println (str "Proxying 127.0.0.1:" port " to " backend " (" (.getName (class servlet)) ")"))
  (.join server))
