package unnamed

/** Finds arguments by type. */
object ArrayTypeSearch {
    /** The index of the first element of [args] that is a [type], or -1. */
    @JvmStatic
    fun indexOfType(args: Array<out Any?>, type: Class<*>): Int = args.indexOfFirst { type.isInstance(it) }

    /** The index of the last element of [args] that is a [type], or -1. */
    @JvmStatic
    fun lastIndexOfType(args: Array<out Any?>, type: Class<*>): Int = args.indexOfLast { type.isInstance(it) }
}
