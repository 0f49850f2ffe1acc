package common.json

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Captures a generic type from an anonymous subclass: `object : TypeDescriptor<List<X>>() {}.getType()`. */
abstract class TypeDescriptor<T> {
    private val captured: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

    fun getType(): Type = captured
}
