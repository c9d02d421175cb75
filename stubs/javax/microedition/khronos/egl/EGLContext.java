// Stand-in for the GPU's EGL entry point, which Robolectric cannot load: getEGL() gives an EGL10 that
// reports no display and no configurations. On a device the platform's class is loaded first.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(
            EGLContext.class.getClassLoader(), new Class<?>[]{EGL10.class},
            (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                // eglGetError gives 0 as well, not EGL10.EGL_SUCCESS.
                if (type == int.class) return 0;
                if (method.getName().equals("eglGetDisplay")) return EGL10.EGL_NO_DISPLAY;
                return null;
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
