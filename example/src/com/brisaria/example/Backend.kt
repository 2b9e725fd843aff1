package com.brisaria.example

import android.content.Context
import android.net.Uri
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.Socket
import java.time.Duration

/**
 * Runs the backend stand-in (stubs/server.js) for the example and the tests, and reads what it
 * received: one {"name": ..., "request": {...}} a request.
 */
object Backend {
    private val log = File("target/backend.log")
    private var process: Process? = null

    /** Starts it once a JVM, on the port of the SDK's brisaria_backend_url setting. */
    fun start(context: Context) {
        if (process != null) return
        val port = Uri.parse(context.getString(com.brisaria.R.string.brisaria_backend_url)).port
        log.delete()
        val node = ProcessBuilder("node", "stubs/server.js").redirectErrorStream(true)
            .redirectOutput(File("target/backend.out"))
        node.environment()["BACKEND_PORT"] = "$port"
        node.environment()["BACKEND_LOG"] = log.path
        val started = node.start().also { process = it }
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy(); started.waitFor() })
        repeat(100) {
            try {
                return Socket("127.0.0.1", port).close()
            } catch (e: IOException) {
                Thread.sleep(100)
            }
        }
        error("the backend stand-in did not start: ${File("target/backend.out").readText()}")
    }

    fun received(): List<JSONObject> = if (log.exists()) log.readLines().map(::JSONObject) else emptyList()

    /**
     * Runs the app's main looper, its clock keeping pace, until a request after the first [since]
     * matches, and returns it.
     */
    fun await(since: Int = 0, match: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            received().drop(since).firstOrNull(match)?.let { return it }
            check(System.currentTimeMillis() < end) { "no such request in ${received().drop(since)}" }
            Thread.sleep(50)
        }
    }
}
