package jsa.udp

import java.net.{DatagramSocket, InetAddress, InetSocketAddress}
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert._
import org.junit.Test

import jsa.{Peers, RecordingHandler}
import jsa.example.{UdpEchoClient, UdpEchoServer}
import jsa.io.message.ByteMessage
import jsa.io.session.IoSession
import jsa.udp.session.UdpSessions

class UdpTest {

  @Test def echoesThroughServerAndClientAndShutdownClosesSessions(): Unit = {
    val handler = new RecordingHandler
    val connects = new AtomicInteger
    val port = Peers.freePort()
    val server = new UdpEchoServer(handler) {
      override def onConnected(session: IoSession, bytes: Array[Byte]): Unit = connects.incrementAndGet()
    }
    server.bind(port).start()
    val client = new UdpEchoClient(handler)
    try {
      client.connect(new InetSocketAddress("127.0.0.1", port))
      client.write(ByteMessage(7, "hello".getBytes))
      client.write(ByteMessage(8, "world".getBytes))
      handler.await("server received 7 hello")
      handler.await("client received 7 hello")
      handler.await("client received 8 world")
      assertEquals(1, connects.get)
    } finally {
      client.close()
      server.shutdown()
    }
    handler.await("server closed")
    assertTrue(UdpSessions.getSessions().isEmpty)
    // the receive loop ends within a second of shutdown and releases the port
    Thread.sleep(1500)
    new DatagramSocket(port, InetAddress.getLoopbackAddress).close()
  }
}
