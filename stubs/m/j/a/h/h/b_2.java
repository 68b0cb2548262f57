// Stand-in for the VK SDK (short name kept as the provider names it), called members only: a
// VK answer read through its parser.
package m.j.a.h.h;

public class b_2 {
    final c parser;

    public b_2(c parser) {
        this.parser = parser;
    }
}
