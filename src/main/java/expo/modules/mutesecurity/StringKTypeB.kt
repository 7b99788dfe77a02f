package expo.modules.mutesecurity

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Provides the KType of `String`.
 */
object  StringKTypeB : () -> KType { override fun invoke(): KType = typeOf<String>() }
