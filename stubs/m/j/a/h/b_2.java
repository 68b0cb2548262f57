// Stand-in for the VK SDK (short name kept as the provider names it), called members only: the
// parameters of a VK call.
package m.j.a.h;

import java.util.HashMap;

public class b_2 extends HashMap<String, Object> {
}
