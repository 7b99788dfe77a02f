/*
 * Returns the reflected KType of a nullable String on every call, holding no state.
 */
package expo.modules.mutesecurity

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableStringType23 : Function0<KType> {
                                    override fun invoke(): KType = typeOf<String?>()
                                }
