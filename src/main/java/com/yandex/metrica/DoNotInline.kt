package com.yandex.metrica

/**
 * Marks a class whose methods must not be inlined into their callers.
 */
@Target(AnnotationTarget.CLASS)
annotation class DoNotInline
