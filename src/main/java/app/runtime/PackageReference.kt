package app.runtime

class PackageReference(override val jClass: Class<*>, private val moduleName: String) : DeclarationContainer {

    /**
     * Equality uses only jClass; moduleName does not affect equals or hashCode.
     */
    override fun equals(other: Any?): Boolean =
        other is PackageReference &&
                jClass == other.jClass

    override fun hashCode(): Int =
        jClass.hashCode()

    override fun toString(): String =
        "$jClass (Kotlin reflection is not available)"
}
