package toml

/** formatUnsignedLong's chunk transform: the same one as formatLong's. */
typealias UnsignedGroupTransform = SignedGroupTransform
