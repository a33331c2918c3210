/*
 * Frames each datagram as a two-byte command followed by raw bytes; decode turns one buffer into
 * one ByteMessage, and encode builds a buffer ready to read.
 */
package jsa.udp.codec

import jsa.io.message.{ByteMessage, Message}
import jsa.io.codec.ICodec
import jsa.io.session.IoSession
import java.nio.ByteBuffer

class UdpCodec extends ICodec {

  override def decode[T](buffer: ByteBuffer, session: IoSession): List[Message[T]] = {

    // a buffer that was just written to still needs flipping before it can be read
    if (buffer.position() > 0)
      buffer.flip()

    // Reads from the current position, and throws BufferUnderflowException if fewer than two bytes
    // remain.
    val cmd = buffer.getShort

    val data = new Array[Byte](buffer.remaining())
    buffer.get(data)

    List(ByteMessage(cmd, data).asInstanceOf[Message[T]])
  }

  override def encode[T](msg: Message[T], session: IoSession): ByteBuffer = {

    val bb = ByteBuffer.allocate(2 + msg.data.asInstanceOf[Array[Byte]].length)
    bb.putShort(msg.cmd.toShort)
      .put(msg.data.asInstanceOf[Array[Byte]])

    // For example, command 7 with 3 data bytes fills 5 bytes, and flip leaves position 0 and limit
    // 5 for the send.
    bb.flip()
    bb
  }
}
