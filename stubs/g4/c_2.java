// Stand-in for FirebaseCrashlytics (obfuscated g4.c_2): field a is its core.
package g4;

import k4.s_2;

public final class c_2 {
    public final s_2 a = new s_2();
}
