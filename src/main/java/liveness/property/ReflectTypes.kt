package liveness.property

import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KCallable
import kotlin.reflect.KClassifier
import kotlin.reflect.KFunction

/** kotlin.reflect types under the names the liveness property interfaces use. */
typealias Callable<V> = KCallable<V>
typealias Invokable<V> = KFunction<V>
typealias Classifier = KClassifier
typealias Annotated = KAnnotatedElement
