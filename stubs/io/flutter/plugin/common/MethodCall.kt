// Stand-in for Flutter's MethodCall: a method name and its arguments, a map of them or none.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Flutter also reads JSONObject arguments; here they throw.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
