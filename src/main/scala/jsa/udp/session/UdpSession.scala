/*
 * Represents one UDP peer. Writes are encoded with the current codec and sent to the stored remote
 * address, and each received message refreshes the last read time. Closing marks the session
 * closed, drops it from both session registries and then notifies the handler.
 */
package jsa.udp.session

import jsa.io.session.{IoChannel, IoSession, SessionManager}
import java.net.SocketAddress
import jsa.io.message.Message
import jsa.io.codec.CurrentCodec
import jsa.io.handle.CurrentHandler
import jsa.io.utils.ChannelUtils

class UdpSession(override val channel: IoChannel) extends IoSession {

  private var _connected: Boolean = true
  private var _closed: Boolean = false

  /**
   * Stays 0 until the first message arrives.
   */
  private var _lastReadTime: Long = 0
  /**
   * Null until setRemoteAddress is called; write sends to whatever this holds.
   */
  private var _remoteAddress: SocketAddress = _

  override def remoteAddress = _remoteAddress
  override def isConnected = _connected
  override def isClosed = _closed

  /**
   * Ten seconds, expressed in milliseconds.
   */
  override val readTimeout = 1000 * 10

  def setRemoteAddress(address: SocketAddress) {
    _remoteAddress = address
  }

  override def write[T](message: Message[T]) {
    ChannelUtils.channelToDatagramChannel(channel).send(CurrentCodec.encode(message, this), remoteAddress)
  }

  override def onReceived[T](message: Message[T]) {
    _lastReadTime = System.currentTimeMillis()
  }

  override def close(immediately: Boolean = false) {
    _connected = false
    _closed = true

    try {
      // a server-mode channel is shared by all sessions and stays open
      if (immediately && !channel.serverMode) {
        ChannelUtils.channelToDatagramChannel(channel).close()
      }
    } catch {
      // Failures while closing the channel are dropped, so the cleanup in finally still runs.
      case _: Exception =>
    } finally {
      UdpSessions.removeSession(remoteAddress)
      SessionManager.removeSession(sessionId)
      CurrentHandler.sessionClosed(this)
    }
  }

  override def lastReadTime: Long = _lastReadTime

}
