package dev.recorder.app

// Maps a list index to the key of the item at that index.
class ItemKeyAtIndex(
  private val key: (Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  /**
   * The index must lie within items, otherwise the lookup throws.
   */
  override fun invoke(index: Int) = key(items[index])
}
