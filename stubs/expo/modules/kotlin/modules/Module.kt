// Stand-in for the Expo runtime: the base of a native module that it loads.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host when it loads the module. */
  var appContext: AppContext = AppContext(null)

  abstract fun definition(): ModuleDefinitionData
}
