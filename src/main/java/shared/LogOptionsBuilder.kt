/*
 * Mutable fields that LogOptions copies when built; both start false.
 */
package shared

class LogOptionsBuilder {
    @JvmField
    var jsonFormat: Boolean = false

    @JvmField
    var flag: Boolean = false
}
