import org.microemu.app.Headless;

/** Starts the MIDlet Game once in MicroEmulator, headless, on the test class path, as the README's headless command does. */
final class Emulator {
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "Game"});
        }
    }
}
