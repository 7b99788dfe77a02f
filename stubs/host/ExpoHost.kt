// Stand-in for the Expo/React Native host, which can't run here; Robolectric is the Android host
// under it. It does the host's part and no more: it creates the module class that
// expo-module.config.json names, hands it an AppContext around the application context, sets the
// boot count as a phone's system does at boot, and calls the module's functions by name.
package expo.modules.host

import android.content.Context
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONObject

class ExpoHost(context: Context) {
  val definition: ModuleDefinitionData

  init {
    Settings.Global.putInt(context.contentResolver, Settings.Global.BOOT_COUNT, 1)
    val config = JSONObject(File("expo-module.config.json").readText())
    val module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
      .getDeclaredConstructor().newInstance() as Module
    module.appContext = AppContext(context)
    definition = module.definition()
  }

  fun call(name: String, vararg args: Any?): Any? =
    checkNotNull(definition.functions[name]) { "No function $name in ${definition.name}" }(args.toList())
}
