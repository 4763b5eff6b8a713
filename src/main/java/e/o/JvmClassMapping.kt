package e.o

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import java.lang.Boolean as JavaBoolean
import java.lang.Byte as JavaByte
import java.lang.Character as JavaCharacter
import java.lang.Short as JavaShort
import java.lang.Integer as JavaInteger
import java.lang.Float as JavaFloat
import java.lang.Long as JavaLong
import java.lang.Double as JavaDouble
import java.lang.Void as JavaVoid

/**
 * Returns a [java.lang.Class] instance corresponding to the specified [KClass] instance.
 *
 * For primitive types `Int`, `Boolean`, etc, returns the corresponding wrapper class.
 * 对于原始类型 [int], [boolean] 等，返回对应的包装类。
 */
@Suppress("UNCHECKED_CAST")
public val <T : Any> KClass<T>.javaObjectType: Class<T>
    get() {
        // The cast assumes every KClass passed in is a ClassBasedDeclarationContainer; any other implementation throws
        // ClassCastException.
        val jClass = (this as ClassBasedDeclarationContainer).jClass
        //如果是基本数据类型将得到相应的包装类型 : wrapper class
        return if (jClass.isPrimitive) {
            // Primitive classes are named by the Java keywords, e.g. Int::class has jClass "int"
            // and yields java.lang.Integer. void yields java.lang.Void, and non-primitive classes
            // are returned unchanged.
            when (jClass.name) {
                "boolean" -> JavaBoolean::class.java
                "byte" -> JavaByte::class.java
                "char" -> JavaCharacter::class.java
                "short" -> JavaShort::class.java
                "int" -> JavaInteger::class.java
                "float" -> JavaFloat::class.java
                "long" -> JavaLong::class.java
                "double" -> JavaDouble::class.java
                "void" -> JavaVoid::class.java
                else -> jClass
            } as Class<T>
        } else jClass as Class<T>
    }
