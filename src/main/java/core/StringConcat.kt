package core

object StringConcat {
    @JvmStatic
    fun join(prefix: String, value: Int, suffix: String): String = prefix + value + suffix
}
