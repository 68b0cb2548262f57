// Stand-in for the LINE SDK, called members only: a login scope; c is the profile scope.
package m.g.b;

public final class k_2 {
    public static final k_2 c = new k_2("profile");

    private final String code;

    private k_2(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
