// Stand-in for the Kotlin standard library's internal thread-local Random (not public).
package random

import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random

class FallbackRandom : Random() {
    override fun nextBits(bitCount: Int): Int =
        ThreadLocalRandom.current().nextInt().ushr(32 - bitCount) and (-bitCount).shr(31)
}
