package M1

/**
 * Hands Java a kotlin.Result, whose constructor Java can't reach. The nullable return type keeps
 * the Result boxed, so Java sees kotlin.Result rather than its raw value.
 */
object ErrorReporter {
    @JvmStatic
    @JvmName("fromThrowable")
    fun fromThrowable(e: Throwable): Result<Unit>? = Result.failure(e)

    @JvmStatic
    @JvmName("success")
    fun success(): Result<Unit>? = Result.success(Unit)
}
