/*
 * Both operations walk the same directory list, and listOfNotNull drops externalCacheDir when the
 * platform returns null for it.
 */
package app.myapp.plugin

import android.content.Context
import java.io.File

// Size and clearing of the app's cache directories (internal and, when mounted, external).
object AppCacheManager {
  /**
   * walkBottomUp visits every nested entry, but only file lengths in bytes are summed; directories
   * add nothing.
   */
  fun getCacheSize(context: Context): Long =
    cacheDirs(context).sumOf { dir -> dir.walkBottomUp().filter { it.isFile }.sumOf { it.length() } }

  fun clearCache(context: Context) {
    for (dir in cacheDirs(context)) {
      // Deletes the contents but keeps each cache directory; a null listFiles result, for example
      // on an unreadable directory, skips that directory.
      dir.listFiles()?.forEach { it.deleteRecursively() }
    }
  }

  private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)
}
