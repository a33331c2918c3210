/*
 * A UDP client that opens a non-blocking DatagramChannel and Selector when constructed, connects
 * to one remote address, and wraps the channel in a session from createSession. Incoming datagrams
 * are read on a background thread and handed to receiveDatagram through the receive function,
 * while write and close go through that session. Because session starts as null, connect must run
 * before write, close or getSession.
 */
package jsa.udp

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.{DatagramChannel, Selector, SelectionKey}

import jsa.io.codec.ICodec
import jsa.io.handle.CurrentHandler
import jsa.io.message.Message
import jsa.io.session.{IoChannel, IoSession}
import jsa.io.IoClient
import jsa.udp.codec.UdpCodec
import jsa.udp.session.UdpSession

trait DatagramClient extends IoClient {

  val selector = Selector.open()

  val datagramChannel = DatagramChannel.open()

  datagramChannel.configureBlocking(false)

  datagramChannel.register(selector, SelectionKey.OP_READ)

  private var session: IoSession = _

  val receive: (IoSession, Array[Byte]) => Unit = (ioSession: IoSession, bytes: Array[Byte]) => {
    receiveDatagram(ioSession, bytes)
  }

  /**
   * Size of the receive buffer; a datagram longer than 16384 bytes loses its excess bytes, since
   * DatagramChannel.receive discards what does not fit.
   */
  val maxPackageSize = 1024 * 16


  override def createCodec(): ICodec = new UdpCodec

  def init[T <: DatagramClient](f: T => T): T =
    // Casts this to the caller's subtype so f can configure it and return it in one expression.
    f(this.asInstanceOf[T])

  def connect(address: InetSocketAddress): Unit = {
    datagramChannel.connect(address)
    session = createSession(IoChannel(datagramChannel, serverMode = false))
    // Only a UdpSession is handled here; its remote address is set before sessionCreated fires and
    // before the receive thread starts.
    session match {
      case udpSession: UdpSession =>
        udpSession.setRemoteAddress(address)
        CurrentHandler.sessionCreated(session)
        pendingReceive()
    }
  }

  // Reads incoming datagrams on a background thread until the session is closed
  private def pendingReceive(): Unit = {
    new Thread(new Runnable {
      override def run(): Unit = {
        val buffer: ByteBuffer = ByteBuffer.allocate(maxPackageSize)
        while (!session.isClosed) {
          if (selector.select() > 0) {
            val keyIts = selector.selectedKeys().iterator()
            while (keyIts.hasNext) {
              val key: SelectionKey = keyIts.next()
              // Removing the key keeps it from being handled again after the next select.
              keyIts.remove()
              if (key.isReadable) {
                buffer.clear()
                val channel = key.channel().asInstanceOf[DatagramChannel]
                try {
                  val socketAddress = channel.receive(buffer)
                  if (socketAddress != null) {
                    // After receive, position equals the datagram's length, so bytes is sized
                    // exactly; flip then lets get copy from the start of the buffer.
                    val bytes = new Array[Byte](buffer.position())
                    buffer.flip()
                    buffer.get(bytes)
                    receive(session, bytes)
                  }
                } catch {
                  case e:Exception => e.printStackTrace()
                }
              }
            }
          }
        }
        selector.close()
      }
    }).start()
  }

  def write[T](message: Message[T]): Unit = {
    session.write(message)
  }

  def close(): Unit = {
    session close true
    // wakes the receive thread blocked in select, so it sees the closed session and ends
    selector.wakeup()
  }

  def isConnected(): Boolean = datagramChannel.isConnected

  def getSession(): IoSession = session
}
