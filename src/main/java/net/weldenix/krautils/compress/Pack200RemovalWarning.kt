package net.weldenix.krautils.compress

/**
 * Marks [Compression.Pack200], whose format was removed from the JDK in Java 14 (JEP 367). Using it
 * without `@OptIn(Pack200RemovalWarning::class)` is a compiler warning, not an error.
 */
@RequiresOptIn(
    message = "Pack200 was removed from the JDK in Java 14 (JEP 367).",
    level = RequiresOptIn.Level.WARNING
)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class Pack200RemovalWarning
