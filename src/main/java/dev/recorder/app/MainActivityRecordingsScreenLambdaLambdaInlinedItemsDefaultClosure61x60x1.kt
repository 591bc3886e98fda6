package dev.recorder.app

// Default content type for list items: none.
object MainActivityRecordingsScreenLambdaLambdaInlinedItemsDefaultClosure61x60x1 : (Any?) -> Nothing? {
  override fun invoke(it: Any?): Nothing? = null
}
