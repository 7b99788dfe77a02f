// Stand-in for the Expo runtime's AppContext: the Expo/React Native host can't run here. It holds
// only the application context that the host hands each module.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
