/*
 * A UDP server binds one non-blocking DatagramChannel to getHost() and the configured port, 8000
 * unless bind sets another, then polls it from a named background thread until isShutdown. Each
 * datagram is matched by sender address against UdpSessions. An unknown sender gets a new session
 * that is stored in UdpSessions and SessionManager and passed to onConnected. Every datagram,
 * first or not, then goes to receiveDatagram. bind must be called before start for the chosen port
 * to take effect.
 */
package jsa.udp

import java.net.{InetSocketAddress, SocketAddress}
import java.nio.ByteBuffer
import java.nio.channels.{DatagramChannel, Selector, SelectionKey}

import jsa.io.codec.ICodec
import jsa.io.handle.CurrentHandler
import jsa.io.session.{IoChannel, IoSession, SessionManager}
import jsa.io.IoServer
import jsa.udp.codec.UdpCodec
import jsa.udp.session.{UdpSession, UdpSessions}

trait DatagramServer extends IoServer {

  private var port = 8000

  val maxPackageSize = 1024 * 16

  val receiveHandle: (IoSession, Array[Byte]) => Unit = (ioSession: IoSession, bytes: Array[Byte]) => {
    receiveDatagram(ioSession, bytes)
  }

  override def createCodec(): ICodec = new UdpCodec

  def start(): Unit = {
    val selector = Selector.open()
    val datagramChannel = DatagramChannel.open()
    datagramChannel.configureBlocking(false)
    // If binding fails, the channel and selector are closed before the exception is rethrown, so
    // neither stays open.
    try datagramChannel.socket().bind(new InetSocketAddress(getHost(), port))
    catch { case e: Exception => datagramChannel.close(); selector.close(); throw e }
    datagramChannel.register(selector, SelectionKey.OP_READ)
    val t = new Thread(new Runnable {
      override def run(): Unit = {
        val buffer: ByteBuffer = ByteBuffer.allocate(maxPackageSize)
        while (!isShutdown) {
          // The one-second timeout lets the loop recheck isShutdown even when no datagrams arrive.
          if (selector.select(1000) > 0) {
            val keyIts = selector.selectedKeys().iterator()
            while (keyIts.hasNext) {
              val key: SelectionKey = keyIts.next()
              keyIts.remove()
              if (key.isReadable) {
                buffer.clear()
                val channel = key.channel().asInstanceOf[DatagramChannel]
                try {
                  val socketAddress = channel.receive(buffer)
                  if (socketAddress != null) {
                    val bytes = new Array[Byte](buffer.position())
                    buffer.flip()
                    buffer.get(bytes)
                    doMessage(channel, socketAddress, bytes)
                  }
                } catch {
                  case e: Throwable => e.printStackTrace()
                }
              }
            }
          }
        }
        // after shutdown the port is released
        datagramChannel.close()
        selector.close()
      }
    })
    t.setName("UdpServer accept Thread")
    t.start()
    println(s"****服务器端已经启动，端口：${port} 等待客户端发送数据")
  }

  private def doMessage(channel: DatagramChannel, socketAddress: SocketAddress, bytes: Array[Byte]): Unit = {

    // Left: known session for this address, Right: newly created session
    def locateSession(socketAddress: SocketAddress): Either[IoSession, IoSession] =
      // A sender already in UdpSessions reuses its stored session; otherwise a new session is
      // created on the shared server channel, so all senders reply through the same channel.
      if (UdpSessions.sessions.contains(socketAddress))
        Left(UdpSessions.sessions.get(socketAddress).get)
      else
        Right(createSession(IoChannel(channel, serverMode = true)))

    def initSession(session: IoSession): IoSession = {
      session match {
        case udpSession: UdpSession =>
          udpSession.setRemoteAddress(socketAddress)
          UdpSessions.sessions.put(socketAddress, session)
          SessionManager.putSession(session.sessionId, session)
          CurrentHandler.sessionCreated(session)
          // onConnected runs before receiveHandle, so a new sender's first datagram reaches both
          // onConnected and receiveDatagram.
          onConnected(session, bytes)
          session
      }
    }

    def receiveMessage(session: IoSession): Unit = {
      receiveHandle(session, bytes)
    }

    // The right projection means only a newly created session is initialized; fold then sends both
    // known and new sessions to receiveMessage.
    locateSession(socketAddress).right map {
      session => initSession(session)
    } fold(
      session => receiveMessage(session),
      session => receiveMessage(session)
    )
  }

  def init[T <: DatagramServer](f: T => T): T =
    f(this.asInstanceOf[T])

  def bind(port: Int): DatagramServer = {
    this.port = port
    this
  }

  override def shutdown(): Unit = {
    super.shutdown()
    // Sessions are closed after super.shutdown; the receive loop closes the channel and selector
    // itself once it sees isShutdown, within about a second.
    UdpSessions.closeAll()
  }

  /**
   * Abstract hook for subclasses, called when a sender not yet in UdpSessions sends a datagram,
   * with that first datagram's bytes.
   */
  def onConnected(session: IoSession, bytes: Array[Byte])

}
