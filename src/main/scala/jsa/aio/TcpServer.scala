/*
 * Runs an asynchronous TCP server. start builds a channel group on the executor from getExecutor,
 * then opens the server socket with address reuse and a 16 KB receive buffer. It binds to getHost
 * and the stored port, registers a JVM shutdown hook and posts an accept. The hook calls shutdown,
 * then polls canShutdown every two seconds before deregistering itself. Subclasses supply
 * canShutdown and may override getExecutor, getBacklog and getMaxDataSize-style settings through
 * the protected getters; bind must precede start to use a port other than 8000.
 */
package jsa.aio

import java.io.IOException
import java.net.{InetSocketAddress, StandardSocketOptions}
import java.nio.channels.{AsynchronousChannelGroup, AsynchronousServerSocketChannel}
import java.util.concurrent.{ExecutorService, Executors}

import jsa.aio.io.AcceptCompletionHandler
import jsa.io.IoServer

trait TcpServer extends IoServer {
  private val acceptCompletionHandler = new AcceptCompletionHandler
  /**
   * Defaults to 8000; only read by start when binding, so bind after start has no effect on the
   * open socket.
   */
  private var port = 8000
  // 服务器设置
  private val backlog = 128
  protected var channelGroup: AsynchronousChannelGroup = _
  protected var serverSocketChannel: AsynchronousServerSocketChannel = _
  /**
   * Kept so removeShutdownHook can deregister the same Thread instance that was added.
   */
  private var hook: Thread = _

  def start(): Unit = {
    try {
      // Each call of start builds a new group over a new pool from getExecutor.
      channelGroup = AsynchronousChannelGroup.withThreadPool(getExecutor())
      serverSocketChannel = AsynchronousServerSocketChannel.open(channelGroup)
      /* socket配置 */
      serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, java.lang.Boolean.valueOf(true))
      serverSocketChannel.setOption(StandardSocketOptions.SO_RCVBUF, java.lang.Integer.valueOf(16384))
      // 绑定端口 backlog: 连接请求队列最大长度
      serverSocketChannel.bind(new InetSocketAddress(getHost(), port), getBacklog())
      // 增加关闭钩子
      initShutdownHook()
      // Only one accept is posted here; another is posted only when pendingAccept is called again.
      pendingAccept()
      System.out.println()
      System.out.println("====================================================")
      System.out.println(s"= server started successfully port:$port =")
      System.out.println("====================================================")
    } catch {
      // Only IOException is caught. A failed bind is printed and the server never starts
      // accepting; the group's threads end.
      case e: IOException =>
        e.printStackTrace()
        if (channelGroup != null) channelGroup.shutdownNow()
        println()
        println("====================================================")
        println(s"==  server started Failed port:$port   ===")
        println("====================================================")
    }
  }

  /**
    * 注册一个等待客户端连接的处理器
    */
  def pendingAccept(): Unit = {
    if (serverSocketChannel.isOpen) {
      try { // 接受客户端连接
        // accept throws if an accept is already pending or the group is shut down; any such
        // exception is only printed.
        serverSocketChannel.accept(this, acceptCompletionHandler)
      } catch {
        case _: Exception =>
          println(" pendingAccept Failed ")
      }
    } else println(" Channel has been closed. ")

  }

  private def initShutdownHook(): Unit = {
    // 关闭
    hook = new Thread() {
      override def run(): Unit = {
        try {
          shutdown()
          // Sleeps 2000 ms between checks until the subclass reports it can stop.
          while (!canShutdown()) Thread.sleep(2000)
          println("####################################################")
          println("########## stop successfully #######################")
          println("####################################################")
          // 移除关闭钩子
          removeShutdownHook()
        } catch {
          case e: InterruptedException =>
            e.printStackTrace()
        }
      }
    }
    hook.setName("ShutdownHookThread")
    hook.setDaemon(true)
    Runtime.getRuntime.addShutdownHook(hook)
  }

  /**
    * 移除已注册的关闭钩子
    */
  private def removeShutdownHook(): Unit = {
    // Deregistration runs on a new thread after a 500 ms pause rather than inside the hook's own
    // run.
    new Thread() {
      override def run(): Unit = {
        try Thread.sleep(500)
        catch {
          case ignored: InterruptedException =>
        }
        Runtime.getRuntime.removeShutdownHook(hook)

      }
    }.start()
  }

  /**
    * 关闭服务, 清理资源
    */
  override def shutdown(): Unit = {
    // Parent cleanup runs first; then the listening socket closes, and the group's shutdown lets
    // running tasks finish instead of interrupting them.
    super.shutdown()
    // 最后清理资源
    try {
      serverSocketChannel.close()
      channelGroup.shutdown()
    } catch {
      case e: IOException =>
        e.printStackTrace()
    }
  }

  protected def getBacklog(): Int = backlog

  /**
   * Returns a fresh eight-thread pool on every call.
   */
  protected def getExecutor(): ExecutorService = Executors.newFixedThreadPool(8)


  protected def canShutdown(): Boolean

  /**
    * 对当前服务执行初始化函数, 返回函数结果
    */
  def init[T <: TcpServer](f: T => T): T = f(this.asInstanceOf[T])

  /**
   * Returns this so calls chain, for example bind(9000) followed by start.
   */
  def bind(port: Int): TcpServer = {
    this.port = port
    this
  }
}
