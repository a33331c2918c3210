/*
 * Process-wide registry of sessions keyed by id, backed by a concurrent map.
 */
package jsa.io.session

/**
 * session管理器
 */
object SessionManager {

  import scala.collection.JavaConverters._

  private val sessions = new java.util.concurrent.ConcurrentHashMap[Long, IoSession]().asScala

  /**
   * 获取指定会话id的session
   */
  def getSession(key : Long) : Option[IoSession] = sessions.get(key)

  /**
   * 获取所有会话
   */
  def getSessions() : List[IoSession] = sessions.values.toList

  /**
   * 保存会话
   */
  def putSession(key : Long, session : IoSession) {
    sessions += (key -> session)
  }

  /**
   * 移除会话
   */
  def removeSession(key : Long) {
    sessions -= key
  }

  /**
   * 关闭所有会话
   */
  def closeAll(){
    // Repeats until the map is empty, so sessions added while closing are closed too; remove
    // returns Some to only one caller, so each session is closed once here.
    while(!sessions.isEmpty){
      val keys = sessions.keySet.toList

      keys.foreach { key =>
        sessions.remove(key) match {
          case Some(s) => s.close(true)
          case None =>
        }
      }
    }
  }
}
