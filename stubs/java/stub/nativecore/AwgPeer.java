// Stand-in for the AWG server behind the native core stand-in (stubs/native): whether it answers.
package stub.nativecore;

public final class AwgPeer {
    static {
        System.loadLibrary("nordvalnet");
    }

    private AwgPeer() {}

    /** Silent for the last millis ms and from now on; a negative value makes it answer again. */
    public static native void silentFor(long millis);
}
