/*
 * Returns the reflected KType of non-null String on every invocation.
 */
package expo.modules.mutesecurity

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringType16 : Function0<KType> {
                override fun invoke(): KType = typeOf<String>()
            }
