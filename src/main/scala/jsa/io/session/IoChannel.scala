/*
 * Wraps either a TCP AsynchronousSocketChannel or a UDP DatagramChannel, leaving the other field
 * null; serverMode is always true for TCP and chosen by the caller for UDP.
 */
package jsa.io.session

import java.nio.channels.{DatagramChannel, AsynchronousSocketChannel}

object IoChannel {

  /**
   * Uses the TCP auxiliary constructor, so udpChannel is null and serverMode is true.
   */
  def apply(channel: AsynchronousSocketChannel) : IoChannel = {
    new IoChannel(channel)
  }

  def apply(channel: DatagramChannel, serverMode: Boolean) : IoChannel = {
    new IoChannel(channel, serverMode)
  }
}

/**
 * IoChannel对AsynchronousSocketChannel以及DatagramChannel进行了包装
 */
class IoChannel(val channel: AsynchronousSocketChannel, val udpChannel: DatagramChannel, val serverMode : Boolean) {

  /**
   * TCP协议,channel数据成员将被赋值
   * @param channel
   * @return
   */
  def this(channel : AsynchronousSocketChannel) = this(channel, null, true)

  /**
   * UDP协议，udpChannel数据成员将被赋值
   * @param udpChannel
   * @return
   */
  def this(udpChannel : DatagramChannel, serverMode : Boolean) = this(null, udpChannel, serverMode)
}
