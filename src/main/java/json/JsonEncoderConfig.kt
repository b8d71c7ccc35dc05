package json

import shared.EncoderConfigurator

/** The encoders for JSON output, and whether null fields are left out. */
class JsonEncoderConfig : EncoderConfigurator.Registry(HashMap(), HashMap(), EncoderConfigurator.NO_ENCODER) {
    @JvmField
    var ignoreNullValues: Boolean = false
}
