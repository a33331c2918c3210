package jsa.core.actor

/**
 * Runs tasks for TcpActionHandler.execute; the caller chooses and hands in the actor.
 */
trait IActor {

  def execute(task: Runnable): Unit
}
