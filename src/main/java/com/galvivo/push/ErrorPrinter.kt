/*
 * A reusable callback that prints a given Throwable's stack trace to standard error.
 */
package com.galvivo.push

private object ErrorPrinter : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        t.printStackTrace()
    }
}
