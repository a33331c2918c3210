/*
 * End-to-end TCP tests over loopback, each starting a TcpEchoServer on a fresh port and driving
 * TcpEchoClient instances that share one RecordingHandler. The first checks a two-message echo
 * round trip and that closing the client empties SessionManager. The second checks that
 * MessageUtil.send2all reaches every session and that a session with keepAlive off closes after
 * its write. The third checks that an unconnected session reports not connected and that a refused
 * connect reaches connectException. Each test shuts the server down at the end so the global
 * session state is cleared.
 */
package jsa.aio

import java.net.InetSocketAddress
import java.nio.channels.AsynchronousSocketChannel
import java.util.concurrent.TimeUnit

import scala.jdk.CollectionConverters._

import org.junit.Assert._
import org.junit.Test

import jsa.{Peers, RecordingHandler}
import jsa.example.{TcpEchoClient, TcpEchoServer}
import jsa.io.message.Message
import jsa.aio.session.TcpSession
import jsa.aio.utils.MessageUtil
import jsa.io.session.{IoChannel, SessionManager}

class TcpTest {

  @Test def echoesThroughServerAndClient(): Unit = {
    val handler = new RecordingHandler
    val port = Peers.freePort()
    val server = new TcpEchoServer(handler)
    // bind returns the server, so start can be chained.
    server.bind(port).start()
    try {
      val client = new TcpEchoClient(handler)
      client.connect(new InetSocketAddress("127.0.0.1", port))
      client.write(new Message("echo", "hello".getBytes))
      client.write(new Message("echo", "world".getBytes))
      handler.await("client received echo hello")
      handler.await("client received echo world")
      handler.await("server sent echo")
      client.close()
      handler.await("server closed")
      // The server removes its session on close, so once "server closed" is seen no sessions are
      // left.
      assertTrue(SessionManager.getSessions().isEmpty)
      // The server and the client share one handler; only the client's session is labelled
      // "client", so a count of one shows the client created exactly one session.
      assertEquals(1, handler.events.asScala.count(_ == "client created"))
    } finally server.shutdown()
  }

  @Test def send2allReachesEverySessionAndKeepAliveFalseClosesAfterTheWrite(): Unit = {
    val handler = new RecordingHandler
    val port = Peers.freePort()
    val server = new TcpEchoServer(handler)
    server.bind(port).start()
    val clients = List.fill(2)(new TcpEchoClient(handler))
    try {
      for (client <- clients) {
        client.connect(new InetSocketAddress("127.0.0.1", port))
        client.write(new Message("echo", "hi".getBytes))
      }
      // Each echoed reply releases one permit, so two permits mean both server sessions exist
      // before send2all runs.
      assertTrue(handler.replies.tryAcquire(2, 5, TimeUnit.SECONDS))
      // Only this one session stops keeping alive; the later size check of one shows that only it
      // was closed.
      SessionManager.getSessions().head.asInstanceOf[TcpSession].setKeepAlive(false)
      // too big for one write, so each session writes it in parts
      MessageUtil.send2all(new Message("all", Array.fill[Byte](60000)('x')))
      // Both clients receive the broadcast, each releasing one more permit.
      assertTrue(handler.replies.tryAcquire(2, 5, TimeUnit.SECONDS))
      handler.await("server closed")
      assertEquals(1, SessionManager.getSessions().size)
    } finally {
      clients.foreach(_.close())
      server.shutdown()
    }
  }

  @Test def connectingSessionIsNotConnectedAndFailedConnectIsReported(): Unit = {
    val unconnected = AsynchronousSocketChannel.open()
    // A freshly opened, unconnected channel gives a session that must not count as connected.
    try assertFalse(new TcpSession(IoChannel(unconnected)).isConnected) finally unconnected.close()

    val client = new TcpEchoClient(new RecordingHandler)
    // freePort hands back a port it has just closed, so nothing listens there and the connect
    // fails.
    client.connect(new InetSocketAddress("127.0.0.1", Peers.freePort()))
    val end = System.currentTimeMillis + 5000
    // connectException stores the failure from another thread, hence the polling loop.
    while (client.failure == null && System.currentTimeMillis < end) Thread.sleep(10)
    assertNotNull(client.failure)
    assertFalse(client.getSession().isConnected)
  }
}
