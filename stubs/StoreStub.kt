package online.syvero.apps

import StoreServer
import java.nio.file.Files
import java.nio.file.Path
import org.junit.rules.ExternalResource

/**
 * Stands in for the app's servers in tests: starts stubs/StoreServer.java in-process on 443 over an
 * empty temp root that the test fills with put(); give it @get:Rule(order = 0).
 */
class StoreStub : ExternalResource() {
    lateinit var root: Path
    private var server: StoreServer? = null

    override fun before() {
        root = Files.createTempDirectory("store-root")
        server = StoreServer.start(root, 443)
    }

    override fun after() {
        server?.close()
        root.toFile().deleteRecursively()
    }

    /** Serves [bytes] at https://[path], e.g. put("apps.example/updates/v2/index.json", json.toByteArray()). */
    fun put(path: String, bytes: ByteArray) {
        val file = root.resolve(path)
        Files.createDirectories(file.parent)
        Files.write(file, bytes)
    }
}
