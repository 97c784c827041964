// Stand-in for the Kotlin standard library's internal platform hook (not public): the default Random.
package platform

import kotlin.random.Random

open class RandomProvider {
    open fun createRandom(): Random = Random.Default
}
