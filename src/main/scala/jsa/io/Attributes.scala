package jsa.io

import java.util.concurrent.ConcurrentHashMap

/**
 * 会话属性, 可在多个线程中读写
 */
trait Attributes[K, V] {

  private val attributes = new ConcurrentHashMap[K, V]()

  def setAttribute(key: K, value: V): Unit = attributes.put(key, value)

  /**
   * Returns the removed value, or None when the key was not set.
   */
  def removeAttribute(key: K): Option[V] = Option(attributes.remove(key))
}
