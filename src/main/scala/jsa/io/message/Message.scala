package jsa.io.message

/**
 * 消息对象
 * 所有传输的对象都必须继承于Message
 */
class Message[T](val cmd: String, val data: T)
