package jsa.io.session

import java.net.SocketAddress
import jsa.io.message.Message
import jsa.io.Attributes
import jsa.io.utils.SessionIdCreator

/**
 * IoSession接口定义了一些肯定会包含在IoSession接口的实现中的方法
 */
trait IoSession extends Attributes[Any, Any] {

  /**
   * 当前IoSession的唯一ID
   */
  val sessionId = SessionIdCreator.createId()

  /**
   * 读超时时间
   */
  val readTimeout : Int

  /**
   * 包装了socketChannel和udpChannel
   */
  val channel : IoChannel

  /**
   * 获取远程地址
   * @return
   */
  def remoteAddress : SocketAddress

  /**
   * 判断当前会话是否连接上
   * @return
   */
  def isConnected : Boolean

  /**
   * 判断当前会话是否关闭
   * @return
   */
  def isClosed : Boolean

  /**
   * 最后读取客户端数据包时间
   */
  def lastReadTime : Long

  /**
   * 当接收到消息是触发此方法
   * @param message
   */
  def onReceived[T](message : Message[T])

  /**
   * 写入数据包
   * @param message
   */
  def write[T](message: Message[T])

  /**
   * 关闭Socket链接
   * @param immediately
   */
  def close(immediately: Boolean = false)
}
