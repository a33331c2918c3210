/*
 * Wraps a socket channel as a session: write encodes each message, queues it and uses an atomic
 * counter so only one queued write is handed to PendingWriter at a time. pendingWrite lowers that
 * counter and either registers the next queued write or, once nothing remains and the session is
 * closed, clears the queue and closes. Closing marks the session, closes the socket, removes it
 * from SessionManager and notifies the handler.
 */
package jsa.aio.session

import java.net._
import java.nio._
import jsa.aio.io.write._
import jsa.io.codec._
import jsa.io.handle._
import jsa.io.message._
import jsa.io.session._
import jsa.io.utils._
import java.util.concurrent._
import java.util.concurrent.atomic._

class TcpSession(val channel: IoChannel) extends IoSession {

  /**
   * Counts writes queued but not yet settled through pendingWrite; only a rise from zero starts a
   * write.
   */
  val lock = new AtomicInteger

  val writeQueue = new LinkedTransferQueue[WriteObject]

  override val readTimeout: Int = 10000

  val writeTimeout: Int = 0

  val buffer: ByteBuffer = ByteBuffer.allocate(2048)

  private var _connected = true

  private var _closed = false

  private var _lastReadTime: Long = 0

  private var _isKeepAlive: Boolean = true

  override val remoteAddress: SocketAddress = ChannelUtils.channelToSocketChannel(channel).getRemoteAddress

  // A client's channel has no remote address until its connect completes.
  override def isConnected: Boolean = _connected && ChannelUtils.channelToSocketChannel(channel).getRemoteAddress != null

  override def isClosed: Boolean = _closed

  override def write[T](message: Message[T]): Unit = {
    if (!isClosed && message != null) {
      val buf = CurrentCodec.encode(message,this)
      val wo= new WriteObject(this,buf, message)
      writeQueue.offer(wo)
      // For two writes in a row getAndIncrement returns 0 and then 1, so only the first registers
      // a write.
      if (lock.getAndIncrement == 0) registerWrite
    }
  }

  override def onReceived[T](message: Message[T]): Unit = {
    _lastReadTime = System.currentTimeMillis()
  }

  override def close(immediately: Boolean = false): Unit = {
    // Later calls return here, so the session is removed and the handler notified only once.
    if (_closed) return
    _connected = false;
    _closed = true
    try {
      ChannelUtils.channelToSocketChannel(channel).close()
    } catch {
      case e: Exception => { /*ignore exception*/ }
    }
    finally {
      // In finally, so cleanup runs even when closing the channel throws.
      SessionManager.removeSession(sessionId)
      CurrentHandler.sessionClosed(this)
    }
  }

  override def lastReadTime: Long = _lastReadTime

  def keepAlive: Boolean = _isKeepAlive

  def setKeepAlive(alive: Boolean): Unit = _isKeepAlive = alive

  def pendingWrite(): Unit = {
    // With two writes queued the counter is 2; decrementing to 1 registers the next head, and
    // reaching 0 stops.
    if (lock.decrementAndGet() != 0) {
      registerWrite
    } else if (isClosed) {
      clearBeforeClose
    }
  }

  private def registerWrite(): Unit = {
    // peek leaves the object in the queue; only the head is handed over.
    val wo = writeQueue.peek
    if (null != wo) PendingWriter.pendingWrite(wo)
  }

  private def clearBeforeClose(): Unit = {
    writeQueue.clear()
    close()
  }
}
