/*
 * Handles each accepted socket by calling pendingAccept, setting socket options, registering the
 * session, notifying the action handler and starting its first read, after which
 * ReadCompletionHandler drives the reads. Accept failures also call pendingAccept and are only
 * logged.
 */
package jsa.aio.io

import java.net.StandardSocketOptions._
import java.nio.channels._

import org.slf4j.LoggerFactory

import jsa.aio.TcpServer
import jsa.aio.session._
import jsa.io.session._

class AcceptCompletionHandler extends CompletionHandler[AsynchronousSocketChannel, TcpServer] {
  private val logger = LoggerFactory.getLogger(classOf[AcceptCompletionHandler])
  
  /**
   * The first completed accept sets this, and the thread below, which checks it once a second,
   * then ends.
   */
  private var started = false
  // waits until the first connection has been accepted
  new Thread(new Runnable {
    override def run() {
      while(!started){
        try {
          Thread.sleep(1000L)
        } catch {
          case _:Exception =>
        }
      }
    }
  }).start()
  
  private val readCompletionHandler = new ReadCompletionHandler
  
  def completed(channel:AsynchronousSocketChannel, server:TcpServer) {
    // Runs before any setup, so it happens even if the setup below throws.
    server.pendingAccept()
    
    started = true
    Thread.currentThread.setPriority(Thread.MAX_PRIORITY)
    
    val actionHandler = server.createActionHandler
    val session = server.createSession(IoChannel(channel)).asInstanceOf[TcpSession]
    try {
      channel.setOption(TCP_NODELAY, Boolean.box(true))
      channel.setOption(SO_SNDBUF, Int.box(16384))
      channel.setOption(SO_RCVBUF, Int.box(16384))
      channel.setOption(SO_KEEPALIVE, Boolean.box(true))
      
      SessionManager.putSession(session.sessionId, session)
      actionHandler.sessionCreated(session)
      // The session is passed as the attachment, so each read completion reaches the shared
      // readCompletionHandler with this session and its buffer.
      channel.read(session.buffer, session, readCompletionHandler)
    } catch {
      case e:Exception =>
        actionHandler.exceptionCaught(session, None, e)
    }
  }
  
  def failed(exc:Throwable, server:TcpServer) {
    server.pendingAccept()
    logger.error("AcceptCompletionHandler.failed()", exc)
  }
  
  
}
