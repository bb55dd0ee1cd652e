package g2;

/**
 * Stand-in for Google Mobile Ads' background initialization task (kinds 0 and 1 both run it).
 */
public final class f2_2 implements Runnable {
    public final g2_2 manager;
    public final int kind;

    public f2_2(g2_2 manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public void run() {
        manager.b();
    }
}
