// Stand-in for the LINE SDK, called members only: the answer of a LINE API call; a_4 is its
// outcome and c() its payload.
package com.linecorp.linesdk.api;

import m.g.b.e;

public class LineApiResult {
    public final e a_4;
    private final Object payload;

    LineApiResult(e outcome, Object payload) {
        this.a_4 = outcome;
        this.payload = payload;
    }

    public Object c() {
        return payload;
    }
}
