// Stand-in for the Expo runtime's Module base class: the Expo/React Native host can't run here. The
// host creates the module, hands it its AppContext, then reads its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
