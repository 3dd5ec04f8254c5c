// A plain stand-in for the GPU (OpenGL ES 2.0), for the tests and the start on this machine only.
// The headless backend sets no Gdx.gl; this one draws nothing. It hands out fresh object names,
// reports every shader compiled and every program linked, and answers every other call with zero.
package com.renlano.tv

import com.badlogic.gdx.graphics.GL20
import java.lang.reflect.Proxy
import java.nio.IntBuffer
import java.util.concurrent.atomic.AtomicInteger

object GlStandIn {
    fun create(): GL20 {
        val names = AtomicInteger()
        return Proxy.newProxyInstance(GL20::class.java.classLoader, arrayOf(GL20::class.java)) { _, method, args ->
            val name = method.name
            when {
                // Every shader and program reports success here, while real OpenGL ES reports 0
                // when compiling or linking fails. Any other queried parameter reads 0.
                name == "glGetShaderiv" || name == "glGetProgramiv" -> {
                    val ok = args[1] == GL20.GL_COMPILE_STATUS || args[1] == GL20.GL_LINK_STATUS
                    (args[2] as IntBuffer).put(0, if (ok) 1 else 0)
                    null
                }
                (name.startsWith("glGen") || name.startsWith("glCreate")) && method.returnType == Int::class.javaPrimitiveType ->
                    names.incrementAndGet()
                name.startsWith("glGen") && args?.getOrNull(1) is IntBuffer -> {
                    val out = args[1] as IntBuffer
                    repeat(args[0] as Int) { out.put(out.position() + it, names.incrementAndGet()) }
                    null
                }
                method.returnType == Int::class.javaPrimitiveType -> 0
                method.returnType == Boolean::class.javaPrimitiveType -> false
                method.returnType == String::class.java -> ""
                else -> null
            }
        } as GL20
    }
}
