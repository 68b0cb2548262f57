// Stand-in for the VK SDK (short name kept as the provider names it), called members only: the
// JSON parser of a VK answer.
package m.j.a.h.h;

public class c {
}
