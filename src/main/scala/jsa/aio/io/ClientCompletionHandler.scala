/*
 * Reacts to the result of an asynchronous client connect. On success it announces the session,
 * then starts the first read into the cleared session buffer; on failure it closes the client and
 * reports the error.
 */
package jsa.aio.io

import java.nio.channels._

import org.slf4j.LoggerFactory

import jsa.aio.TcpClient
import jsa.io.handle.CurrentHandler
import jsa.io.utils.ChannelUtils

class ClientCompletionHandler extends CompletionHandler[Void, TcpClient]{
  private val logger = LoggerFactory.getLogger(classOf[ClientCompletionHandler])
  
  private val readCompletionHandler = new ReadCompletionHandler
  
  def completed(result:Void, attachment:TcpClient) {
    Thread.currentThread.setPriority(Thread.MAX_PRIORITY)
    
    val session = attachment.getSession()
    try {
      CurrentHandler.sessionCreated(session)
    } catch {
      case e:Exception =>
        CurrentHandler.exceptionCaught(session, None, e)
    } finally {
      // Sits in finally, so reading starts even when sessionCreated throws; clearing first lets
      // the read fill the buffer from position zero.
      session.buffer.clear()
      val channel = session.channel
      ChannelUtils.channelToSocketChannel(channel).read(session.buffer, session, readCompletionHandler)
    }
  }
  
  def failed(exc:Throwable, attachment:TcpClient) {
    // Closes before reporting, so connectException sees a closed client.
    attachment.close()
    attachment.connectException(exc)
    logger.error("ClientConnectHandler.failed()", exc)
  }
}
