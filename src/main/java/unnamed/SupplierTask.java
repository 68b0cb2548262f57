/*
 * Function0 that returns the stored value cast to n0 when tag is 0 or 1. The tag is fixed by the
 * constructor, and any other tag makes invoke throw.
 */
package unnamed;

import b.a.a.a.y0.c.h0;
import b.a.a.a.y0.c.n0;
import b.t.c.k_2;

import kotlin.jvm.functions.Function0;

public final class SupplierTask extends k_2 implements Function0<h0> {
    public final int tag;
    public final Object value;

    @Override
    public final h0 invoke()
    {
        switch(this.tag)
        {
            case 0:
                return (n0)this.value;
            case 1:
                return (n0)this.value;
            default:
                throw null;
        }
    }
    
    public SupplierTask(final int n, final Object value) {
        super(0);
        this.tag = n;
        this.value = value;
    }
}
