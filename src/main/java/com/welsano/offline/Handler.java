/*
 * One request handler: maps a request and context to a reply, may throw.
 */
package com.welsano.offline;

public interface Handler {
    Msg handle(Msg request, Ctx ctx) throws Exception;
}
