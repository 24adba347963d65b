import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * When an image or an area's map cannot be loaded, the game shows its error form, whose Exit
 * command ends it.
 *
 * The game reads /MHJR/res/ through MHJR.class (MicroEmulator's Image.createImage uses the
 * current MIDlet's class, MHJR.openResource its own), so from MHJR's class loader; on the test
 * class path the real files always come first for the app class loader, and main resources must
 * stay. So each test (in this class's own JVM, as surefire forks one per class) loads a copy of
 * the emulator, the game and GameHarness through WithoutResource: a loader that serves every class
 * and resource of the test class path except one file, as a jar that lost it would. It then
 * drives that copy of GameHarness by reflection.
 */
public class ErrorPathTest {
    static final class WithoutResource extends ClassLoader {
        private final String hidden;

        WithoutResource(String hidden) {
            // With the platform loader as parent, every non-JDK class is defined here anew,
            // statics included, apart from the test's own copies.
            super(ClassLoader.getSystemClassLoader().getParent()); // the JDK's own classes only
            this.hidden = hidden;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            // Class bytes come from the test class path through the system loader.
            try (InputStream in = ClassLoader.getSystemResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) {
                    throw new ClassNotFoundException(name);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    out.write(buf, 0, n);
                }
                // Classes defined here look up resources through this loader, so for them the
                // hidden file is absent.
                return defineClass(name, out.toByteArray(), 0, out.size());
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }

        @Override
        protected URL findResource(String name) {
            // Names match exactly, without a leading '/'.
            return name.equals(hidden) ? null : ClassLoader.getSystemResource(name);
        }

        @Override
        protected Enumeration<URL> findResources(String name) throws IOException {
            return name.equals(hidden) ? Collections.emptyEnumeration() : ClassLoader.getSystemResources(name);
        }
    }

    ClassLoader loader;

    Object call(String method, Object... args) {
        try {
            for (java.lang.reflect.Method m : loader.loadClass("GameHarness").getMethods()) {
                // The first public method with this name and argument count; overloads with equal
                // counts are not told apart.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    Object errorForm() {
        try {
            return loader.loadClass("Assets").getField("errorForm").get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test(timeout = 60000)
    public void missingImageShowsTheErrorFormWhoseExitEndsTheMidlet() {
        errorFormWhoseExitEndsTheMidlet("MHJR/res/enemy.png");
    }

    @Test(timeout = 60000)
    public void missingMapShowsTheErrorFormWhoseExitEndsTheMidlet() {
        errorFormWhoseExitEndsTheMidlet("MHJR/res/m0"); // area 1, built for the main menu
    }

    void errorFormWhoseExitEndsTheMidlet(String hidden) {
        loader = new WithoutResource(hidden);
        // Code that reads resources through the context loader sees the same gap.
        Thread.currentThread().setContextClassLoader(loader);
        call("start");
        // Identity: the shown form must be this copy's errorForm.
        BooleanSupplier formShown = () -> errorForm() != null && call("current") == errorForm();
        assertTrue("error form shown", (Boolean) call("waitUntil", formShown, 20000L));
        assertNotNull(call("text", 60));
        assertEquals(call("text", 60), call("title"));
        assertEquals(call("text", 61), call("formText"));

        // The device puts EXIT commands on the left soft key; press it once it shows "Exit".
        BooleanSupplier exitShown = () -> call("text", 9).equals(call("softKeyLabel", GameHarness.SOFT_LEFT));
        assertTrue("Exit on the left soft key", (Boolean) call("waitUntil", exitShown, 5000L));
        call("press", GameHarness.SOFT_LEFT);
        // Reports whether this copy's MIDlet was destroyed.
        BooleanSupplier ended = () -> (Boolean) call("ended");
        assertTrue("MIDlet destroyed", (Boolean) call("waitUntil", ended, 5000L));
    }
}
