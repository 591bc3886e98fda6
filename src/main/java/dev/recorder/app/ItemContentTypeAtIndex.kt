package dev.recorder.app

// Maps a list index to the content type of the item at that index.
class ItemContentTypeAtIndex(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  /**
   * The index must lie within items, otherwise the lookup throws.
   */
  override fun invoke(index: Int) = contentType(items[index])
}
