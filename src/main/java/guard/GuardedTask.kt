package guard

/** A unit of work that is run through perform(). */
interface GuardedTask {
    fun perform(): Any?
}
