package dev.recorder.app

// Default content type for list items: none.
object NoContentType : (Any?) -> Nothing? {
  /**
   * Every item gets the same null type, so all items share one type.
   */
  override fun invoke(it: Any?): Nothing? = null
}
