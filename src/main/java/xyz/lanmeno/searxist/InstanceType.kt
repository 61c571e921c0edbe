/*
 * Three instance kinds that the when-expressions below cover exhaustively.
 */
package xyz.lanmeno.searxist

enum class InstanceType { SEARXNG, FOURGET, DEGOOG }
