@file:JvmName("Results")

package app.util

// Java cannot name kotlin.Result's constructor, box-impl or unbox-impl, so Java code builds and opens
// Result boxes through these. A raw value is either a plain value or the Result.Failure that
// ResultKt.createFailure returns.

/** Boxes a raw value, so that a Result.Failure gives a failed Result. */
fun box(raw: Any?): Any = Result.success(raw)

/** The value of a boxed Result, or null when it failed. */
fun unbox(result: Any?): Any? = (result as Result<*>).getOrNull()

/** The exception of a boxed Result or of a raw value, or null when it succeeded. */
fun exceptionOrNull(value: Any?): Throwable? =
    if (value is Result<*>) value.exceptionOrNull() else Result.success(value).exceptionOrNull()
