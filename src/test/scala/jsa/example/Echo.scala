/*
 * Command-line echo example, plus the handler and the concrete TCP and UDP servers and clients
 * that the tests reuse. main picks a mode from its arguments. In client mode it connects, writes
 * each word as one message, waits for that many replies through the handler's semaphore, then
 * closes. EchoHandler tells server sessions from client sessions by whether SessionManager held
 * them at creation. Server sessions write each message back, and client sessions release a permit
 * per reply.
 */
package jsa.example

import java.net.InetSocketAddress
import java.util.concurrent.{ConcurrentHashMap, Semaphore, TimeUnit}

import jsa.aio.TcpClient
import jsa.aio.TcpServer
import jsa.aio.codec.BinaryCodec
import jsa.aio.session.TcpSession
import jsa.io.codec.ICodec
import jsa.io.handle.IActionHandler
import jsa.io.message.{ByteMessage, Message}
import jsa.io.session.{IoChannel, IoSession, SessionManager}
import jsa.udp.{DatagramClient, DatagramServer}
import jsa.udp.session.UdpSession

/**
 * Echo example:
 *   server tcp|udp PORT             echoes every message until stopped
 *   client tcp|udp HOST PORT WORD.. sends each word as one message, prints the replies, exits
 * One JVM runs one of them, since CurrentHandler and CurrentCodec hold one handler and one codec.
 */
object Echo {

  def main(args: Array[String]): Unit = args.toList match {
    case List("server", "tcp", port) => new TcpEchoServer(new EchoHandler).bind(port.toInt).start()
    case List("server", "udp", port) => new UdpEchoServer(new EchoHandler).bind(port.toInt).start()
    case "client" :: "tcp" :: host :: port :: words =>
      val handler = new EchoHandler
      val client = new TcpEchoClient(handler)
      client.connect(new InetSocketAddress(host, port.toInt))
      // The TCP connect completes asynchronously, so poll until the session connects or
      // connectException records a failure.
      while (!client.getSession().isConnected && client.failure == null) Thread.sleep(50)
      if (client.failure != null) {
        println(s"connect failed: ${client.failure}")
        sys.exit(1)
      }
      words.foreach(word => client.write(new Message("echo", word.getBytes("UTF-8"))))
      awaitReplies(handler, words.size)
      client.close()
    case "client" :: "udp" :: host :: port :: words =>
      val handler = new EchoHandler
      val client = new UdpEchoClient(handler)
      // The UDP client writes straight after connect, with no wait for a connection.
      client.connect(new InetSocketAddress(host, port.toInt))
      // UDP messages use a numeric cmd, here 1 for every word.
      words.foreach(word => client.write(ByteMessage(1, word.getBytes("UTF-8"))))
      awaitReplies(handler, words.size)
      client.close()
    case _ =>
      println("usage: server tcp|udp PORT | client tcp|udp HOST PORT WORD...")
      sys.exit(2)
  }

  /**
   * All count permits must arrive within 5 seconds; with three words, three replies are needed,
   * otherwise the process exits with status 1.
   */
  private def awaitReplies(handler: EchoHandler, count: Int): Unit =
    if (!handler.replies.tryAcquire(count, 5, TimeUnit.SECONDS)) {
      println("not every reply came back")
      sys.exit(1)
    }
}

/**
 * Reports each event through out; a server-side session writes every message back, and each
 * message a client receives is counted in replies.
 */
class EchoHandler(out: String => Unit = println) extends IActionHandler {

  /**
   * Starts at zero; one permit per message received on a client session.
   */
  val replies = new Semaphore(0)

  private val serverSessions = ConcurrentHashMap.newKeySet[IoSession]()

  /**
   * A session is "server" only if sessionCreated saw it in SessionManager.
   */
  private def side(session: IoSession) = if (serverSessions.contains(session)) "server" else "client"

  // Servers put their sessions in SessionManager before sessionCreated; clients do not.
  override def sessionCreated(session: IoSession): Unit = {
    if (SessionManager.getSession(session.sessionId).isDefined) serverSessions.add(session)
    out(s"${side(session)} created")
  }

  override def sessionIdle(session: IoSession): Unit = {}

  override def sessionClosed(session: IoSession): Unit = out(s"${side(session)} closed")

  override def messageReceived[T](session: IoSession, msg: Message[T]): Unit = {
    // Treats the data as bytes and decodes them as UTF-8 for the report.
    out(s"${side(session)} received ${msg.cmd} ${new String(msg.data.asInstanceOf[Array[Byte]], "UTF-8")}")
    // Server sessions echo the same message back; client sessions count a reply.
    if (serverSessions.contains(session)) session.write(msg) else replies.release()
  }

  override def messageSent[T](session: IoSession, msg: Message[T]): Unit = out(s"${side(session)} sent ${msg.cmd}")

  override def exceptionCaught[T](session: IoSession, msg: Option[Message[T]], cause: Throwable): Unit =
    out(s"${side(session)} exception $cause")
}

/**
 * Binds to loopback only and allows shutdown, so tests can stop it.
 */
class TcpEchoServer(handler: IActionHandler) extends TcpServer {
  override def createCodec(): ICodec = new BinaryCodec
  override def createActionHandler: IActionHandler = handler
  override def createSession(channel: IoChannel): IoSession = new TcpSession(channel)
  override protected def canShutdown(): Boolean = true
  override protected def getHost(): String = "127.0.0.1"
}

class TcpEchoClient(handler: IActionHandler) extends TcpClient {
  /**
   * Volatile because connectException writes it while other threads poll it.
   */
  @volatile var failure: Throwable = _
  override def createCodec(): ICodec = new BinaryCodec
  override def createActionHandler: IActionHandler = handler
  override def createSession(channel: IoChannel): IoSession = new TcpSession(channel)
  override def connectException(e: Throwable): Unit = failure = e
}

class UdpEchoServer(handler: IActionHandler) extends DatagramServer {
  override def createActionHandler: IActionHandler = handler
  override def createSession(channel: IoChannel): IoSession = new UdpSession(channel)
  override protected def getHost(): String = "127.0.0.1"
  /**
   * Called for a new client; this example prints the client's remote address.
   */
  override def onConnected(session: IoSession, bytes: Array[Byte]): Unit = println(s"new client ${session.remoteAddress}")
}

class UdpEchoClient(handler: IActionHandler) extends DatagramClient {
  override def createActionHandler: IActionHandler = handler
  override def createSession(channel: IoChannel): IoSession = new UdpSession(channel)
}
