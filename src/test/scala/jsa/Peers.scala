/*
 * Shared test helpers: an echo handler that records each event so tests can poll for it, and a way
 * to find a free loopback port.
 */
package jsa

import java.net.{InetAddress, ServerSocket}
import java.util.concurrent.CopyOnWriteArrayList

import org.junit.Assert.assertTrue

import jsa.example.EchoHandler

/**
 * The example's echo handler, recording each event instead of printing it.
 */
class RecordingHandler(val events: CopyOnWriteArrayList[String] = new CopyOnWriteArrayList[String])
  extends EchoHandler(events.add(_)) {

  /**
   * Polls every 10 ms for up to 5 seconds, then asserts, so a failure message lists every event
   * that did arrive.
   */
  def await(event: String): Unit = {
    val end = System.currentTimeMillis + 5000
    while (!events.contains(event) && System.currentTimeMillis < end) Thread.sleep(10)
    assertTrue(s"'$event' not in $events", events.contains(event))
  }
}

object Peers {
  def freePort(): Int = {
    // Port 0 makes the system choose a free port; the socket is closed in finally so the caller
    // can bind that port itself.
    val socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress)
    try socket.getLocalPort finally socket.close()
  }
}
