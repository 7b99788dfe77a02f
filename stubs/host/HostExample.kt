// The host example, a stand-in for the app that loads the module: it runs under Robolectric, calls
// the module's functions by name, in order, from the JSON file that -Dcalls names, and prints each
// result, or the error's message, as one line. A string argument "$N" stands for call N's result and
// "$N.key" for that result's key (calls count from 1). -Dmedia=DIR first copies DIR's files into the
// private media cache, as the app's recorder leaves its recordings there; "$0.NAME" is then the uri
// of the file NAME. It starts the chat backend stand-in first. Run it with:
// mvn -q test -Dtest=HostExample -Dcalls=calls.json [-Dmedia=DIR]
package expo.modules.host

import expo.modules.backend.ChatBackend
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val results = mutableListOf<Any?>()

  @Test
  fun run() {
    val calls = JSONArray(File(checkNotNull(System.getProperty("calls")) { "Name the calls file with -Dcalls=FILE" }).readText())
    val context = RuntimeEnvironment.getApplication()
    val host = ExpoHost(context)
    ChatBackend.start()
    results += System.getProperty("media")?.let { dir ->
      val folder = File(context.cacheDir, "MuteMedia").also(File::mkdirs)
      File(dir).listFiles().orEmpty().sortedBy { it.name }
        .associate { it.name to it.copyTo(File(folder, it.name), true).toURI().toString() }
        .also { println("media: ${render(it)}") }
    }
    for (index in 0 until calls.length()) {
      val call = calls.getJSONArray(index)
      val name = call.getString(0)
      val args = (1 until call.length()).map { resolve(call.get(it)) }
      results += try {
        host.call(name, *args.toTypedArray()).also { println("$name: ${render(it)}") }
      } catch (failure: Exception) {
        println("$name: error: ${failure.message}")
        null
      }
    }
  }

  private fun resolve(arg: Any?): Any? {
    if (arg == JSONObject.NULL) return null
    val reference = (arg as? String)?.let { Regex("\\$(\\d+)(?:\\.(.+))?").matchEntire(it) } ?: return arg
    val result = results[reference.groupValues[1].toInt()]
    return if (reference.groups[2] == null) result else (result as Map<*, *>)[reference.groupValues[2]]
  }

  private fun render(value: Any?): String = when (value) {
    is Map<*, *> -> JSONObject(value.mapValues { it.value ?: JSONObject.NULL }).toString()
    null, Unit -> "null"
    else -> value.toString()
  }
}
