package callback

/** Function types under the names the liveness property interfaces use. */
typealias ValueCallback<R> = () -> R
typealias BooleanCallback<P, R> = (P) -> R
typealias ResultCallback<P1, P2, R> = (P1, P2) -> R
typealias TripleCallback<P1, P2, P3, R> = (P1, P2, P3) -> R
