package jsa

import java.nio.ByteBuffer

import jsa.io.codec.CurrentCodec
import jsa.io.handle.CurrentHandler
import jsa.io.session.IoSession

package object udp {

  /**
   * Decodes one datagram with CurrentCodec and hands each message to the session and the handler,
   * as ReadCompletionHandler does for TCP. One failing message does not stop the rest.
   */
  private[udp] def receiveDatagram(session: IoSession, bytes: Array[Byte]): Unit =
    for (msg <- CurrentCodec.decode[Any](ByteBuffer.wrap(bytes), session)) {
      try {
        session.onReceived(msg)
        CurrentHandler.messageReceived(session, msg)
      } catch {
        case ex: Exception =>
          CurrentHandler.exceptionCaught(session, Some(msg), ex)
      }
    }
}
