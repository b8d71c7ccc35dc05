package registry

/** A value that TextEmitter.putEntry stores beside its name. */
class EntryValue
