/*
 * Unit tests of BinaryCodec framing on two TcpSessions built over unconnected channels. They check
 * that several frames in one buffer are split, that a partial frame waits for its remaining bytes,
 * and that an overlong length or a bad cmd length closes the session. An overlong frame leaves the
 * session open when the registered handler's codecExceptionClose returns false. An empty cmd
 * encodes the string alone.
 */
package jsa.aio.codec

import java.nio.ByteBuffer
import java.nio.channels.AsynchronousSocketChannel

import org.junit.Assert._
import org.junit.{After, Test}

import jsa.RecordingHandler
import jsa.aio.session.TcpSession
import jsa.io.handle.CurrentHandler
import jsa.io.message.Message
import jsa.io.session.{IoChannel, IoSession}

class BinaryCodecTest {

  private val codec = new BinaryCodec
  private val channels = List.fill(2)(AsynchronousSocketChannel.open())
  /**
   * A second session lets the overlong test decode again on a session that has not already been
   * closed.
   */
  private val List(session, other) = channels.map(channel => new TcpSession(IoChannel(channel)))
  // Codec errors go through CurrentHandler, so a handler must be registered before any decode.
  CurrentHandler.register(new RecordingHandler)

  @After def closeChannels(): Unit = channels.foreach(_.close())

  /**
   * Copies the bytes into a 2048-byte buffer and renders each decoded message as "cmd data".
   */
  private def decode(bytes: Array[Byte], on: IoSession = session): List[String] =
    codec.decode[Array[Byte]](ByteBuffer.allocate(2048).put(bytes), on).map(m => s"${m.cmd} ${new String(m.data)}")

  /**
   * Encodes one message and copies its remaining bytes out, giving raw frame bytes to concatenate
   * or cut.
   */
  private def frame(cmd: String, data: String): Array[Byte] = {
    val buffer = codec.encode(new Message(cmd, data.getBytes), session)
    val bytes = new Array[Byte](buffer.remaining)
    buffer.get(bytes)
    bytes
  }

  @Test def framesAreSplitAndJoined(): Unit = {
    assertEquals(List("a 1", "bc 23"), decode(frame("a", "1") ++ frame("bc", "23")))
    val whole = frame("cmd", "split")
    // Five bytes are not a whole frame, so nothing decodes yet; the next call on the same session
    // supplies the rest.
    assertEquals(Nil, decode(whole.take(5)))
    assertEquals(List("cmd split"), decode(whole.drop(5)))
    assertFalse(session.isClosed)
  }

  @Test def overlongFrameClosesOrKeepsTheSessionAsTheHandlerSays(): Unit = {
    // A 4-byte length prefix of 65537, which the codec refuses.
    val overlong = ByteBuffer.allocate(6).putInt(65537).array()
    assertEquals(Nil, decode(overlong))
    assertTrue(session.isClosed)
    // Registering replaces the global handler, so this second decode uses codecExceptionClose
    // returning false.
    CurrentHandler.register(new RecordingHandler {
      override def codecExceptionClose(session: IoSession, errorMessage: String, byteBuffer: ByteBuffer) = false
    })
    assertEquals(Nil, decode(overlong, other))
    assertFalse(other.isClosed)
  }

  @Test def badCmdLengthClosesTheSession(): Unit = {
    // A frame length of 4 followed by a cmd length of 5 that cannot fit in it.
    assertEquals(Nil, decode(ByteBuffer.allocate(8).putInt(4).putShort(5).array()))
    assertTrue(session.isClosed)
  }

  @Test def encodeWithoutCmdSendsTheStringAlone(): Unit = {
    val buffer = codec.encode(new Message("", "plain"), session)
    assertEquals("plain", new String(buffer.array(), 0, buffer.limit()))
  }
}
