// Stand-in for Firebase's FirebaseApp (obfuscated z3.f_2) as the app calls it: c() is
// getInstance(), b(Class) hands out the component of that class (only Crashlytics is asked for).
package z3;

import g4.c_2;

public final class f_2 {
    private static final f_2 INSTANCE = new f_2();
    private final c_2 crashlytics = new c_2();

    public static f_2 c() {
        return INSTANCE;
    }

    public Object b(Class<?> component) {
        return component == c_2.class ? crashlytics : null;
    }
}
