// Stand-in for the Expo runtime: the definition a module declares, and the host's side of it,
// which calls a function by name as the app's JavaScript would and fires lifecycle events.
package expo.modules.kotlin.modules

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()
  private val backgroundListeners = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    backgroundListeners += body
  }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  // An extension, so that a lambda with no parameter picks the member above.
  @Suppress("UNCHECKED_CAST")
  fun <P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun build() = ModuleDefinitionData(name, functions, backgroundListeners)
}

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  private val backgroundListeners: List<() -> Unit>,
) {
  /** Runs the named function with the JavaScript arguments; its exception reaches the caller. */
  fun call(function: String, vararg args: Any?): Any? =
    requireNotNull(functions[function]) { "$name has no function $function" }(args.toList())

  fun activityEntersBackground() = backgroundListeners.forEach { it() }
}
