package toml

/** TOML's integer forms: the radix each is written in and its prefix. GROUPED is decimal in groups. */
enum class IntegerRepresentation(private val radix: Int, private val prefix: String) {
    DECIMAL(10, ""),
    HEX(16, "0x"),
    OCTAL(8, "0o"),
    BINARY(2, "0b"),
    GROUPED(10, "");

    fun radix(): Int = radix

    fun prefix(): String = prefix
}
