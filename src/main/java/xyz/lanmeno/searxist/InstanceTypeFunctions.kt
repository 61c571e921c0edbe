/*
 * Maps each InstanceType to a display label, a drawable resource and a settings path. JvmName
 * names the Java class InstanceTypeKt, and the exhaustive whens fail to compile if a type is
 * added.
 */
@file:JvmName("InstanceTypeKt")

package xyz.lanmeno.searxist

fun InstanceType.label() = when (this) {
    InstanceType.SEARXNG -> "SearXNG"
    InstanceType.FOURGET -> "4get"
    InstanceType.DEGOOG -> "Degoog"
}

fun InstanceType.logo() = when (this) {
    InstanceType.SEARXNG -> R.drawable.searxng
    InstanceType.FOURGET -> R.drawable.fourget
    InstanceType.DEGOOG -> R.drawable.degoog
}

fun InstanceType.settingsPath() = when (this) {
    InstanceType.SEARXNG -> "/preferences"
    InstanceType.FOURGET -> "/settings"
    InstanceType.DEGOOG -> "/settings"
}
