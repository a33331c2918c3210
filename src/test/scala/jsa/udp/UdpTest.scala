/*
 * UDP tests. The first runs an echo server and client on loopback, counts onConnected calls, and
 * checks that close and shutdown end the sessions and free the port. The second checks UdpCodec
 * and ByteMessage, which put a 2-byte big-endian cmd before the data. The third checks that
 * MessageListener sends the encoded message to the session's remote address.
 */
package jsa.udp

import java.net.{DatagramSocket, InetAddress, InetSocketAddress}
import java.nio.{BufferUnderflowException, ByteBuffer}
import java.nio.channels.DatagramChannel
import java.util.concurrent.atomic.AtomicInteger

import org.junit.Assert._
import org.junit.Test

import jsa.{Peers, RecordingHandler}
import jsa.example.{UdpEchoClient, UdpEchoServer}
import jsa.io.message.ByteMessage
import jsa.core.event.Event
import jsa.io.codec.CurrentCodec
import jsa.io.event.{MessageListener, Source}
import jsa.io.session.{IoChannel, IoSession}
import jsa.udp.codec.UdpCodec
import jsa.udp.session.{UdpSession, UdpSessions}

class UdpTest {

  @Test def echoesThroughServerAndClientAndShutdownClosesSessions(): Unit = {
    val handler = new RecordingHandler
    val connects = new AtomicInteger
    val port = Peers.freePort()
    // Counts new clients instead of printing them.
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
      // Two datagrams from the same client address give only one onConnected.
      assertEquals(1, connects.get)
    } finally {
      client.close()
      server.shutdown()
    }
    handler.await("server closed")
    // Shutdown clears the server's UDP sessions as well as closing them.
    assertTrue(UdpSessions.getSessions().isEmpty)
    // the receive loops end within a second of close and shutdown, and release their ports
    Thread.sleep(1500)
    // Binding fails with an exception unless the server has released the port.
    new DatagramSocket(port, InetAddress.getLoopbackAddress).close()
    assertFalse(client.selector.isOpen)
  }

  @Test def udpCodecAndByteMessageCarryA2ByteCmd(): Unit = {
    val codec = new UdpCodec
    val encoded = codec.encode(ByteMessage(7, "hi".getBytes), null)
    // cmd 7 becomes the two bytes 0 and 7, followed by "hi".
    assertEquals(List[Byte](0, 7, 'h', 'i'), encoded.array().toList)
    // The decoded cmd comes back as the string "7".
    val List(decoded) = codec.decode[Array[Byte]](encoded, null)
    assertEquals(("7", "hi"), (decoded.cmd, new String(decoded.data)))
    // The ByteMessage extractor reads a ByteBuffer: bytes 0 and 9 give cmd 9, and the rest is the
    // data.
    val ByteMessage(cmd, bytes) = ByteBuffer.wrap(Array[Byte](0, 9, 'x'))
    assertEquals((9, "x"), (cmd, new String(bytes)))
    // One byte cannot hold the 2-byte cmd.
    assertThrows(classOf[BufferUnderflowException], () => codec.decode(ByteBuffer.wrap(Array[Byte](1)), null))
  }

  @Test def messageListenerSendsTheEncodedMessageToTheRemoteAddress(): Unit = {
    // The sent bytes are compared with UdpCodec's format, so UdpCodec is registered as the current
    // codec first.
    CurrentCodec.register(new UdpCodec)
    val receiver = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress, 0))
    val sender = IoChannel(DatagramChannel.open(), serverMode = true)
    try {
      val session = new UdpSession(sender)
      // The receiver's bound address is where the listener must send.
      session.setRemoteAddress(receiver.getLocalAddress)
      new MessageListener[Array[Byte]].onEvent(new Event(Source(sender, session, ByteMessage(3, "hi".getBytes))))
      val received = ByteBuffer.allocate(16)
      receiver.receive(received)
      // Only the bytes up to the buffer's position were received.
      assertEquals(List[Byte](0, 3, 'h', 'i'), received.array().take(received.position()).toList)
    } finally {
      receiver.close()
      sender.udpChannel.close()
    }
  }
}
