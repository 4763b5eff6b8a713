@file:JvmName("a_2")

package e.o

import e.o.d.b_2
import e.q.c_2

/**
 * Returns a [java.lang.Class] instance corresponding to the specified [c_2] instance.
 *
 * For primitive types `Int`, `Boolean`, etc, returns the corresponding wrapper class.
 * 对于原始类型 [int], [boolean] 等，返回对应的包装类。
 */
@Suppress("UNCHECKED_CAST")
@get:JvmName("a")
public val <T : Any> c_2<T>.a: Class<T>
    get() {
        // The cast assumes every c_2 passed in is a b_2; any other implementation throws
        // ClassCastException.
        val name = (this as b_2).a()
        //如果是基本数据类型将得到相应的包装类型 : wrapper class
        return if (name.isPrimitive) {
            when (name.name) {
                "boolean" -> java.lang.Boolean::class.java
                "byte" -> java.lang.Byte::class.java
                "char" -> java.lang.Character::class.java
                "short" -> java.lang.Short::class.java
                "int" -> java.lang.Integer::class.java
                "float" -> java.lang.Float::class.java
                "long" -> java.lang.Long::class.java
                "double" -> java.lang.Double::class.java
                "void" -> java.lang.Void::class.java
                else -> name
            } as Class<T>
        } else name as Class<T>
    }
