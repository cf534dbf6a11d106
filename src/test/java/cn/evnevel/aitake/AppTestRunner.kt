package cn.evnevel.aitake

import cn.evnevel.aitake.stubs.backend.BackendStub
import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric with the backend stand-in: one server for the whole JVM, loaded outside the
 * sandboxes, started before any app is created so that ApiClient is pointed at it.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init {
        BackendStub.shared
    }

    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquirePackage("cn.evnevel.aitake.stubs.backend")
            // The WeChat SDK's classes carry no stack map frames; instrumenting them computes frames.
            .addInstrumentedPackage("com.tencent.mm.opensdk")
            .build()

    /** DataStore keeps one store per file while its class is loaded; each test's app starts with new ones. */
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        for ((owner, field) in listOf(
            "cn.evnevel.aitake.data.PrivacyPreferenceManagerKt" to "appDataStore\$delegate",
            "cn.evnevel.aitake.data.SessionManagerKt" to "sessionDataStore\$delegate",
        )) {
            val delegate = Class.forName(owner, true, sandbox.robolectricClassLoader)
                .getDeclaredField(field).apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
