/*
 * Holds two negative integer constants that name the receive and send message events.
 */
package jsa.io.event

object IoEvent {

  /**
   * 接收服务器端消息或者是接收到客户端消息
   * @return
   */
  def ReceiveMessage = -99999999

  /**
   * 发送消息给客户端或者向服务器端发送消息
   * @return
   */
  def SendMessage = -99999998
}

class IoEvent[T]
