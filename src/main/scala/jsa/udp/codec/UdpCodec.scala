package jsa.udp.codec

import jsa.io.message.{ByteMessage, Message}
import jsa.io.codec.ICodec
import jsa.io.session.IoSession
import java.nio.ByteBuffer

class UdpCodec extends ICodec {

  override def decode[T](bytes: ByteBuffer, session: IoSession): List[Message[T]] = {

    // a buffer that was just written to still needs flipping before it can be read
    if (bytes.position() > 0)
      bytes.flip()

    // First two bytes are the command; under two bytes throws BufferUnderflowException.
    val cmd = bytes.getShort

    val data = new Array[Byte](bytes.remaining())
    bytes.get(data)

    List(ByteMessage(cmd, data).asInstanceOf[Message[T]])
  }

  override def encode[T](msg: Message[T], session: IoSession): ByteBuffer = {

    // Command short plus payload: a 5-byte payload needs 7 bytes.
    val bb = ByteBuffer.allocate(2 + msg.data.asInstanceOf[Array[Byte]].length)
    bb.putShort(msg.cmd.toShort)
      .put(msg.data.asInstanceOf[Array[Byte]])

    bb.flip()
    bb
  }
}
