/*
 * Starts the web host and checks that the DHL edit page answers 200, with its heading inside the
 * administration layout's title and body.
 */
package com.elneren.dhl.web

import java.net.{HttpURLConnection, URL}

import example.ShippingHost
import org.eclipse.jetty.server.ServerConnector
import org.junit.Assert._
import org.junit.Test

import scala.io.Source

class DhlControllerTest {
  @Test def editPageIsTheFormInTheLayout(): Unit = {
    // Port 0 lets the server pick a free port, which is read back from its connector.
    val server = ShippingHost.serve(0)
    try {
      val port = server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort
      val connection = new URL(s"http://localhost:$port/plugins/shipping/dhl/edit").openConnection.asInstanceOf[HttpURLConnection]
      assertEquals(200, connection.getResponseCode)
      val page = Source.fromInputStream(connection.getInputStream).mkString
      assertTrue(page, page.matches("(?s).*<title>Shop administration</title>.*<body>\\s*<h1>DHL shipping plug-ins</h1>\\s*</body>.*"))
    } finally server.stop()
  }
}
