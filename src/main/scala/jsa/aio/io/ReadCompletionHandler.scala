/*
 * Handles one finished read. A negative count means end of stream, so the session is closed.
 * Otherwise the buffer is decoded into messages, and each is passed to the session and the current
 * handler. The buffer is then cleared and the next read is started with this same handler, so
 * reads chain until the session closes.
 */
package jsa.aio.io

import java.nio.channels._
import java.util.concurrent.TimeUnit

import jsa.aio.session.TcpSession
import jsa.io.codec.CurrentCodec
import jsa.io.handle.CurrentHandler
import jsa.io.session.IoSession
import jsa.io.utils.ChannelUtils

class ReadCompletionHandler extends CompletionHandler[Integer, IoSession] {

  override def completed(result:Integer, session:IoSession){
    val tcpSession = session.asInstanceOf[TcpSession]
    if (result < 0) {
      CurrentHandler.readException(session)
      session.close(true)
    } else {
      try {
        val requests = CurrentCodec.decode(tcpSession.buffer, session)
        for(msg <- requests) {
          // A message that throws goes to exceptionCaught, and the remaining messages are still
          // delivered.
          try {
            session.onReceived(msg)
            CurrentHandler.messageReceived(session, msg)
          } catch {
            case ex:Exception =>
              CurrentHandler.exceptionCaught(session, Some(msg), ex)
          }
        }
      } finally {
        tcpSession.buffer.clear()
        if(!session.isClosed) {
          // readTimeout is in seconds, and zero or less reads with no timeout.
          if(session.readTimeout > 0) {
            ChannelUtils.channelToSocketChannel(session.channel).read(
              tcpSession.buffer, tcpSession.readTimeout, TimeUnit.SECONDS, tcpSession, this)
          } else {
            ChannelUtils.channelToSocketChannel(session.channel).read(tcpSession.buffer, tcpSession, this)
          }
        }
      }
    }
  }
  
  override def failed(exc:Throwable, session:IoSession) {
    CurrentHandler.readException(session)
    session.close(true)
  }
  
}
