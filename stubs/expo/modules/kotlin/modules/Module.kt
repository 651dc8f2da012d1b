// Stand-in for Expo's expo.modules.kotlin.modules (the Expo runtime can't run here): a module, its
// definition DSL, and the calls that the host makes through it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  lateinit var appContext: AppContext

  val definitionData: ModuleDefinitionData by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.onEvent(definitionData.name, name, body)
  }
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>,
  val onCreate: () -> Unit,
  val onDestroy: () -> Unit,
)

class AsyncFunctionComponent(
  private val argTypes: List<KType>,
  private val body: (Array<Any?>, Promise) -> Unit,
) {
  /** Converts each JS value to its declared type, as Expo does, then runs the body. */
  fun call(args: List<Any?>, promise: Promise) {
    val converted = try {
      // A missing argument becomes null here and fails only if its type is not nullable, and extra
      // arguments are ignored, whereas Expo rejects a call with the wrong argument count.
      argTypes.mapIndexed { index, type -> convert(args.getOrNull(index), type) }
    } catch (e: Exception) {
      promise.reject("ERR_ARGUMENT_CAST", e.message, e)
      return
    }
    body(converted.toTypedArray(), promise)
  }

  /**
   * Any type other than Int, Long, Double and List passes through unchecked, whereas Expo's
   * converters reject a mismatched value before the body runs.
   */
  private fun convert(value: Any?, type: KType): Any? = when {
    value == null -> if (type.isMarkedNullable) null else throw IllegalArgumentException("Cannot be null: $type")
    type.classifier == Int::class -> (value as Number).toInt()
    type.classifier == Long::class -> (value as Number).toLong()
    type.classifier == Double::class -> (value as Number).toDouble()
    type.classifier == List::class -> (value as List<*>).map { convert(it, type.arguments[0].type!!) }
    else -> value
  }
}

class ModuleDefinitionBuilder {
  private var name = ""
  val functions = LinkedHashMap<String, AsyncFunctionComponent>()
  private var onCreate: () -> Unit = {}
  private var onDestroy: () -> Unit = {}

  fun Name(name: String) {
    this.name = name
  }

  /** Declares the events to JS; the host passes on whatever a module sends. */
  fun Events(vararg names: String) {
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    functions[name] = AsyncFunctionComponent(emptyList()) { _, promise -> body(promise) }
  }

  inline fun <reified P0> AsyncFunction(name: String, noinline body: (P0, Promise) -> Unit) {
    functions[name] = AsyncFunctionComponent(listOf(typeOf<P0>())) { args, promise ->
      body(args[0] as P0, promise)
    }
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, noinline body: (P0, P1, Promise) -> Unit) {
    functions[name] = AsyncFunctionComponent(listOf(typeOf<P0>(), typeOf<P1>())) { args, promise ->
      body(args[0] as P0, args[1] as P1, promise)
    }
  }

  fun build() = ModuleDefinitionData(name, functions, onCreate, onDestroy)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
