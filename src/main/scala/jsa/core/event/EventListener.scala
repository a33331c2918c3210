/*
 * Delivers events carrying data of type T through one callback.
 */
package jsa.core.event

/**
 * 事件监听器
 */
trait EventListener[T] {

  def onEvent(event: Event[T]): Unit
}
