package com.teltavia.jxcq.tishenyi;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Robolectric with the rest of Android's start-up that the app needs: the SDK server's stand-in
 * (stubs/) listens before the app starts, the manifest's content providers are created before
 * Application.onCreate as Android creates them (Robolectric can, but leaves it off), and
 * Bugly's reports go to this machine instead of Bugly's servers.
 */
public class AndroidStartRunner extends RobolectricTestRunner {

    public AndroidStartRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        Object server = loader.loadClass("stubs.SdkServer").getMethod("start").invoke(null);
        String prefix = (String) server.getClass().getField("prefix").get(server);
        loader.loadClass("com.tencent.bugly.crashreport.CrashReport")
                .getMethod("setServerUrl", String.class).invoke(null, prefix + "/rqd/async");
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
