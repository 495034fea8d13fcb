/*
 * Identifies a package facade class without full reflection. Equality and hashing use only the
 * Java class, and listing members throws.
 */
package app.runtime

import kotlin.jvm.internal.ClassBasedDeclarationContainer

class PackageReference(override val jClass: Class<*>, private val moduleName: String) : ClassBasedDeclarationContainer {

    override val members: Collection<kotlin.reflect.KCallable<*>>
        get() = throw kotlin.jvm.KotlinReflectionNotSupportedError()

    override fun equals(other: Any?): Boolean =
        other is PackageReference &&
                jClass == other.jClass

    override fun hashCode(): Int =
        jClass.hashCode()

    override fun toString(): String =
        "$jClass (Kotlin reflection is not available)"
}
