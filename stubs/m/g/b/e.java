// Stand-in for the LINE SDK, called members only: the outcome of a LINE call, in the order the
// provider reads it (success, cancel, network error, other).
package m.g.b;

public enum e {
    SUCCESS, CANCEL, NETWORK_ERROR, INTERNAL_ERROR
}
