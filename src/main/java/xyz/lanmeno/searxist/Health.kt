/*
 * Three-state status where UNKNOWN stays distinct from both UP and DOWN.
 */
package xyz.lanmeno.searxist

enum class Health { UP, DOWN, UNKNOWN }
