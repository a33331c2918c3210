package jsa.core.event

/**
 * 事件, data is what the listener receives
 */
class Event[T](val data: T)
