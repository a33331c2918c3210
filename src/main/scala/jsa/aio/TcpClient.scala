/*
 * Opens an asynchronous TCP socket with no-delay, keep-alive and 16 KB send and receive buffers,
 * and connects it using a completion handler. connect wraps the channel in a session before the
 * connect starts, and write, getSession and close all use that session, so connect must be called
 * first. write blocks the caller, polling every 50 ms, until the session reports it is connected.
 */
package jsa.aio

import java.net.{ InetSocketAddress, StandardSocketOptions }
import java.nio.channels.AsynchronousSocketChannel

import jsa.aio.io.ClientCompletionHandler
import jsa.aio.session.TcpSession
import jsa.io.IoClient
import jsa.io.message.Message
import jsa.io.session.IoChannel

trait TcpClient extends IoClient {

  private val clientConnectHandler: ClientCompletionHandler = new ClientCompletionHandler()

  private val channel: AsynchronousSocketChannel = AsynchronousSocketChannel.open()

  /**
   * Null until connect runs; write and close dereference it.
   */
  private var session: TcpSession = _

  channel.setOption(StandardSocketOptions.TCP_NODELAY, Boolean.box(true))
  channel.setOption(StandardSocketOptions.SO_SNDBUF, Int.box(16384))
  channel.setOption(StandardSocketOptions.SO_RCVBUF, Int.box(16384))
  channel.setOption(StandardSocketOptions.SO_KEEPALIVE, Boolean.box(true))

  def connect(address: InetSocketAddress): Unit = {
    // The session exists before the connect completes, so write can poll its connected state in
    // the meantime.
    session = createSession(IoChannel(channel)).asInstanceOf[TcpSession]
    channel.connect(address, this, clientConnectHandler)
  }

  def write[T](message: Message[T]): Unit = {
    if (!session.isConnected) {
      val s = System.currentTimeMillis
      while (!session.isConnected) {
        Thread.sleep(50L)
        // writeTimeout is in seconds: with 5, the loop gives up once more than 5000 ms have
        // passed, and with 0 or less it waits indefinitely.
        if (session.writeTimeout > 0 && System.currentTimeMillis - s > session.writeTimeout * 1000)
          throw new IllegalStateException("network error ,pls check it !")
      }
    }
    session.write(message)
  }

  def getSession(): TcpSession = session

  def close(): Unit = session.close(immediately = true)

  def connectException(e: Throwable): Unit

}
